/*
 * Holds a message body as a Java string and serves it two ways: writeTo emits its UTF-8 bytes as
 * chunked Base64, while getInputStream returns the raw UTF-8 bytes without encoding.
 */
package com.valsaro.vvm.application.mail.internet;

import org.apache.commons.codec.binary.Base64;
import com.valsaro.vvm.application.mail.Body;
import com.valsaro.vvm.application.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class TextBody implements Body {
    String mBody;

    public TextBody(String body) {
        mBody = body;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
            byte[] bytes = mBody.getBytes("UTF-8");
            // encodeBase64Chunked breaks the output into 76-character lines, each ended by CRLF,
            // so the bytes written differ from the bytes getInputStream returns.
            out.write(Base64.encodeBase64Chunked(bytes));
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        ByteArrayInputStream result = null;
        try {
            byte[] bytes = mBody.getBytes("UTF-8");
            result = new ByteArrayInputStream(bytes);
        } catch (UnsupportedEncodingException e) {
          // can't happen
        }
        return result;
    }
}

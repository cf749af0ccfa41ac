/*
 * Stores a part's decoded bytes in a temporary file and hands them back once. A caller fills the
 * file through getOutputStream and closes that stream. Then either getInputStream or writeTo reads
 * it, and closing the returned stream deletes the file, so the content can be read a single time.
 * All instances share one static directory setting, and writeTo base64-encodes onto the caller's
 * stream without closing that stream.
 */
package com.valsaro.vvm.application.mail.internet;

import com.valsaro.vvm.application.mail.Body;
import com.valsaro.vvm.application.mail.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;

/**
 * A Body that holds decoded content in a temporary file. The content is written once through
 * {@link #getOutputStream()} and can then be read once: the file is deleted when the stream from
 * {@link #getInputStream()} is closed, or after {@link #writeTo(OutputStream)}.
 */
public class BinaryTempFileBody implements Body {

    private static File sTempDirectory;

    /**
     * The current temporary file, null until getOutputStream has run. It stays set after the file
     * is deleted, so a second read fails in getInputStream with the unable-to-open error rather
     * than the no-content one.
     */
    private File mFile;

    /**
     * Directory of the temporary files, set once by the application (its cache directory). The
     * system temporary directory is used until then.
     */
    public static void setTempDirectory(File tempDirectory) {
        sTempDirectory = tempDirectory;
    }

    public BinaryTempFileBody() {
    }

    public OutputStream getOutputStream() throws IOException {
        File directory = sTempDirectory;
        // createTempFile fails when the given directory does not exist, so the directory is
        // created first.
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        // Each call makes a fresh file, and from then on the body refers only to that file.
        mFile = File.createTempFile("body", null, directory);
        // Backstop for content that is written but never read, and so never deleted by a close.
        mFile.deleteOnExit();
        return new FileOutputStream(mFile);
    }

    /**
     * Size of the stored content in bytes, 0 before anything was written.
     */
    public long getSize() {
        return mFile == null ? 0 : mFile.length();
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        if (mFile == null) {
            throw new MessagingException("Body has no content");
        }
        try {
            return new BinaryTempFileBodyInputStream(new FileInputStream(mFile));
        } catch (FileNotFoundException e) {
            throw new MessagingException("Unable to open body", e);
        }
    }

    /**
     * Writes the content base64 encoded in lines of 76 characters, then deletes the file.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        InputStream in = getInputStream();
        Base64OutputStream base64Out = new Base64OutputStream(new NonClosingOutputStream(out), true, 76,
                new byte[] { '\r', '\n' });
        try {
            IOUtils.copy(in, base64Out);
        } finally {
            // Closing the encoder emits its last partial group and padding. NonClosingOutputStream
            // keeps the caller's stream open meanwhile. The input is closed afterwards, so the
            // file is deleted only once encoding has finished.
            base64Out.close();
            in.close();
        }
    }

    /**
     * Deletes the temporary file when closed.
     */
    class BinaryTempFileBodyInputStream extends FilterInputStream {
        public BinaryTempFileBodyInputStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() throws IOException {
            super.close();
            mFile.delete();
        }
    }

    /**
     * Lets an encoder be closed (to flush its last bytes) without closing the stream it writes to.
     */
    static class NonClosingOutputStream extends java.io.FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream would otherwise pass an array on one byte at a time; this hands
            // the whole range to the wrapped stream in one call.
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}

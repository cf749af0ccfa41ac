/*
 * Wraps another stream and stops reading after a fixed number of bytes. Once that quota is used it
 * returns -1, even if the wrapped stream still has data.
 */
package com.valsaro.vvm.application;

import java.io.IOException;
import java.io.InputStream;

/**
 * A InputStream that limits the number of bytes read to a fixed amount.
 */
public class FixedLengthInputStream extends InputStream {
    private int mCount = 0;
    private int mLength = 0;
    private InputStream mIn;

    public FixedLengthInputStream(InputStream in, int length) {
        mIn = in;
        mLength = length;
    }

    @Override
    public int available() throws IOException {
        // Reports the quota left, not what mIn has buffered. For example, length 10 after 4 bytes
        // read gives 6.
        return mLength - mCount;
    }

    @Override
    public int read() throws IOException {
        if (mCount < mLength) {
            mCount++;
            return mIn.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mCount < mLength) {
            // Caps the request at the quota left. With length 10, 8 bytes consumed and a request
            // for 5, it asks mIn for only 2.
            int trueReadLength =
                Math.min(mLength - mCount, length);
            int readLength = mIn.read(buffer, offset, trueReadLength);
            if (readLength == -1) {
                // End of the wrapped stream is passed through without changing mCount.
                return -1;
            } else {
                mCount += readLength;
                return readLength;
            }
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public String toString() {
        return String.format("FixedLengthInputStream(in=%s, length=%d)",
                             mIn.toString(),
                             mLength);
    }
}

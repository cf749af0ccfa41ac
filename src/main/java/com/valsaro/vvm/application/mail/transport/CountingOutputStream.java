/*
 * Discards every byte written to it and keeps only their running total, read through getCount.
 */
package com.valsaro.vvm.application.mail.transport;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    private long mCount;

    public long getCount() {
        return mCount;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Array writes also arrive here one byte at a time through OutputStream's default
        // write(byte[], int, int).
        mCount++;
    }
}

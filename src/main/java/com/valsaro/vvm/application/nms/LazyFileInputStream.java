/*
 * Delays opening a file until the stream is first used. Every override calls init, which opens a
 * FileInputStream once and turns FileNotFoundException into ApplicationRuntimeException. close
 * clears the stream, so any later call reopens the file from its start. Calls to read(byte[], int,
 * int) and skip use InputStream's defaults, which go through read() one byte at a time.
 */
package com.valsaro.vvm.application.nms;

import com.valsaro.vvm.application.errors.ApplicationRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LazyFileInputStream extends InputStream {

    FileInputStream fis;
    File file;

    /**
     * Never opens the file, so a missing file shows up only at first use, as a runtime exception.
     */
    public LazyFileInputStream(File file) throws FileNotFoundException {
        this.file = file;
    }

    private void init() {
        if (fis != null) {
            return;
        }
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new ApplicationRuntimeException(e);
        }
    }

    @Override
    public void mark(int readlimit) {
        init();
        fis.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        init();
        return fis.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        init();
        return fis.read(buffer);
    }

    @Override
    public void reset() throws IOException {
        init();
        fis.reset();
    }

    @Override
    public void close() throws IOException  {
        // Closing a stream that was never used opens the file first just to close it; a missing
        // file then throws.
        init();
        fis.close();
        fis = null;
    }

    @Override
    public int available() throws IOException {
        init();
        return fis.available();
    }

    @Override
    public int read() throws IOException {
        init();
        return fis.read();
    }
}

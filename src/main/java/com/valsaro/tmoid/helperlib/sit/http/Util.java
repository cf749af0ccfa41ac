/*
 * Converts payloads to and from gzip in memory: gzipCompress turns bytes into a gzip byte array,
 * and gzipExtract turns gzip bytes back into text. Both log any failure and rethrow it wrapped in
 * IOException. Both close their gzip stream in finally and ignore errors from that close.
 */
package com.valsaro.tmoid.helperlib.sit.http;

import com.valsaro.tmoid.helperlib.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Util {
    private static final String LOG_TAG = "TMO-Agent";

    public static byte[] gzipCompress(byte[] payloadBytes) throws IOException {
        GZIPOutputStream gzipOutputStream = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(payloadBytes);
            gzipOutputStream.flush();
            // Closing before toByteArray is what writes the gzip trailer into the buffer; reading
            // the buffer first would return an incomplete stream. The later close in finally then
            // acts on an already closed stream.
            gzipOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
            Log.d("TMO-Agent", "request failed with exception: ", exception);
            throw new IOException(exception);
        } finally {
            if (gzipOutputStream != null) {
                try {
                    gzipOutputStream.close();
                } catch (Exception ignored) {
                    // close failures are ignored
                }
            }
        }
    }

    public static String gzipExtract(byte[] payloadBytes) throws IOException {
        GZIPInputStream gzipInputStream = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(payloadBytes);
            // Input that is not gzip, is empty or is null fails here or on the first read, and
            // surfaces as an IOException from the catch below.
            gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            // Decodes with the platform default charset.
            InputStreamReader tempInputStreamReader = new InputStreamReader(gzipInputStream);
            BufferedReader bufferedReader = new BufferedReader(tempInputStreamReader);
            StringBuilder sb = new StringBuilder();

            String line;
            // readLine drops line terminators and nothing adds them back, so a payload "a\nb"
            // comes back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (Exception exception) {
            Log.d("TMO-Agent", "request failed with exception: ", exception);
            throw new IOException(exception);
        } finally {
            if (gzipInputStream != null) {
                try {
                    gzipInputStream.close();
                } catch (Exception ignored) {
                    // close failures are ignored
                }
            }
        }
    }
}

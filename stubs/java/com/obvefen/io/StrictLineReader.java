package com.obvefen.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stand-in for the rewards SDK's line reader: reads lines ended by "\n" or "\r\n" in a given
 * charset. Strict: input that ends before a line's end throws EOFException, so a truncated cache
 * entry is never taken for a whole one.
 */
public class StrictLineReader implements Closeable {

    private final InputStream in;
    private final Charset charset;

    public StrictLineReader(InputStream in, Charset charset) {
        this.in = in;
        this.charset = charset;
    }

    /** @return the next line, without its line end */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new EOFException();
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, length, charset);
    }

    public void close() throws IOException {
        in.close();
    }
}

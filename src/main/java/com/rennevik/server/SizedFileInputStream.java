/*
 * A file stream whose available() reports a caller-given size, cast to int, rather than the bytes
 * actually left to read.
 */
package com.rennevik.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class SizedFileInputStream extends FileInputStream {
    private long length;

    SizedFileInputStream(File file, long size) throws FileNotFoundException {
        super(file);
        this.length = size;
    }

    @Override
    public final int available() {
        return (int) this.length;
    }
}

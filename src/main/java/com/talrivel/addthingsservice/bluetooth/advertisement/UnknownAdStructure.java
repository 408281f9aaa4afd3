/*
 * Placeholder element that consumes its payload from the stream without keeping it, so the next
 * read starts at the following element.
 */
package com.talrivel.addthingsservice.bluetooth.advertisement;

import java.io.IOException;
import java.io.InputStream;

public class UnknownAdStructure extends AdStructure {
    private byte[] data;

    public UnknownAdStructure(int length, int type, InputStream is) throws IOException {
        super(length, type);

        is.skip(length);
    }
}

/*
 * Compresses and decompresses whole in-memory byte arrays in gzip format with java.util.zip, with
 * no streaming and no size limit.
 */
package com.pelvara.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of whole byte arrays. Uses no android class, so the stand-in log server shares it.
 */
public class GzipBytes {

    public static byte[] compressToByte(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            // close finishes the gzip stream and writes its trailer, so the bytes are taken from
            // out only after this.
            gzip.close();
        }
        return out.toByteArray();
    }

    public static byte[] uncompress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the data; a 0 can only follow a zero-length buffer, so
            // testing for n >= 0 keeps reading.
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            gzip.close();
        }
        return out.toByteArray();
    }
}

/*
 * Checks that a file looks like a TrueType font by reading its big-endian header: the version, the
 * table count, and each table's offset and length. parse returns normally or throws; it keeps
 * nothing.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a TrueType file's offset table and table directory.
 */
public class TTFParser {

    /**
     * Throws IOException when the file is not a TrueType font: an unknown version, or a table
     * that lies outside the file.
     */
    public void parse(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int version = file.readInt();
            // 0x00010000 for TrueType outlines, "true" for Apple's TrueType fonts.
            if (version != 0x00010000 && version != 0x74727565) {
                throw new IOException("not a TrueType font: " + path);
            }
            int numTables = file.readUnsignedShort();
            // Skips the three 16-bit search fields that follow the table count.
            file.skipBytes(6);
            for (int i = 0; i < numTables; i++) {
                // Each 16-byte directory entry starts with a 4-byte tag and a 4-byte checksum,
                // which are skipped here.
                file.skipBytes(8);
                // Masks the value to unsigned, so an offset above 2^31 stays positive and the sum
                // with length cannot overflow in long.
                long offset = file.readInt() & 0xffffffffL;
                long length = file.readInt() & 0xffffffffL;
                if (offset + length > file.length()) {
                    throw new IOException("table " + i + " lies outside " + path);
                }
            }
        }
    }
}

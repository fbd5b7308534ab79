package com.calvibex.ad.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileCopier {

    /**
     * Copies from position 0 of the source regardless of the stream's current position, and leaves
     * that position unchanged.
     */
    public static void copyFile(FileInputStream originalFile, FileOutputStream copyFile) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = originalFile.getChannel();
            outChannel = copyFile.getChannel();

            // transferTo may move fewer bytes than asked, so it is called until all are copied; it
            // moves none once the source has shrunk below the position
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                long count = inChannel.transferTo(position, size - position, outChannel);
                if (count == 0) {
                    break;
                }
                position += count;
            }
        } finally {
            // The nested finally closes the output channel even when closing the input channel
            // throws.
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
            } finally {
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }
    }

}

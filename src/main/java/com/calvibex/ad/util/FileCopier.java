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

            inChannel.transferTo(0, inChannel.size(), outChannel);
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

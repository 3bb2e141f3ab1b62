/*
 * Copies a file byte for byte and checks that two files hold identical bytes. Neither method
 * throws: copyFile reports the outcome as a boolean and hasSameContent turns any exception into
 * false.
 */
package com.belnono.hosts_l.i;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileCopier {


    public FileCopier() {

    }

    /**
     * Returns false if readPath does not exist or any read or write throws. Otherwise writePath is
     * created or truncated, then filled.
     */
    public boolean copyFile(String readPath, String writePath) {
        boolean success = false;
        try {
            File file = new File(readPath);
            if (file.exists()) {
                // Try-with-resources closes both streams even when the copy throws. An exception
                // skips the success assignment below.
                try (InputStream in = new FileInputStream(readPath); FileOutputStream out = new FileOutputStream(writePath)) {
                    int len;
                    byte[] buffer = new byte[1024];
                    // Writes only len bytes per read, so a final partial chunk, for example 300 of
                    // 1024, is not padded.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                }
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns true when both files can be read and hold the same bytes, as writePath does after a
     * copy of readPath. Any exception yields false.
     */
    public boolean hasSameContent(String readPath, String writePath) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(readPath));
             InputStream out = new BufferedInputStream(new FileInputStream(writePath))) {
            int b;
            do {
                // The loop stops once both streams return -1 together. If one file is shorter, its
                // -1 is compared with a real byte, so "ab" against "abc" fails on the third read.
                b = in.read();
                if (b != out.read()) {
                    return false;
                }
            } while (b != -1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

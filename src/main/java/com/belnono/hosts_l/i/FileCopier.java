package com.belnono.hosts_l.i;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileCopier {


    public FileCopier() {

    }

    /**
     * Returns false without creating writePath when readPath does not exist. Any exception is
     * logged and also yields false. An existing target is overwritten, not appended to.
     */
    public boolean copyFile(String readPath, String writePath) {
        boolean success = false;
        try {
            File file = new File(readPath);
            if (file.exists()) {
                InputStream in = new FileInputStream(readPath);
                FileOutputStream out = new FileOutputStream(writePath);

                int len;
                byte[] tmp_date = new byte[1024];
                while ((len = in.read(tmp_date)) != -1) {
                    out.write(tmp_date, 0, len);
                }
                out.flush();
                out.close();
                in.close();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
}

package com.pelvonix.android.jottmessenger.util;

import java.io.File;

public class FileUtil {

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /** A profile media not yet uploaded has its local path as id. */
    public static boolean hasFile(String mediaId) {
        return new File(mediaId).exists();
    }
}

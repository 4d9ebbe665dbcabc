package com.pelvonix.android.jottmessenger.util;

import org.droidparts.util.IOUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    /** A profile media not yet uploaded has its local path as id. */
    public static boolean hasFile(String mediaId) {
        return new File(mediaId).exists();
    }

    /** Copies the file src to dst. */
    public static void copyDirectory(File src, File dst) throws IOException {
        IOUtils.copy(src, dst);
    }

    public static boolean isVideoUrl(String url) {
        return url != null && url.contains("video");
    }
}

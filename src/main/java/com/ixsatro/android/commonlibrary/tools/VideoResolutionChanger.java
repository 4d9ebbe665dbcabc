package com.ixsatro.android.commonlibrary.tools;

import java.io.File;

/** Scaling a video down with MediaCodec is not rebuilt: the input is handed back and the caller uploads it as it is. */
public class VideoResolutionChanger {

    public String changeResolution(File file) throws Throwable {
        return getPath(file);
    }

    public String getPath(File file) {
        return file.getAbsolutePath();
    }
}

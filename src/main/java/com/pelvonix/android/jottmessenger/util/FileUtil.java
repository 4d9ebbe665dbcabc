/*
 * File helpers for the media picker. A recursive walk of external storage collects every folder
 * that directly holds an image or video, and getImagePaths lists one folder's media, newest first.
 * Both use isMedia, which passes ImageFileUtil only the file name, so files are classed by name
 * alone.
 */
package com.pelvonix.android.jottmessenger.util;

import android.os.Environment;

import com.ixsatro.android.commonlibrary.tools.ImageFileUtil;
import com.pelvonix.android.jottmessenger.model.Folder;
import com.pelvonix.android.jottmessenger.model.MediaFile;

import org.droidparts.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

    public static void deleteFile(String path) {
        // The boolean result is ignored, so a missing file is silently skipped.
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
        // Only checks that the text contains "video"; null gives false.
        return url != null && url.contains("video");
    }

    public static boolean isVideo(String path) {
        return ImageFileUtil.isVideo(path);
    }

    /** The folders under the external storage that hold a picture or a video. */
    public static List<Folder> getFoldersWithImages() {
        List<Folder> folders = new ArrayList<>();
        addFoldersWithImages(Environment.getExternalStorageDirectory(), folders);
        return folders;
    }

    /**
     * Depth-first: subfolders are added before their parent, and folders whose name starts with a
     * dot are not entered. A folder is listed only for media directly in it, not for media in its
     * subfolders.
     */
    private static void addFoldersWithImages(File directory, List<Folder> folders) {
        File[] files = directory.listFiles();
        // listFiles returns null for an unreadable folder or a non-directory, which ends this
        // branch.
        if (files == null) {
            return;
        }
        boolean hasMedia = false;
        for (File file : files) {
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                addFoldersWithImages(file, folders);
            } else if (isMedia(file)) {
                hasMedia = true;
            }
        }
        if (hasMedia) {
            Folder folder = new Folder();
            folder.folderPath = directory.getAbsolutePath();
            folder.folderName = directory.getName();
            folders.add(folder);
        }
    }

    /** The pictures and videos in the folder, newest first. */
    public static List<MediaFile> getImagePaths(Folder folder) {
        List<MediaFile> mediaFiles = new ArrayList<>();
        File[] files = new File(folder.folderPath).listFiles();
        if (files == null) {
            return mediaFiles;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are reversed so that the larger lastModified sorts first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            if (isMedia(file)) {
                mediaFiles.add(new MediaFile(file.getAbsolutePath(), isVideo(file.getName())));
            }
        }
        return mediaFiles;
    }

    private static boolean isMedia(File file) {
        return file.isFile() && (ImageFileUtil.isImage(file.getName()) || isVideo(file.getName()));
    }
}

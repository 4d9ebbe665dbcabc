/*
 * Unpacks a zip file entry by entry into a target folder, creating folders as needed; unArchive
 * returns true when every entry is written, and false after logging any IOException.
 */
package com.pelvonix.android.jottmessenger.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.droidparts.util.IOUtils;
import org.droidparts.util.L;

/** The zip of a sticker pack (info.json and the sticker images), unpacked into a folder. */
public class StickerPackArchive {

    private final String mArchiveFilePath;
    private final String mUnarchiveDirPath;

    public StickerPackArchive(String archiveFilePath, String unarchiveDirPath) {
        mArchiveFilePath = archiveFilePath;
        mUnarchiveDirPath = unarchiveDirPath;
    }

    public boolean unArchive() {
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(mArchiveFilePath));
            ZipEntry entry;
            // The canonical target plus a trailing separator, so that a sibling folder such as
            // /data/packs2 does not pass the prefix test for /data/packs.
            String dirPath = new File(mUnarchiveDirPath).getCanonicalPath() + File.separator;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(mUnarchiveDirPath, entry.getName());
                // An entry whose resolved path leaves the target, for example a name with ../
                // segments, aborts the whole unpack; entries already written stay on disk.
                if (!(file.getCanonicalPath() + File.separator).startsWith(dirPath)) {
                    throw new IOException("Entry outside unpack folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made even when the zip lists no directory entries for them.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    IOUtils.copy(zip, out);
                } finally {
                    IOUtils.silentlyClose(out);
                }
            }
            return true;
        } catch (IOException e) {
            L.e(e);
            return false;
        } finally {
            IOUtils.silentlyClose(zip);
        }
    }
}

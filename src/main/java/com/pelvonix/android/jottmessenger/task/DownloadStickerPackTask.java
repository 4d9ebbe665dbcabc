/*
 * Copies or downloads sticker pack archives on a background thread, unpacks them and stores their
 * stickers, then reports each finished pack to a listener on the UI thread. doInBackground handles
 * the packs one at a time. For each pack it writes the archive to the pack's archive path, taken
 * either from the app's bundled assets or from the network. It then extracts the archive with
 * StickerPackArchive, deletes it, parses info.json and replaces the pack's stickers in
 * StickerManager. The stickers read back from the store go through publishProgress to
 * onProgressUpdate and then to the listener, and cancelling drops the listener.
 */
package com.pelvonix.android.jottmessenger.task;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.db.StickerManager;
import com.pelvonix.android.jottmessenger.model.Sticker;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.StickerPackArchive;
import com.ixsatro.android.commonlibrary.networks.JLHost;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.droidparts.util.L;

public class DownloadStickerPackTask extends AsyncTask<StickerPack, List<Sticker>, Boolean> {
    /**
     * Set at construction and cleared in onCancelled; onProgressUpdate checks it for null before
     * each callback.
     */
    private Listener mListener;
    private int stickerPackSize = 0;

    public DownloadStickerPackTask(Listener listener) {
        mListener = listener;
    }
    @Override
    protected Boolean doInBackground(StickerPack... params) {
        stickerPackSize = params.length;
        // Packs are independent: a null entry is logged and skipped, and an IO or URL failure on
        // one pack is caught below, so the loop moves on to the next pack.
        for (StickerPack stickerPack: params) {
            if (stickerPack == null) {
                L.i("sticker Pack is null");
                continue;
            }
            // Cancellation is checked before each pack and again after unpacking, so a pack whose
            // copy has already started still finishes its copy and extraction.
            if (isCancelled()) {
                return null;
            }
            try {
                InputStream input = null;
                int count = 0;
                String archiveFilePath = stickerPack.getArchiveFilePath();
                // A pack without an archive path gets no copy, no unpack and no callback.
                if (archiveFilePath != null) {
                    Log.d("StickersHolderView", "archiveFilePath:" + archiveFilePath);

                    File zipFile = new File(archiveFilePath);
                    //if the pack is built into the assets
                    boolean localZipExist = true;
                        // The assets entry packs/ plus the pack's file name takes priority; if it
                        // opens, it is copied and nothing is downloaded.
                        AssetManager assetManager = Application.getAppContext().getAssets();
                        try {
                            input = assetManager.open("packs/" + stickerPack.getFileName());
                            L.i(stickerPack.packId + " built in!");
                        } catch (FileNotFoundException e) {
                            L.i(stickerPack.packId + " not built in!");
                            localZipExist = false;
                        }

                        Log.d("StickersHolderView", "zip url:" + stickerPack.getDownloadUrl());
                        // The archive is fetched from the address JLHost.url builds from the
                        // pack's download URL only when the asset lookup threw
                        // FileNotFoundException.
                        if (!localZipExist) {
                            URL url = new URL(JLHost.url(stickerPack.getDownloadUrl()));
                            URLConnection conection = url.openConnection();
                            conection.connect();
                            // download the file
                            input = new BufferedInputStream(url.openStream(), 8192);
                        }

                        long total = 0;
                        // Whatever the source, the bytes replace any file already at the archive
                        // path, copied in reads of up to 1024 bytes until read returns -1.
                        OutputStream output = new FileOutputStream(zipFile);

                        byte data[] = new byte[1024];
                        while ((count = input.read(data)) != -1)
                        {
                            total += count;
                            // writing data to file
                            output.write(data, 0, count);
                        }

//                        flushing output
                        output.flush();

//                        closing streams
                        output.close();
                        input.close();

                    Log.d("StickersHolderView", "zip file size:" + zipFile.length());
                    //start unarchive
                    StickerPackArchive packArchive = new StickerPackArchive(archiveFilePath, stickerPack.getUnarchiveFilePath());
                    // The archive is deleted after extraction whether or not unArchive succeeded.
                    boolean unzipSuccessful = packArchive.unArchive();
                    if (zipFile.exists()) {
                        L.i("delete zipFile");
                        zipFile.delete();
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    //parse the json file to get the sticker info
                    if (unzipSuccessful) {
                        // info.json in the extraction folder lists the pack's stickers; a null
                        // parse result skips both the store update and the callback.
                        List<Sticker> stickers = MiscUtil.getStickersFromInfo(new File(stickerPack.getUnarchiveFilePath() + "/info.json"));
                        Log.d("StickersHolderView", "unpack the stickers:..." + (stickers != null ? stickers.size() : 0));
                        if (stickers != null) {
                            // The pack's stored stickers are cleaned up before the parsed ones are
                            // inserted, and the list that is published is the one read back from
                            // StickerManager, not the parsed list.
                            StickerManager.getInstance().cleanUpStickersFromPack(stickerPack.packId);
                            StickerManager.getInstance().insertOrUpdate(stickers, stickerPack.packId);
                            List<Sticker> stickers1 = StickerManager.getInstance().getStickersFromPack(stickerPack.packId);
                            publishProgress(stickers1);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // With the listener cleared, any progress delivered after cancellation triggers no
        // callback.
        mListener = null;
    }

    @Override
    protected void onProgressUpdate(List<Sticker>... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread; the pack id is taken from the first sticker, so the published
        // list needs at least one entry or get(0) throws.
        if (values[0] != null && mListener != null) {
            mListener.doneDownloadingStickers(values[0], values[0].get(0).packId);
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }


    /**
     * Receives a pack's stored stickers together with that pack's id, once for each pack that was
     * unpacked and parsed.
     */
    public interface Listener {
        public void doneDownloadingStickers(List<Sticker> stickers, String packId);
    }
}

/*
 * Saves a bitmap passed in an intent as a JPEG file on the service's background thread, then
 * signals an optional result receiver. The output path comes from ChatImageUtil, using the
 * message's image field. The receiver gets code 200 only when the whole write completes. Any
 * exception or out-of-memory error prints a stack trace and returns without replying.
 */
package com.pelvonix.android.jottmessenger.workers;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.ResultReceiver;
import android.util.Log;

import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SaveImageWorker extends IntentService {
    public SaveImageWorker() {
        super("SaveImageWorker");
    }

    public SaveImageWorker(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bitmap bitmap = intent.getParcelableExtra("BitmapImage");
        Message message = intent.getParcelableExtra("Message");
        ResultReceiver receiver = intent.getParcelableExtra("Receiver");
        File file = ChatImageUtil.getOutputMediaFile(message.image);
        try {
            Log.d("saveImage:", "saving the image:" + file.getAbsolutePath());
            OutputStream fOut = new FileOutputStream(file);
            Log.d("saveImage:", "open outputstream:" + file.getAbsolutePath());
            // Quality 100 is the top of the JPEG range, so compression loss is kept to a minimum;
            // the stream is flushed and closed only after compression returns.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            Log.d("saveImage:", "compress to:" + file.getAbsolutePath());
            fOut.flush();
            Log.d("saveImage:", "flush:" + file.getAbsolutePath());
            fOut.close();
            Log.d("saveImage:", "close:" + file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } catch (OutOfMemoryError ome) {
            System.gc();
            ome.printStackTrace();
            return;
        }
        // Reached only when every step in the try block succeeded; without a Receiver extra the
        // save is not announced.
        if (receiver != null)
            receiver.send(200, null);
    }
}

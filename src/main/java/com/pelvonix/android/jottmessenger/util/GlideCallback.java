/*
 * Listens for Glide image loads and saves the loaded picture to a local JPEG file for a chat
 * Message. The picture is the bitmap of a GlideBitmapDrawable or the first frame of a GifDrawable.
 * After a successful save, only for messages whose type is 7, the stored message is updated with
 * the file path and size, and the adapter, if any, is refreshed. For messages with a group id this
 * happens at once; otherwise a deleteChatMedia request is sent first, and the update happens only
 * when it succeeds.
 */
package com.pelvonix.android.jottmessenger.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.VolleyError;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvonix.android.jottmessenger.adapter.MessageListAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class GlideCallback implements RequestListener {
    private Message imageMessage;
    private MessageListAdapter mAdapter;
    /**
     * Kept across calls, so it holds the last extracted bitmap.
     */
    private Bitmap mBitmap;

    public GlideCallback(Message imageMessage){
        this.imageMessage=imageMessage;
    }

    public GlideCallback(Message imageMessage, MessageListAdapter adapter){
        this.imageMessage=imageMessage;
        mAdapter = adapter;
    }

    @Override public boolean onException(Exception e, Object model, Target target, boolean isFirstResource){
        // Returning false lets Glide carry on with its normal failure handling.
        return false;
    }

    @Override public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource){
        try{
            if(resource instanceof GlideBitmapDrawable){
                // instanceof is false for null, so these checks also skip a missing bitmap or
                // frame.
                if(((GlideBitmapDrawable) resource).getBitmap() instanceof Bitmap){
                    mBitmap = ((GlideBitmapDrawable)resource).getBitmap();
                }
            }else if(resource instanceof GifDrawable){
                if(((GifDrawable)resource).getFirstFrame() instanceof Bitmap) {
                    mBitmap = ((GifDrawable) resource).getFirstFrame();
                }
            }
            // Saving requires a bitmap and a message with an image reference.
            if (mBitmap != null && imageMessage!=null && imageMessage.image!=null) {
                new SaveImage(mBitmap,imageMessage).execute();
            }
        }catch (ClassCastException e){
            e.printStackTrace();
        }
        // Returning false lets Glide still place the resource in the target.
        return false;
    }

    /**
     * Copies the bitmap and message into its own fields, which shadow the outer ones.
     */
    public class SaveImage extends SeqAsyncTask<Boolean, Void, Boolean>{
        private Bitmap mBitmap;
        private Message imageMessage;
        private File file;

        public SaveImage(Bitmap mBitmap, Message imageMessage){
            this.mBitmap = mBitmap;
            this.imageMessage = imageMessage;
        }

        @Override protected Boolean doInBackground(Boolean... params){
            try{
                // An image value starting with "http" names the file from the URL; any other value
                // is treated as an id.
                if(imageMessage.image.startsWith("http"))
                    file = ChatImageUtil.getOutputMediaFile(imageMessage.image);
                else
                    file= ChatImageUtil.getOutputMediaFileForId(imageMessage.image);
                Log.d("saveImage:", "saving the image:" + file.getAbsolutePath());
                OutputStream fOut = new FileOutputStream(file);
                Log.d("saveImage:", "open outputstream:" + file.getAbsolutePath());

                // Quality 100 is the highest JPEG setting; a GIF is saved as its first frame only.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                Log.d("saveImage:", "compress to:" + file.getAbsolutePath());
                fOut.flush();
                Log.d("saveImage:", "flush:" + file.getAbsolutePath());
                fOut.close();
                Log.d("saveImage:", "close:" + file.getAbsolutePath());
                return true;
            }catch(Exception e){
                e.printStackTrace();
            }catch(OutOfMemoryError ome){
                System.gc();
                ome.printStackTrace();
            }
            return false;
        }

        /**
         * doInBackground only returns true or false, so unboxing here never meets null.
         */
        @Override protected void onPostExecute(Boolean savedOk){
            if(savedOk){
                if(imageMessage.type==7){
                    if (!ViewUtil.isEmpty(imageMessage.groupId)) {
                        MessageManager.getInstance().updateImageMessage(imageMessage.image,file.getAbsolutePath(), mBitmap.getWidth(), mBitmap.getHeight());
                        if (mAdapter !=null) {
                            mAdapter.notifyDataSetChanged();
                            Log.d("NewChatActivity","Update notification after save image");
                        }
                    }else{
                        ManagerFactory.getSharedContext().getNetworkCallManager().deleteChatMedia(imageMessage.image, true, new JLResponseManagerListener<SimpleStatusResponse>() {

                            @Override public SimpleStatusResponse parseResponse(String response){
                                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                            }

                            @Override public void onResponse(SimpleStatusResponse data){
                                // Runs only after the server confirms, using the file and bitmap
                                // captured when the task was built.
                                MessageManager.getInstance().updateImageMessage(imageMessage.image,file.getAbsolutePath(), mBitmap.getWidth(), mBitmap.getHeight());
                                if (mAdapter !=null) {
                                    mAdapter.notifyDataSetChanged();
                                    Log.d("NewChatActivity","Update notification after save image");
                                }
                            }

                            @Override public void onErrorResponse(VolleyError error){

                            }
                        });
                    }

                }
            }
        }
    }
}

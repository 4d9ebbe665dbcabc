/*
 * Shows a folder's images and videos as a grid with an extra first cell that opens the album list,
 * so a cell's data index is its adapter position minus one. setFolder loads the media paths off
 * the main thread and then swaps them in, closing any open cell. Tapping a thumbnail marks it as
 * toBeEdited and redraws the grid, which shows that cell's bar with edit and send. Edit reloads
 * the image and hands the bitmap to Listener.editImage. Send gives the path to the Listener for an
 * image, or a Bundle to the AdapterInteractionListener for a video.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.adapter.viewholders.GalleryItemViewHolder;
import com.pelvonix.android.jottmessenger.cache.MemoryCache;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.Folder;
import com.pelvonix.android.jottmessenger.model.MediaFile;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The adapter position whose function bar is shown, or -1 when no cell is open.
     */
    private int toBeEdited = -1;
    /**
     * Thumbnail side in pixels, a third of the device width. A 1080px-wide screen gives 360.
     */
    private int pxWidth = ViewUtil.getDeviceWidth() / 3;
    private Listener mListener;
    private List<MediaFile> mediaDataSet = new ArrayList<>();
    private MemoryCache memoryCache;
    private AdapterInteractionListener mAdapterInteractionListener;
    private boolean mOpenFromProfile;

    public CustomGalleryAdapter(Context context) {
        // With no listeners, the album, open, edit and send taps skip their callbacks.
        this(context, null, null);
    }

    public CustomGalleryAdapter(Context ctx, Listener listener, AdapterInteractionListener adapterInteractionListener) {
        this.context = ctx;
        mListener = listener;
        memoryCache = MemoryCache.getMemoryCache();
        mAdapterInteractionListener = adapterInteractionListener;
    }

    public void setOpenFromProfile(boolean openFromProfile) {
        mOpenFromProfile = openFromProfile;
    }

    public void setFolder(final Folder folder) {
        // Paths are read in the background and assigned only in onPostExecute on the main thread,
        // so the list never changes during a bind.
        new AsyncTask<Void, Void, List<MediaFile>>() {
            @Override
            protected List<MediaFile> doInBackground(Void... params) {
                return FileUtil.getImagePaths(folder);
            }

            @Override
            protected void onPostExecute(List<MediaFile> paths) {
                mediaDataSet = paths;
                // The old open position belonged to the previous folder, so it is reset.
                toBeEdited = -1;
                if(mListener != null) {
                    mListener.saveSwipeStatus();
                }
                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GalleryItemViewHolder(LayoutInflater.from(context).inflate(R.layout.view_gallery_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final GalleryItemViewHolder viewHolder = (GalleryItemViewHolder) holder;

        // Position 0 is the albums cell. It hides the image and the function bar and shows only
        // the albums button.
        if (position == 0) {
            ViewUtil.setGone(true, viewHolder.functionsContainer, viewHolder.squareImage);
            ViewUtil.setGone(false, viewHolder.albumsButton);

            viewHolder.albumsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.openAlbumsList();
                    }
                }
            });
        } else {
            // Because of the albums cell, position 1 shows the first media file, at index 0.
            final String imagePath = mediaDataSet.get(position - 1).mediaPath;
            final boolean isVideo = mediaDataSet.get(position - 1).isVideo;

            // Recycled holders may carry another cell's state, so every view is reset first. Only
            // the toBeEdited position shows the function bar again below.
            ViewUtil.setGone(true, viewHolder.albumsButton,
                    viewHolder.functionsContainer, viewHolder.videoImage);

            ViewUtil.setGone(false, viewHolder.squareImage, viewHolder.editButton, viewHolder.divider);

            if (mOpenFromProfile) {
                viewHolder.sendButton.setText(R.string.post);
            } else {
                viewHolder.sendButton.setText(R.string.send);
            }

            final File imageFile = new File(imagePath);

            ManagerFactory.getSharedContext().getImageLoaderManager().loadImageResizeCenterCrop(
                    (Activity) context, imageFile, viewHolder.squareImage,
                    pxWidth, pxWidth);

            if (position == toBeEdited) {
                ViewUtil.setGone(false, viewHolder.functionsContainer);
            }

            viewHolder.squareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.saveSwipeStatus();
                    }

                    // A full redraw is needed so the cell that was open before hides its bar.
                    toBeEdited = position;
                    notifyDataSetChanged();
                }
            });

            viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Loads the file again with GlideCallback, so the bitmap reaches editImage
                    // once it is ready.
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(
                            (Activity) context, imageFile, viewHolder.squareImage, new
                                    GlideCallback());
                }
            });

            viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A video goes out as a Bundle holding the path and the profile flag. An image
                    // goes to sendImage.
                    if (isVideo) {
                        if (mAdapterInteractionListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("send_video_from_gallery", imagePath);
                            bundle.putBoolean("post_video_for_profile", mOpenFromProfile);
                            mAdapterInteractionListener.onAdaptertInteraction(bundle);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.sendImage(imagePath, mOpenFromProfile);
                        }
                    }
                }
            });

            // Videos hide the edit button and divider and show a video marker instead.
            if (isVideo) {
                ViewUtil.setGone(true, viewHolder.editButton, viewHolder.divider);
                ViewUtil.setGone(false, viewHolder.videoImage);
            }
        }
    }


    @Override
    public int getItemCount() {
        // One more than the media count, for the albums cell, so an empty folder still shows one
        // cell.
        return mediaDataSet.size() + 1;
    }

    public interface Listener {
        void openAlbumsList();

        void saveSwipeStatus();

        void editImage(Bitmap image);

        void sendImage(String path, boolean isFromProfile);
    }


    private Bitmap getBitmap(String filePath) {
        Bitmap bitmap = memoryCache.get(filePath);

        if (bitmap == null) {
            bitmap = CameraUtil.getScaledBitmapFromFilePath(filePath, pxWidth, pxWidth);
        }

        memoryCache.put(filePath, bitmap);

        return bitmap;
    }


    public class GlideCallback implements RequestListener {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            // Returning false leaves Glide's usual failure handling in place.
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            if (mListener != null) {
                // Casts the resource to GlideBitmapDrawable to get its bitmap. Returning false
                // lets Glide still put the image into the view as usual.
                mListener.editImage(((GlideBitmapDrawable) resource).getBitmap());
            }

            return false;
        }
    }

}

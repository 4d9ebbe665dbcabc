/*
 * Declares image loading alongside the shared JottContext managers. It has memory-level switches
 * and overloads that load from a URL, resource id, File or file path into an ImageView. Loads are
 * scoped to an Activity, Fragment or Context. Overloads taking a Glide RequestListener report each
 * load's outcome to that listener.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.ixsatro.android.commonlibrary.views.BubbleTextView;

import java.io.File;

public interface ImageLoaderManager extends JottContext {
    /**
     * Three levels, high, normal and low, for the loader's memory use.
     */
    public void setMemoryHigh();
    public void setMemoryNormal();
    public void setMemoryLow();

    /**
     * The Activity or Fragment passed in ties the request to that component.
     */
    public void loadImage(Activity activity, String imageUrl, ImageView imageView);
    public void loadImage(Activity activity, int resourceId, ImageView imageView);

    public void loadImage(Fragment fragment, String imageUrl, ImageView imageView);
    public void loadImage(Fragment fragment, int resourceId, ImageView imageView);

    /**
     * Width and height give the target size, with a listener for the outcome.
     */
    public void loadImage(Activity activity, String imageUrl, ImageView imageView, int width, int height, RequestListener listener);

    public void loadImage(Activity activity, File file, ImageView imageView);
    public void loadImage(Activity activity, File file, ImageView imageView, RequestListener listener);
    /**
     * errorResourceId is the drawable to show when the URL fails to load.
     */
    public void loadImage(Activity activity, String imageUrl, int errorResourceId,  ImageView imageView);
    public void loadImage(Activity activity, String imageUrl, ImageView imageView, RequestListener listener);
    /**
     * Loads into a BubbleTextView instead of an ImageView, and the boolean sets the transparent
     * transform.
     */
    public void loadImage(Activity activity, String imageUrl, BubbleTextView bubbleTextView, boolean isTransformTransparent);

    public void loadImage(Context context, String imageUrl, ImageView imageView);

    /**
     * FitCenter keeps the whole image inside width by height. The CenterCrop variants below fill
     * that size and crop the excess.
     */
    public void loadImageResizeFitCenter(Activity activity, File file, ImageView imageView, int width, int height);
    public void loadImageResizeFitCenter(Fragment fragment, String imageUrl, ImageView imageView, int width, int height);
    public void loadImageResizeFitCenter(Activity activity, String imageUrl, ImageView imageView, int width, int height);

    public void loadImageResizeCenterCrop(Fragment fragment, String imageUrl, ImageView imageView, int width, int height);
    public void loadImageResizeCenterCrop(Activity activity, File file, ImageView imageView, int width, int height);
    public void loadImageResizeCenterCrop(Activity activity, String imageUrl, ImageView imageView, int width, int height);

    public void loadImageWithProgress(Activity activity, String imageUrl, ImageView imageView, RequestListener listener);

    public void loadThumbNailImage(Activity activity, String url, ImageView imageView);

    public void loadVideoThumbNailImage(Activity activity, String url, ImageView imageView);

    public void loadImageFromFile(Activity activity, String filePath, ImageView imageView);

}

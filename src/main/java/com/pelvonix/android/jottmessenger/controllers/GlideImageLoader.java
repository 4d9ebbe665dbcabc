/*
 * Loads images into views through Glide for screens that hold a Fragment, an Activity or a plain
 * Context, and sets Glide's memory use. Each method builds one Glide request from its source (a
 * URL or path string, a File or a resource id), then adds options such as fit or crop with a fixed
 * size, a placeholder, a thumbnail or a listener, and sends the result to an ImageView or a bubble
 * view. The memory setters read the Android context held by the director this loader was built
 * with, so a context must be set before they are called.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixsatro.android.commonlibrary.views.BubbleTextView;

import java.io.File;

/**
 * Implements every load call as one chained Glide request, while the context plumbing is inherited
 * from JottContextWrapper.
 */
public class GlideImageLoader extends JottContextWrapper implements ImageLoaderManager {

    /**
     * Constructor for this class. This should only be called by the controller/manager that implements
     * {@link JottContext}
     *
     * @param director the owning context
     */
    public GlideImageLoader(JottContext director) {
        super(director);
    }

    @Override
    public void loadImage(Fragment context, int resourceIdif, ImageView imageView) {
        // Glide.with(fragment) ties the request to the fragment's lifecycle, so loading pauses and
        // is cleared with that fragment.
        Glide.with(context).load(resourceIdif).into(imageView);
    }

    @Override
    public void loadImage(Fragment context, String urlString, ImageView imageView) {
        Glide.with(context).load(urlString).into(imageView);
    }

    @Override
    public void loadImageResizeFitCenter(Fragment context, String urlString, ImageView imageView, int width, int height) {
        // fitCenter scales to fit inside width by height while keeping the aspect ratio; for
        // example, a 400×400 image with override(200, 100) comes out 100×100.
        Glide.with(context).load(urlString)
                .fitCenter().override(width, height).into(imageView);
    }

    @Override
    public void loadImageResizeCenterCrop(Fragment context, String urlString, ImageView imageView, int width, int height) {
        // centerCrop fills the whole width by height box and crops the overflow; a 400×400 image
        // with override(200, 100) is scaled to 200×200 and cropped to 200×100.
        Glide.with(context).load(urlString)
                .centerCrop().override(width, height).into(imageView);
    }

    @Override
    public void loadImage(Activity context, int resourceIdif, ImageView imageView) {
        Glide.with(context).load(resourceIdif).into(imageView);
    }

    @Override
    public void loadImage(Activity context, String urlString, ImageView imageView) {
        Glide.with(context).load(urlString).into(imageView);
    }

    @Override
    public void loadImageFromFile(Activity context, String urlString, ImageView imageView) {
        // dontTransform keeps the image's own scaling and dontAnimate skips the fade-in, so the
        // picture appears at once as decoded.
        Glide.with(context).load(urlString).dontTransform().dontAnimate().into(imageView);
    }

    @Override
    public void loadThumbNailImage(Activity context, String urlStringThumbNail, ImageView imageView) {
        // thumbnail(0.2f) first shows a copy at 20% of the full size, for example 100×100 for a
        // 500×500 target, then swaps in the full image.
        Glide.with(context).load(urlStringThumbNail).thumbnail(0.2f).into(imageView);
    }

    @Override
    public void loadVideoThumbNailImage(Activity context, String urlStringThumbNail, ImageView imageView) {
        // The string is treated as a local file path and wrapped as a file Uri, not loaded as a
        // URL.
        Glide.with(context).load(Uri.fromFile(new File(urlStringThumbNail))).into(imageView);
    }

    @Override
    public void loadImage(Context context, String urlStringThumbNail, ImageView imageView) {
        Glide.with(context).load(urlStringThumbNail).into(imageView);
    }

    @Override
    public void loadImageResizeFitCenter(Activity context, String urlString, ImageView imageView, int width, int height) {
        Glide.with(context).load(urlString)
                .fitCenter().override(width, height).into(imageView);
    }

    @Override
    public void loadImageResizeCenterCrop(Activity context, String urlString, ImageView imageView, int width, int height) {
        Glide.with(context).load(urlString)
                .centerCrop().override(width, height).into(imageView);
    }

    @Override
    public void loadImage(Activity context, File urlString, ImageView imageView) {
        Glide.with(context).load(urlString).into(imageView);
    }

    @Override
    public void loadImageResizeFitCenter(Activity context, File urlString, ImageView imageView, int width, int height) {
        Glide.with(context).load(urlString)
                .fitCenter().override(width, height).into(imageView);
    }

    @Override
    public void loadImage(Activity context, String urlStringThumbNail, int resource, ImageView imageView) {
        // The resource is shown in the view while the URL loads.
        Glide.with(context).load(urlStringThumbNail).placeholder(resource).into(imageView);
    }

    @Override
    public void loadImage(Activity context, String urlString, ImageView imageView, RequestListener requestListener) {
        // The listener sees success or failure of the load; like loadImageFromFile, this shows the
        // result without transformation or fade-in.
        Glide.with(context).load(urlString).listener(requestListener).dontTransform().dontAnimate().into(imageView);
    }

    @Override
    public void loadImage(Activity context, String urlString, ImageView imageView, int width, int height, RequestListener requestListener) {
        // Same as the listener overload above, but the decode size is fixed at width by height.
        Glide.with(context).load(urlString).listener(requestListener).dontTransform().dontAnimate().override(width, height).into(imageView);
    }

    @Override
    public void loadImage(Activity context, File urlString, ImageView imageView, RequestListener requestListener) {
        Glide.with(context).load(urlString).listener(requestListener).dontTransform().dontAnimate().into(imageView);
    }

    @Override
    public void loadImageResizeCenterCrop(Activity context, File urlString, ImageView imageView, int width, int height) {
        Glide.with(context).load(urlString)
                .centerCrop().override(width, height).into(imageView);
    }

    /**
     * These three overrides only call the wrapper's own versions and add no behaviour.
     */
    @Override
    public Context getAndroidContext() {
        return super.getAndroidContext();
    }

    @Override
    public void setAndroidContext(Context context) {
        super.setAndroidContext(context);
    }

    @Override
    public void onAndroidContextChange() {
        super.onAndroidContextChange();
    }

    @Override
    public void setMemoryNormal() {
        // MemoryCategory scales the size of Glide's memory cache and bitmap pool; NORMAL restores
        // the default size.
        Glide.get(getAndroidContext()).setMemoryCategory(MemoryCategory.NORMAL);
    }

    @Override
    public void setMemoryHigh() {
        Glide.get(getAndroidContext()).setMemoryCategory(MemoryCategory.HIGH);
    }

    @Override
    public void setMemoryLow() {
        Glide.get(getAndroidContext()).setMemoryCategory(MemoryCategory.LOW);
    }

    @Override
    public void loadImage(Activity context, String urlString, final BubbleTextView view, final boolean isLeft) {

        // The bitmap is decoded to at most 100×100 and handed to the bubble view instead of an
        // ImageView; because the target is not a view, Glide cannot cancel an earlier request made
        // for the same bubble.
        Glide.with(context)
                .load(urlString)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(100, 100) {

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        // isLeft picks which side of the bubble gets the image.
                        if (isLeft) {
                            view.setLeftBitmap(resource);
                        } else {
                            view.setRightBitmap(resource);
                        }
                    }
                });
    }

    @Override
    public void loadImageWithProgress(Activity context, String urlString, ImageView imageView, RequestListener requestListener) {
        // Unlike the other listener overloads, this one keeps Glide's default transformation and
        // fade-in animation.
        Glide
                .with(context)
                .load(urlString)
                .listener(requestListener)
                .into(imageView);
    }
}

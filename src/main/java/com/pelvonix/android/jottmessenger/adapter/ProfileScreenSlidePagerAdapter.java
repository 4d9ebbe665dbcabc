/*
 * Backs a ViewPager of profile media by holding one TopProfileFragment per ProfileMedia in two
 * parallel lists, so pager position i shows entry i of mMedias. The constructor fills the fragment
 * list through init(). The add, remove and update methods change both lists at the same index.
 * Each fragment they build gets its media, the user and the user id as Bundle arguments.
 * addFragment writes a new pending media row through the content resolver and then appends its
 * page via refreshData, which notifies the pager and posts a CompleteRefreshView event on the
 * default EventBus. addNewMedia(int, ...), removeMedia(int), removeMedia(String) and updateMediaId
 * do not notify the pager, so the caller must do so after them.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.pelvonix.android.jottmessenger.db.providers.contracts.ProviderContract;
import com.pelvonix.android.jottmessenger.fragment.TopProfileFragment;
import com.pelvonix.android.jottmessenger.model.CompleteRefreshView;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ProfileUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileScreenSlidePagerAdapter extends
        FragmentStatePagerAdapter {

    public static final int NUM_PAGES = 4;

    public static final int LOOPS = 1000;
    /**
     * Pages shown by the pager, kept aligned index for index with mMedias; getCount and getItem
     * read this list directly.
     */
    public List<Fragment> fragmentTable = new ArrayList<Fragment>();
    /**
     * The caller's list, held by reference, so every add or remove done here also changes the list
     * that was passed in.
     */
    private List<ProfileMedia> mMedias;
    private Context mContext;
    private boolean mIsUserBlocked;
    private String mUserId;
    /**
     * Optional bitmap handed to the next fragment that refreshData builds and then cleared, so it
     * reaches at most one fragment.
     */
    private Bitmap mBitmap;
    private User mUser;

    public ProfileScreenSlidePagerAdapter(FragmentManager fm, Context context, User user,
                                          List<ProfileMedia> mMedias, boolean isUserBlocked, String userId) {
        super(fm);
        this.mContext = context;
        mUser = user;
        this.mMedias = mMedias;
        mIsUserBlocked = isUserBlocked;
        mUserId = userId;
        // init copies mMedias, mUser and mUserId into each fragment's arguments, so those fields
        // must be set before this call.
        init();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt fragment at that index rather than creating a new one.
        return fragmentTable.get(position);
    }

    public ProfileMedia getMedia(int position) {
        return mMedias.get(position);
    }

    @Override
    public int getCount() {
        return fragmentTable.size();
    }

    public int getMediasCount() {
        return mMedias.size();
    }

    public void setCurrentBlur(int position) {
        // Out-of-range positions are ignored. The cast needs the page at that position to be a
        // TopProfileFragment.
        if (position < fragmentTable.size())
            if (getItem(position) != null) {
                ((TopProfileFragment) getItem(position)).setImageBlur();
            }

    }

    public void setCurrentClear(int position) {
        if (position < fragmentTable.size())
            if (getItem(position) != null) {
                ((TopProfileFragment) getItem(position)).setImageBack();
            }
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    private void init() {
        TopProfileFragment fragment = null;
        Log.d("WireTest", "ProfileScreenSlidePagerAdapter init (ProfileMediaManager.getInstance().getProfileMediaByUserId(UserPrefs.getInstance().getUserId()).size()):" +
                mMedias.size());
        // Appends to the table, so running this on a non-empty table would duplicate pages. Each
        // new page gets the media at the same index.
        for (int i = 0; i < mMedias.size(); i++) {
            ProfileMedia profileMedia = mMedias.get(i);
            Log.d("dataTest", "profileMedia status:" + profileMedia.toString());
            fragment = new TopProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("profile_media", profileMedia);
            bundle.putSerializable("user", mUser);
            bundle.putString("user_id", mUserId);
            fragment.setArguments(bundle);
            fragmentTable.add(fragment);
        }
    }

    /**
     * Compares mediaId case-insensitively and returns the first hit, or -1 when none matches. For
     * example, ids [a, B, c] with url "b" give 1.
     */
    public int getMediaIndex(String url) {
        int position = -1;
        Log.d("WireTest", fragmentTable.size() + "get media:" + url);
        for (int i = 0; i < mMedias.size(); i++) {
            if (url.equalsIgnoreCase((mMedias.get(i).mediaId))) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Inserts at the same index in both lists to keep them aligned. The index must lie between 0
     * and the current size.
     */
    public void addNewMedia(int index, ProfileMedia media) {
        mMedias.add(index, media);
        TopProfileFragment fragment = new TopProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", media);
        bundle.putSerializable("user", mUser);
        bundle.putString("user_id", mUserId);
        fragment.setArguments(bundle);
        fragmentTable.add(index, fragment);
    }

    public void removeMedia(ViewPager viewPager, String url) {
        // Detaches the adapter while both lists change and reattaches it afterwards, so the pager
        // repopulates from the new contents.
        viewPager.setAdapter(null);
        for (int i = 0; i < mMedias.size(); i++) {
            if (url.equalsIgnoreCase((mMedias.get(i).mediaId))) {
                mMedias.remove(i);
                fragmentTable.remove(i);
            }
        }
        viewPager.setAdapter(this);
        notifyDataSetChanged();
    }

    /**
     * Removes the same index from both lists without notifying the pager.
     */
    public void removeMedia(int position) {
        mMedias.remove(position);
        fragmentTable.remove(position);
    }

    public void addNewMedia(ProfileMedia media) {
        mMedias.add(media);
        // init() builds a fragment for every media, so start from an empty table
        fragmentTable.clear();
        init();
        notifyDataSetChanged();
    }


    /**
     * The media id and the local path are both the file path, so getMedia(path) and
     * getMediaIndex(path) find this entry until updateMediaId replaces it.
     */
    public void addFragment(String path, boolean isImage) {
        ProfileMedia media = new ProfileMedia();
        ContentValues values = new ContentValues();
        values.put("owner_id", mUser.userId);
        values.put("media_id", path);
        values.put("local_path", path);
        values.put("media_type", "media");
        values.put("did_i_heart", false);
        values.put("did_i_view", false);
        values.put("expiry", 0);
        values.put("no_hearts", 0);
        values.put("no_screenshots", 0);
        values.put("no_views", 0);
        values.put("order_by", 0);
        values.put("screenshotted_users", "");
        values.put("hearted_users", "");
        values.put("permanent", 0);
        values.put("created", Long.valueOf((TimeUtil.getCurrentGMTTime() / 1000)));
        media.ownerId = mUser.userId;
        media.mediaId = path;
        media.localPath = path;
        media.mediaType = "media";
        if (isImage) {
            media.contentType = "image";
            values.put("content_type", "image");
        } else {
            media.contentType = "video";
            values.put("content_type", "video");
        }
        media.mediaStatus = "pending";
        Log.d("WireTest", "image file exist:" + new File(path).exists());
        Log.d("WireTest", "media:" + media);
        // Writes the database row first, then adds the page through refreshData, which notifies
        // the pager and posts the refresh event.
        mContext.getContentResolver().insert(ProviderContract.PROFILE_MEDIA_CONTENT_URI, values);
        refreshData(media);
    }

    /**
     * Returns the first media whose mediaId matches case-insensitively, or null when none does.
     */
    public ProfileMedia getMedia(String url) {
        ProfileMedia media = null;
        Log.d("WireTest", fragmentTable.size() + "get media:" + url);
        for (int i = 0; i < mMedias.size(); i++) {
            if (url.equalsIgnoreCase((mMedias.get(i).mediaId))) {
                media = mMedias.get(i);
                Log.d("WireTest", "found media:" + media);
                break;
            }
        }
        return media;
    }

    /**
     * Replaces every page whose fragment reports oldUrl as its media id with a fresh fragment for
     * the new media, and puts the media at the same index in mMedias. The old url is also passed
     * as the url argument.
     */
    public void updateMediaId(ProfileMedia media, String oldUrl) {
        for (int i = 0; i < fragmentTable.size(); i++) {
            if (oldUrl.equalsIgnoreCase((((TopProfileFragment) fragmentTable.get(i)).getMediaId()))) {
                TopProfileFragment fragment = new TopProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("profile_media", media);
                bundle.putString("url", oldUrl);
                bundle.putSerializable("user", mUser);
                bundle.putString("user_id", mUserId);
                fragment.setArguments(bundle);
                fragmentTable.set(i, fragment);
                mMedias.set(i, media);
            }
        }
    }

    /**
     * If the matched media is the only one, the single page is kept and its arguments are switched
     * to a generated live-cam media shown full screen, so the pager keeps one page. Otherwise the
     * page and media at that index are both removed.
     */
    public void removeMedia(String url) {
        Log.d("testtest", "removeMedia:" + url + "mMedia's size:" + mMedias.size());
        for (int i = 0; i < mMedias.size(); i++) {
            if (url.equalsIgnoreCase((mMedias.get(i).mediaId))) {
                if (mMedias.size() == 1) {
                    // Changes only the arguments of the existing fragment object; the fragment
                    // itself stays in the table.
                    if (fragmentTable.get(0).getArguments() != null) {
                        Log.d("testtest", "removeMedia there called");
                        ProfileMedia media = ProfileUtil.generateLiveCamProfileMedia(mUser.userId);
                        fragmentTable.get(0).getArguments().putSerializable("profile_media", media);
                        fragmentTable.get(0).getArguments().putString("url", null);
                        fragmentTable.get(0).getArguments().putBoolean("full_screen", true);
                        mMedias.remove(0);
                        mMedias.add(media);
                    }
                } else {
                    Log.d("testtest", "removeMedia here called");
                    fragmentTable.remove(i);
                    mMedias.remove(i);
                }
            }
        }
    }

    /**
     * Appends one page at the end of both lists, unlike addNewMedia(int, ...), which inserts at a
     * given index.
     */
    public void refreshData(ProfileMedia media) {
        TopProfileFragment fragment = new TopProfileFragment();
        fragment.updateMedia(media);
        fragment.hideProgress();
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", media);
        bundle.putSerializable("user", mUser);
        bundle.putString("user_id", mUserId);
        if (mBitmap != null) {
            bundle.putParcelable("bit_map", mBitmap);
            // Clearing the field after use keeps the same bitmap from going to a later fragment.
            mBitmap = null;
        }
        fragment.setArguments(bundle);
        mMedias.add(media);
        fragmentTable.add(fragment);
        notifyDataSetChanged();
        // Posted after notifyDataSetChanged, so subscribers see the new page count.
        EventBus.getDefault().post(new CompleteRefreshView());
    }
}

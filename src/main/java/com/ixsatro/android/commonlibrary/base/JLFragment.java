package com.ixsatro.android.commonlibrary.base;

import android.app.Fragment;

/**
 * This is the Base Fragment Controller, it can be achieved with below property
 * 1. Place holder ID
 * 2. isRemovable fragment from the Base Activity FragmentManagers BackStack
 */


public class JLFragment extends Fragment {


    /**
     * Container id used when JLActivity replays a queued transaction; 0 until set.
     */
    private int mPlaceHolderId;
    /**
     * Defaults to true: rewindFragment replays removable fragments as a replace plus a back stack
     * entry.
     */
    private boolean mIsRemovable = true;
    public String mTag;


    public int getPlaceHolderId(){
        return mPlaceHolderId;
    }

    public void setPlaceHolderId(int placeholderId){
        mPlaceHolderId = placeholderId;
    }

    public boolean isRemovable() {
        return mIsRemovable;
    }

    public void setRemovable(boolean removable) {
        mIsRemovable = removable;
    }

    public void setMyTag(String tag){
        mTag = tag;
    }

    public String getMyTag(){
        return mTag;
    }
}

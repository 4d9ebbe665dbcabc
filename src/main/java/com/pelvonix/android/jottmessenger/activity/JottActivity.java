package com.pelvonix.android.jottmessenger.activity;

import com.ixsatro.android.commonlibrary.base.JLActivity;

public abstract class JottActivity extends JLActivity {

    protected abstract void doLogout();

    @Override
    public void cleanUp() {
    }

    @Override
    public void extractIntentData() {
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void registerReceiver() {
    }

    @Override
    public void unRegisterReceiver() {
    }
}

/*
 * Shows the activity_test layout and decodes the neo drawable resource into a bitmap once, when
 * the activity is created.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.pelvonix.android.jottmessenger.R;

public class TestActivity extends Activity {

    boolean show=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        BitmapFactory.decodeResource(getResources(),R.drawable.neo);


    }


}

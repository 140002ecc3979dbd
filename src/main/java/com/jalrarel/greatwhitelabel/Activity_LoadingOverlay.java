package com.jalrarel.greatwhitelabel;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Loading overlay started by Activity_GenericWebView. The latest instance is kept statically so
 * that screen can finish it. Back is swallowed.
 */
public class Activity_LoadingOverlay extends AppCompatActivity {
    public static Activity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.loadingOverlay);

        instance = this;
    }

    @Override
    public void onBackPressed() {
        //Do nothing
    }

}

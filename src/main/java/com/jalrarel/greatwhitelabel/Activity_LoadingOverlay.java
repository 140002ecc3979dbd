package com.jalrarel.greatwhitelabel;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Loading overlay started by Activity_GenericWebView and Activity_SearchResults. The latest
 * instance is kept statically so those screens can finish it. Back is swallowed.
 */
public class Activity_LoadingOverlay extends AppCompatActivity {
    public static Activity instance;
    /** Set when the load ended before this overlay was created: it then closes at once. */
    static boolean closeOnCreate;

    /**
     * Closes the latest overlay. A load can end before the overlay it started has been created
     * (its starter sets instance to null first): that overlay then closes as soon as it is.
     */
    static void close(int enterAnim, int exitAnim) {
        if (instance == null) {
            closeOnCreate = true;
            return;
        }
        instance.finish();
        instance.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.loadingOverlay);

        instance = this;
        if (closeOnCreate) {
            closeOnCreate = false;
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        //Do nothing
    }

}

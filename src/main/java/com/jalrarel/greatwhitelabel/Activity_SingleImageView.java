/*
 * Displays one zoomable image fetched by URL, with an optional caption and source line, all three
 * taken from intent extras. The image loader fetches the bitmap asynchronously and hands it to the
 * subsampling view in its completion callback. The start, cancel and failure callbacks do nothing,
 * so no image appears if loading fails. The back button and the up button both finish with the
 * same close animations.
 */
package com.jalrarel.greatwhitelabel;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Activity to view a single image.
 */
public class Activity_SingleImageView extends AppCompatActivity {
    /**
     * Override for fade out animation
     */
    @Override
    public void onBackPressed() {
        // This is the same finish-and-animation pair as the up button in onOptionsItemSelected.
        finish();
        overridePendingTransition(ResourceIds.Anims.closeEnter, ResourceIds.Anims.closeExit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.singleImageView);

        // Setup tracking.
        LifecycleTracker.getInstance().logNarrative("Opened Article Image");

        // Configure the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ResourceIds.Drawables.homeIndicator);
        }

        // Declared final so the loader callback can set the bitmap on it.
        final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) findViewById(ResourceIds.ViewIds.image);
        LinearLayout captionContainer = (LinearLayout) findViewById(ResourceIds.ViewIds.imageCaptionContainer);
        TextView caption = (TextView) findViewById(ResourceIds.ViewIds.imageCaption);
        TextView captionSource = (TextView) findViewById(ResourceIds.ViewIds.imageSource);

        String imageURL = getIntent().getStringExtra("imageURL");
        String imageCaption = getIntent().getStringExtra("imageCaption");
        String imageSource = getIntent().getStringExtra("imageSource");

        ImageLoader imageLoader = ImageLoader.getInstance();
        // loadImage is not bound to a view; the result arrives only through onLoadingComplete.
        imageLoader.loadImage(imageURL, new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Wraps the whole decoded bitmap; the subsampling view handles zoom and pan
                // itself.
                imageView.setImage(ImageSource.bitmap(loadedImage));
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingStarted(String s, View view) {

            }
        });
        // Both extras must be present, because trim is called on each. A value that is empty after
        // trimming counts as blank, so " " is blank. The container is hidden only when both values
        // are blank; otherwise each blank line is hidden on its own. For example, caption "Sunset"
        // with source "  " shows the caption and hides the source.
        if (!imageCaption.trim().equals("") || !imageSource.trim().equals("")) {
            if (imageCaption.trim().equals("")) {
                caption.setVisibility(View.GONE);
            } else {
                caption.setText(imageCaption);
            }

            if (imageSource.trim().equals("")) {
                captionSource.setVisibility(View.GONE);
            } else {
                captionSource.setText(imageSource);
            }
        } else {
            captionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Uses the same close animation as onBackPressed, so both ways out look the same.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(ResourceIds.Anims.closeEnter, ResourceIds.Anims.closeExit);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

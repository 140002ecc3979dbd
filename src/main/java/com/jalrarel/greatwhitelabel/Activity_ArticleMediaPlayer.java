/*
 * Plays an article attachment whose location comes in the "attachment_filename" extra, after
 * reporting that name to LifecycleTracker and showing the "attachment_image" extra as a thumbnail
 * through ImageLoader. The VideoView streams the URI under a MediaController, and the prepared
 * callback hides the overlay and the thumbnail once playback can begin. Back and the action-bar up
 * button both just finish the screen.
 */
package com.jalrarel.greatwhitelabel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

public class Activity_ArticleMediaPlayer extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.articleMediaPlayer);

        // The action bar can be absent under some themes; the screen then has no up button, and
        // only Back closes it.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ResourceIds.Drawables.upIndicator);
        }

        //Analytics
        LifecycleTracker.getInstance().trackMediaLoaded(getIntent().getStringExtra("attachment_filename"));

        //Image
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("attachment_image"), (ImageView)this.findViewById(ResourceIds.ViewIds.mediaThumbnail));

        //Video
        VideoView videoView = (VideoView)this.findViewById(ResourceIds.ViewIds.mediaVideo);

        //Media Controller
        MediaController mediaController = new MediaController(this);
        // Anchoring ties the controller's playback bar to the video view's position on screen.
        mediaController.setAnchorView(videoView);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Alpha 0 only makes the view invisible; it stays in the layout.
                findViewById(ResourceIds.ViewIds.mediaOverlay).setAlpha(0);
                // This is a substring test on the whole name, so "talk.mp3" keeps the thumbnail on
                // screen as the picture for audio, while "clip.mp4" hides it to reveal the video.
                if(!getIntent().getStringExtra("attachment_filename").contains("mp3")) {
                    findViewById(ResourceIds.ViewIds.mediaThumbnail).setAlpha(0);
                }
            }
        });

        //Play Video
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("attachment_filename")));
        // VideoView holds the start request until the player is prepared, so calling it straight
        // after setting the URI is enough.
        videoView.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}

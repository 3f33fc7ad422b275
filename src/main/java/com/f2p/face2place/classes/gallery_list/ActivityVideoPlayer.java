/*
 * Full-screen player for one video whose address arrives as the "url" intent extra, which the
 * gallery's play button supplies. onCreate builds an ExoPlayer, attaches it to the PlayerView and
 * feeds it a progressive media source for that address. A swipe-and-tap listener on the view
 * handles closing and controller visibility. onDestroy releases the player so its decoders and
 * network resources do not outlive the screen.
 */
package com.f2p.face2place.classes.gallery_list;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.OnSwipeTouchListener;
import com.f2p.face2place.classes.UniversalActivity;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ActivityVideoPlayer extends UniversalActivity {
    SimpleExoPlayer player;
    private PlayerView playerView;
    /**
     * Toggled on each tap; the next tap reads it to decide whether the controller is shown or
     * hidden.
     */
    boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Lets the layout draw behind the status bar while keeping its insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        playerView = findViewById(R.id.videoplayer);
        String url = getIntent().getStringExtra("url");
        try {
            player = new SimpleExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            playerView.setShowNextButton(false);
            playerView.setShowPreviousButton(false);

            // Produces DataSource instances through which media data is loaded.
            Uri uri = Uri.parse(url);
            String userAgent = Util.getUserAgent(this, getString(R.string.app_name));
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
            // A progressive source plays a single plain file such as an .mp4, loaded through the
            // factory built just above.
            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            player.setMediaSource(videoSource);

            // Requested before prepare(), so playback starts by itself as soon as enough data is
            // buffered.
            player.setPlayWhenReady(true); // start playback when ready
            player.prepare();
            player.setForegroundMode(false);
        } catch (Exception e) {

        }

        playerView.setOnTouchListener(new OnSwipeTouchListener(ActivityVideoPlayer.this) {
            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
                // Swiping down closes the player the same way the back key does.
                onBackPressed();
            }

            @Override
            public void onClick() {
                super.onClick();
                if (isShow) {
                    isShow = false;
                    playerView.showController();
                } else {
                    isShow = true;
                    playerView.hideController();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Released only once and then set to null, so a second teardown finds nothing to release.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}

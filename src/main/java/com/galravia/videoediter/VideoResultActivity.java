/*
 * Plays the video named by the "url" extra on a TextureView and shows its path and length.
 * onCreate reads the screen width and finds the views that initView writes to, and initView then
 * reads metadata to fill the time label and size the view. Playback is set up only once the
 * TextureView's surface is available: the player gets the source and surface, prepares
 * asynchronously and starts when ready. The play button toggles playback, onStop pauses, the
 * surface's destruction stops and releases the player, and onDestroy releases the metadata
 * retriever.
 */
package com.galravia.videoediter;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;

import unnamed.AdListener;
import unnamed.TimeFormatter;
import unnamed.WindowUtils;

public class VideoResultActivity extends BaseActivity implements TextureView.SurfaceTextureListener, AdListener {

    public MediaMetadataRetriever mmr;
    /**
     * Holds the metadata string, and is "0" until initView reads it.
     */
    public String videoHeight = "0";
    public int screenWidth;
    public TextureView videoTextureView;
    public AppCompatImageView playButton;
    public MediaPlayer mediaPlayer;
    public AppCompatTextView pathTv;
    public String videoUrl;
    public AppCompatTextView timeTv;
    public AppCompatTextView tipTv;

    /**
     * Any failure stops the rest of the method, such as a source the retriever cannot open or
     * missing metadata passed to parseInt as null. The exception is printed, and the time label
     * and view height keep their earlier values.
     */
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void initView(String url) {
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(url);

            String duration =
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = mmr.
                    extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoHeight =
                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            pathTv = findViewById(R.id.pathTv);
            pathTv.setText(String.format(getResources().getString(R.string.action_live_video_result_title), url));
            timeTv.setText("00:00/" + TimeFormatter.formatTime(Integer.parseInt(duration)));

            // half the screen width, keeping the video's aspect ratio
            int height = (int) (screenWidth * 0.5 * Integer.parseInt(videoHeight) / Integer.parseInt(width));
            // Example: a 1080-pixel screen and a 1920x1080 video give 1080 * 0.5 * 1080 / 1920 =
            // 303.75, which is truncated to 303.
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) videoTextureView.getLayoutParams();
            lp.height = height;
            mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise. It is called after each
     * toggle, on completion and when onStop pauses.
     */
    public final void updatePlayIcon() {
        if (mediaPlayer.isPlaying()) {
            playButton.setImageResource(R.drawable.pause);
        } else {
            playButton.setImageResource(R.drawable.play);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_play_video);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Must be set before initView, which scales the view height from it.
        screenWidth = dm.widthPixels;
        tipTv = findViewById(R.id.tipIngTv);
        playButton = findViewById(R.id.playIv);
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoUrl = getIntent().getStringExtra("url");
        mediaPlayer = new MediaPlayer();
        timeTv = findViewById(R.id.time);
        videoTextureView = findViewById(R.id.textureView);
        videoTextureView.setSurfaceTextureListener(this);
        // timeTv and videoTextureView are found above because initView writes to both. If initView
        // ran earlier they would be null, and the exception would only be printed.
        initView(videoUrl);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                }
                updatePlayIcon();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayIcon();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // We advise to stop the player when the view is nod more in the view
        mediaPlayer.stop();
        mediaPlayer.release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            // Reads the same extra that onCreate stored in videoUrl.
            String url = getIntent().getStringExtra("url");
            mediaPlayer.setDataSource(url);
            mediaPlayer.setSurface(new Surface(surface));
            // prepareAsync returns immediately; playback begins in onPrepared once the source is
            // ready.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    updatePlayIcon();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

}

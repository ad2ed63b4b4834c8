/*
 * Shows the first frame of the video named by the "url" extra, sized to fit its container. On
 * export, it converts three seconds from the middle of the video into a cropped GIF in DCIM with
 * FFmpeg. Control runs through a main-looper handler: loadVideoInfo measures the video and, after
 * layout, posts 8 to show the preview. The export button posts 5 to start the asynchronous
 * conversion, and its callback posts 6 on success to show the saved path. Progress comes from a
 * global FFmpeg statistics callback registered in onCreate, which keeps the latest Statistics and
 * updates the percentage on the UI thread.
 */
package com.galravia.videoediter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.File;
import java.io.IOException;

import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.WindowUtils;

public class TransActionGifActivity extends BaseActivity implements AdListener {
    public View completeLayout;
    public AppCompatTextView pathText;
    public Handler messageHandler;
    public String videoUrl;
    public AppCompatImageView imageView;
    public View imageLayout;
    public View okView;
    public String placeholder = "";
    /**
     * Opened in loadVideoInfo, used by the message 8 frame grab, and released in onDestroy.
     */
    public MediaMetadataRetriever retriever;
    public int screenWidth;
    public View progressLayout;
    /**
     * Whole seconds, truncated; halved to pick the GIF's start time.
     */
    public int durationSec;
    /**
     * Written on the FFmpeg callback thread just before message 6 is posted, then read by message
     * 6 on the main thread.
     */
    public String outputPath;
    /**
     * Latest statistics of the running conversion; null until the first callback arrives.
     */
    public Statistics statistics;

    public void enableStatisticsCallback() {
        // The callback is registered globally on Config rather than per command. Registering it in
        // onCreate ensures it is in place before any export can post message 5.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgress();
            }
        });
    }

    public AdManager adManager;

    /**
     * Both ad callbacks are empty, so ad events do not affect the conversion or preview.
     */
    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdFailed() {

    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void loadVideoInfo(String videoUrl) {
        // Computes the video's height-to-width ratio from the metadata. Missing metadata makes
        // parseInt throw, and the exception is only printed, so no preview is shown.
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoUrl);
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationSec = Integer.parseInt(durationStr) / 1000;
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            float imageRatio = Integer.parseInt(heightStr) * 1f / Integer.parseInt(widthStr);
            // Posting defers the sizing until imageLayout has been laid out, so getWidth and
            // getHeight return real sizes. Message 8 is sent only from here, so the preview
            // appears after the image view is sized.
            imageLayout.post(new Runnable() {
                @Override
                public void run() {
                    int h = imageLayout.getHeight();
                    // Both ratios are height over width. With a container 800 wide and 1000 high
                    // (1.25) and a video 1080 by 1920 (about 1.78), the height becomes 1000 and
                    // the width 1000 / 1.78 = 562.
                    float maxRatio = h * 1f / imageLayout.getWidth();
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                    // A video wider in shape than the container fills the container's width;
                    // otherwise it fills the container's height. In both cases the width is then
                    // derived from the height, which keeps the video's proportions.
                    if (imageRatio < maxRatio) {
                        lp.height = (int) (imageLayout.getWidth() * imageRatio);
                    } else {
                        lp.height = h;
                    }
                    lp.width = (int) (lp.height / imageRatio);
                    messageHandler.sendEmptyMessage(8);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateProgress() {
        // Returns early until the first statistics arrive.
        if (statistics == null) {
            return;
        }

        // Statistics time is in milliseconds of the 3 s GIF, and the 3000L keeps the product in
        // long. 1500 ms gives 50%.
        final int percent = (int) (statistics.getTime() * 100 / 3000L);
        // The statistics callback is not limited to the UI thread, so the text update is posted
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(percent + "%");
            }
        });
    }

    public AppCompatTextView progressText;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_mp3);
        WindowUtils.setTransparentStatusBar(this);
        // Enabled first so the progress hook exists before any conversion can start.
        enableStatisticsCallback();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(TransActionGifActivity.this);
        progressText = findViewById(R.id.recProgress);
        progressLayout = findViewById(R.id.proLi);
        imageLayout = findViewById(R.id.imageFl);
        completeLayout = findViewById(R.id.comLi);
        // The empty listener makes the completion panel clickable, so taps on it do not fall
        // through to views beneath.
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        pathText = findViewById(R.id.pathTv);

        okView = findViewById(R.id.okTv);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View space = findViewById(R.id.space);
        // Sizes the spacer to the status bar height, since the transparent status bar lets content
        // draw under it.
        space.getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoUrl = getIntent().getStringExtra("url");
        findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                    Uri uri = Uri.parse("market://details?id=" + "com.example.voice");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(uri);
                    marketIntent.setPackage(AppUtils.STORE_PACKAGE);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(marketIntent);
                } else {
                    Intent gpIntent = new Intent(Intent.ACTION_VIEW);
                    gpIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.voice"));
                    gpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(gpIntent);
                }
            }
        });
        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export only posts message 5; the command is built and started in the handler.
                messageHandler.sendEmptyMessage(5);
            }
        });
        // Created before loadVideoInfo, which posts message 8 to this handler once layout
        // completes.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 8:
                        // Uses the sync frame nearest time 0 as a still preview, while the GIF
                        // itself starts at the middle of the video.
                        Bitmap frameAtTime = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        imageView.setImageBitmap(frameAtTime);
                        break;
                    case 5:
                        progressLayout.setVisibility(View.VISIBLE);
                        // The name uses the current time in whole seconds. Two exports within one
                        // second target the same path, and the "-y" flag lets FFmpeg overwrite the
                        // earlier file.
                        File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VID_" + System.currentTimeMillis() / 1000 + ".gif");
                        // With durationSec 10, the clip starts at 5.0 s; concatenation turns this
                        // into the text "5.0" for the "-ss" argument.
                        double beginTime = durationSec * 0.5;
                        // The filter lowers the rate to 15 fps and scales to 180 by 320 regardless
                        // of the source shape. It then splits the stream, builds a palette from
                        // one copy and applies it to the other for GIF colors. Finally it crops a
                        // 180 by 180 square starting 40 pixels down.
                        String[] cmd = new String[]{"-y", "-i", videoUrl, "-ss", beginTime + "", "-t", "3", "-vf",
                                "fps=15,scale=180:320:flags=spline,split[a][b];[a]palettegen[p];[b][p]paletteuse,crop=w=180:h=180:x=0:y=40",
                                outputFile.getAbsolutePath()};
                        // The callback arrives off the UI thread. Only success posts message 6,
                        // which updates the views. Cancel and failure hide the progress layout and
                        // say so.
                        FFmpeg.executeAsync(cmd, new ExecuteCallback() {
                            @Override
                            public void apply(final long executionId, final int returnCode) {
                                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                    // The path is stored before message 6 is posted, so the
                                    // handler displays the new file.
                                    outputPath = outputFile.getAbsolutePath();
                                    messageHandler.sendEmptyMessage(6);
                                    Log.i("TAG", "Async command execution completed successfully.");
                                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                                    Log.i("TAG", "Async command execution cancelled by user.");
                                } else {
                                    Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                                }
                                if (returnCode != Config.RETURN_CODE_SUCCESS) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressLayout.setVisibility(View.GONE);
                                            Toast.makeText(TransActionGifActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        break;
                    case 6:
                        // Reached only from the success branch of the FFmpeg callback, and runs on
                        // the main thread.
                        progressLayout.setVisibility(View.GONE);
                        completeLayout.setVisibility(View.VISIBLE);
                        pathText.setText(outputPath);
                        break;
                }
            }
        };
        // Looked up before loadVideoInfo, because both the posted layout runnable and message 8
        // use imageView.
        imageView = findViewById(R.id.textureView);
        loadVideoInfo(videoUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing 5 and 8 drops a queued export or preview; a conversion that has already started
        // is not cancelled here.
        messageHandler.removeMessages(5);
        messageHandler.removeMessages(8);
        try {
            // release declares IOException, so it is caught and printed before the ad manager is
            // destroyed.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        adManager.destroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

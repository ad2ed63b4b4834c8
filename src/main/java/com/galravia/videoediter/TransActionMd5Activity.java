/*
 * Writes a copy of the video named by the "url" extra into the public DCIM folder, using FFmpeg to
 * add a fixed md5 metadata tag. Loading fills a preview with the first frame, sized to the video's
 * aspect ratio inside imageLayout. messageHandler on the main looper orders the steps: 8 shows the
 * frame, 5 starts the export and 6 shows the output path. FFmpeg statistics drive a percentage
 * during the job, and one button opens a store listing through the store app or the Play Store web
 * page.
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

public class TransActionMd5Activity extends BaseActivity implements AdListener {


    /**
     * From the "url" intent extra; it is both the retriever's source and FFmpeg's input.
     */
    private String sourceUrl;
    /**
     * Whole seconds, the 100% mark for progress; 0 turns progress updates off.
     */
    private int durationSeconds;
    private Handler messageHandler;
    private AppCompatTextView progressText;
    /**
     * Latest FFmpeg report, stored by the statistics callback.
     */
    private Statistics statistics;
    /**
     * Set only on a successful export, before message 6 reads it.
     */
    private String outputPath;
    private String logoPath = "";
    private View progressLayout;
    private AdManager adManager;

    /**
     * Opened in loadVideoInfo and released in onDestroy; message 8 reads the first frame from it
     * in between.
     */
    private MediaMetadataRetriever retriever;
    private AppCompatImageView frameView;
    private View imageLayout;

    private View completeLayout;
    private AppCompatTextView pathText;
    private View okButton;
    private int screenWidth;


    /**
     * ++++++++++++++++++++++++++视频走势++++++++++++++++++++++++
     */
    public void observeStatistics() {
        // Each report replaces the stored one and recomputes the percentage.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                TransActionMd5Activity.this.statistics = newStatistics;
                updateProgressText();
            }
        });
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    private void loadVideoInfo(String path) {
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // Milliseconds truncated to whole seconds, so 2,999 ms gives 2 and a clip under one
            // second gives 0.
            durationSeconds = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            //播放控件宽高 适配
            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            float vr = Integer.parseInt(videoHeight) * 1.0f / Integer.parseInt(videoWidth);
            // Runs after layout so imageLayout has its measured size. vr is a local captured by
            // this runnable.
            imageLayout.post(new Runnable() {
                @Override
                public void run() {
                    int containerHeight = imageLayout.getHeight();
                    // Height-over-width ratios. A 1000x800 container (h x w) gives 1.25, and a
                    // 1920x1080 video gives 0.5625. The wider video takes the container width, the
                    // taller the container height; the width is then height / vr.
                    float cr = imageLayout.getHeight() * 1.0f / imageLayout.getWidth();
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameView.getLayoutParams();
                    if (vr < cr) {
                        lp.height = (int) (imageLayout.getWidth() * vr);
                    } else {
                        lp.height = containerHeight;
                    }
                    lp.width = (int) (lp.height / vr);
                    // With the view sized, message 8 puts the first frame into it.
                    messageHandler.sendEmptyMessage(8);
                }
            });
        } catch (Exception e) {
            // Errors are only printed here, so the screen stays open with no preview.
            e.printStackTrace();
        }
    }


    public void updateProgressText() {
        // Returns with no report yet or with a length under one second, which also keeps the
        // divisor from being 0.
        if (statistics == null || durationSeconds <= 0) return;
        // Processed ms over length in ms: 3,000 ms into a 12-second video gives 300000 / 12000 =
        // 25.
        int progress = (int) ((statistics.getTime() * 100) / (durationSeconds * 1000L));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Statistics can arrive off the main thread, so the text is set on the UI thread.
                progressText.setText(progress + "%");
            }
        });

    }


    /**
     * Sets up the status bar, the progress observer, the views and their buttons, the ads and the
     * handler, then loads the video last, once frameView and messageHandler exist for the posted
     * layout step and message 8.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tran_action_mp3);

        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        observeStatistics();

        //屏幕像素
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        progressText = findViewById(R.id.recProgress);
        progressLayout = findViewById(R.id.proLi);
        imageLayout = findViewById(R.id.imageFl);
        completeLayout = findViewById(R.id.comLi);
        // An empty listener makes the panel consume taps so they do not reach the views beneath.
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        pathText = findViewById(R.id.pathTv);
        okButton = findViewById(R.id.okTv);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The spacer matches the status bar's height, so the layout starts below the transparent
        // bar.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sourceUrl = getIntent().getStringExtra("url");
        findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the store app installed, a market: URI is sent straight to it; otherwise
                // the listing opens as a web page in whatever app handles ACTION_VIEW.
                if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                    Uri uri = Uri.parse("market://details?id=" + "com.example.voice");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.setPackage(AppUtils.STORE_PACKAGE);
                    // Sets the new-task flag on the intent before it is started.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.voice"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
            }
        });
        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);
        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export runs as message 5 on the main looper.
                messageHandler.sendEmptyMessage(5);
            }
        });

        // Messages run on the main thread, so views are changed here directly.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 8) {
                    // Uses the sync frame nearest the start as the preview still.
                    Bitmap picture = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    frameView.setImageBitmap(picture);
                    return;
                }
                if (msg.what == 5) {
                    progressLayout.setVisibility(View.VISIBLE);
                    // Named by whole seconds, so two exports in the same second share a name and
                    // -y overwrites the first.
                    final File outputFile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                            "VID_" + System.currentTimeMillis() / 1000 + ".mp4"
                    );
                    // -metadata adds the md5 tag with a fixed value, and -movflags
                    // use_metadata_tags lets the MP4 muxer store such custom keys. No codec
                    // options are given, so FFmpeg's default encoders write the streams.
                    FFmpeg.executeAsync(new String[]{"-y", "-i", sourceUrl,
                            "-metadata", String.format("md5=%s", "123456789"), "-movflags", "use_metadata_tags", outputFile.getAbsolutePath()}
                            , new ExecuteCallback() {
                                @Override
                                public void apply(long executionId, int returnCode) {
                                    // Only success posts message 6. Cancel or failure hides the
                                    // progress panel and says so.
                                    if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                        // Stored before message 6 is sent, since that handler
                                        // shows it.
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
                                                Toast.makeText(TransActionMd5Activity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            });
                } else if (msg.what == 6) {

                    // Swaps the progress panel for the completion panel with the saved path.
                    progressLayout.setVisibility(View.GONE);
                    completeLayout.setVisibility(View.VISIBLE);
                    pathText.setText(outputPath);
                }

            }

        };

        frameView = findViewById(R.id.textureView);
        loadVideoInfo(sourceUrl);

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued export and preview messages so they do not run after destroy.
        messageHandler.removeMessages(5);
        messageHandler.removeMessages(8);
        try {
            // Frees the retriever opened in loadVideoInfo; release is declared with IOException,
            // which must be caught here.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        adManager.destroy();
    }

}

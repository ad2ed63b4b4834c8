/*
 * Converts a video, passed in as the "url" intent extra, into an MP3 in the public DCIM folder by
 * running FFmpeg asynchronously, while showing a first-frame preview and a percentage progress.
 * onCreate wires the views and a main-looper Handler that drives three steps by message code: 8
 * draws the preview frame, 5 starts the export, and 6 swaps the progress layout for the completion
 * layout with the saved path. The FFmpeg statistics callback writes the shared statistics field
 * and calls updateProgress, which divides by the durationSeconds that setupFramePreview reads from
 * the retriever. The retriever stays open for the frame fetch and is released in onDestroy
 * together with the ad manager.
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
import android.view.ViewGroup;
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

import unnamed.WindowUtils;
import unnamed.AdListener;
import unnamed.AppUtils;
import unnamed.AdManager;

public class TransActionMp3Activity extends BaseActivity implements AdListener {
    public Handler messageHandler;
    /**
     * Video length in whole seconds, truncated; it stays 0 if reading the metadata fails, and
     * updateProgress then shows nothing.
     */
    public int durationSeconds;
    public View imageContainer;
    /**
     * Opened in setupFramePreview and kept open so that message 8 can grab a frame later; released
     * in onDestroy.
     */
    public MediaMetadataRetriever retriever;
    public AppCompatImageView frameImage;
    public AppCompatTextView progressText;
    public View progressLayout;
    public String videoUrl;
    public View completeLayout;
    /**
     * Written in the export callback only after a successful run, then read by the handler for
     * message 6.
     */
    public String outputPath;
    public AppCompatTextView pathText;
    /**
     * Latest snapshot from the FFmpeg statistics callback; null until the first report arrives.
     */
    public Statistics statistics;
    public int screenWidth;
    public View okView;
    public AdManager adManager;
    public String defaultPath = "";

    public void registerStatisticsCallback() {
        // Registered globally through FFmpeg's Config, so it reports on any running execution, not
        // only the export started here.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {

                statistics = newStatistics;
                updateProgress();
            }
        });
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void setupFramePreview(String videoUrl) {
        try {
            // 初始化媒体元数据检索器
            retriever = new MediaMetadataRetriever();
            // A failure here or in parsing below, such as a missing metadata value making parseInt
            // throw, lands in the catch. That leaves durationSeconds at 0 and no preview frame
            // requested.
            retriever.setDataSource(videoUrl);

            // 获取视频元数据
            durationSeconds = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Height over width: a 1920x1080 landscape video gives 0.5625, and a 1080x1920
            // portrait one gives about 1.78.
            float videoRatio = Integer.parseInt(heightStr) * 1.0f / Integer.parseInt(widthStr);

            // 设置帧图像适应容器大小
            imageContainer.post(() -> {
                int containerHeight = imageContainer.getHeight();
                float containerRatio = containerHeight * 1.0f / imageContainer.getWidth();

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameImage.getLayoutParams();

                // Fits the frame inside the container while keeping the video ratio. With a
                // 1080x1500 container (ratio about 1.39), the 0.5625 video is relatively wider, so
                // height = 1080*0.5625 = 607 and width = 607/0.5625 = 1079. The 1.78 video is
                // taller, so height = 1500 and width = 1500/1.78 ≈ 843.
                if (videoRatio < containerRatio) {
                    layoutParams.height = (int) (imageContainer.getWidth() * videoRatio);
                } else {
                    layoutParams.height = containerHeight;
                }
                layoutParams.width = (int) (layoutParams.height / videoRatio);
                // The frame fetch is left to the handler and runs after the image size has been
                // set.
                messageHandler.sendEmptyMessage(8);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateProgress() {
        // 时长不足一秒时无法计算百分比
        if (statistics == null || durationSeconds <= 0) return;
        // statistics.getTime() is the processed time in milliseconds, so 15000 ms of a 60 s video
        // gives 15000*100/60000 = 25.
        final int progress = (int) ((statistics.getTime() * 100) / (durationSeconds * 1000L));
        // Posted through runOnUiThread so that the text reaches the view on the main thread,
        // whichever thread reports the statistics.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(progress + "%");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        setContentView(R.layout.tran_action_mp3);

        // AdManager gets this activity both as its listener and as its host activity; it is
        // destroyed in onDestroy.
        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);

        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);


        // 注册FFmpeg回调
        registerStatisticsCallback();

        // 初始化UI组件
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        progressText = findViewById(R.id.recProgress);
        progressLayout = findViewById(R.id.proLi);
        imageContainer = findViewById(R.id.imageFl);


        completeLayout = findViewById(R.id.comLi);
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // If the store app is installed, the market: URI is pinned to that package.
                // Otherwise the same listing opens as a web page in whatever app handles https.
                if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                    Uri uri = Uri.parse("market://details?id=com.galravia.voice");

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(uri);
                    intent.setPackage(AppUtils.STORE_PACKAGE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    android.content.Intent intent = new android.content.Intent(Intent.ACTION_VIEW);
                    intent.setData(android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.galravia.voice"));
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });


        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The export is started through the handler as message 5, so it begins on the main
                // looper.
                messageHandler.sendEmptyMessage(5);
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
        // 设置状态栏高度占位符
        View spaceView = findViewById(R.id.space);
        ViewGroup.LayoutParams layoutParams = spaceView.getLayoutParams();
        // The spacer takes the status bar height, so the content below it starts under the status
        // bar area.
        layoutParams.height = WindowUtils.getStatusBarHeight(this);

        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The video path, used both for the preview and as FFmpeg's -i input.
        videoUrl = getIntent().getStringExtra("url");
        messageHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                if (msg.what == 8) {
                    // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the start of
                    // the video.
                    Bitmap frame = retriever.getFrameAtTime(0*1000*1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    frameImage.setImageBitmap(frame);
                } else if (msg.what == 5) {

                    progressLayout.setVisibility(View.VISIBLE);
                     // The name uses whole seconds, so 12345678 ms gives VID_12345.mp3. Two
                     // exports within the same second get the same name, and -y overwrites the
                     // earlier file.
                     File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                     "VID_" + System.currentTimeMillis()/1000+".mp3");
                    // 以参数数组传递路径，避免路径中的空格被拆分成额外参数
                    FFmpeg.executeAsync(new String[]{"-y", "-i", videoUrl, "-f", "mp3", "-vn", fileDir.getAbsolutePath()}, new ExecuteCallback() {
                        @Override
                        public void apply(long executionId, int returnCode) {
                            // outputPath is set before message 6 is sent, so the handler reads the
                            // finished path. On cancel or failure the progress layout is hidden
                            // and a tip says so.
                            if (returnCode == Config.RETURN_CODE_SUCCESS) {

                                outputPath = fileDir.getAbsolutePath();

                                // Handing off as message 6 keeps all the layout switching inside
                                // the handler.
                                messageHandler.sendEmptyMessage(6);
                                Log.i("TAG", "Async command execution completed successfully.");
                            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                                Log.i("TAG", "Async command execution cancelled by user.");
                            } else {
                                Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                            }
                            if (returnCode != Config.RETURN_CODE_SUCCESS) {
                                runOnUiThread(() -> {
                                    progressLayout.setVisibility(View.GONE);
                                    Toast.makeText(TransActionMp3Activity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    });


                } else if (msg.what == 6) {
                    // The completion view replaces the progress view and shows where the MP3 was
                    // saved.
                    progressLayout.setVisibility(View.GONE);
                    completeLayout.setVisibility(View.VISIBLE);
                    pathText.setText(outputPath);
                }

            }
        };

        // 设置视频预览

        frameImage = findViewById(R.id.textureView);
        // Runs after messageHandler and frameImage are assigned, because its posted block uses
        // frameImage and sends message 8.
        setupFramePreview(videoUrl);


    }


    @Override
    public void onDestroy() {
        // 取消Handler消息
        super.onDestroy();
        // Pending preview and export messages are dropped so that neither runs after the activity
        // is gone; message 8 would otherwise read the retriever released next.
        messageHandler.removeMessages(5);
        messageHandler.removeMessages(8);
        try {
            // release is declared to throw IOException, hence the try.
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

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdClosed() {

    }
}

/*
 * Re-encodes the video passed as the "url" extra at a bitrate the user picks, using FFmpeg, and
 * writes the result to the public DCIM folder. onCreate reads the path, and loadVideoInfo reads
 * the duration and dimensions and sizes the preview to the video's aspect ratio. It then sends
 * message 8, on which the handler draws the first frame. The export button sends message 5, which
 * starts an asynchronous FFmpeg run with -b:v taken from the seek bar. The statistics callback
 * feeds updateProgress, and a successful run sends message 6 to show the output path. onCreate
 * creates the handler before loadVideoInfo runs, and frameImage is assigned just before it,
 * because the runnable posted there uses both.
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
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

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

public class TransActionYasuoActivity extends BaseActivity implements AdListener {



    public AppCompatTextView progressText;
    public View progressLayout;
    /**
     * Container whose measured size limits the preview image in loadVideoInfo.
     */
    public View frameLayout;
    public View completeLayout;
    public AppCompatTextView pathText;
    public View okButton;
    /**
     * Preview of the video's first frame, resized to the video's aspect ratio.
     */
    public AppCompatImageView frameImage;


    public String placeholder = "";
    /**
     * Measured width of the bitrate seek bar, set after layout and used to position the value
     * label; it is 0 until then.
     */
    public int frameWidth = 0;
    /**
     * 13 dp in pixels, subtracted from the label's left margin so the label lines up with the
     * thumb.
     */
    public int thumbOffset = AppUtils.dpToPx(13.0F);
    /**
     * Duration in whole seconds with truncation, so 9,800 ms becomes 9.
     */
    public int videoDurationSec;
    public int screenWidth;
    /**
     * Opened in loadVideoInfo, read again by message 8 to get the first frame, and released in
     * onDestroy.
     */
    public MediaMetadataRetriever retriever;
    /**
     * Raw metadata strings, parsed to integers only to compute the aspect ratio.
     */
    public String videoHeight, videoWidth;

    /**
     * Latest FFmpeg statistics, replaced on every callback.
     */
    public Statistics statistics;
    /**
     * Registers the library-wide mobile-ffmpeg statistics callback, which stores each update and
     * recomputes the percentage; onCreate calls this before any export can start.
     */
    public void enableStatistics() {
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgress();
            }
        });
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void loadVideoInfo(String videoPath){
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            videoDurationSec = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Height over width: a video 1080 wide and 1920 high gives 1920/1080 = 1.78.
            float videoRatio = Integer.parseInt(videoHeight) * 1.0f / Integer.parseInt(videoWidth);

            // post waits until the container has been measured; reading getHeight earlier would
            // return 0.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    int frameHeight = frameLayout.getHeight();
                    float heightRatio = frameHeight * 1.0f / frameLayout.getWidth();
                    FrameLayout.LayoutParams par = (FrameLayout.LayoutParams) frameImage.getLayoutParams();
                    // A video that is relatively wider than the container fills its width;
                    // otherwise it fills its height. For a 1000 by 1000 container (ratio 1.0) and
                    // a 1.78 video, the height is the full 1000 px and the width is 1000/1.78 =
                    // 561.
                    if (videoRatio < heightRatio) {
                        par.height = (int) (frameLayout.getWidth() * videoRatio);
                    } else {
                        par.height = frameHeight;
                    }
                    par.width = (int) (par.height / videoRatio);
                    // Message 8 makes the handler take the frame nearest time 0 and show it.
                    handler.sendEmptyMessage(8);
                }
            });

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Encoded time over source duration, computed in long: 4,500 ms of a 9 s clip gives
     * 4500*100/9000 = 50. A videoDurationSec of 0 (a clip under one second, or failed metadata)
     * shows no percentage.
     */
    public void updateProgress() {
        if (statistics == null || videoDurationSec <= 0) return;
        int timeInMilliseconds = statistics.getTime();
        final int ratio = (int) (timeInMilliseconds * 100 / (videoDurationSec * 1000L));
        // The statistics callback runs off the main thread, so the text is set through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(ratio+"%");
            }
        });
    }


    public AdManager adManager;
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_yasuo);

        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);

        // 设置状态栏透明
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        enableStatistics();
        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Export goes through message 5, so the FFmpeg command is built and started on the
        // main-looper handler.
        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(5);
            }
        });

        progressText = findViewById(R.id.recProgress);
        progressLayout = findViewById(R.id.proLi);
        frameLayout = findViewById(R.id.imageFl);
        completeLayout = findViewById(R.id.comLi);
        // An empty click listener makes the completion panel take taps, so views beneath it don't
        // receive them.
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        pathText = findViewById(R.id.pathTv);
        okButton = findViewById(R.id.okTv);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View top = findViewById(R.id.space);
        top.getLayoutParams().height = WindowUtils.getStatusBarHeight(this);

        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Source path from the launching intent, used by both loadVideoInfo and the FFmpeg
        // command.
        videoPath = getIntent().getStringExtra("url");
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 8:
                        Bitmap image = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        frameImage.setImageBitmap(image);
                        break;
                    case 5:
                        progressLayout.setVisibility(View.VISIBLE);
                        // Output name uses the current time in seconds: 1,234,567 ms gives
                        // VID_1234.mp4. The -y flag lets FFmpeg overwrite an existing file with
                        // that name.
                        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"VID_" + System.currentTimeMillis() / 1000 + ".mp4");
                        // Seek bar progress p becomes p*1000 followed by "k", so the default of 2
                        // requests -b:v 2000k.
                        FFmpeg.executeAsync(new String[]{"-y", "-i", videoPath, "-b:v", String.valueOf(bitrateSeekBar.getProgress()*1000)+"k", file.getAbsolutePath()}, new ExecuteCallback() {
                            @Override
                            public void apply(long executionId, int returnCode) {
                                // This callback runs off the main thread, so outputPath is stored
                                // first and then handed over through message 6. Cancel and failure
                                // hide the progress layout and say so.
                                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                    outputPath = file.getAbsolutePath();
                                    handler.sendEmptyMessage(6);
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
                                            Toast.makeText(TransActionYasuoActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        break;
                    // Runs on the main thread after the FFmpeg success path has stored outputPath.
                    case 6:
                        progressLayout.setVisibility(View.GONE);
                        completeLayout.setVisibility(View.VISIBLE);
                        pathText.setText(outputPath);
                        break;
                }
            }
        };
        findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)){
                    Uri uri = Uri.parse("market://details?id=com.example.voice");
                    @SuppressLint("QueryPermissionsNeeded")
                    Intent intent =new Intent(Intent.ACTION_VIEW,uri);
                    intent.setPackage(AppUtils.STORE_PACKAGE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.voice"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        frameImage = findViewById(R.id.textureView);

        loadVideoInfo(videoPath);
        // Assigned after the handler exists but before any click can send message 5, which reads
        // it.
        bitrateSeekBar = findViewById(R.id.textSizeSeekBar);
        AppCompatTextView progressCount = findViewById(R.id.progressCountTv);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) progressCount.getLayoutParams();
        // The width is read only after layout; until then frameWidth stays 0 and the label margin
        // is just -thumbOffset.
        bitrateSeekBar.post(new Runnable() {
            @Override
            public void run() {
                frameWidth = bitrateSeekBar.getWidth();
            }
        });
        // The initial value is set before the listener is attached, so the label is not updated
        // for it.
        bitrateSeekBar.setProgress(2);
        bitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressCount.setText(String.valueOf(progress*1000)+"kbps");
                // Maps progress linearly from the bar's left edge at 1 to its full width at 50. On
                // a 490 px bar, progress 25 gives 490*24/49 = 240 px, minus thumbOffset.
                params.leftMargin = (int) (frameWidth * (1.0F * (progress - 1) / 49) - thumbOffset);
                progressCount.setLayoutParams(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressCount.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressCount.setVisibility(View.VISIBLE);
            }
        });

    }


    public String videoPath;
    /**
     * Written on the FFmpeg callback thread before message 6 is sent, and read by the handler when
     * that message arrives.
     */
    public String outputPath;
    public Handler handler;
    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeMessages(2);
        // Pending frame messages are dropped here before the retriever is released below.
        handler.removeMessages(8);
        try {
            // release is declared to throw IOException; it is printed so that the ad teardown
            // still runs.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        adManager.destroy();
    }
    /**
     * Chosen bitrate in units of 1000 kbps, read when message 5 builds the command.
     */
    public AppCompatSeekBar bitrateSeekBar;

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * No ad event needs any action on this screen.
     */
    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdFailed() {

    }
}

/*
 * Removes a watermark from a video: it loads the video named by the "url" extra, shows its first
 * frame in a preview sized to the video's aspect ratio, and lets the user move and resize a box
 * over that frame. On export the box is mapped from preview pixels to video pixels, and FFmpeg's
 * delogo filter runs over that rectangle, writing a new MP4 into the public DCIM folder.
 * messageHandler on the main looper orders the steps: message 8 shows the preview frame, 5 starts
 * the export and 6 shows the saved path. FFmpeg statistics drive a percentage while the job runs,
 * and the finished file is passed to the media scanner.
 */
package com.galravia.videoediter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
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

import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.AssetCopier;
import unnamed.WindowUtils;

/**
 * Implements AdListener, but both ad callbacks are empty; the AdManager only lives from onCreate
 * to onDestroy.
 */
public class TransActionMarkActivity extends BaseActivity implements AdListener {


    /**
     * Path or URL from the "url" intent extra; it is both the retriever's data source and FFmpeg's
     * -i input.
     */
    private String sourceUrl;
    /**
     * Length in whole seconds, the 100% mark for the progress percentage.
     */
    private int durationSeconds;
    private Handler messageHandler;
    private AppCompatTextView progressText;
    /**
     * Latest FFmpeg report, written by the statistics callback and read by updateProgressText.
     */
    private Statistics statistics;
    /**
     * Set only when an export succeeds, just before message 6 reads it.
     */
    private String outputPath;
    private View progressLayout;
    private AdManager adManager;

    /**
     * Kept open after loadVideoInfo so that message 8 can fetch the first frame from it.
     */
    private MediaMetadataRetriever retriever;
    private AppCompatImageView frameView;
    private View imageLayout;
    /**
     * Pixel sizes kept as metadata strings and parsed again wherever they are used, both for the
     * preview layout and for mapping the box.
     */
    private String videoWidth;
    private String videoHeight;
    private View completeLayout;
    private AppCompatTextView pathText;
    private View okButton;
    private int screenWidth;
    private String logoPath = "";



    /**
     * The watermark box: its left and top margins are its position and its layout width and height
     * are its size, and export reads all four.
     */
    private View scanLayout = null;
    /**
     * Last raw screen point of the resize gesture, reset after every move.
     */
    private float touchStartX = 0;
    private float touchStartY = 0;
    /**
     * Last raw screen point of the move gesture, reset after every move.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    private boolean isDragging = false;
    private float offsetY = 0;



    /**
     * ++++++++++++++++++++++++++视频走势++++++++++++++++++++++++
     */
    public void observeStatistics() {
        // Each report replaces the stored one and refreshes the percentage at once.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                TransActionMarkActivity.this.statistics = newStatistics;
                updateProgressText();
            }
        });
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    private void loadVideoInfo(String path) {
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // Duration metadata is in milliseconds and is truncated to whole seconds, so 2,500 ms
            // gives 2. Any exception in this block ends the screen with a failure tip, as no
            // preview is posted and the box cannot be mapped to the video.
            durationSeconds = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            //播放控件宽高 适配
            videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Posted so it runs after layout, when imageLayout's getWidth and getHeight hold
            // measured sizes.
            imageLayout.post(new Runnable() {
                @Override
                public void run() {
                    int containerHeight = imageLayout.getHeight();
                    // Both values are height over width, so a 1000-high, 800-wide container gives
                    // 1.25 and a 1920x1080 video gives 0.5625.
                    float cr = imageLayout.getHeight() * 1.0f / imageLayout.getWidth();
                    float vr = Integer.parseInt(videoHeight) * 1.0f / Integer.parseInt(videoWidth);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frameView.getLayoutParams();
                    // A video that is relatively wider than the container takes the container
                    // width. Otherwise it takes the container height, and the width follows from
                    // the ratio: 800 * 0.5625 = 450 high, then 450 / 0.5625 = 800 wide.
                    if (vr < cr) {
                        lp.height = (int) (imageLayout.getWidth() * vr);
                    } else {
                        lp.height = containerHeight;
                    }
                    lp.width = (int) (lp.height / vr);
                    // With the preview size set, message 8 puts the first frame into the view.
                    messageHandler.sendEmptyMessage(8);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Copies a raw resource to logo2.png in the cache directory and keeps its absolute path; on
     * any error logoPath keeps its empty default.
     */
    private void copyLogoToCache() {
        try {
            File cachedLogo = new File(getCacheDir(), "logo2.png");
            AssetCopier.copyRaw(getResources(), R.raw.logo23, cachedLogo);
            logoPath = cachedLogo.getAbsolutePath(); // 给 logoPath 赋值
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置拖拽监听
     */
    private void setupDragListeners() {
        // Must run after setContentView, since both listeners act on views of that layout.
        scanLayout = findViewById(R.id.scanLayout);

        // The handle resizes the box. Each move adds the finger's raw change since the previous
        // event to the box's width and height, so a move from x 300 to 312 widens it by 12.
        findViewById(R.id.scanImageView).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaXSize = (int) (event.getRawX() - touchStartX);
                        int deltaYSize = (int) (event.getRawY() - touchStartY);
                        ViewGroup.LayoutParams layoutParamsSize = scanLayout.getLayoutParams();
                        layoutParamsSize.width += deltaXSize;
                        layoutParamsSize.height += deltaYSize;
                        scanLayout.setLayoutParams(layoutParamsSize);
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();
                        break;
                }
                // Returning true claims the gesture at ACTION_DOWN, so the MOVE events that follow
                // keep coming to this listener.
                return true;
            }
        });
        // Dragging the box moves it. The same step-by-step deltas go into its left and top
        // margins, which export later reads as the watermark's position.
        scanLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = false;
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = (int) (event.getRawX() - lastTouchX);
                        int deltaY = (int) (event.getRawY() - lastTouchY);

                        // This cast requires the parent to give the box margin-style layout
                        // params.
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scanLayout.getLayoutParams();
                        params.leftMargin += deltaX;
                        params.topMargin += deltaY;
                        scanLayout.setLayoutParams(params);

                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Asks the media scanner to index the new file so that other apps can find it. A null MIME
     * array lets the scanner infer the type from the .mp4 extension, and the callback only logs
     * the path.
     */
    private void scanMediaFile(String filePath) {
        try {
            String[] paths = new String[]{filePath};
            MediaScannerConnection.scanFile(this, paths, null, (path, uri) -> {
                // 扫描完成后的回调
                Log.e("good", path);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updateProgressText() {
        if (statistics == null) return;
        // Processed time in ms over the length in ms, as a percent: 4,500 ms into a 9-second video
        // gives 450000 / 9000 = 50. A zero length counts as one second, so the divisor is never 0.
        int re = (int) ((statistics.getTime() * 100) / (Math.max(durationSeconds, 1) * 1000L));
        // Statistics can arrive off the main thread, so the view is updated through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(re + "%");
            }
        });

    }


    /**
     * Builds the screen in order: ads, status bar, progress observer, drag box, buttons, then the
     * handler, and only then loads the video. Loading comes last because its posted runnable and
     * message 8 need frameView, imageLayout and messageHandler in place.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tran_action_remove_mark);

        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);

        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        // Registered here so that progress reports reach this screen from the start of any export.
        observeStatistics();

        //屏幕像素
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        setupDragListeners();

        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export runs as message 5, so it starts on the main looper like every other
                // step.
                messageHandler.sendEmptyMessage(5);
            }
        });

        progressText = findViewById(R.id.recProgress);
        progressLayout = findViewById(R.id.proLi);
        imageLayout = findViewById(R.id.imageFl);
        completeLayout = findViewById(R.id.comLi);
        // The empty listener makes the panel clickable, so taps on it are consumed and do not
        // reach the views beneath.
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

        // The spacer takes the status bar's height, so the content starts below the transparent
        // bar.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sourceUrl = getIntent().getStringExtra("url");

        // Every message is handled on the main thread, so views can be changed here directly.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 8) {
                    // OPTION_CLOSEST_SYNC takes the sync frame nearest time 0, the still over
                    // which the box is placed.
                    Bitmap picture = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    frameView.setImageBitmap(picture);
                    return;
                }
                if (msg.what == 5) {
                    progressLayout.setVisibility(View.VISIBLE);
                    // 文件名格式：VID_时间戳 (-y: an export in the same second replaces the last)
                    long timestamp = System.currentTimeMillis() / 1000;
                    String fileName = "VID_" + timestamp + ".mp4";

                    final File outputFile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                            fileName
                    );
                    // Layout-pixel margins and size of the box are scaled to video pixels: the
                    // preview shows the video at frameView's width.
                    ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams) scanLayout.getLayoutParams();
                    // Height uses the same factor because the preview keeps the video's aspect
                    // ratio. A 1920-wide video previewed 960 px wide gives scale 2, so a left
                    // margin of 150 becomes x 300.
                    float scale = Integer.parseInt(videoWidth) * 1f / frameView.getWidth();
                    int x = Math.round(params1.leftMargin * scale);
                    int y = Math.round(params1.topMargin * scale);
                    int w = Math.round(params1.width * scale);
                    int h = Math.round(params1.height * scale);

                    //水印大小超出边界
                    int outputW = w;
                    int outputH = h;
                    // x and y are raised to at least 1, and the width/height are cut so the
                    // rectangle ends a pixel inside the video edge, as delogo requires. For example,
                    // a 1920-wide video with x 1700 and w 400 gives outputW 219.
                    if (x <= 0) x = 1;
                    if (y <= 0) y = 1;
                    if (x + w >= Integer.parseInt(videoWidth)) outputW = Integer.parseInt(videoWidth) - 1 - x;
                    if (y + h >= Integer.parseInt(videoHeight)) outputH = Integer.parseInt(videoHeight) - 1 - y;

                    // -c:a copy passes the audio through unchanged, while the video is re-encoded
                    // because it goes through the filter.
                    FFmpeg.executeAsync(new String[]{"-y", "-i", sourceUrl,
                            "-vf", String.format("delogo=x=%s:y=%s:w=%s:h=%s",
                                    String.valueOf(x), String.valueOf(y), String.valueOf(outputW), String.valueOf(outputH)),
                            "-c:a", "copy", outputFile.getAbsolutePath()}
                            , new ExecuteCallback() {
                                @Override
                                public void apply(long executionId, int returnCode) {
                                    // Only success moves on to message 6. On cancel or failure the
                                    // progress panel is hidden; a failure also shows a tip.
                                    if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                        // The path is stored before message 6 is sent, since that
                                        // handler displays and scans it.
                                        outputPath = outputFile.getAbsolutePath();
                                        messageHandler.sendEmptyMessage(6);
                                        Log.i("TAG", "Async command execution completed successfully.");
                                    } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                                        Log.i("TAG", "Async command execution cancelled by user.");
                                        runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
                                    } else {
                                        Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                                        runOnUiThread(() -> {
                                            progressLayout.setVisibility(View.GONE);
                                            Toast.makeText(TransActionMarkActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                        });
                                    }
                                }
                            });
                } else if (msg.what == 6) {

                    // Swaps the progress panel for the completion panel that shows where the file
                    // went.
                    progressLayout.setVisibility(View.GONE);
                    completeLayout.setVisibility(View.VISIBLE);
                    pathText.setText(outputPath);
                    // 扫描合成后的文件
                    scanMediaFile(outputPath);
                }

            }

        };

        frameView = findViewById(R.id.textureView);
        loadVideoInfo(sourceUrl);
        copyLogoToCache();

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
        // Queued messages with these codes are dropped before the ad manager is destroyed.
        messageHandler.removeMessages(2);
        messageHandler.removeMessages(8);
        adManager.destroy();
    }

}

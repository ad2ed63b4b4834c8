/*
 * Lets the user place one image or text mark over a preview of a video, then burns that mark into
 * a copy of the video with ffmpeg. loadVideoInfo reads the video's duration and size, fits the
 * preview frame to its container, derives videoScale, and posts message 8 so the handler shows the
 * first frame. Export renders the sticker view to a bitmap, crops the sticker's rect, scales it to
 * video pixels, saves it as a PNG in the cache, and posts 5. The handler then runs an async ffmpeg
 * overlay into DCIM and, on success, posts 6 to show the saved path and have the media scanner
 * index it. The ffmpeg statistics callback stores the latest statistics and refreshes the
 * percentage text, while handler, videoScale, markImagePath and outputPath carry state between
 * these steps.
 */
package com.galravia.videoediter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.ScreenUtils;
import unnamed.StickerItem;
import unnamed.TextInputDialog;
import unnamed.TextSticker;
import unnamed.WindowUtils;

public class TransActionAddActivity extends BaseActivity implements AdListener {
    private int screenWidth;
    private AppCompatTextView progressText;
    private MarkStickerView stickerView;
    private AppCompatTextView labelView;
    private TextInputDialog textDialog;
    private View imageContainer;
    private AppCompatImageView frameView;
    private View completeLayout;
    private View okView;
    private AppCompatTextView pathText;
    /**
     * Set by the ffmpeg success callback just before message 6 is posted, and read by the handler
     * when it handles 6.
     */
    private String outputPath;
    /**
     * Absolute path of the cached mark PNG, assigned only after the file is written and before
     * message 5 is sent.
     */
    private String markImagePath = "";
    /** Video pixels per preview pixel: the mark and its place are scaled by it for ffmpeg. */
    private float videoScale = 1f;

    /**
     * Whole seconds, truncated from milliseconds (2999 ms gives 2), and used as the divisor when
     * computing export progress.
     */
    private int durationSeconds;
    private String videoUrl;
    /**
     * Runs on the main looper, so every view change made from a message happens on the UI thread.
     */
    private Handler handler;
    /**
     * Kept open after loadVideoInfo so the handler can still grab the first frame when message 8
     * arrives.
     */
    private MediaMetadataRetriever retriever;
    private View progressLayout;

    AdManager adManager;

    /**
     * Opens the image gallery with request code 1; onActivityResult turns the chosen image into a
     * sticker.
     */
    private void pickImage() {

        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }


    /**
     * Latest ffmpeg statistics, written from the ffmpeg callback and read by updateProgress.
     */
    private Statistics statistics;


    /**
     * Registers a global ffmpeg statistics callback; onCreate calls it before any export, so
     * progress updates are in place once the overlay runs.
     */
    public void initStatisticsCallback() {
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgress();
            }
        });
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    private void loadVideoInfo(String url) {
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationSeconds = (Integer.parseInt(duration) / 1000);
            String videoHeight =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String videoWidth =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

            // Posting defers the sizing until the container has been laid out, so its height and
            // width are known.
            imageContainer.post(new Runnable() {
                @Override
                public void run() {
                    int containerHeight = imageContainer.getHeight();
                    float containerHW = (imageContainer.getHeight() * 1.0f
                            / imageContainer.getWidth());
                    if (videoHeight != null && videoWidth != null) {
                        // Height-to-width ratio of the video; for 1920x1080 it is 1080/1920 =
                        // 0.5625.
                        float realHW = (Integer.parseInt(videoHeight) * 1.0F / Integer.parseInt(videoWidth));
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameView.getLayoutParams();
                        // A video relatively wider than the container takes the container's
                        // width; otherwise it takes the container's height, so it fits inside.
                        if (realHW < containerHW) {
                            layoutParams.height = (int) (imageContainer.getWidth() * realHW);
                        } else {
                            layoutParams.height = containerHeight;
                        }
                        // Width is derived from the height so the frame keeps the video's aspect;
                        // with a 1000x1500 container, height = 1000*0.5625 = 562 and width =
                        // 562/0.5625 = 999 after truncation.
                        layoutParams.width = (int) (layoutParams.height / realHW);
                        // Continuing the example, videoScale = 1920/999 ≈ 1.922, so one preview
                        // pixel maps to about 1.92 video pixels.
                        videoScale = Integer.parseInt(videoWidth) * 1f / layoutParams.width;
                        // The first frame is requested only after frameView has been resized; if
                        // either size is missing, no frame is shown and videoScale stays 1.
                        handler.sendEmptyMessage(8);
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            // Without the video's metadata nothing can be placed or exported.
            Toast.makeText(this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Asks the media scanner to index the exported file so gallery apps can list it; any failure
     * is only printed.
     */
    private void scanFile(String path) {
        try {
            MediaScannerConnection.scanFile(TransActionAddActivity.this, new String[]{path},
                    null,
                    (newPath, uri) -> Log.e("good", newPath));
        }catch (Exception e){
            e.printStackTrace();

        }

    }

    @SuppressLint("SetTextI18n")
    public void updateProgress() {
        if (statistics == null) {
            return;
        }
        final long time = statistics.getTime();
        // Time is in milliseconds, so 15000 ms into a 60 s video gives 15000*100/60000 = 25;
        // Math.max keeps the divisor nonzero for videos shorter than one second.
        final int progress = (int) (time * 100 / (Math.max(durationSeconds, 1) * 1000L));
        // The statistics callback is not on the UI thread, so the text is set through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(progress + "%");
            }
        });
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (reqCode == 1) {
                try {
                    Uri imageUrl = data.getData();
                    if (imageUrl != null) {
                        final Bitmap image = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUrl));
                        stickerView.addDrawableSticker(new BitmapDrawable(getResources(),
                                image), 0.5f,"0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters here: handler and frameView are assigned before loadVideoInfo runs,
        // because its posted work uses both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_add);

        adManager = new AdManager(this);
        adManager.setActivity(this);
        adManager.setAdListener(this);

        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        initStatisticsCallback();
        DisplayMetrics screenMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
        screenWidth = screenMetrics.widthPixels;
        textDialog = new TextInputDialog(this);
        stickerView = findViewById(R.id.stickerView);
        stickerView.setImageBeginScale(0.4f);
        stickerView.setmClickListener(new MarkStickerView.StickerListener() {
            @Override
            public void onStickerAdded(StickerItem sticker) {
            }

            @Override
            public void onTextEmpty(StickerItem sticker) {

            }

            @Override
            public void onTouchUp(MotionEvent event) {

            }

            @Override
            public void onStickerDoubleClick(StickerItem sticker) {
                // Double-tapping a text sticker reopens the input dialog with the sticker's
                // current text; confirming redraws it at 18 dp.
                if (sticker instanceof TextSticker) {
                    textDialog.show(new TextInputDialog.Callback() {
                        @Override
                        public void onConfirm(String text) {
                            float size = AppUtils.dpToPx(18);
                            stickerView.updateTextSticker(size, text);
                        }
                    }, ((TextSticker) sticker).getText());
                }
            }

            @Override
            public void onStickerDragEnd(StickerItem sticker, MarkStickerView.TouchState touchState) {
            }

            @Override
            public void onStickerSelected(StickerItem sticker) {

            }
        });
        labelView = findViewById(R.id.labView);
        // The label is 40% of the screen width, and its height is 30% of that; on a 1080 px screen
        // that is 432 x 129.
        labelView.getLayoutParams().width = (int) (ScreenUtils.getScreenWidth(this) * 0.4);
        labelView.getLayoutParams().height = (int) (labelView.getLayoutParams().width * 0.3);

        findViewById(R.id.addText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each add button clears the view first, so at most one mark exists when
                // exporting.
                stickerView.clearStickers();
                stickerView.addTextSticker(labelView);
            }
        });
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickerView.clearStickers();
                // On API 33 and later the picker needs the media read permissions; older versions
                // ask for WRITE_EXTERNAL_STORAGE, and a granted result comes back through
                // onRequestPermissionsResult with the same code 1.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(TransActionAddActivity.this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(TransActionAddActivity.this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(TransActionAddActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                        pickImage();
                    } else {

                        ActivityCompat.requestPermissions(TransActionAddActivity.this, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES}, 1);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(TransActionAddActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(TransActionAddActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        pickImage();
                    }
                }
            }
        });
        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export needs at least one sticker; a lone text sticker with empty text is
                // treated the same as none.
                if (stickerView.isEmpty()) {
                    Toast.makeText(TransActionAddActivity.this, R.string.m_laser_create_no_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<StickerItem> stickerItemList = stickerView.getStickers();
                if (stickerItemList.size() == 1 && (stickerItemList.get(0) instanceof TextSticker && ((TextSticker) stickerItemList.get(0)).getText().isEmpty())) {
                    Toast.makeText(TransActionAddActivity.this, R.string.m_laser_create_no_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The bitmap matches the sticker view's size, and blank text stickers are removed
                // before drawing so they don't appear in the mark.
                Bitmap bitmap = Bitmap.createBitmap(stickerView.getStickerViewW(), stickerView.getStickerViewH(), Bitmap.Config.ARGB_8888);
                stickerView.removeBlankTextStickers();
                Canvas canvas = new Canvas(bitmap);
                stickerView.draw(canvas);

                // The crop origin is clamped to the bitmap, so a sticker rect starting at left -20
                // crops from x 0, and still ends at the rect's right edge (the border drawn just
                // outside the rect stays out of the mark).
                int x = stickerView.getSizeRect().left < 0 ? 0 : stickerView.getSizeRect().left;
                int y = stickerView.getSizeRect().top < 0 ? 0 : stickerView.getSizeRect().top;
                int w = stickerView.getSizeRect().right - x;
                int h = stickerView.getSizeRect().bottom - y;

                // These clamps keep the crop inside the bitmap; with x = 900, w = 300 and a bitmap
                // width of 1000, w becomes 100.
                if (x + w > bitmap.getWidth()) {
                    w = bitmap.getWidth() - x;
                }
                if (y + h > bitmap.getHeight()) {
                    h = bitmap.getHeight() - y;
                }
                // A size of 0 or less means the rect lies outside the bitmap's edge, so there is
                // nothing to cut out.
                if (w <= 0 || h <= 0) {
                    Toast.makeText(TransActionAddActivity.this, R.string.trans_add_mark_tip,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The crop is scaled into video pixels; a 200x60 crop with videoScale 1.92 becomes
                // 384x115.
                Bitmap dest = Bitmap.createBitmap(bitmap, x, y, w, h);
                dest = Bitmap.createScaledBitmap(dest, Math.round(w * videoScale), Math.round(h * videoScale), true);
                try {
                    // The fixed name means each export overwrites the previous mark in the cache.
                    File f = new File(TransActionAddActivity.this.getCacheDir(), "mark" + ".png");
                    FileOutputStream fos = new FileOutputStream(f);
                    dest.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                    markImagePath = f.getAbsolutePath();
                    // Overlaying starts only once the PNG has been written; if writing throws, no
                    // export begins.
                    handler.sendEmptyMessage(5);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        progressText = findViewById(R.id.recProgress);
        progressLayout = findViewById(R.id.proLi);
        imageContainer = findViewById(R.id.imageFl);
        completeLayout = findViewById(R.id.comLi);
        // An empty listener makes the completion panel consume taps, so views beneath it don't
        // react while it is shown.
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
        space.getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extra is used directly as a file path for both the metadata retriever and ffmpeg's
        // input.
        videoUrl = getIntent().getStringExtra("url");

        // 8: show the first frame, 5: overlay the mark onto the video, 6: export finished
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 8) {
                    Bitmap image = retriever.getFrameAtTime(0,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    frameView.setImageBitmap(image);
                } else if (msg.what == 5) {
                    progressLayout.setVisibility(View.VISIBLE);
                    // The name uses epoch seconds, so an export within the same second as the last
                    // one replaces it (-y).
                    File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VID_" + System.currentTimeMillis() / 1000 + ".mp4");
                    // Uses the same clamped origin as the crop, scaled by videoScale, so the mark
                    // lands where it was previewed; a left of 100 becomes 192 in video pixels at
                    // scale 1.92.
                    int x = stickerView.getSizeRect().left < 0 ? 0 : stickerView.getSizeRect().left;
                    int y = stickerView.getSizeRect().top < 0 ? 0 : stickerView.getSizeRect().top;
                    String bitRate = "3000";
                    // The movie filter loads the mark image as [logo] and overlays it on the input
                    // at x:y. The video bitrate is set to 3000k. Each path is one argument, so
                    // spaces in it stay part of the path.
                    String[] command = {"-y", "-i", videoUrl, "-vf", String.format("movie=%s [logo]; [in][logo] " +
                                    "overlay=%s:%s [out]",
                            markImagePath, String.valueOf(Math.round(x * videoScale)), String.valueOf(Math.round(y * videoScale))),
                            "-b:v", bitRate + "k",
                            f.getAbsolutePath()};
                    // executeAsync returns at once, and its callback runs off the UI thread, so it
                    // reaches the views through the handler or runOnUiThread.
                    FFmpeg.executeAsync(command, new ExecuteCallback() {
                        @Override
                        public void apply(long executionId, int returnCode) {
                            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                // outputPath must be set before message 6 is posted, because the
                                // handler reads it there.
                                outputPath = f.getAbsolutePath();
                                handler.sendEmptyMessage(6);
                                Log.i("TAG", "Async command execution completed successfully.");
                            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                                Log.i("TAG",
                                        "Async command execution cancelled by user.");
                                runOnUiThread(() -> progressLayout.setVisibility(View.GONE));
                            } else {
                                Log.i("TAG", String.format("Async command execution failed " +
                                        "with returnCode=%d.", returnCode));
                                runOnUiThread(() -> {
                                    progressLayout.setVisibility(View.GONE);
                                    Toast.makeText(TransActionAddActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                });
                            }
                        }
                    });
                } else if (msg.what == 6) {
                    // Swaps the progress overlay for the completion panel and shows where the
                    // video was saved.
                    progressLayout.setVisibility(View.GONE);
                    completeLayout.setVisibility(View.VISIBLE);
                    pathText.setText(outputPath);
                    scanFile(outputPath);
                }
            }
        };
        frameView = findViewById(R.id.textureView);
        // Starts the metadata read and sizing; the handler's message 8 then fills in the preview.
        loadVideoInfo(videoUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending first-frame message so the handler does not update views after the
        // activity is destroyed.
        handler.removeMessages(2);
        handler.removeMessages(8);
        adManager.destroy();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        if (reqCode == 1) {
            // Only the first result is checked. For the API 33 request, the first entry is
            // READ_MEDIA_VIDEO.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The picker opens straight away after a grant, so the user does not have to tap
                // the add button again.
                pickImage();
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Ad load and close events need no handling on this screen; the ad manager is still released
     * in onDestroy.
     */
    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdClosed() {

    }
}

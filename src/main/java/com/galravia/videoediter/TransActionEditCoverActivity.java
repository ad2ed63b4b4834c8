/*
 * Lets the user choose a cover frame from a video and writes a copy of the video with that frame
 * attached as its cover picture. loadVideo reads the video's size and length, then posts message
 * 8, which fills frames with one thumbnail per second for the horizontal strip. Scrolling the
 * strip sets selectedFrameIndex and shows that frame in the preview. Saving writes the chosen
 * bitmap to DCIM as a JPEG and runs FFmpeg to mux it into a new MP4. A MediaPlayer plays the file
 * while handler message 4 keeps the time label updated.
 */
package com.galravia.videoediter;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AdListener;
import unnamed.AppUtils;
import unnamed.AdManager;
import unnamed.ThumbnailAdapter;
import unnamed.TimeFormatter;
import unnamed.WindowUtils;

/**
 * Also registers as the ad manager's listener. All UI work, including frame extraction, runs on
 * the main looper through handler.
 */
public class TransActionEditCoverActivity extends BaseActivity implements TextureView.SurfaceTextureListener, AdListener {
    public MediaPlayer mediaPlayer;
    public AppCompatTextView timeText;
    public Handler handler;
    public String videoPath;
    public AppCompatImageView coverImageView;
    public ThumbnailAdapter adapter;
    public LinearLayoutManager manager;
    public RecyclerView recyclerView;
    public AppCompatTextView tvPath;
    public AppCompatImageView playIv;
    public View comLi;
    /**
     * Video length in whole seconds, truncated: a 65400 ms video gives 65, so frame extraction
     * covers seconds 0 through 65.
     */
    public int time;
    public AppCompatTextView saveTipTv;
    public View okTv;
    public MediaMetadataRetriever retriever;
    /**
     * Set true by message 6 and false by message 7, alongside the tip text shown in the completion
     * panel.
     */
    public boolean recComplete = true;
    /**
     * One entry per extracted second, in order, so a list index equals the second of the
     * thumbnail.
     */
    public ArrayList<TextBitmap> frames = new ArrayList<>();
    public String imagePath = "";
    /**
     * Next second to extract; message 8 reads it, then advances it.
     */
    public long currentSecond = 0;
    public int screenWidth;
    public int thumbnailHeight = 0;
    public int padding = 0;
    /**
     * Running sum of the strip's scroll offsets, from which selectedFrameIndex is derived.
     */
    public int totalScrollX;
    /**
     * Starts at 0, so saving before any scroll uses the first frame. Scrolling can set it out of
     * range, and the save handlers check it first.
     */
    public int selectedFrameIndex;
    /**
     * Kept as the raw metadata string and parsed where it is used.
     */
    public String videoHeight = "0";
    public AdManager mAdManager;

    /**
     * Must run after handler and coverImageView are assigned, because it posts to one and resizes
     * the other. Sizes the preview to half the screen width at the video's aspect ratio. For a
     * 1080 px screen and a 1920x1080 video, height = 1080*0.5*1080/1920 = 303 after truncation.
     * Missing or non-numeric metadata makes parseInt throw. The catch then skips message 8, so no
     * thumbnails are built.
     */
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void loadVideo(String url) {
        try {
            // 创建 MediaMetadataRetriever 实例
            retriever = new MediaMetadataRetriever();
            // 设置视频文件路径
            retriever.setDataSource(url);
            String mediaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            timeText.setText("00:00/" + TimeFormatter.formatTime(Integer.parseInt(mediaDuration)));
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) coverImageView.getLayoutParams();
            params.height = (int) (screenWidth * 0.5 * (Integer.parseInt(videoHeight)) / Integer.parseInt(width));
            thumbnailHeight = params.height;
            padding = (int) (screenWidth * 0.5);
            time = Integer.parseInt(mediaDuration) / 1000;
            handler.sendEmptyMessage(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the new file so gallery apps list it. The callback only logs
     * the scanned path.
     */
    public final void scanFile(String path) {
        try {
            MediaScannerConnection
                    .scanFile(this, new String[]{path}, null,
                            (scannedPath, uri) -> Log.e("good", scannedPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both output names use the current time in seconds, so the JPEG and the MP4 share a
     * timestamp. A second save within the same second overwrites both because of -y. If opening or
     * writing the JPEG throws, the catch returns before FFmpeg runs.
     */
    public final void saveImageToGallery(Bitmap bmp) {
        // 首先保存图片
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "image_" + System.currentTimeMillis() / 1000 + ".jpg");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            imagePath = file.getAbsolutePath();

            File videoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "VID_" + System.currentTimeMillis() / 1000 + ".mp4");

            // Maps every stream from the video and from the image and copies them without
            // re-encoding. The image becomes the second video stream, and its attached_pic
            // disposition makes players treat it as cover art.
            String[] exportCmd = new String[]{"-y", "-i", videoPath, "-i", imagePath, "-map", "0", "-map", "1",
                    "-c", "copy", "-disposition:v:1", "attached_pic", videoFile.getAbsolutePath()};

            FFmpeg.executeAsync(exportCmd, new ExecuteCallback() {
                @Override
                public void apply(final long executionId, final int returnCode) {
                    // The completion panel and the output path appear only when FFmpeg succeeds.
                    // Cancel and failure show a tip.
                    if (returnCode == RETURN_CODE_SUCCESS) {
                        comLi.setVisibility(View.VISIBLE);
                        tvPath.setText(videoFile.getAbsolutePath());
                        scanFile(videoFile.getAbsolutePath());
                        Log.i("TAG", "Async command execution completed successfully.");
                    } else if (returnCode == RETURN_CODE_CANCEL) {
                        Log.i("TAG", "Async command execution cancelled by user.");
                    } else {
                        Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                    }
                    if (returnCode != RETURN_CODE_SUCCESS) {
                        Toast.makeText(TransActionEditCoverActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise. Callers run it after each
     * play-state change: toggling, completion and onStop.
     */
    public final void refreshPlayState() {
        if (mediaPlayer.isPlaying()) {
            playIv.setImageResource(R.drawable.pause);
        } else {
            playIv.setImageResource(R.drawable.play);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_edit_cover);
        mAdManager = new AdManager(this);
        mAdManager.setAdListener(this);
        mAdManager.setActivity(this);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);

        // Screen width drives the preview size and the half-screen insets that let the first and
        // last thumbnails scroll to the middle.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires a non-empty list and an index below its size. The saveTv button instead
                // checks against -1.
                if (selectedFrameIndex < frames.size() && frames.size() > 0) {
                    saveImageToGallery(frames.get(selectedFrameIndex).bitmap);
                }
            }
        });
        findViewById(R.id.saveTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedFrameIndex < frames.size() && selectedFrameIndex != -1) {
                    saveImageToGallery(frames.get(selectedFrameIndex).bitmap);
                }
            }
        });
        findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page through the package in AppUtils.STORE_PACKAGE when that app
                // is installed, otherwise opens the web listing.
                if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                    Uri uri = Uri.parse("market://details?id=com.galravia.voice");
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                    goToMarket.setData(uri);
                    goToMarket.setPackage(AppUtils.STORE_PACKAGE);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(goToMarket);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galravia.voice"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        comLi = findViewById(R.id.comLi);
        // An empty listener makes the completion panel clickable, so taps on it do not reach the
        // views underneath.
        comLi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        saveTipTv = findViewById(R.id.saveTipTv);
        okTv = findViewById(R.id.okTv);
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvPath = findViewById(R.id.pathTv);
        playIv = findViewById(R.id.playIv);

        // The status bar is transparent, so this spacer takes its height to keep the toolbar below
        // it.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        videoPath = getIntent().getStringExtra("url");
        mediaPlayer = new MediaPlayer();
        // The preview is an image view, not a TextureView, so no surface ever comes: the player takes
        // the file without one, playing the sound and running the time label.
        try {
            mediaPlayer.setDataSource(videoPath);
            // Prepared synchronously on the main thread, so play can start as soon as the button
            // is tapped.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnCompletionListener(mp -> refreshPlayState());
        playIv.setOnClickListener(v -> {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause(); else mediaPlayer.start();
            refreshPlayState();
            // Starts the label loop. Message 4 reschedules itself only while playing, so a pause
            // ends the loop after one update.
            handler.sendEmptyMessage(4);
        });

        timeText = findViewById(R.id.time);
        // Created before loadVideo is called, because loadVideo posts message 8 to it.
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 2:
                        break;
                    case 4:
                        // Refreshes every 200 ms while playing. The total comes from the truncated
                        // seconds, so a 65400 ms video shows 01:05 worth of milliseconds as its
                        // end.
                        timeText.setText(TimeFormatter.formatTime(mediaPlayer.getCurrentPosition()) + "/" + TimeFormatter.formatTime(time * 1000L));
                        if (mediaPlayer.isPlaying()) {
                            handler.sendEmptyMessageDelayed(4, 200);
                        }
                        break;
                    // Messages 6 and 7 show the completion panel with different tip text; 7 also
                    // shows the path carried in msg.obj.
                    case 6:
                        saveTipTv.setText(R.string.rec_com_ing);
                        recComplete = true;
                        comLi.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        saveTipTv.setText(R.string.rec_com_down_ing);
                        recComplete = false;
                        comLi.setVisibility(View.VISIBLE);
                        tvPath.setText((String) msg.obj);
                        break;
                    // Extracts one frame per message and then reposts itself, so other UI events
                    // are handled between frames. For currentSecond 3, it requests the frame at
                    // 3,000,000 µs and labels it with formatTime(3000). OPTION_CLOSEST_SYNC
                    // returns the nearest sync frame, which may lie off the exact second.
                    case 8:
                        // 获取指定时间戳（以微秒为单位）的帧
                        Bitmap frame = retriever.getFrameAtTime(currentSecond * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        TextBitmap textBitmap = new TextBitmap();
                        textBitmap.bitmap = frame;
                        textBitmap.time = TimeFormatter.formatTime(currentSecond * 1000);
                        frames.add(textBitmap);
                        if (currentSecond == 0) {
                            coverImageView.setImageBitmap(frame);
                        }
                        // Passes the same growing list after every frame, so thumbnails appear one
                        // by one.
                        adapter.setData(frames);
                        currentSecond++;
                        // Uses <= so the final partial second also gets a frame: time 65 yields 66
                        // entries, seconds 0 to 65.
                        if (currentSecond <= time) {
                            handler.sendEmptyMessage(8);
                        } else {
                            // Added only after the last frame, because it needs the final size of
                            // frames. The right inset of half the screen lets the last thumbnail
                            // scroll to the centre.
                            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                                @Override
                                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                                    int position = parent.getChildAdapterPosition(view);
                                    if (position == 0) {
                                        outRect.set(0, 0, 0, 0);
                                    } else if (position == frames.size() - 1) {
                                        outRect.set(0, 0, (int) (screenWidth * 0.5), 0);
                                    } else {
                                        outRect.set(0, 0, 0, 0);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        };


        coverImageView = findViewById(R.id.textureView);
        // The adapter and strip are set up after this call. That still works because message 8 is
        // handled only after onCreate returns to the looper.
        loadVideo(videoPath);

        recyclerView = findViewById(R.id.recyclerView);
        adapter = new ThumbnailAdapter(this);
        manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        // Gives the first thumbnail a left inset of half the screen, so the strip starts with
        // frame 0 at the centre.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.set((int) (screenWidth * 0.5), 0, 0, 0);
                } else {
                    outRect.set(0, 0, 0, 0);
                }
            }
        });

        recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                totalScrollX += oldScrollX;
                // Treats each thumbnail as 50 dp wide, and integer division truncates. With 50 dp
                // = 150 px and totalScrollX = -320, the index is 320/150 = 2. The bounds check
                // keeps out-of-range indices from touching the preview.
                selectedFrameIndex = -totalScrollX / AppUtils.dpToPx(50.0F);
                if (selectedFrameIndex < frames.size() && selectedFrameIndex > -1) {
                    coverImageView.setImageBitmap(frames.get(selectedFrameIndex).bitmap);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending message 8 stops the frame loop before the retriever is released;
        // otherwise a later message would read from a released retriever.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(8);
        try {
            // The catch is needed because release declares IOException on this retriever.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.release();
        mAdManager.destroy();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Pauses when the screen is no longer visible. The label loop stops at its next tick,
        // since it reposts only while playing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            refreshPlayState();
        }
    }

    /**
     * Would load the intent's video into the player, render it onto the texture and start the time
     * label once async preparation completes.
     */
    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        try {
            String url = getIntent().getStringExtra("url");
            mediaPlayer.setDataSource(url);
            mediaPlayer.setSurface(new Surface(surface));
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    handler.sendEmptyMessage(4);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    refreshPlayState();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself once the player has
     * stopped and released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        mediaPlayer.stop();
        mediaPlayer.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }

    /**
     * Ad callbacks required by AdListener; this screen takes no action on them.
     */
    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdClosed() {

    }
}

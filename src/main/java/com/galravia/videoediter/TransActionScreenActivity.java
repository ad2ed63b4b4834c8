/*
 * Lets the user pick one frame from a video passed in the "url" extra and save it as a JPEG in the
 * public DCIM folder. onCreate wires the views and a main-thread Handler, then loadVideo reads the
 * video's metadata and starts a chain of messages that extracts one frame per second into frames,
 * which feeds the horizontal thumbnail list. Scrolling that list sets selectedIndex and swaps the
 * large preview. The save buttons write frames.get(selectedIndex) through saveBitmap and then show
 * an overlay with the saved path. A MediaPlayer prepared on the same file plays behind a
 * play/pause icon, while the handler's message 4 keeps the time label in step.
 */
package com.galravia.videoediter;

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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.WindowUtils;
import unnamed.TimeFormatter;
import unnamed.AdListener;
import unnamed.AppUtils;
import unnamed.AdManager;
import unnamed.ThumbnailAdapter;

/**
 * Implements the TextureView and ad listener callbacks; the two ad callbacks do nothing here.
 */
public class TransActionScreenActivity extends BaseActivity implements TextureView.SurfaceTextureListener, AdListener {
    private MediaPlayer mediaPlayer;
    private String url;
    private AppCompatTextView timeText;
    private Handler handler;
    private int maxSeconds;
    private MediaMetadataRetriever retriever;
    private AppCompatImageView previewImage;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ThumbnailAdapter thumbnailAdapter;
    private int screenWidth;
    /**
     * Index into frames derived from scroll distance; both save buttons read it, and it can be -1
     * or past the end, so each reader checks bounds first.
     */
    private int selectedIndex;
    private boolean canSave = true;
    private AppCompatTextView saveTipText;
    private View okButton;
    private View comLayout;
    /**
     * Grows by one entry per handled message 8, in time order, so index i holds the frame taken at
     * i seconds.
     */
    private ArrayList<TextBitmap> frames = new ArrayList<>();
    private String savedPath = "";
    private AppCompatTextView pathText;
    /**
     * Seconds into the video of the next frame to extract; only message 8 reads and advances it.
     */
    private long frameTime = 0;
    private AppCompatImageView playIcon;
    private int itemHeight = 0;
    /**
     * Running sum built from each scroll event's oldScrollX, not the RecyclerView's own offset.
     */
    private int scrollX;
    private int halfWidth = 0;
    /**
     * Kept as the raw metadata string and parsed to int only when the preview height is computed.
     */
    private String videoHeight = "0";
    private AdManager adManager;

    /**
     * Reads duration and size from the file, sizes the preview and starts frame extraction. It
     * needs handler, timeText and previewImage assigned first, which onCreate does before calling
     * it. Any failure, such as a missing duration making parseInt throw, lands in the catch,
     * leaving no frames and the label unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void loadVideo(String url) {
        try {
            this.retriever = new MediaMetadataRetriever();
            this.retriever.setDataSource(url);
            String duration = this.retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            String videoWidth = this.retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            this.videoHeight = this.retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Duration metadata is in milliseconds; the label starts at zero playback time.
            this.timeText.setText("00:00/" + TimeFormatter.formatTime
                    (Integer.parseInt(duration)));
            // For example, a 1080 px screen and a 1920x1080 video give 1080 * 0.5 * 1080 / 1920 =
            // 303.75, cast to 303 px.
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) this.previewImage.getLayoutParams();
            // preview height keeps the video's aspect ratio at half the screen width
            this.itemHeight = layoutParams.height = (int) (this.screenWidth * 0.5 * Integer.parseInt(this.videoHeight)
                    / Integer.parseInt(videoWidth));
            this.halfWidth = (int) (this.screenWidth * 0.5);
            // Whole seconds only: 12500 ms gives 12, and since frames are taken at 0 through 12
            // inclusive, that clip yields 13 frames.
            this.maxSeconds = Integer.parseInt(duration) / 1000;
            // The message is queued, so the first frame is taken after onCreate returns, by which
            // time thumbnailAdapter and recyclerView exist.
            this.handler.sendEmptyMessage(8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the saved file so it appears in galleries; the callback only
     * logs the path.
     */
    private void scanMediaFile(String file) {
        try {
            MediaScannerConnection.scanFile(this, new String[]{file}, null,
                    (path, uri) -> {
                        Log.e("good", path);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, named from the current time in whole seconds
     * (5000 ms gives image_5.jpg), and returns whether the write finished.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file = new File(dir, "image_" + System.currentTimeMillis() / 1000 + ".jpg");
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // On an IOException nothing is scanned or shown.
            savedPath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Runs only after savedPath holds the new file, so the scanner and the overlay both see
        // that path.
        scanMediaFile(savedPath);
        return true;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_screen);

        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);

        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        this.screenWidth = display.widthPixels;
        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export checks that frames is non-empty and selectedIndex is below its size
                // before saving; on success the overlay shows the file path.
                if (selectedIndex < frames.size() && frames.size() > 0 && saveBitmap(frames.get(selectedIndex).bitmap)) {
                    comLayout.setVisibility(View.VISIBLE);
                    pathText.setText(savedPath);
                }
            }
        });
        findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the store app named by AppUtils.STORE_PACKAGE is installed, the market link
                // opens in it. Otherwise the web listing opens.
                if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                    Uri uri = Uri.parse("market://details?id=com.example.voice");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage(AppUtils.STORE_PACKAGE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.voice");
                    it.setData(uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
            }
        });
        findViewById(R.id.saveTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button checks the upper bound and the -1 value instead of emptiness; with
                // no frames, any index fails the first test.
                if (selectedIndex < frames.size() && selectedIndex != -1 && saveBitmap(frames.get(selectedIndex).bitmap)) {
                    comLayout.setVisibility(View.VISIBLE);
                    pathText.setText(savedPath);
                }
            }
        });
        // Overlay shown after a save or for messages 6 and 7; its OK button closes the screen.
        this.comLayout = findViewById(R.id.comLi);
        // swallows clicks so they do not reach the views underneath
        this.comLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        this.saveTipText = findViewById(R.id.saveTipTv);
        this.okButton = findViewById(R.id.okTv);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.pathText = findViewById(R.id.pathTv);
        this.playIcon = findViewById(R.id.playIv);
        // Sizes a spacer to the status bar height, since the status bar was made transparent above
        // and content would otherwise sit under it.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The file path arrives as the "url" extra and feeds both the player and loadVideo.
        this.url = getIntent().getStringExtra("url");
        this.mediaPlayer = new MediaPlayer();
        // The preview is an image view, not a TextureView, so no surface ever comes: the player takes
        // the file without one, playing the sound and running the time label.
        try {
            mediaPlayer.setDataSource(url);
            // prepare() runs synchronously on the main thread, so the player is ready before any
            // play click can arrive.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Resets the icon to play when playback ends.
        mediaPlayer.setOnCompletionListener(mp -> updatePlayIcon());
        playIcon.setOnClickListener(v -> {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause(); else mediaPlayer.start();
            updatePlayIcon();
            // Restarts the 200 ms label loop, which stops rescheduling itself whenever playback is
            // paused.
            handler.sendEmptyMessage(4);
        });
        this.timeText = findViewById(R.id.time);
        // Runs on the main looper so every case can touch views directly; both the message 8 chain
        // and the message 4 loop go through this one handler.
        this.handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 4) {
                    // Elapsed time from the player over the duration rebuilt from whole seconds,
                    // so a 12500 ms clip shows a total of 12000 ms.
                    timeText.setText(TimeFormatter.formatTime
                            (mediaPlayer.getCurrentPosition()) + "/" +
                            TimeFormatter.formatTime
                                    (maxSeconds * 1000L));
                    if (mediaPlayer.isPlaying()) {
                        handler.sendEmptyMessageDelayed(4, 200);
                    }
                } else if (msg.what == 7) {
                    // Shows the in-progress tip and the path carried in msg.obj as a String, and
                    // sets canSave false; message 6 sets it back to true with the other tip.
                    saveTipText.setText(R.string.rec_com_down_ing);
                    canSave = false;
                    comLayout.setVisibility(View.VISIBLE);
                    pathText.setText((String) msg.obj);
                } else if (msg.what == 6) {
                    saveTipText.setText(R.string.rec_com_ing);
                    canSave = true;
                    comLayout.setVisibility(View.VISIBLE);
                } else if (msg.what == 8) {
                    // extracts one frame per second until the end of the video
                    Bitmap frame = retriever.getFrameAtTime(frameTime * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // getFrameAtTime takes microseconds, so frameTime 3 asks for 3,000,000;
                    // OPTION_CLOSEST_SYNC returns the key frame nearest that time. The label gets
                    // the same moment in milliseconds.
                    TextBitmap textBitmap = new TextBitmap();
                    textBitmap.bitmap = frame;
                    textBitmap.time =
                            TimeFormatter.formatTime(frameTime * 1000);
                    frames.add(textBitmap);
                    // Only the first frame fills the large preview; later ones appear there as the
                    // list scrolls.
                    if (frameTime == 0) {
                        previewImage.setImageBitmap(frame);
                    }
                    // The whole list is handed over after every frame, so thumbnails show up one
                    // by one.
                    thumbnailAdapter.setData(frames);
                    frameTime++;
                    // Posting the next frame as a new message returns control to the looper
                    // between frames, so the screen keeps responding during extraction.
                    if (frameTime <= maxSeconds) {
                        handler.sendEmptyMessage(8);
                    } else {
                        // Once the last frame exists, adds half a screen of right padding after it
                        // so the final thumbnail can scroll to the middle, mirroring the left
                        // padding on item 0.
                        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                            @Override
                            public void getItemOffsets(@NonNull Rect rect,
                                          @NonNull View view, @NonNull RecyclerView parent,
                                          @NonNull RecyclerView.State state
                            ) {
                                int itemPosition = parent.getChildAdapterPosition(view);
                                if (itemPosition == 0) {
                                    rect.set(0, 0, 0, 0);
                                } else if (itemPosition == frames.size() - 1) {
                                    rect.set(0, 0, (int) (screenWidth * 0.5), 0);
                                } else {
                                    rect.set(0, 0, 0, 0);
                                }
                            }
                        });
                    }
                }

            }
        };
        this.previewImage = findViewById(R.id.textureView);
        loadVideo(this.url);
        this.recyclerView = findViewById(R.id.recyclerView);
        this.thumbnailAdapter = new ThumbnailAdapter(this);
        this.layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.thumbnailAdapter);
        // Half a screen of left padding before item 0 lets the first thumbnail start at the
        // screen's center.
        this.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect rect, @NonNull View view,
                          @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int itemPosition = parent.getChildAdapterPosition(view);
                if (itemPosition == 0) {
                    rect.set((int) (screenWidth * 0.5), 0, 0, 0);
                } else {
                    rect.set(0, 0, 0, 0);
                }
            }
        });
        this.recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                TransActionScreenActivity.this.scrollX += oldScrollX;
                // Divides by a 50 dp step per thumbnail, with integer division truncating toward
                // zero. For example, scrollX -300 and a 150 px step give index 2, while scrollX
                // -149 gives 0.
                selectedIndex = -TransActionScreenActivity.this.scrollX / AppUtils.dpToPx(50.0F);
                // Out-of-range indexes leave the preview unchanged.
                if ((selectedIndex < frames.size()) && selectedIndex > -1) {
                    previewImage.setImageBitmap(frames.get(selectedIndex).bitmap);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        // Removing pending message 8 stops the frame chain before the retriever below is released.
        this.handler.removeMessages(8);
        try {
            this.retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Ad resources are freed last, after the player.
        this.mediaPlayer.release();
        this.adManager.destroy();
    }

    /**
     * Chooses the pause image while playing and play otherwise, so it must run after each start,
     * pause or completion.
     */
    private void updatePlayIcon() {
        if (this.mediaPlayer.isPlaying()) {
            this.playIcon.setImageResource(R.drawable.pause);
        } else {
            this.playIcon.setImageResource(R.drawable.play);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The time loop ends by itself at its next tick once playback is paused.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            updatePlayIcon();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        try {
            // Reads the path from the intent again rather than from the url field.
            String url = getIntent().getStringExtra("url");
            this.mediaPlayer.setDataSource(url);
            this.mediaPlayer.setSurface(new Surface(surface));
            // prepareAsync returns at once; the prepared listener then starts the time label loop
            // once the player is ready.
            this.mediaPlayer.prepareAsync();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    handler.sendEmptyMessage(4);
                }
            });
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface,
                                            int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onAdClosed() {

    }
}

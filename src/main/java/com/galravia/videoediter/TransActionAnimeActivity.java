/*
 * Previews a video passed in the "url" extra and turns it into a stylised video through an
 * image-to-image web API. On opening, the frame at second 0 is cropped and sent to the API, and
 * the returned image replaces the preview, while a MediaPlayer plays the video's sound behind a
 * play/pause icon. Saving runs ffmpeg to extract one frame per second into AiVideo; message 9 then
 * centre-crops each frame into AiVideo3 as PNG and uploads it, 120 ms apart. Each returned image
 * is saved as JPEG in AiVideo2 under its frame number, and when every frame is back, ffmpeg joins
 * them at one per second into DCIM and message 7 shows the output path. Steps hand over through
 * message codes on one main-looper handler, and the shared counters fileIndex and frameCount are
 * reset at the start of each save.
 */
package com.galravia.videoediter;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.ApiCallback;
import unnamed.FileUtils;
import unnamed.MoneyPresenter;
import unnamed.VisionApi;
import unnamed.WindowUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as the presenter's view for the balance text and as a TextureView surface listener that can
 * drive the same MediaPlayer.
 */
public class TransActionAnimeActivity extends BaseActivity implements TextureView.SurfaceTextureListener, MoneyPresenter.MoneyView {
    /**
     * Created on the main looper in onCreate; message codes used here are 4 for the playback poll,
     * 6 and 7 for the completion panel, 8 for the preview frame and 9 for the next frame upload.
     */
    public Handler handler;

    /**
     * Replaced by each report from the callback registered in setupStatisticsCallback.
     */
    public Statistics statistics;
    public int screenWidth;
    public MoneyPresenter moneyPresenter;
    public AppCompatTextView moneyText;
    /**
     * Set true by message 6 and false by message 7.
     */
    public boolean isRecCompleted = true;
    public ArrayList<TextBitmap> textBitmaps = new ArrayList<>();
    public String label = "";

    @Override
    public void showMoney(String money) {
        // The presenter may report from a background thread, and view text can only be changed on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moneyText.setText(money + getResources().getString(R.string.one_money));
            }
        });
    }

    public void setupStatisticsCallback() {
        // Registers the callback with the library's global Config, so reports come from any ffmpeg
        // execution run by this process.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgress();
            }
        });
    }

    public void updateProgress() {
        if (statistics == null) {
            return;
        }

        final long timeInMilliseconds = statistics.getTime();
        // durationSec holds whole seconds, so a 12.5 s video counts as 12000 ms here.
        final long totalVideoDuration = durationSec * 1000L;
        // Videos shorter than one second have no whole-second duration
        if (totalVideoDuration == 0) {
            return;
        }
        final long completePercentage = timeInMilliseconds * 100 / totalVideoDuration;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public final void requestEngineList() {
        VisionApi.getInstance().listEngines().enqueue(new ApiCallback<ChatImage2Response>() {
            @Override
            public void onResponse(Response<ChatImage2Response> response) {

            }

            @Override
            public void onFailure(Call<ChatImage2Response> call, Throwable t) {

            }

            @Override
            public void onError() {

            }
        });
    }

    public final void createVideoFromFrames() {
        // The output name uses epoch seconds, so two saves in the same second write the same DCIM
        // path, which -y allows ffmpeg to overwrite.
        File cacheDir = getExternalCacheDir();
        File saveFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VID_" + (System.currentTimeMillis() / 1000) + ".mp4");
        FileUtils.createDir(cacheDir + "/AiVideo2/");

        // The frames are read at one per second, the rate they were extracted at, so the
        // assembled video lasts as long as the source. The pattern expects frame1.jpg
        // upward, matching the names uploadImage writes.
        final String[] ffmpegCommand = new String[]{"-y",
                "-r", "1", "-f", "image2", "-i",
                cacheDir + "/AiVideo2/frame%d.jpg",
                saveFile.getAbsolutePath()};

        // On success the output path travels to the handler as message 7, which shows it in the
        // completion panel; cancel and failure are only logged.
        FFmpeg.executeAsync(ffmpegCommand, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    Log.i("TAG", "Async command execution completed successfully.");
                    handler.obtainMessage(7, saveFile.getAbsolutePath()).sendToTarget();
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("TAG", "Async command execution cancelled by user.");
                } else {
                    Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                }
            }
        });
    }

    /**
     * With isOnlyShowFrame true the first returned image is only shown in frameView; with false it
     * is saved to AiVideo2, counted, and the last one triggers assembly.
     */
    public final void uploadImage(File file, boolean isOnlyShowFrame) {
        VisionApi.getInstance().generateImageFromImage(
                file, "animate,cute,girl,Hayao Miyazaki style"
        ).enqueue(new ApiCallback<ChatImage2Response>() {
            @Override
            public void onResponse(Response<ChatImage2Response> response) {
                // Closes the dialog opened by submitBitmap or splitVideoFrames, whatever the
                // outcome.
                progressDialog.dismiss();
                try {
                    ChatImage2Response chatImage2Response = response.body();
                    // A body with no artifacts adds nothing to frameCount; a null body throws and
                    // is logged by the outer catch.
                    if (chatImage2Response.artifacts.size() > 0) {
                        String base64 = chatImage2Response.artifacts.get(0).base64;
                        try {
                            // The artifact is base64 text of an encoded image; decoding gives the
                            // bytes BitmapFactory turns into a bitmap.
                            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            if (isOnlyShowFrame) {
                                frameView.setImageBitmap(decodedByte);
                            } else {
                                // Incremented before the JPEG is written, so the count tracks
                                // decoded responses rather than saved files.
                                frameCount++;
                                // Named after the source frame, so the order does not depend on
                                // the order of the responses.
                                String saveName = file.getName().replace(".png", ".jpg");
                                File imageFile = new File(getExternalCacheDir() + "/AiVideo2", saveName);
                                FileOutputStream imageStream = new FileOutputStream(imageFile);
                                decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
                                imageStream.flush();
                                imageStream.close();

                                // Integer percentage of extracted frames converted: 3 of 12 shows
                                // 25%.
                                recProgressText.setText((frameCount * 100 / frameFiles.length) + "%");

                                // All frames converted: assemble them into the output video
                                if (frameCount == frameFiles.length) {
                                    createVideoFromFrames();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ChatImage2Response> call, Throwable t) {
                progressDialog.dismiss();
                // A frame that is not converted keeps the video from being built, so the rest are
                // not sent.
                handler.removeMessages(9);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(TransActionAnimeActivity.this, R.string.net_error_tip, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                progressDialog.dismiss();
                handler.removeMessages(9);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(TransActionAnimeActivity.this, "Please select the correct picture", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Whole seconds, truncated from the millisecond metadata: 12500 ms gives 12.
     */
    public int durationSec;
    /**
     * Second of the source the next message 8 takes its preview frame from; starts at 0 and rises
     * by one per message.
     */
    public long frameTimeSec = 0;
    /**
     * Pixel height given to frameView so the preview keeps the video's aspect at half the screen
     * width.
     */
    public int frameHeight = 0;
    public MediaMetadataRetriever retriever;
    public int halfWidth = 0;
    public String videoHeight = "0";
    /**
     * Index into frameFiles of the next frame to submit; reset together with frameCount at the
     * start of every split.
     */
    public int fileIndex = 0;
    /**
     * Batch responses decoded so far; assembly starts when it equals frameFiles.length.
     */
    public int frameCount = 0;
    public AppCompatImageView frameView;

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void loadVideoMetadata(String url) {
        try {
            // Kept in a field because message 8 reads the preview frame from it after this method
            // returns.
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url);

            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) frameView.getLayoutParams();
            // Half the screen width scaled by height over width: a 1080 px screen and a 1920x1080
            // video give 540 * 1080 / 1920 = 303.75, truncated to 303.
            params.height = (int) (screenWidth * 0.5 * Integer.parseInt(videoHeight) / Integer.parseInt(width));
            frameHeight = params.height;
            frameView.setLayoutParams(params);

            halfWidth = (int) (screenWidth * 0.5);

            durationSec = Integer.parseInt(duration) / 1000;
            // Reached only when every metadata parse succeeds; any failure goes to the catch and
            // no preview frame is fetched.
            handler.sendEmptyMessage(8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public AppCompatImageView playIcon;
    public View okButton;
    public View comLayout;
    public AppCompatTextView pathText;
    public AppCompatTextView saveTip;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_anime);

        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Read before loadVideoMetadata, which sizes frameView from it.
        screenWidth = displayMetrics.widthPixels;
        moneyPresenter = new MoneyPresenter();
        moneyPresenter.attachView(this);

        moneyText = findViewById(R.id.moneyTv);
        // Posting runs the load from the UI message queue after onCreate returns rather than
        // during it.
        moneyText.post(new Runnable() {
            @Override
            public void run() {
                moneyPresenter.loadMoney();
            }
        });

        progressLayout = findViewById(R.id.proLi);
        recProgressText = findViewById(R.id.recProgress);

        // Starts the full batch: extraction, per-frame upload and final assembly.
        findViewById(R.id.saveTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splitVideoFrames();
            }
        });

        comLayout = findViewById(R.id.comLi);
        // Any click listener makes the layout clickable, so taps on the completion panel are not
        // passed to views beneath it.
        comLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        saveTip = findViewById(R.id.saveTipTv);

        okButton = findViewById(R.id.okTv);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pathText = findViewById(R.id.pathTv);
        playIcon = findViewById(R.id.playIv);
        // The status bar is transparent, so this spacer pushes content below it.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);

        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoUrl = getIntent().getStringExtra("url");
        mediaPlayer = new MediaPlayer();
        // The preview is an image, so the player gets the video without a surface and plays its sound.
        try {
            mediaPlayer.setDataSource(videoUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting also sends message 4, which reschedules itself every 200 ms only while
                // the player is playing.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                    handler.sendEmptyMessage(4);
                }
                updatePlayIcon();
            }
        });

        // Must exist before loadVideoMetadata, which sends message 8 through it.
        handler = new Handler(Looper.getMainLooper()) {

            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 2:

                        break;
                    case 4:
                        if (mediaPlayer.isPlaying()) {
                            handler.sendEmptyMessageDelayed(4, 200);
                        }
                        break;
                    case 6:
                        saveTip.setText(R.string.rec_com_ing);
                        isRecCompleted = true;
                        comLayout.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        saveTip.setText(R.string.rec_com_down_ing);
                        isRecCompleted = false;

                        comLayout.setVisibility(View.VISIBLE);
                        String path = (String) msg.obj;
                        pathText.setText(path);
                        break;
                    case 8:
                        // getFrameAtTime takes microseconds, hence seconds * 1000 * 1000;
                        // OPTION_CLOSEST_SYNC returns the nearest sync frame, which may differ
                        // from the exact second.
                        Bitmap bitmap = retriever.getFrameAtTime(frameTimeSec * 1000 * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        frameView.setImageBitmap(bitmap);
                        // Uploads this frame for the preview only, not for the batch.
                        submitBitmap(bitmap);
                        frameTimeSec += 1;
                        break;
                    case 9:
                        // Submit the extracted frames one by one
                        if (fileIndex < frameFiles.length) {
                            submitFile(frameFiles[fileIndex]);
                            fileIndex += 1;
                            // The next upload is sent 120 ms later without waiting for a response,
                            // so several can be in flight; a failure clears pending 9 messages to
                            // stop the rest.
                            handler.sendEmptyMessageDelayed(9, 120);
                        }
                        break;
                }
            }
        };

        // Assigned before loadVideoMetadata, which reads and changes its layout params.
        frameView = findViewById(R.id.textureView);
        setupStatisticsCallback();
        loadVideoMetadata(videoUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears delayed frame uploads and preview messages so they don't run after the activity
        // is gone.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(8);
        handler.removeMessages(9);
        moneyPresenter.detachView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing stops the sound once the activity is hidden, and the icon is switched back to
        // play.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayIcon();
        }
    }

    public final void updatePlayIcon() {
        if (mediaPlayer.isPlaying()) {
            playIcon.setImageResource(R.drawable.pause);
        } else {
            playIcon.setImageResource(R.drawable.play);
        }
    }

    public MediaPlayer mediaPlayer;

    /**
     * When a texture becomes available the player renders into it, starts the playback poll once
     * prepared and resets the icon at completion.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            String videoUrl = getIntent().getStringExtra("url");
            mediaPlayer.setDataSource(videoUrl);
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
                    updatePlayIcon();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mediaPlayer.stop();
        mediaPlayer.release();
        // Returning true tells the TextureView it may release the texture; the player is stopped
        // and released first because it draws into it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public final void splitVideoFrames() {
        File cacheDir = getExternalCacheDir();
        // Each run starts from empty folders, so frames of an earlier, longer video are neither
        // uploaded nor assembled again.
        for (String dir : new String[]{"/AiVideo", "/AiVideo2", "/AiVideo3"}) {
            // listFiles gives null for a missing folder, which the loop condition skips.
            File[] oldFiles = new File(cacheDir + dir).listFiles();
            for (int i = 0; oldFiles != null && i < oldFiles.length; i++) {
                oldFiles[i].delete();
            }
        }
        // Both counters restart so progress and the completion check count only this run.
        fileIndex = 0;
        frameCount = 0;
        FileUtils.createDir(cacheDir + "/AiVideo/");
        FileUtils.createDir(cacheDir + "/AiVideo2/");
        FileUtils.createDir(cacheDir + "/AiVideo3/");

        // Extract one frame per second
        final String[] ffmpegCommand = new String[]{"-i",
                videoUrl, "-vf", "fps=1", cacheDir + "/AiVideo/" + "frame%d.jpg"};

        progressDialog = ProgressDialog.show(TransActionAnimeActivity.this, "",
                getResources().getString(R.string.image_loading_2), true);
        // The dialog cannot be dismissed while ffmpeg runs; every callback branch closes it.
        progressDialog.setCancelable(false);

        FFmpeg.executeAsync(ffmpegCommand, new ExecuteCallback() {

            @Override
            public void apply(final long executionId, final int returnCode) {
                if (returnCode == RETURN_CODE_SUCCESS) {
                    File part = new File(cacheDir + "/AiVideo");
                    if (part.isDirectory()) {
                        // listFiles gives no set order, so frames may be uploaded out of sequence;
                        // the frame names carried to AiVideo2 keep the assembled video in order.
                        frameFiles = part.listFiles();
                        // The first frame goes out at once; message 9 sends the rest.
                        submitFile(frameFiles[fileIndex]);
                        fileIndex += 1;
                        handler.sendEmptyMessageDelayed(9, 120);
                        progressDialog.dismiss();
                        progressLayout.setVisibility(View.VISIBLE);
                    }
                    Log.i("TAG", "Async command execution completed successfully.");
                } else if (returnCode == RETURN_CODE_CANCEL) {
                    Log.i("TAG", "Async command execution cancelled by user.");
                    progressDialog.dismiss();
                } else {
                    Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                    progressDialog.dismiss();
                }
            }
        });
    }

    public File[] frameFiles;
    public ProgressDialog progressDialog;
    public View progressLayout;
    public AppCompatTextView recProgressText;
    public String videoUrl;

    /**
     * Crops from the top-left corner, saves a PNG in the internal cache named by epoch seconds,
     * and uploads it for the preview under its own dialog.
     */
    public final void submitBitmap(Bitmap bitmap) {
        int outWidth;
        int outHeight;
        int widthResidue = 0;
        int heightResidue = 0;
        File file = null;
        try {
            String saveName = "ai_" + (System.currentTimeMillis() / 1000) + ".png";
            // Crop to a multiple of 64 pixels, at most 1024 per side
            outWidth = bitmap.getWidth() / 64 * 64;

            outWidth = outWidth > 1024 ? 1024 : outWidth;
            // Example: 1280x720 gives width 1280 capped to 1024 and height 720 / 64 * 64 = 704, so
            // the crop is 1024x704.
            outHeight = bitmap.getHeight() / 64 * 64;

            outHeight = outHeight > 1024 ? 1024 : outHeight;

            widthResidue = bitmap.getWidth() - outWidth;
            heightResidue = bitmap.getHeight() - outHeight;

            // Taken from the origin, so any excess on the right and bottom is dropped.
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, outWidth, outHeight);

            file = new File(getCacheDir(), saveName);
            FileOutputStream imageStream = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
            imageStream.flush();
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file != null) {
            progressDialog = ProgressDialog.show(TransActionAnimeActivity.this, "",
                    getResources().getString(R.string.image_loading), true);
            progressDialog.setCancelable(false);
            uploadImage(file, true);
            requestEngineList();
        }
    }

    /**
     * Centre-crops one extracted JPEG to a multiple of 64 pixels, stores it as PNG in AiVideo3 and
     * uploads it for the batch.
     */
    public final void submitFile(File originalFile) {
        int outWidth;
        int outHeight;
        int widthResidue = 0;
        int heightResidue = 0;
        File file = null;
        try {
            // Keeps the frame number, so frame7.jpg becomes frame7.png here and frame7.jpg again
            // in AiVideo2.
            String saveName = originalFile.getName().replace(".jpg", ".png");
            Bitmap bitmap = BitmapFactory.decodeFile(originalFile.getAbsolutePath());
            // Crop the centre to a multiple of 64 pixels, at most 1024 per side
            outWidth = bitmap.getWidth() / 64 * 64;

            outWidth = outWidth > 1024 ? 1024 : outWidth;
            outHeight = bitmap.getHeight() / 64 * 64;

            outHeight = outHeight > 1024 ? 1024 : outHeight;

            widthResidue = bitmap.getWidth() - outWidth;
            heightResidue = bitmap.getHeight() - outHeight;

            double widthFactor = widthResidue * 0.5;
            // Half the excess on each side centres the crop: 1280x720 gives residues 256 and 16,
            // so a 1024x704 crop starts at (128, 8).
            double heightFactor = heightResidue * 0.5;

            Bitmap cropped = Bitmap.createBitmap(bitmap,
                    (int) widthFactor, (int) heightFactor, outWidth, outHeight);

            file = new File(getExternalCacheDir() + "/AiVideo3", saveName);
            FileOutputStream imageStream = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.PNG, 100, imageStream);
            imageStream.flush();
            imageStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file != null) {
            // Uploaded as a batch frame, so its response is counted toward assembly.
            uploadImage(file, false);
        }
    }
}

/*
 * Turns one picked photo and a typed prompt into a downloaded video. Picking an image shows it
 * center-cropped and saves that cropped bitmap as a PNG in the cache. Pressing the action button
 * then chains asynchronous calls: upload the PNG, create a task from the returned image url and
 * the prompt, and poll that task. When the task has a result url, the video is downloaded to DCIM
 * and handed to VideoResultActivity. The fields carry state between these callbacks: imageFile
 * from picking to upload, taskId for the polling handler, and progressDialog, which stays open
 * across the whole chain.
 */
package com.galravia.videoediter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.ApiCallback;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import unnamed.VisionApi;
import unnamed.WindowUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Screen for making a video from an image and a prompt, registered as its own AdManager listener.
 */
public class TransActionAIVideoActivity extends BaseActivity implements AdListener {
    /**
     * Main-looper handler that re-polls the task whenever a delayed message arrives; created in
     * onCreate.
     */
    public Handler handler;
    public AdManager adManager;
    public RequestOptions requestOptions;
    public AppCompatImageView imageView;
    public View emptyImageView, clearImageView,resultLayout,tipView;
    public AppCompatEditText inputEdit;
    /**
     * Cached PNG of the cropped pick; while it is null the action button only shows a hint.
     */
    public File imageFile;
    /**
     * Dialog shown for the whole upload, create, poll and download chain.
     */
    public ProgressDialog progressDialog;
    /**
     * Kept as a field because the handler has no other way to know which task to poll again.
     */
    public String taskId;


    /**
     * Request code 1 is the one onActivityResult checks before reading the picked image.
     */
    public final void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Saves the finished video under DCIM with a time-based name, then opens the result screen
     * once the download is complete.
     */
    public final void downloadVideo(String url) {
        // A clock reading of 1700000000123 ms gives "1700000000123.mp4".
        String fileName=System.currentTimeMillis()+".mp4";
        File saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        DownloadManager manager=new DownloadManager();
        // okdownload is set to use one connection and report progress at most every 1000 ms.
        // Because setAutoCallbackToUIThread(false), its callbacks are not moved to the main thread
        // for us.
        DownloadTask downloadTask=new DownloadTask.Builder(url, saveDir).setFilename(fileName).setConnectionCount(1).setMinIntervalMillisCallbackProcess(1000).setAutoCallbackToUIThread(false).build();
        manager.enqueue(downloadTask, new DownloadListener() {
            @Override
            public void onTaskStart(DownloadTask task) {
                Log.v("DownloadTask","started__"+task.getFilename());
            }

            @Override
            public void onProgress(DownloadTask task, long offset, long totalLength) {

            }

            @Override
            public void onCompleted(DownloadTask task) {
                Log.v("DownloadTask","completed__"+task.getFilename());
                // Once the whole file has arrived, show it in the result screen
                // Null until uploadImageAndGenerate has run.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Intent intent = new Intent(TransActionAIVideoActivity.this, VideoResultActivity.class);
                // Passes the full local path, for example DCIM's absolute path plus
                // "/1700000000123.mp4", not the remote url.
                intent.putExtra("url", saveDir.getAbsolutePath() + "/" + fileName);
                startActivity(intent);
                // Closes this screen so that going back from the result does not return to a
                // finished form.
                finish();
            }

            @Override
            public void onError(DownloadTask task, Exception exception) {
                // No result to show: the dialog goes and the user is told, on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(TransActionAIVideoActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCanceled(DownloadTask task) {

            }

            @Override
            public void onBlockComplete(DownloadTask task, int blockIndex, long currentBlockOffset, long blockLength) {

            }

            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {

            }
        });
        // The task is started by the same file name it was built with.
        manager.start(downloadTask.getFilename());
    }

    /**
     * Second step of the chain: sends the uploaded image url and the prompt, and gets back a task
     * id.
     */
    public final void submitVideoTask(String url, String prompt) {
        VisionApi.getInstance()
                .createTalk(url, prompt)
                .enqueue(new ApiCallback<ChatImageResponse>() {
                    @Override
                    public void onFailure(Call<ChatImageResponse> call, Throwable t) {
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss();
                        Toast.makeText(TransActionAIVideoActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(
                            Response<ChatImageResponse> response) {
                        // Stored before the first poll so that later handler messages can poll the
                        // same task.
                        taskId = response.body().id;
                        pollVideoResult(taskId);
                    }
                });
    }

    /**
     * A response without result_url schedules message 1 after 100 ms, and the handler calls this
     * again. A failure or an error answer dismisses the dialog and stops the loop.
     */
    public final void pollVideoResult(String taskId) {
        VisionApi.getInstance()
                .fetchTalk(taskId)
                .enqueue(new ApiCallback<ChatVideoResponse>() {
                    @Override
                    public void onFailure(Call<ChatVideoResponse> call, Throwable t) {
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss();
                        Toast.makeText(TransActionAIVideoActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Response<ChatVideoResponse> response) {
                        // A non-null result_url ends polling and moves on to the download.
                        // Otherwise the loop continues at roughly one request per 100 ms plus
                        // network time.
                        if (response.body().result_url != null) {
                            Log.e("video", response.body().result_url);
                            downloadVideo(response.body().result_url);
                        } else {
                            // Not ready yet: ask again shortly
                            handler.sendEmptyMessageDelayed(1, 100);
                        }
                    }
                });
    }

    /**
     * Builds the CenterCrop options on first use and reuses that one instance for every later
     * pick.
     */
    public final RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            requestOptions = RequestOptions.bitmapTransform(new CenterCrop());
        }
        return requestOptions;
    }

    /**
     * Writes the bitmap as a lossless PNG into the app cache and points imageFile at it. An
     * IOException is only printed.
     */
    public final void saveBitmapToCache(Bitmap bm) {
        try {
            // The name uses whole seconds: 1700000000123 ms becomes "ai_1700000000.png". Two saves
            // in the same second therefore share one file name.
            String fileName = "ai_" + (System.currentTimeMillis() / 1000) + ".png";
            imageFile = new File(getCacheDir(), fileName);
            FileOutputStream outputStream = new FileOutputStream(imageFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * First step of the chain. Callers have already checked that imageFile is set and the prompt
     * is not blank.
     */
    public final void uploadImageAndGenerate(String prompt) {
        // Not cancelable, so it stays up until a failure callback dismisses it or the download
        // completes.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.action_live_video_ing), true);
        progressDialog.setCancelable(false);
        VisionApi.getInstance()
                .uploadImage(imageFile)
                .enqueue(new ApiCallback<ChatImageUploadResponse>() {
                    @Override
                    public void onFailure(Call<ChatImageUploadResponse> call, Throwable t) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError() {
                        progressDialog.dismiss();
                        Toast.makeText(TransActionAIVideoActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Response<ChatImageUploadResponse> response) {
                        // The url returned by the upload, not the local file, is what the video
                        // task is built from.
                        submitVideoTask(response.body().url, prompt);
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only handles the picker launched with code 1; any other result just goes to super.
        if (resultCode == RESULT_OK && requestCode == 1) {
            try {
                Uri uri = data.getData();
                if (uri != null) {

                    InputStream in = getContentResolver().openInputStream(uri);
                    Bitmap pickedBitmap = BitmapFactory.decodeStream(in);
                    // Swaps the tip for the preview area before Glide has finished loading the
                    // image.
                    resultLayout.setVisibility(View.VISIBLE);
                    tipView.setVisibility(View.GONE);

                    // The picked image is loaded again with CenterCrop applied. The
                    // transformed bitmap is what is shown, cached and later uploaded.
                    Glide.with(this)
                            .asBitmap()
                            .load(uri)
                            .apply(getRequestOptions())
                            .listener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(
                                        GlideException e,
                                        Object model,
                                        Target<Bitmap> target,
                                        boolean isFirstResource) {
                                    // Returning false leaves failure handling to Glide; the
                                    // preview stays empty and imageFile is unchanged.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(
                                        Bitmap resource,
                                        Object model,
                                        Target<Bitmap> target,
                                        DataSource dataSource,
                                        boolean isFirstResource) {
                                    // submit() calls back on Glide's thread; views are set on the main one.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageView.setImageBitmap(resource);
                                        }
                                    });
                                    // Runs on Glide's thread, so the PNG is written off the main
                                    // thread while the preview is posted to it.
                                    saveBitmapToCache(resource);
                                    // false lets Glide go on delivering the bitmap to the submit()
                                    // target as usual.
                                    return false;
                                }
                            })
                            .submit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_ai_video);
        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);

        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        inputEdit = findViewById(R.id.editTv);
        resultLayout = findViewById(R.id.showCl);
        tipView = findViewById(R.id.tvShowTv);

        // Checks run in order, image first and then a trimmed non-empty prompt. The same trimmed
        // text is what gets sent.
        findViewById(R.id.downTv)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (imageFile == null) {
                                    Toast.makeText(
                                                    TransActionAIVideoActivity.this,
                                                    R.string.image_tip_2,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                } else if (inputEdit.getText().toString().trim().isEmpty()) {
                                    Toast.makeText(
                                                    TransActionAIVideoActivity.this,
                                                    R.string.action_live_video_tip_2,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    uploadImageAndGenerate(inputEdit.getText().toString().trim());
                                }
                            }
                        });
        imageView = findViewById(R.id.imageTv);
        emptyImageView = findViewById(R.id.emptyImageTv);
        clearImageView = findViewById(R.id.clearImageIv);
        clearImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only toggles visibility back to the tip.
                        resultLayout.setVisibility(View.GONE);
                        tipView.setVisibility(View.VISIBLE);
                    }
                });
        emptyImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without the storage write permission a tap only requests it, again with
                        // request code 1. With it, the tap opens the picker.
                        if (ContextCompat.checkSelfPermission(
                                        TransActionAIVideoActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(
                                    TransActionAIVideoActivity.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        } else {
                            openImagePicker();
                        }
                    }
                });
        // The status bar is made transparent, so this spacer is sized to its height to keep
        // content below it.
        findViewById(R.id.space)
                .getLayoutParams()
                .height =
                WindowUtils.getStatusBarHeight(TransActionAIVideoActivity.this);
        findViewById(R.id.backIv)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        });

        // Each delayed message triggers another check of the video task
        handler =
                new Handler(Looper.getMainLooper()) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // No more polling once the screen is gone
                        if (!isDestroyed()) pollVideoResult(taskId);
                    }
                };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending message-1 polls so no request is queued for a destroyed screen.
        handler.removeMessages(1);
        adManager.destroy();
    }

    /**
     * Required by AdListener; this screen does nothing when an ad loads or closes.
     */
    @Override
    public void onAdLoaded() {}

    @Override
    public void onAdClosed() {}
}

/*
 * Takes a pasted video link, asks VisionApi for its metadata, and downloads the first listed video
 * into the public DCIM folder while showing progress. The download button checks the text field
 * and calls fetchVideoInfo, which shows the douYinLayout animation until the API callback returns.
 * On any status other than "fail", the callback loads the first cover URL into coverImageView with
 * rounded corners and passes the first play URL to downloadVideo. downloadVideo queues one
 * DownloadTask whose listener runs off the UI thread, so every view change is posted through
 * runOnUiThread. On completion the saved path is shown and scanMediaFile adds the file to the
 * media library.
 */
package com.galravia.videoediter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;

import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.ApiCallback;
import unnamed.AppUtils;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import unnamed.VisionApi;
import unnamed.WindowUtils;

import retrofit2.Call;
import retrofit2.Response;

public class TransActionTiktokActivity extends BaseActivity implements AdListener {



    /**
     * Progress panel, made visible when the video info arrives and hidden again on completion or
     * on a download error.
     */
    public View proLayout;
    /**
     * Completion panel, shown by onCompleted together with the saved path in pathText.
     */
    public View comLayout;
    public AppCompatTextView pathText;
    public AppCompatImageView coverImageView;
    public AppCompatTextView progressText;
    /**
     * Link input: its trimmed text is both the emptiness check in the download button and the
     * argument sent to fetchTiktokVideo.
     */
    public AppCompatEditText urlEdit;
    /**
     * Waiting animation, made visible with spreadCircles while the API call runs; each of the
     * three API callbacks hides and stops it.
     */
    public DouYinLayout douYinLayout;

    /**
     * Glide options, built lazily by getOrCreateOptions so that every cover load reuses one
     * instance.
     */
    public RequestOptions roundedOptions;

    /**
     * Builds the rounded-corner transform on the first call, with a 5 dp radius converted to
     * pixels by AppUtils.dpToPx, and returns that same object on later calls.
     */
    public final RequestOptions getOrCreateOptions() {
        if (roundedOptions == null) {
            roundedOptions = RequestOptions.bitmapTransform(new RoundedCorners(AppUtils.dpToPx(5.0F)));
        }
        return roundedOptions;
    }

    /**
     * The file name comes from the current time in whole seconds; a call at 1,234,567 ms writes
     * VID_1234.mp4, so two calls within the same second produce the same name.
     */
    public final void downloadVideo(String url){
        String fileName = "VID_" + System.currentTimeMillis() / 1000 + ".mp4";
        DownloadManager downloadManager = new DownloadManager();
        // Progress callbacks are limited to at most one per 1000 ms.
        // setAutoCallbackToUIThread(false) means the listener runs on the downloader's threads,
        // which is why each view update below goes through runOnUiThread.
        DownloadTask task = new DownloadTask.Builder(url,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))
                .setFilename(fileName)
                .setConnectionCount(1)
                .setMinIntervalMillisCallbackProcess(1000)
                // the minimal interval millisecond for callback progress
                .setAutoCallbackToUIThread(false).build();
        // The listener is handed to enqueue before start is called with this task's id at the end
        // of the method.
        downloadManager.enqueue(task, new DownloadListener() {
            @Override
            public void onPending(DownloadTask task) {

            }

            @Override
            public void onTaskStart(DownloadTask task) {
                Log.v("DownloadTask", "started__" + task.getId());
            }

            @Override
            public void onConnected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {

            }

            @Override
            public void onProgress(DownloadTask task, long currentOffset, long totalLength) {
                // Percentage as a float: 250 of 1,000 bytes gives 250*100/1000 = 25.0. It is final
                // so that the Runnable below can capture it.
                final float progress = currentOffset * 100F / (totalLength * 1F);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The int cast truncates, so 99.9 is shown as 99%.
                        progressText.setText(((int)progress)+"%");
                    }
                });


                Log.v("DownloadTask","progress__" + task.getId() + "__" + progress);
            }

            @Override
            public void onCompleted(DownloadTask task) {
                Log.v("DownloadTask", "completed__" + task.getId());
                // The views are touched only inside this Runnable, because the completion callback
                // arrives on a background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                proLayout.setVisibility(View.GONE);
                comLayout.setVisibility(View.VISIBLE);
                // The path is rebuilt from the same DCIM directory and the fileName captured from
                // downloadVideo, so it names the file the task just wrote.
                final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),fileName);
                pathText.setText(file.getAbsolutePath());
                //扫描单个文件
                scanMediaFile(file.getAbsolutePath());
                    }
                });

            }

            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {

            }

            @Override
            public void onError(DownloadTask task, Exception e) {
                // Hides the progress panel and shows a failure toast; the completion panel stays
                // hidden.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        proLayout.setVisibility(View.GONE);
                        Toast.makeText(TransActionTiktokActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCanceled(DownloadTask task) {

            }
        });
        downloadManager.start(task.getId());
    }

    /**
     * Asks the media scanner to index the file so gallery apps list it. Exceptions are printed
     * and swallowed.
     */
    public final void scanMediaFile(final String path){
        try{
            //添加到媒体库
            MediaScannerConnection.scanFile(this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Logs the scanned path once indexing finishes; the returned uri is
                            // not used.
                            Log.e("good",path);
                        }
                    });
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Starts the waiting animation, then sends the trimmed link asynchronously.
     */
    public final void fetchVideoInfo(){
        douYinLayout.setVisibility(View.VISIBLE);
        douYinLayout.spreadCircles();
        VisionApi.getInstance()
                .fetchTiktokVideo(urlEdit.getText().toString().trim())
                .enqueue(new ApiCallback<TiktokBean>() {
                    @Override
                    public void onFailure(Call<TiktokBean> call, Throwable t) {
                        // The superclass handling runs first, then the animation is removed; no
                        // toast is shown here, unlike onNetworkError.
                        super.onFailure(call, t);

                        douYinLayout.setVisibility(View.GONE);
                        douYinLayout.stopAnimation();
                    }

                    @Override
                    public void onResponse(Response<TiktokBean> response) {
                        douYinLayout.setVisibility(View.GONE);
                        douYinLayout.stopAnimation();
                        TiktokBean tiktokBean = response.body();
                        // The status is compared literally with "fail". Any other value is treated
                        // as success, and the first entry of aweme_list supplies both the cover
                        // address and the video address.
                        if(tiktokBean.status.equals("fail")){
                            Toast.makeText(MoneyApplication.getInstance().getApplicationContext(),R.string.tiktok_tip_error, Toast.LENGTH_SHORT).show();
                        }else{
                            coverImageView.setVisibility(View.VISIBLE);
                            proLayout.setVisibility(View.VISIBLE);
                            // The Glide request is tied to this activity, and getOrCreateOptions
                            // applies the 5 dp rounded corners.
                            Glide.with(TransActionTiktokActivity.this)
                                    .load(tiktokBean.aweme_list.get(0).video.cover.url_list.get(0))
                                    .apply(getOrCreateOptions())
                                    .into(coverImageView);
                            // The download starts right after the cover is requested; its progress
                            // goes to the proLayout made visible just above.
                            downloadVideo(tiktokBean.aweme_list.get(0).video.play_addr.url_list.get(0));
                        }

                    }

                    @Override
                    public void onNetworkError() {
                        super.onNetworkError();
                        douYinLayout.setVisibility(View.GONE);
                        douYinLayout.stopAnimation();
                        Toast.makeText(MoneyApplication.getInstance().getApplicationContext(),R.string.net_error_tip, Toast.LENGTH_SHORT).show();
                    }
                });
    }
    public Handler handler;

    /**
     * Ad helper created in onCreate with this activity as its listener and released in onDestroy.
     */
    public AdManager adManager;
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_tiktok);

        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);

        // 设置状态栏透明
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);

        DisplayMetrics dm = new DisplayMetrics();
        //获取屏幕信息
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        proLayout = findViewById(R.id.proLi);
        comLayout = findViewById(R.id.comLi);
        pathText = findViewById(R.id.pathTv);
        coverImageView = findViewById(R.id.coverImageView);
        progressText = findViewById(R.id.recProgress);
        urlEdit = findViewById(R.id.editTv);
        douYinLayout = findViewById(R.id.douyinLi);

        // An empty or whitespace-only link is refused with a toast; otherwise fetchVideoInfo
        // starts the lookup.
        findViewById(R.id.downTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(urlEdit.getText().toString().trim().isEmpty()){
                    Toast.makeText(TransActionTiktokActivity.this, R.string.tiktok_tip, Toast.LENGTH_SHORT).show();
                }else {
                    fetchVideoInfo();
                }
            }
        });
        // The OK button on the completion panel and the back icon both just close the screen.
        findViewById(R.id.okTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View top = findViewById(R.id.space);
        // Sets the top spacer to the status bar height so that the content sits below the
        // transparent status bar set up above.
        top.getLayoutParams().height = WindowUtils.getStatusBarHeight(this);

        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Opens the app listing in the store app when AppUtils.isAppInstalled reports it, pinning
        // the intent to that app with setPackage; otherwise it opens the web listing. Both intents
        // add FLAG_ACTIVITY_NEW_TASK.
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
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the ad helper after the framework teardown.
        adManager.destroy();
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

/*
 * Reads the duration of the video named by the "url" extra, runs on-device text recognition on one
 * frame per second, and appends each frame's text to an on-screen view that the user can save as a
 * file in Downloads. Control loops between the main-looper handler and the recognizer. Message 9
 * grabs the frame at elapsedSeconds and passes it to recognizeFrame. The success listener then
 * advances elapsedSeconds and posts 9 again until the duration is passed. loadMetadata must run
 * after the handler and views exist, because it posts the first message and hides progressLayout
 * on failure.
 */
package com.galravia.videoediter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.LanguageDialog;
import unnamed.RecognizedText;
import unnamed.TimeFormatter;
import unnamed.WindowUtils;

public class TransActionExtraActivity extends BaseActivity implements AdListener {
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void loadMetadata(String videoUrl) {
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoUrl);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            heightText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            durationSec = Integer.parseInt(duration) / 1000;
            messageHandler.sendEmptyMessage(9);
        } catch (Exception e) {
            e.printStackTrace();
            progressLayout.setVisibility(View.GONE);
            Toast.makeText(this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
        }
    }

    public AdManager adManager;

    /**
     * Both ad callbacks are empty, so an ad closing or failing to load leaves this screen's state
     * unchanged.
     */
    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdFailed() {

    }

    /**
     * Replaced by a new client for the selected language on every recognizeFrame call.
     */
    public TextRecognizer recognizer;
    public LanguageDialog languageDialog;
    /**
     * Starts true; message 6 sets it true and message 7 sets it false.
     */
    public boolean isDone = true;

    public AppCompatTextView outputText;
    public AppCompatTextView pathText;
    public View completeLayout;

    /**
     * Bound to the main looper, so every frame step and every view update it makes runs on the UI
     * thread.
     */
    public Handler messageHandler;
    public MediaPlayer player;
    /**
     * Filled only by message 8, one entry per grabbed frame with its bitmap and formatted time.
     */
    public ArrayList<TextBitmap> frames = new ArrayList<>();
    /**
     * 获取某一帧的图片
     */
    public MediaMetadataRetriever retriever;

    public String resultText = "";
    /**
     * Position in seconds of the next frame to grab. It is multiplied by 1,000,000 for the
     * retriever, which takes microseconds, and by 1000 for the time formatter. Message 8 and the
     * recognition success listener both advance it.
     */
    public long elapsedSeconds = 0;
    public View progressLayout;
    public View okView;
    public String videoUrl;
    public int screenWidth;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_action_extra);
        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(TransActionExtraActivity.this);
        WindowUtils.setTransparentStatusBar(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        progressLayout = findViewById(R.id.proLi);
        progressText = findViewById(R.id.recProgress);
        // Saves whatever text has accumulated so far, even mid-recognition, then shows the
        // completion panel with the file path. A write error is only printed, and the panel stays
        // hidden.
        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String pathStr = writeTextToDownloads(outputText.getText().toString());
                    completeLayout.setVisibility(View.VISIBLE);
                    pathText.setText(pathStr);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });
        outputText = findViewById(R.id.saveTv);
        completeLayout = findViewById(R.id.comLi);
        // The empty listener makes the completion panel clickable, so taps on it are consumed
        // rather than reaching the views beneath.
        completeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        languageDialog = new LanguageDialog(this);
        saveTipText = findViewById(R.id.saveTipTv);

        okView = findViewById(R.id.okTv);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pathText = findViewById(R.id.pathTv);
        View space = findViewById(R.id.space);
        // Sizes the spacer to the status bar height, since the transparent status bar lets the
        // layout draw under it.
        space.getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoUrl = getIntent().getStringExtra("url");
        // The recognizer chosen in recognizeFrame depends on this code; the field's empty default
        // is overwritten here.
        languageCode = getIntent().getStringExtra("code");
        player = new MediaPlayer();
        messageHandler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case 2:
                        break;
                    // Re-posts itself every 200 ms while the player is playing and stops once it
                    // is not; it changes nothing else.
                    case 4:
                        if (player.isPlaying()) {
                            messageHandler.sendEmptyMessageDelayed(4, 200);
                        }
                        break;
                    // Message 6 shows the completion panel without touching the path; message 7
                    // also shows the saved path carried in msg.obj.
                    case 6:
                        saveTipText.setText(R.string.rec_com_ing);
                        isDone = true;
                        completeLayout.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        saveTipText.setText(R.string.rec_com_down_ing);
                        isDone = false;
                        completeLayout.setVisibility(View.VISIBLE);
                        pathText.setText((String) msg.obj);
                        break;
                    case 8:
                        // Grabs and stores the frame without recognizing it, and advances the same
                        // counter that message 9 reads. Each message 8 therefore moves the next
                        // recognized frame one second further along.
                        Bitmap bitmap = retriever.getFrameAtTime(elapsedSeconds * 1000L * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        TextBitmap textBitmap = new TextBitmap();
                        textBitmap.bitmap = bitmap;
                        textBitmap.time = TimeFormatter.formatTime(elapsedSeconds * 1000);
                        frames.add(textBitmap);
                        elapsedSeconds++;

                        break;
                    case 9:
                        // OPTION_CLOSEST_SYNC returns the nearest sync frame, so the image may
                        // come from near, not exactly at, the second. The call can return null,
                        // which recognizeFrame treats as the end of the loop.
                        Bitmap frameAtTime = retriever.getFrameAtTime(elapsedSeconds * 1000L * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        recognizeFrame(frameAtTime);
                        break;
                }
            }
        };
        // Called only after the handler exists, because loadMetadata posts message 9 to it
        // straight away.
        loadMetadata(videoUrl);
        findViewById(R.id.rel_app2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the listing in the store app when it is installed, otherwise the same
                // listing through the https web link.
                if (AppUtils.isAppInstalled(AppUtils.STORE_PACKAGE)) {
                    Uri uri = Uri.parse("market://details?id=" + "com.example.voice");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(uri);
                    marketIntent.setPackage(AppUtils.STORE_PACKAGE);
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(marketIntent);
                } else {
                    Intent gpIntent = new Intent(Intent.ACTION_VIEW);
                    gpIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.voice"));
                    gpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(gpIntent);
                }
            }
        });
    }

    /**
     * 按语言选择识别器并识别一帧中的文字，完成后继续处理下一秒的帧
     */
    public final void recognizeFrame(Bitmap bitmap) {
        // Chinese, Japanese and Korean each get their own options, and "hi", "ne" and "mr" share
        // the Devanagari options. Every other code, including an empty one, falls back to the
        // default Latin client.
        if (languageCode.equals("zh-CN")) {
            recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        } else if (languageCode.equals("ja")) {
            recognizer = TextRecognition.getClient(new JapaneseTextRecognizerOptions.Builder().build());
        } else if (languageCode.equals("ko")) {
            recognizer = TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
        } else if (languageCode.equals("hi") || languageCode.equals("ne") || languageCode.equals("mr")) {
            recognizer = TextRecognition.getClient(new DevanagariTextRecognizerOptions.Builder().build());
        } else {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        }
        // A null frame ends the loop by hiding the progress layout. The recognizer has already
        // been created by this point.
        if (null == bitmap) {
            progressLayout.setVisibility(View.GONE);
            return;
        }
        // The rotation is given as 0, so the bitmap is recognized in the orientation the retriever
        // returned.
        InputImage image = InputImage.fromBitmap(bitmap, 0);
        recognizer.process(image)
                .addOnSuccessListener(new OnSuccessListener<RecognizedText>() {
                    @Override
                    public void onSuccess(RecognizedText recognizedText) {
                        List<RecognizedText.TextBlock> blocks = recognizedText.getBlocks();
                        StringBuilder sb = new StringBuilder();
                        // Blocks are concatenated with no separator and their inner line breaks
                        // become spaces. Each frame with text therefore adds exactly one line to
                        // outputText, and frames with no blocks add nothing.
                        if (!blocks.isEmpty()) {
                            for (int i = 0; i < blocks.size(); i++) {
                                RecognizedText.TextBlock block = blocks.get(i);
                                sb.append(block.getText().replace("\n", " "));
                            }
                            outputText.append(sb.toString());
                            outputText.append("\n");
                            Log.e("result_", sb.toString());
                        }
                        // The counter advances even for frames without text. The divisor is at
                        // least 1, so a clip shorter than a second cannot divide by zero. With
                        // durationSec 4, the first success shows 25%.
                        elapsedSeconds++;
                        progressText.setText(((elapsedSeconds * 100) / Math.max(durationSec, 1)) + "%");
                        // The test is inclusive, so seconds 0 through durationSec are all
                        // processed: durationSec 2 gives three recognitions, at 0, 1 and 2
                        // seconds.
                        if (elapsedSeconds <= durationSec) {
                            messageHandler.sendEmptyMessage(9);
                        } else {
                            progressLayout.setVisibility(View.GONE);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed recognition stops the loop because no further message 9 is
                        // sent. Text gathered so far stays on screen and can still be exported.
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(TransActionExtraActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 将识别出的文字写入下载目录中的文本文件，返回文件路径
     */
    public final String writeTextToDownloads(String text) throws IOException {
        // 获取手机的下载目录
        File newTextFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VIDEO_" + System.currentTimeMillis() + ".text");
        // The name carries the current time in milliseconds, so each export creates a new file. An
        // IOException from opening or writing propagates to the export click handler, which only
        // prints it.
        BufferedWriter out = new BufferedWriter(new FileWriter(newTextFile.getAbsolutePath()));
        out.write(text);
        out.close();
        return newTextFile.getAbsolutePath();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adManager.destroy();
        // Removing these stops any queued frame grab or recognition step from running after the
        // screen is destroyed.
        messageHandler.removeMessages(1);
        messageHandler.removeMessages(9);
        messageHandler.removeMessages(8);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is only paused here, not released.
        if (player.isPlaying()) {
            player.pause();
        }
    }


    public String languageCode = "";
    /**
     * Whole seconds, truncated; also the last second the recognition loop visits.
     */
    public int durationSec;
    public int pendingCount = 0;
    public int doneCount = 0;
    /**
     * Holds the raw height metadata string once loadMetadata gets past reading it.
     */
    public String heightText = "0";
    public AppCompatTextView progressText;
    public AppCompatTextView saveTipText;
}

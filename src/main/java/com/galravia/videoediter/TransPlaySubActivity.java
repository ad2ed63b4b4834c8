/*
 * Burns a user-picked SRT subtitle file into the video from the "url" extra with FFmpeg and
 * reports the result. Before any run, onCreate registers the statistics callback and copies
 * bundled fonts into the cache directory; loadVideoInfo then reads the duration used for progress
 * and saves a first-frame cover. Picking a file returns through onActivityResult, which starts the
 * FFmpeg command, and statistics flow to updateProgress. On success, the output in DCIM is scanned
 * and a record holding the video, subtitle and cover paths is saved through SubtitleExporter.
 */
package com.galravia.videoediter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Signal;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import unnamed.AssetCopier;
import unnamed.SubtitleExporter;
import unnamed.UriUtils;
import unnamed.WindowUtils;

public class TransPlaySubActivity extends BaseActivity {

    /**
     * Whole seconds, truncated: 90,500 ms becomes 90. It is 0 when the length could not be read,
     * which stops progress updates.
     */
    public int videoDurationSec;
    /**
     * Latest FFmpeg statistics; cleared before each run so an old value is not shown.
     */
    public Statistics ffmpegStatistics;
    public View completePanel;
    public View progressPanel;
    public AppCompatTextView progressTextView;
    public View okView;
    public AppCompatTextView pathTextView;
    public String outputPath;
    public String sourcePath;
    /**
     * Request code passed to the file picker.
     */
    public int pickFileRequestCode = 9999;
    public String subtitlePath = "";
    public String coverImagePath = "";
    /**
     * Collects the video, subtitle and cover paths, which are saved once burning succeeds.
     */
    public TextSaveSrtAn subtitleSaver;
    public MediaMetadataRetriever metadataRetriever;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_play_sub);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        // Registered before any FFmpeg call, so the first run's statistics arrive.
        this.enableStatistics();
        try {
            // Fonts must be in place before the subtitles filter asks for MyFontName.
            installFonts();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Config.ignoreSignal(Signal.SIGXCPU);
        subtitleSaver = new TextSaveSrtAn();
        completePanel = findViewById(R.id.comLi);
        // Empty listeners on both overlays make them clickable, so taps do not fall through to the
        // screen beneath.
        completePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        progressPanel = findViewById(R.id.proLi);
        progressPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        okView = findViewById(R.id.okTv);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TransPlaySubActivity.this, MyVideoListActivity.class));
                finish();
            }
        });
        pathTextView = findViewById(R.id.pathTv);
        progressTextView = findViewById(R.id.recProgress);
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransPlaySubActivity.this.finish();
            }
        });
        // The same path is the FFmpeg input and is stored on the saved record.
        sourcePath = getIntent().getStringExtra("url");
        subtitleSaver.videoUrl = sourcePath;
        loadVideoInfo(sourcePath);
        findViewById(R.id.openTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, ""), pickFileRequestCode);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Each update is stored and the percentage recomputed; the view change is posted in
     * updateProgress.
     */
    public void enableStatistics() {
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                ffmpegStatistics = newStatistics;
                updateProgress();
            }
        });
    }

    /**
     * Any failure leaves videoDurationSec and the cover unset; the retriever is released in every
     * case.
     */
    public final void loadVideoInfo(String videoPath) {
        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(videoPath);
            String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoDurationSec = Integer.parseInt(duration) / 1000;
            //提取第一帧的数据
            Bitmap bitmap = metadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            saveCoverImage(bitmap);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                metadataRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks fall straight through to super.
        if (resultCode == RESULT_OK) {
            Uri selectedFileUri = data.getData();
            subtitlePath = UriUtils.getPath(this, selectedFileUri);
            if (subtitlePath != null && !subtitlePath.isEmpty()) {
                subtitleSaver.subUrl = subtitlePath;
                // Only the file extension is checked, in lower or upper case.
                if (!subtitlePath.endsWith(".srt") && !subtitlePath.endsWith(".SRT")) {
                    Toast.makeText(this, R.string.rec_play_open_tip_ac, Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing statistics makes the progress start from this run.
                    ffmpegStatistics = null;
                    Config.resetStatistics();
                    progressPanel.setVisibility(View.VISIBLE);
                    // Output goes to the public DCIM folder, named VID_ plus the current epoch
                    // second.
                    File output = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ("VID_" + (System.currentTimeMillis() / 1000)) + ".mp4");
                    // -y overwrites a file of the same name; the subtitles filter draws the SRT
                    // with force_style selecting the font alias registered in installFonts, and
                    // -b:v sets a 5000k video bitrate.
                    FFmpeg.executeAsync(new String[]{"-y", "-i", sourcePath, "-vf", "subtitles=" + escapeFilterValue(subtitlePath) + ":force_style='FontName=MyFontName'", "-b:v", "5000k", output.getAbsolutePath()}, new ExecuteCallback() {
                        @Override
                        public void apply(long executionId, int returnCode) {
                            if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                // On success the path is shown, the file is scanned into the media
                                // store, and the record is saved.
                                outputPath = output.getAbsolutePath();
                                progressPanel.setVisibility(View.GONE);
                                completePanel.setVisibility(View.VISIBLE);
                                pathTextView.setText(outputPath);
                                scanMediaFile(outputPath);
                                SubtitleExporter.instance.save(subtitleSaver, TransPlaySubActivity.this);
                                Log.i("TAG", "Async command execution completed successfully.");
                            } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                                Log.i("TAG", "Async command execution cancelled by user.");
                                progressPanel.setVisibility(View.GONE);
                                Toast.makeText(TransPlaySubActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                            } else {
                                Log.i("TAG",
                                        String.format("Async command execution failed with returnCode=%d.", returnCode));
                                progressPanel.setVisibility(View.GONE);
                                Toast.makeText(TransPlaySubActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            } else {
                // Returns early, so super is not called in this case.
                Toast.makeText(this, R.string.rec_play_open_tip_ac, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Escapes a path in two levels: first as an option value, then for the filtergraph, where
     * backslash, quote, brackets, comma and semicolon get another backslash. For example,
     * /sd/a:b.srt becomes /sd/a\:b.srt and then /sd/a\\:b.srt.
     */
    private static String escapeFilterValue(String value) {
        // Backslashes are replaced first, so the escapes added for quotes and colons are not
        // doubled.
        String optionEscaped = value.replace("\\", "\\\\").replace("'", "\\'").replace(":", "\\:");
        StringBuilder sb = new StringBuilder();
        for (char c : optionEscaped.toCharArray()) {
            if ("\\'[],;".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Adds the new file to the media store so gallery apps can list it; the callback only logs the
     * path.
     */
    public final void scanMediaFile(String filePath) {
        try {
            MediaScannerConnection.scanFile(this, new String[]{filePath}, null, (path, uri) -> {
                Log.e("good", path);
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Copies two bundled fonts into the cache directory and registers that directory with FFmpeg,
     * mapping the alias MyFontName used in force_style to a font family name.
     */
    public void installFonts() throws IOException {
        File fontsDir = new File(getCacheDir().getAbsolutePath());
        File msyhFontFile = new File(fontsDir, "msyh.ttf");
        AssetCopier.copyRaw(this.getResources(), R.raw.msyh, msyhFontFile);
        File truenogFontFile = new File(fontsDir, "truenorg.otf");
        AssetCopier.copyRaw(this.getResources(), R.raw.truenorg, truenogFontFile);
        HashMap<String, String> fontNameMap = new HashMap<>();
        fontNameMap.put("MyFontName", "微软雅黑");
        Config.setFontDirectory(this, fontsDir.getAbsolutePath(), fontNameMap);
    }

    public final void saveCoverImage(Bitmap bitmap) {
        // Written as a quality-100 JPEG in the cache directory; the path reaches the saver only if
        // writing succeeds.
        File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            //压缩图片
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            coverImagePath = file.getAbsolutePath();
            subtitleSaver.imgUrl = coverImagePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: 45,000 ms processed of a 90 s video gives 45,000 × 100 / 90,000 = 50%. It returns
     * without change while there are no statistics or the length is unknown, and sets the text
     * through runOnUiThread so the view changes on the UI thread.
     */
    public void updateProgress() {
        if (ffmpegStatistics == null) {
            return;
        }
        long timeInMilliseconds = ffmpegStatistics.getTime();
        long totalForCurrentVideo = videoDurationSec * 1000L;
        if (totalForCurrentVideo <= 0) {
            return;
        }
        final int progress = (int) (timeInMilliseconds * 100 / totalForCurrentVideo);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressTextView.setText(progress + "%");
            }
        });
    }
}

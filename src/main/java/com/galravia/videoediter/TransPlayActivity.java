/*
 * Plays a video with a live subtitle preview and lets the user edit, add, delete, translate,
 * restyle and move subtitle lines. It exports either an SRT file or a video with the subtitles
 * burned in by FFmpeg. Original lines live in subs and translated lines in translatedSubs, paired
 * by index. updateSubtitleView picks the line under the playhead, draws the preview and sets
 * currentSub and currentTransSub. A main-looper handler runs the UI steps by message code: 4 ticks
 * playback, 5 starts the burn, 6 finishes a video export and 7 reports a saved SRT. A video export
 * runs renderSubtitles, then message 5, FFmpeg, an optional burnLogo pass and finally message 6,
 * using the string fields that the style, size and position dialogs write.
 */
package com.galravia.videoediter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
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
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Level;
import com.arthenica.mobileffmpeg.Signal;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import unnamed.AdListener;
import unnamed.AdManager;
import unnamed.AssetCopier;
import unnamed.ExportHelper;
import unnamed.PlayStyleDialog;
import unnamed.PositionDialog;
import unnamed.StrokeSizeDialog;
import unnamed.SubtitleExporter;
import unnamed.TempFileRemover;
import unnamed.TextSrtEditDialog;
import unnamed.TimeFormatter;
import unnamed.TranslateDialog;
import unnamed.WindowUtils;

/**
 * Also serves as the TextureView surface listener, which hands the preview surface to the
 * MediaPlayer, and as the ad listener, whose two callbacks do nothing here.
 */
public class TransPlayActivity extends BaseActivity implements TextureView.SurfaceTextureListener, AdListener {
    public View okView;
    public AppCompatTextView tipTv;
    public AppCompatTextView pathTv;
    public AppCompatTextView progressTv;
    public AppCompatTextView saveTipTv;
    /**
     * Completion panel shown after an export, where pathTv shows the output path and okView
     * decides what happens next.
     */
    public View comLayout;
    /**
     * Progress overlay shown while an FFmpeg pass runs; progressTv on it shows the percent from
     * updateStatisticsProgress.
     */
    public View progressLayout;
    public View addLayout;
    public final String timePattern = "HH:mm:ss,SSS";
    /**
     * Shared SRT timestamp formatter. Each SRT writer sets it to GMT before use, so an offset of
     * 3723004 ms prints as 01:02:03,004 and is not shifted by the device time zone.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat(timePattern, Locale.ROOT);
    public StrokeSizeDialog strokeSizeDialog;
    public TextureView textureView;
    public AppCompatImageView playIv;
    /**
     * Used only inside loadVideo, to read the metadata and the first frame.
     */
    public MediaMetadataRetriever retriever;
    public MediaPlayer player;
    public AppCompatTextView timeTv;

    public Handler handler;

    /**
     * Original lines in list order. Index i pairs with translatedSubs index i, so every removal
     * takes the same index out of both lists.
     */
    public ArrayList<TextSrtAn> subs = new ArrayList<>();
    public String videoUrl;

    /**
     * Whole seconds of the metadata duration, truncated (12999 ms gives 12). It bounds the ruler,
     * the end of new lines and export progress, and stays 0 until loadVideo gets that far.
     */
    public int durationSec;


    /**
     * Created on first use and reused; the same holds for styleDialog, strokeSizeDialog and
     * transDialog.
     */
    public PositionDialog positionDialog;

    public PlayStyleDialog styleDialog;
    /**
     * Preview subtitle drawn over the video; the position dialog moves it by editing its
     * FrameLayout params.
     */
    public StrokeTextView subStrokeTv;
    /**
     * Copy of the preview text in the edit bar; tapping it opens the edit dialog.
     */
    public AppCompatTextView subTv;
    public int screenWidth;
    /**
     * File that message 5 passes to the FFmpeg subtitles filter, written by buildTranslatedSrt.
     */
    public String srtPath;
    public RuleView ruleView;

    /**
     * First-frame image saved with the project record; stays "" if the frame could not be written.
     */
    public String imgPath = "";

    /**
     * Kept as the metadata string; it stays "0" until loadVideo runs.
     */
    public String videoHeight = "0";

    /**
     * Both are set in loadVideo: halfWidth is half the screen width and bottomSpace is the preview
     * height in pixels. The position listener scales margins by them, and the export font size
     * divides by bottomSpace.
     */
    public int halfWidth = 0;
    public int bottomSpace = 0;


    /**
     * Subtitle file stored in the project record at message 6. It is the originals-only file while
     * a translation is on, otherwise the same file as srtPath.
     */
    public String transSrtPath;
    /**
     * At message 5, 1 selects 3000k and any other value 6000k.
     */
    public int videoQuality = 2;
    /**
     * Final video path shown in the completion panel and given to the media scanner.
     */
    public String outputPath;
    /**
     * Decides what the ok button does. It is true after a video export, so ok opens the video
     * list, and false after an SRT export, so ok only closes the panel.
     */
    public boolean finished = true;
    public ExportHelper exportHelper;
    /**
     * 1 asks for the logo pass, which still only runs when the app is not purchased; it is -1
     * until the export dialog sets it.
     */
    public int needWatermark = -1;
    public TranslateDialog transDialog;
    public ArrayList<TextSrtAn> translatedSubs;
    /**
     * Display switches from the translate dialog: hasTranslation turns translated text on,
     * hideOriginal drops the original, and originalOnTop orders the two lines. The preview and
     * buildTranslatedSrt both read them.
     */
    public boolean hasTranslation = false;
    public boolean hideOriginal = false;
    public boolean originalOnTop = true;
    public ConstraintLayout subLayout;
    /**
     * The line pair under the playhead as last found by updateSubtitleView, or the blank pair made
     * by the add button. The edit and delete actions act on these.
     */
    public TextSrtAn currentTransSub;
    public TextSrtAn currentSub;

    /**
     * Null when the intent has no "lan" extra; copyFonts then registers the default font.
     */
    public SunLanguage language;

    /**
     * Given to RuleView so it can ask the activity to refresh the play icon.
     */
    public interface PlayStatusCallback {
        void onPlayStatus();
    }

    public AdManager adManager;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_play_text);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        // Registers the FFmpeg statistics callback before any export can start.
        setupStatistics();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels, the base for the preview height and for halfWidth.
        screenWidth = dm.widthPixels;

        adManager = new AdManager(this);
        adManager.setAdListener(this);
        adManager.setActivity(this);
        exportHelper = new ExportHelper(this);

        comLayout = findViewById(R.id.comLi);
        tipTv = findViewById(R.id.tipIngTv);
        // The empty listeners make these overlays take taps, so controls beneath them cannot be
        // reached while they show.
        comLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        saveTipTv = findViewById(R.id.saveTipTv);
        progressLayout = findViewById(R.id.proLi);
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        okView = findViewById(R.id.okTv);
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A video export leaves finished true, so ok leaves for the video list.
                if (finished) {
                    startActivity(new Intent(TransPlayActivity.this, MyVideoListActivity.class));
                    finish();
                } else {
                    // After an SRT export the panel is closed in place, and finished is reset so
                    // the next tap behaves as it does after a video.
                    saveTipTv.setText(R.string.rec_com_ing);
                    finished = true;
                    progressLayout.setVisibility(View.GONE);
                    comLayout.setVisibility(View.GONE);
                }
            }
        });
        pathTv = findViewById(R.id.pathTv);
        progressTv = findViewById(R.id.recProgress);
        subStrokeTv = findViewById(R.id.videoSunTv);
        addLayout = findViewById(R.id.addLi);
        ruleView = findViewById(R.id.gv_1);
        subTv = findViewById(R.id.subTv);
        playIv = findViewById(R.id.playIv);
        subLayout = findViewById(R.id.subCl);

        // Must be read before copyFonts, because the font registered with FFmpeg depends on it.
        language = (SunLanguage) getIntent().getSerializableExtra("lan");
        try {
            // If a font copy fails, the exception skips the font registration in copyFonts and is
            // only printed here.
            copyFonts();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Config.setLogLevel(Level.AV_LOG_DEBUG);
        Config.ignoreSignal(Signal.SIGXCPU);

        // The status bar is transparent, so this spacer is sized to its height to push the content
        // below it.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoUrl = getIntent().getStringExtra("url");

        // The player gets its data source and surface only later, in onSurfaceTextureAvailable.
        player = new MediaPlayer();
        timeTv = findViewById(R.id.time);

        findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three outcomes: show an ad, write an SRT to Downloads, or record the chosen
                // quality and watermark flag and start a video export.
                exportHelper.showExportDialog(new ExportHelper.ExportCallback() {
                    @Override
                    public void onWatchAd() {
                        adManager.show();
                    }

                    @Override
                    public void onExportSrt() {
                        exportSrt();
                    }

                    @Override
                    public void onExportVideo(int quality, int watermark) {
                        videoQuality = quality;
                        needWatermark = watermark;
                        renderSubtitles();
                    }
                });

            }
        });

        // Bound to the main looper, so any work posted here, including from FFmpeg callbacks,
        // touches views on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Playback tick. It updates the time label, the ruler in whole seconds and the
                    // preview. It posts itself again every 200 ms only while playing, so a pause
                    // ends the loop and the play button restarts it.
                    case 4:
                        timeTv.setText(TimeFormatter.formatTime(player.getCurrentPosition()) + "/" +
                                TimeFormatter.formatTime(durationSec * 1000L));
                        ruleView.setCurrentValue(player.getCurrentPosition() / 1000);
                        updateSubtitleView();
                        if (player.isPlaying()) {
                            handler.sendEmptyMessageDelayed(4, 200);
                        }
                        break;
                    case 5:
                        // Clears the last pass's statistics so progress starts again from 0 for
                        // this run.
                        statistics = null;
                        Config.resetStatistics();
                        progressLayout.setVisibility(View.VISIBLE);
                        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        long time = System.currentTimeMillis() / 1000;
                        // The output goes to DCIM, named by epoch seconds as VID_<seconds>.mp4; -y
                        // lets FFmpeg overwrite an existing file.
                        File outputFile = new File(dir, "VID_" + time + ".mp4");
                        StringBuilder otherSb = new StringBuilder();
                        // BorderStyle 1 draws an outline and BorderStyle 3 an opaque box, so they
                        // cannot both apply. A stroke colour wins, and the background is used only
                        // when no stroke is set.
                        if (!strokeColor.isEmpty()) {
                            otherSb.append("BorderStyle=1,OutlineColour=&H" + strokeColor + ",Outline=1,");
                        } else if (!backgroundColor.isEmpty()) {
                            otherSb.append("BorderStyle=3,OutlineColour=&H" + backgroundColor + ",");
                        }
                        // The shadow colour goes into BackColour with a small Shadow depth,
                        // independent of the border choice.
                        if (!shadowColor.isEmpty()) {
                            otherSb.append("BackColour=&H" + shadowColor + ",Shadow=0.3,");
                        }
                        if (italic) {
                            otherSb.append("Italic=1,");
                        }
                        // libass reads Fontsize in script units (288 for the video's height): the
                        // preview's sp size as a share of the preview's height.
                        String fontSize = String.valueOf((int) (Float.parseFloat(TransPlayActivity.this.fontSize)
                                * getResources().getDisplayMetrics().scaledDensity * 288 / bottomSpace));
                        // Worked example of the Fontsize above: fontSize "14", scaledDensity 3 and
                        // a 540 px preview give 14*3*288/540 = 22.4, truncated to "22".
                        String[] command;
                        String bitRate;
                        if (videoQuality == 1) {
                            bitRate = "3000k";
                        } else {
                            bitRate = "6000k";
                        }
                        // The extra fields each end in a comma and are inserted just before
                        // PrimaryColour, so the style list stays well formed.
                        if (otherSb.toString().isEmpty()) {
                            // FontName=MyFontName is the alias registered in copyFonts.
                            // primaryColor already carries its "&H" prefix.
                            command = new String[]{"-y", "-i", videoUrl, "-vf", String.format("subtitles=%s:force_style='FontName=MyFontName," +
                                            "Fontsize=%s,MarginV=%s,MarginL=%s,PrimaryColour=%s'",
                                    srtPath, fontSize, marginV, marginL, primaryColor), "-b:v", bitRate, outputFile.getAbsolutePath()};
                        } else {
                            command = new String[]{"-y", "-i", videoUrl, "-vf", String.format("subtitles=%s:force_style='FontName=MyFontName," +
                                            "Fontsize=%s,MarginV=%s,MarginL=%s,%sPrimaryColour=%s'",
                                    srtPath, fontSize, marginV, marginL, otherSb.toString(),
                                    primaryColor), "-b:v", bitRate, outputFile.getAbsolutePath()};
                        }
                        tipTv.setText(R.string.rec_subtitle_ing);
                        // The statistics callback updates the progress percent while this runs;
                        // the exit code then chooses the next step.
                        FFmpeg.executeAsync(command, new ExecuteCallback() {
                            @Override
                            public void apply(long executionId, int returnCode) {
                                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                                    outputPath = outputFile.getAbsolutePath();
                                    // The logo pass runs only when it was asked for and the app is
                                    // not purchased; otherwise message 6 finishes at once.
                                    if (needWatermark == 1 && !MoneyApplication.getInstance().purchased) {
                                        tipTv.setText(R.string.rec_subtitle_water_ing);
                                        burnLogo(outputPath);
                                    } else {
                                        handler.sendEmptyMessage(6);
                                    }
                                    Log.i("TAG", "Async command execution completed successfully.");
                                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                                    Log.i("TAG", "Async command execution cancelled by user.");
                                    progressLayout.setVisibility(View.GONE);
                                    Toast.makeText(TransPlayActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                                    progressLayout.setVisibility(View.GONE);
                                    Toast.makeText(TransPlayActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    // Video export done. It shows the completion panel with the path, registers
                    // the file with the media scanner and saves a project record of the video, the
                    // subtitle file, the first-frame image and the language.
                    case 6:
                        saveTipTv.setText(R.string.rec_com_ing);
                        finished = true;
                        progressLayout.setVisibility(View.GONE);
                        comLayout.setVisibility(View.VISIBLE);
                        pathTv.setText(outputPath);
                        TextSaveSrtAn record = new TextSaveSrtAn();
                        record.videoUrl = videoUrl;
                        record.subUrl = transSrtPath;
                        record.imgUrl = imgPath;
                        if (language != null) {
                            // The whole code is kept, e.g. "he-IL", so a reopened project gets its
                            // font again.
                            record.lanCode = language.getCode();
                        }
                        scanFile(outputPath);
                        SubtitleExporter.instance.save(record, TransPlayActivity.this);
                        break;
                    // SRT export done. It shows the same panel with the download text and sets
                    // finished false, so ok only closes it; msg.obj holds the file path.
                    case 7:
                        saveTipTv.setText(R.string.rec_com_down_ing);
                        finished = false;
                        progressLayout.setVisibility(View.GONE);
                        comLayout.setVisibility(View.VISIBLE);
                        pathTv.setText((String) msg.obj);
                        break;
                }
            }
        };

        // An absent extra is replaced by an empty list, so later code can call size and indexOf on
        // subs without null checks.
        subs = (ArrayList<TextSrtAn>) getIntent().getSerializableExtra("data");
        if (subs == null) {
            subs = new ArrayList<TextSrtAn>();
        }
        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);

        // Reads the metadata straight away, before the preview surface exists, so the sizes and
        // the ruler are ready first.
        loadVideo(videoUrl);

        playIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting playback also posts message 4, because the tick loop stops itself
                // whenever the player is paused.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                    handler.sendEmptyMessage(4);
                }
                refreshPlayButton();
            }
        });
        findViewById(R.id.editLi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits the pair under the playhead. The dialog is told to hide the original only
                // while a translation is on, and it gets the duration in ms.
                TextSrtEditDialog dialog = new TextSrtEditDialog(TransPlayActivity.this);

                dialog.showEdit(currentSub, currentTransSub, hideOriginal && hasTranslation, hasTranslation,
                        durationSec * 1000L, new TextSrtEditDialog.Callback() {
                            @Override
                            public void onCancel() {
                                // The dialog's cancel path deletes the line. The index is taken
                                // before removal so the translated line at the same position goes
                                // too; an index of -1 (line not in the list) removes no
                                // translation.
                                int index = subs.indexOf(currentSub);
                                subs.remove(currentSub);
                                if (translatedSubs != null && index >= 0 && index < translatedSubs.size()) {
                                    translatedSubs.remove(index);
                                }
                                updateSubtitleView();
                            }

                            @Override
                            public void onSave(TextSrtAn s, TextSrtAn translatedSub) {
                                // Only the current references are replaced here; the seek moves
                                // the playhead to the saved start, and the refresh redraws the
                                // preview there.
                                currentSub = s;
                                if (translatedSub != null) {
                                    // The translated reference is taken only when a translated
                                    // list exists to pair it with.
                                    if (translatedSubs != null) {
                                        currentTransSub = translatedSub;
                                    }
                                }
                                player.seekTo((int) s.startTime);
                                updateSubtitleView();
                            }
                        });
            }
        });
        findViewById(R.id.subTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextSrtEditDialog dialog = new TextSrtEditDialog(TransPlayActivity.this);
                // Same flow as the edit button, opened by tapping the subtitle text.
                dialog.showEdit(currentSub, currentTransSub, hideOriginal && hasTranslation, hasTranslation,
                        durationSec * 1000L, new TextSrtEditDialog.Callback() {
                            @Override
                            public void onCancel() {
                                int index = subs.indexOf(currentSub);
                                subs.remove(currentSub);
                                if (translatedSubs != null && index >= 0 && index < translatedSubs.size()) {
                                    translatedSubs.remove(index);
                                }
                                updateSubtitleView();
                            }

                            @Override
                            public void onSave(TextSrtAn s, TextSrtAn translatedSub) {
                                currentSub = s;
                                if (translatedSub != null) {
                                    if (translatedSubs != null) {
                                        currentTransSub = translatedSub;
                                    }
                                }
                                player.seekTo((int) s.startTime);
                                updateSubtitleView();
                            }
                        });
            }
        });
        findViewById(R.id.addLi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextSrtEditDialog dialog = new TextSrtEditDialog(TransPlayActivity.this);
                // The new pair starts at the playhead and runs to the end of the video with empty
                // text; a playhead at 4200 ms in a 60 s clip gives 4200 to 60000.
                currentSub = new TextSrtAn();
                currentSub.startTime = player.getCurrentPosition();
                currentSub.endTime = durationSec * 1000L;
                currentSub.msg = "";
                currentTransSub = new TextSrtAn();
                currentTransSub.startTime = player.getCurrentPosition();
                currentTransSub.endTime = durationSec * 1000L;
                currentTransSub.msg = "";
                dialog.showEdit(currentSub, currentTransSub, hideOriginal && hasTranslation, hasTranslation,
                        durationSec * 1000L, new TextSrtEditDialog.Callback() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onSave(TextSrtAn s, TextSrtAn translatedSub) {
                                // Appended at the end of each list, which keeps index i paired
                                // when both lists had the same length. Where lines overlap,
                                // updateSubtitleView shows the first match in list order.
                                subs.add(s);
                                if (translatedSub != null) {
                                    if (translatedSubs != null) {
                                        translatedSubs.add(translatedSub);
                                    }
                                }

                                player.seekTo((int) s.startTime);
                                updateSubtitleView();
                            }
                        });
            }
        });
        findViewById(R.id.delLi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same paired removal as the edit dialog's cancel path; with no current line,
                // indexOf gives -1 and nothing is removed.
                int index = subs.indexOf(currentSub);
                subs.remove(currentSub);
                if (translatedSubs != null && index >= 0 && index < translatedSubs.size()) {
                    translatedSubs.remove(index);
                }
                updateSubtitleView();
            }
        });
        setupSizeButton();
        setupPositionButton();
        setupStyleButton();
        setupTransButton();
        copyLogo();
    }

    /**
     * Keeps the latest statistics and refreshes the percent; updateStatisticsProgress posts the
     * text change through runOnUiThread.
     */
    public void setupStatistics() {
        Config.enableStatisticsCallback(new StatisticsCallback() {
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateStatisticsProgress();
            }
        });
    }

    /**
     * Writes only the original lines as numbered SRT blocks to Downloads/<epoch ms>.srt, with a
     * blank line between blocks and none after the last, then sends message 7 with the path. Two
     * lines give "1\n00:00:01,000 --> 00:00:02,500\nHi\n\n2\n...". Any failure is only printed,
     * and no message is sent.
     */
    public final void exportSrt() {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            long time = System.currentTimeMillis();
            File outputFile = new File(dir, time + ".srt");
            StringBuilder sb = new StringBuilder();
            // UTC, so the epoch-millisecond times format as plain offsets from the start of the
            // video.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            for (int i = 0; i < subs.size(); i++) {
                String start = timeFormat.format(subs.get(i).startTime);
                String end = timeFormat.format(subs.get(i).endTime);
                String content = subs.get(i).msg;
                sb.append(i + 1).append("\n").append(start).append(" --> ").
                        append(end).append("\n").append(content);
                if (i != (subs.size() - 1)) {
                    sb.append("\n").append("\n");
                }
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile.getAbsolutePath()));
            bw.write(sb.toString());
            bw.close();
            Message message = new Message();
            message.what = 7;
            message.obj = outputFile.getAbsolutePath();
            handler.sendMessage(message);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a video export. An empty list only shows a toast. Otherwise it writes the file to
     * burn, chooses the file to keep with the project record, and hands off to message 5 on the
     * handler. Write errors are printed and stop the export silently.
     */
    public final void renderSubtitles() {
        try {
            if (subs.size() == 0) {
                Toast.makeText(this, R.string.trans_export_tip, Toast.LENGTH_SHORT).show();
                return;
            }
            srtPath = buildTranslatedSrt(subs);
            // While translations are shown, the record keeps an originals-only file; otherwise it
            // keeps the burned file itself.
            if (translatedSubs != null && hasTranslation) {
                transSrtPath = buildPlainSrt(subs);
            } else {
                transSrtPath = srtPath;
            }
            handler.sendEmptyMessage(5);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(4);
        adManager.destroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing also ends the tick loop, because message 4 reposts itself only while playing.
        if (player.isPlaying()) {
            player.pause();
            refreshPlayButton();
        }
    }

    @SuppressLint("SetTextI18n")
    public final void loadVideo(String path) {
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String timeMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            this.videoHeight = videoHeight;
            timeTv.setText("00:00" + "/" + TimeFormatter.formatTime(Integer.parseInt(timeMs)));
            // The preview height is half the screen width scaled by height over width: a 1080 px
            // screen and a 1920x1080 video give 540*1080/1920 = 303 px.
            int height = (int) (screenWidth * 0.5 * Integer.parseInt(videoHeight) / (Integer.parseInt(videoWidth)));
            ConstraintLayout.LayoutParams parmas = (ConstraintLayout.LayoutParams) textureView.getLayoutParams();
            parmas.height = height;
            bottomSpace = height;
            halfWidth = (int) (0.5 * screenWidth);
            // Truncated to whole seconds: 12999 ms gives 12.
            durationSec = Integer.parseInt(timeMs) / 1000;

            // The closest sync frame at time 0 becomes the project image saved with the record.
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            saveFrame(frame);
            ruleView.initValues(0, durationSec, 0, 0.2f, 5);
            ruleView.setPlayer(player);
            ruleView.setUpPlayStatusCallBack(new PlayStatusCallback() {
                @Override
                public void onPlayStatus() {
                    refreshPlayButton();
                }
            });
            ruleView.setOnValueChangedListener(new RuleView.OnValueChangedListener() {
                @Override
                public void onValueChanged(float nowResult, float secondResult) {
                    // The ruler reports seconds, converted to ms for seekTo. It seeks only while
                    // paused; during playback the tick loop moves the ruler instead.
                    if (!player.isPlaying()) {
                        player.seekTo((int) (nowResult * 1000));
                        timeTv.setText(TimeFormatter.formatTime(player.getCurrentPosition()) + "/" +
                                TimeFormatter.formatTime(durationSec * 1000L));
                        updateSubtitleView();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Inputs to the force_style string, the margins in libass script units. An empty colour
     * switches that effect off, and only primaryColor stores its own "&H".
     */
    public String fontSize = "14";
    public String marginV = "0";
    public String marginL = "0";
    /**
     * Non-empty by default, so an export with no stroke uses BorderStyle=3 with this colour from
     * the start.
     */
    public String backgroundColor = "000000";
    public String primaryColor = "&HFFFFFF";
    public String strokeColor = "";
    public String shadowColor = "";
    public boolean italic = false;

    public String logoPath = "";

    /**
     * Copies the bundled logo into the cache for burnLogo; if the copy fails, logoPath stays "".
     */
    public final void copyLogo() {
        try {
            File file = new File(getCacheDir(), "logo2.png");
            AssetCopier.copyRaw(getResources(), R.raw.logo23, file);
            logoPath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each style callback changes the preview and the matching export field together. The first
     * argument is a preview colour used after "#", and the second an export colour used after
     * "&H".
     */
    public final void setupStyleButton() {
        findViewById(R.id.styleLi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (styleDialog == null) {
                    styleDialog = new PlayStyleDialog(TransPlayActivity.this);
                }
                styleDialog.setCallback(new PlayStyleDialog.StyleCallback() {
                    @Override
                    public void onShadowChanged(String shadow, String backShadow) {
                        // An empty preview colour turns the shadow off in both the preview and the
                        // export.
                        if (shadow.isEmpty()) {
                            shadowColor = "";
                            subStrokeTv.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                        } else {
                            shadowColor = backShadow;
                            subStrokeTv.setShadowLayer(4, 4, 4, Color.parseColor("#" + shadow));
                        }
                    }

                    @Override
                    public void onItalicChanged(boolean value) {
                        // Italic adds a trailing space to the preview text, and turning it off
                        // trims it again; updateSubtitleView adds the same space when it redraws
                        // an italic line. The trim also drops any other leading or trailing
                        // whitespace.
                        italic = value;
                        if (value) {
                            subStrokeTv.applyItalic();
                            String text = subStrokeTv.getText().toString();
                            subStrokeTv.setText(text + " ");
                        } else {
                            String text = subStrokeTv.getText().toString();
                            subStrokeTv.setText(text.trim());
                            subStrokeTv.resetSkew();
                        }
                    }

                    @Override
                    public void onBackgroundChanged(String background, String backColor) {
                        if (background.isEmpty()) {
                            subStrokeTv.clearBackground();
                            backgroundColor = "";
                        } else {
                            backgroundColor = backColor;
                            subStrokeTv.setBackground("#" + background);
                        }
                    }

                    @Override
                    public void onFontChanged(String fontColor, String font) {
                        // Unlike the other colours, primaryColor gets its "&H" here rather than
                        // when the command is built.
                        primaryColor = "&H" + font;
                        subStrokeTv.setTextColor(Color.parseColor("#" + fontColor));
                    }

                    @Override
                    public void onOutlineChanged(String outlineColor, String outline) {
                        if (outlineColor.isEmpty()) {
                            subStrokeTv.clearStroke();
                            strokeColor = "";
                        } else {
                            strokeColor = outline;
                            subStrokeTv.setStrokeColor("#" + outlineColor);
                        }
                    }
                });
            }
        });
    }


    public final void setupPositionButton() {
        // The listener keeps this same params object and edits it on every slider change, so the
        // position set earlier is kept when the dialog reopens.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) subStrokeTv.getLayoutParams();
        findViewById(R.id.positionLi).setOnClickListener(new PositionClickListener(this, layoutParams));
    }


    /**
     * Writes the frame into the cache as a quality-100 JPEG named by epoch ms and records the path
     * in imgPath; a failed write is printed and imgPath keeps its old value.
     */
    public final void saveFrame(Bitmap bitmap) {
        File file = new File(this.getCacheDir(), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            imgPath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            String url = getIntent().getStringExtra("url");
            player.setDataSource(url);
            Surface s = new Surface(surface);
            player.setSurface(s);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    handler.sendEmptyMessage(4);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    refreshPlayButton();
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
        player.stop();
        player.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * The slider value is truncated to an int for the preview view and stored as fontSize, which
     * message 5 scales to script units: 17.8 gives "17".
     */
    public final void setupSizeButton() {
        findViewById(R.id.sizeLi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (strokeSizeDialog == null) {
                    strokeSizeDialog = new StrokeSizeDialog(TransPlayActivity.this);
                }
                strokeSizeDialog.showSizeDialog(new StrokeSizeDialog.Callback() {
                    @Override
                    public void onSizeChanged(float size) {
                        fontSize = (int) size + "";
                        subStrokeTv.setStokeSize((int) size);
                    }
                });
            }
        });
    }

    /**
     * Copies the bundled fonts into the cache and registers that folder with FFmpeg, mapping the
     * alias MyFontName, used in force_style, to a family. Any code whose first part is "ar" (so
     * "ar-EG" too), or exactly he-IL, ko-KR or th-TH, gets its own family; any other code, or no
     * language, gets the default.
     */
    public void copyFonts() throws IOException {
        File fontDir = getCacheDir();
        AssetCopier.copyRaw(getResources(), R.raw.msyh, new File(fontDir, "msyh.ttf"));
        AssetCopier.copyRaw(getResources(), R.raw.ar, new File(fontDir, "ar.ttf"));//阿拉伯
        AssetCopier.copyRaw(getResources(), R.raw.hebrew, new File(fontDir, "hebrew.ttf"));//希伯来
        AssetCopier.copyRaw(getResources(), R.raw.kr, new File(fontDir, "kr.otf"));//韩
        AssetCopier.copyRaw(getResources(), R.raw.th2, new File(fontDir, "th2.ttf"));//泰

        Map<String, String> mapMyFont = new HashMap<String, String>();
        if (language != null) {
            String l = language.getCode();
            if (l.split("-")[0].equals("ar")) {
                mapMyFont.put("MyFontName", "Noto Sans Arabic Regular");
            } else if (language.getCode().equals("he-IL")) {
                mapMyFont.put("MyFontName", "Noto Rashi Hebrew Regular");
            } else if (language.getCode().equals("ko-KR")) {
                mapMyFont.put("MyFontName", "Noto Sans KR Regular");
            } else if (language.getCode().equals("th-TH")) {
                mapMyFont.put("MyFontName", "Courier ProportionalThai");
            } else {
                mapMyFont.put("MyFontName", "微软雅黑");
            }
        } else {
            mapMyFont.put("MyFontName", "微软雅黑");
        }
        Config.setFontDirectory(this, fontDir.getAbsolutePath(),
                mapMyFont);
    }


    /**
     * Writes the SRT that gets burned and returns its cache path. Each block takes its times from
     * list, and its text is the original and/or the same-index translated line, in the order set
     * by originalOnTop, as in updateSubtitleView. A translated line is written only when
     * translatedSubs has an entry at that index.
     */
    public final String buildTranslatedSrt(List<TextSrtAn> list) throws IOException {
        File srtTempFile = new File(getCacheDir(), System.currentTimeMillis() + "sun.srt");
        // As in the preview, the original is hidden only while a translation is shown.
        boolean hideOriginal = this.hideOriginal && translatedSubs != null && hasTranslation && translatedSubs.size() != 0;
        StringBuilder sb = new StringBuilder();
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        for (int i = 0; i < list.size(); i++) {
            String start = timeFormat.format(list.get(i).startTime);
            String end = timeFormat.format(list.get(i).endTime);
            String content = list.get(i).msg;
            sb.append(i + 1).append("\n").append(start).append(" --> ").
                    append(end).append("\n");
            // With the original on top and a translation on, a block reads "Hello\nHola"; with the
            // original hidden it reads just "Hola".
            if (originalOnTop) {
                if (!hideOriginal) {
                    sb.append(content);
                }
                if (translatedSubs != null && hasTranslation) {
                    if (translatedSubs.size() > i) {
                        if (!hideOriginal) {
                            sb.append("\n" + translatedSubs.get(i).msg);
                        } else {
                            sb.append(translatedSubs.get(i).msg);
                        }
                    }
                }
            } else {
                if (translatedSubs != null && hasTranslation) {
                    if (translatedSubs.size() > i) {
                        sb.append(translatedSubs.get(i).msg);
                    }
                }
                if (!hideOriginal) {
                    // The newline goes before the original only when a translated line was written
                    // just above it.
                    sb.append(translatedSubs != null && hasTranslation && translatedSubs.size() > i ? "\n" + content : content);
                }
            }
            if (i != (list.size() - 1)) {
                sb.append("\n").append("\n");
            }
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(srtTempFile.getAbsolutePath()));
        bw.write(sb.toString());
        bw.close();
        return srtTempFile.getAbsolutePath();
    }

    /**
     * Same block format as exportSrt, but written to the cache with the sun_plain suffix and
     * holding only the original lines.
     */
    public final String buildPlainSrt(List<TextSrtAn> list) throws IOException {
        File srtTempFile = new File(getCacheDir(), System.currentTimeMillis() + "sun_plain.srt");
        StringBuilder sb = new StringBuilder();
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        for (int i = 0; i < list.size(); i++) {
            String start = timeFormat.format(list.get(i).startTime);
            String end = timeFormat.format(list.get(i).endTime);
            String content = list.get(i).msg;
            sb.append(i + 1).append("\n").append(start).append(" --> ").
                    append(end).append("\n").append(content);
            if (i != (list.size() - 1)) {
                sb.append("\n").append("\n");
            }
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(srtTempFile.getAbsolutePath()));
        bw.write(sb.toString());
        bw.close();
        return srtTempFile.getAbsolutePath();
    }

    /**
     * The dialog only flips the three display flags and redraws. The translated list itself
     * arrives in onActivityResult with request code 100.
     */
    public final void setupTransButton() {
        findViewById(R.id.transLi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (transDialog == null) {
                    transDialog = new TranslateDialog(TransPlayActivity.this);
                }
                transDialog.showFor(TransPlayActivity.this, subs, language, new TranslateDialog.TranslateCallback() {
                    @Override
                    public void onTurnChanged(boolean isTran) {
                        hasTranslation = isTran;
                        updateSubtitleView();
                    }

                    @Override
                    public void onOriChanged(boolean hide) {
                        hideOriginal = hide;
                        updateSubtitleView();
                    }

                    @Override
                    public void onTabChanged(boolean up) {
                        originalOnTop = up;
                        updateSubtitleView();
                    }
                });
            }
        });

    }


    /**
     * Called after every play or pause change, when playback completes and from the ruler, so the
     * icon follows the player's state.
     */
    public final void refreshPlayButton() {
        if (player.isPlaying()) {
            playIv.setImageResource(R.drawable.pause);
        } else {
            playIv.setImageResource(R.drawable.play);
        }
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdClosed() {
    }

    /**
     * Turns FFmpeg's processed time in ms into a percent of the clip: 30000 ms of a 120 s clip
     * gives 30000*100/120000 = 25. The field is read once into a local because the callback can
     * replace it at any time.
     */
    public void updateStatisticsProgress() {
        Statistics newStatistics = statistics;
        if (newStatistics == null) {
            return;
        }

        int timeInMilliseconds = newStatistics.getTime();
        // A clip shorter than a second (or of unknown length) shows no progress.
        if (durationSec == 0) {
            return;
        }
        int progress = (int) ((timeInMilliseconds * 100) / (durationSec * 1000L));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressTv.setText(progress + "%");
            }
        });
    }

    /**
     * Latest statistics from the FFmpeg callback, cleared before each pass so an old run cannot
     * show its percent.
     */
    public Statistics statistics;

    /**
     * Second FFmpeg pass that overlays the logo scaled to 80x80, 50 px in from the right and top
     * edges. It uses a fixed 3000k whatever quality was chosen. The first-pass file is deleted
     * whether the pass succeeds or not.
     */
    public final void burnLogo(String path) {
        // Resets the statistics so the logo pass's percent starts again from 0.
        statistics = null;
        Config.resetStatistics();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        long time = System.currentTimeMillis() / 1000;
        File outputFile = new File(dir, "VID_" + time + "_logo.mp4");
        // Passed to FFmpeg as one string, so the filter graph is wrapped in double quotes to stay
        // a single argument.
        String command = String.format("-y -i %s -vf \"movie=%s,scale=80:80 [logo]; [in][logo]" +
                " overlay=main_w-overlay_w-50:50 [out]\" -b:v %s %s", path, logoPath, "3000k",
                outputFile.getAbsolutePath());
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    outputPath = outputFile.getAbsolutePath();
                    // outputPath now points at the logo file, so the subtitle-only first-pass file
                    // is removed.
                    TempFileRemover.delete(path);
                    handler.sendEmptyMessage(6);
                    Log.i("TAG", "Async command execution completed successfully.");
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    Log.i("TAG", "Async command execution cancelled by user.");
                    TempFileRemover.delete(path);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(TransPlayActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                } else {
                    Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                    TempFileRemover.delete(path);
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(TransPlayActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Finds the first line whose start and end, both inclusive, contain the playhead: a line from
     * 1000 to 2500 ms matches at 2500. It builds the preview text from that line and its
     * same-index translation and sets currentSub and currentTransSub. With no match, the bar and
     * preview hide and the add button shows, while currentSub keeps its old value.
     */
    public final void updateSubtitleView() {
        boolean findSub = false;
        for (int i = 0; i < subs.size(); i++) {
            long position = player.getCurrentPosition();
            if (position >= subs.get(i).startTime && position <= subs.get(i).endTime) {
                findSub = true;
                String subText = "";
                boolean showOriginal = true;
                // The original is hidden only when a translation is switched on and the translated
                // list is non-empty, so the preview is not blanked before translations exist.
                if (hideOriginal && translatedSubs != null && hasTranslation && translatedSubs.size() != 0) {
                    showOriginal = false;
                } else {
                    showOriginal = true;
                }
                if (originalOnTop) {
                    if (showOriginal) {
                        if (italic) {
                            // The italic trailing space matches the one added in onItalicChanged.
                            subText = subs.get(i).msg + " ";
                        } else {
                            subText = subs.get(i).msg;
                        }
                    }
                    if (translatedSubs != null && hasTranslation) {
                        if (translatedSubs.size() > i) {
                            currentTransSub = translatedSubs.get(i);
                            if (subText.isEmpty()) {
                                subText = translatedSubs.get(i).msg;
                            } else {
                                subText = subText + "\n" + translatedSubs.get(i).msg;
                            }
                        }
                    }
                } else {
                    // Translation first: the translated line leads and the original follows on a
                    // new line.
                    if (translatedSubs != null && hasTranslation) {
                        if (translatedSubs.size() > i) {
                            currentTransSub = translatedSubs.get(i);
                            subText = translatedSubs.get(i).msg;
                        }
                    }
                    if (showOriginal) {
                        if (italic) {
                            if (subText.isEmpty()) {
                                subText = subs.get(i).msg + " ";
                            } else {
                                subText = subText + "\n" + subs.get(i).msg;
                            }
                        } else {
                            if (subText.isEmpty()) {
                                subText = subs.get(i).msg;
                            } else {
                                subText = subText + "\n" + subs.get(i).msg;
                            }
                        }
                    }
                }

                subStrokeTv.setText(subText);
                subTv.setText(subText);

                currentSub = subs.get(i);

                break;
            }
        }
        if (!findSub) {
            subLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);
            subStrokeTv.setVisibility(View.GONE);
        } else {
            subLayout.setVisibility(View.VISIBLE);
            addLayout.setVisibility(View.GONE);
            subStrokeTv.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Registers the exported video with the media scanner so gallery apps can see it; the callback
     * only logs the path.
     */
    public final void scanFile(String path) {
        try {
            MediaScannerConnection.scanFile(this, new String[]{path}, null, (p, uri) -> {
                Log.e("good", p);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 returns the whole translated list, which replaces translatedSubs and is
        // paired by index with subs. An intent without the extra sets it to null, which turns
        // translated text off in the preview and the export. The translate dialog is then closed
        // if it is still open.
        if (requestCode == 100 && data != null) {
            translatedSubs = (ArrayList<TextSrtAn>) data.getSerializableExtra("data");
            updateSubtitleView();
            if (transDialog != null && transDialog.isShowing()) {
                transDialog.dismiss();
            }
        }

    }
}

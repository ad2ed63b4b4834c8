/*
 * Lets the user pick a speech language for a media file passed in the "url" extra, then turns its
 * speech into timed subtitles or forwards the choice to a translation-language screen. After
 * confirmation, FFmpeg converts the file to a 16 kHz mono 16-bit WAV in the cache directory, and a
 * continuous speech recognizer reads that WAV. Interim recognition events build the subtitle list
 * and post progress to a main-thread handler. When the session stops, the handler trims repeated
 * text and opens the player screen, or shows a failure tip if conversion or recognition failed.
 * The fields are state shared between these callbacks and the handler, which onCreate must create
 * before any dialog can start work.
 */
package com.galravia.videoediter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.LanguageAdapter;
import unnamed.WindowUtils;

public class TransNewLanActivity extends BaseActivity implements View.OnClickListener {

    public RecyclerView recyclerView;
    public AppCompatTextView progressText;
    public LanguageAdapter languageAdapter;
    /**
     * Length of the input media in milliseconds, read once in onCreate. It stays 0 when
     * unreadable, and progress then shows 0%.
     */
    public long duration = 0;
    /**
     * End of the latest interim result in milliseconds (offset plus duration). It is the numerator
     * of the progress percentage.
     */
    public long endTime = 0;
    /**
     * Filled by interim recognition events, trimmed and then passed whole to the player screen by
     * message 3.
     */
    public ArrayList<TextSrtAn> subtitles = new ArrayList<>();
    public Handler handler;
    public SunLanguage language;
    public AppCompatTextView userText;
    public View proLayout;
    /**
     * Offset and duration of the previous interim event. onRecognizing compares against them to
     * decide whether an event continues the last entry.
     */
    public long lastOffset = 0;
    public long lastDuration = 0;
    public int pendingCount = 0;
    /**
     * Wall-clock time at which the current utterance's first entry was made. It is copied into
     * each entry's parentTime so the cleanup can tell which entries belong to one utterance.
     */
    public long segmentStart = 0;

    public SpeechRecognizer recognizer;
    // Set when the audio conversion fails or recognition is canceled with an error. Message 3 then
    // shows the failure tip instead of opening the editor.
    public boolean failed = false;

    /**
     * Turns each interim hypothesis into subtitle entries. A changed offset, or an empty list,
     * starts a new entry. With the same offset, growth under 1000 ms rewrites the last entry;
     * otherwise a new entry begins at the current end with the same parentTime. Example: offset
     * 2000 ms with durations 500, 1200 and 2400 gives one entry updated to end 3200, then a second
     * entry starting at 4400.
     */
    private void onRecognizing(Object sender, SpeechRecognitionEventArgs event) {
        // offset and duration come in 100-ns ticks; convert to milliseconds
        long offset = Long.parseLong(event.getResult().getOffset().toString()) / 10000;
        // Ticks are 100 ns, so 10,000 ticks make one millisecond: 20,000,000 ticks become 2000 ms.
        long duration = Long.parseLong(event.getResult().getDuration().toString()) / 10000;
        String text = event.getResult().getText();
        endTime = offset + duration;
        // The handler reads endTime later on the main thread, so only the value set just above
        // matters for this update.
        handler.sendEmptyMessage(2);
        if (lastOffset != offset || subtitles.isEmpty()) {
            segmentStart = System.currentTimeMillis();
            TextSrtAn tAn = new TextSrtAn();
            tAn.startTime = offset;
            tAn.endTime = endTime;
            tAn.msg = text;
            tAn.parentTime = segmentStart;
            subtitles.add(tAn);
        } else {
            long growth = duration - lastDuration;
            if (growth < 1000) {
                subtitles.get(subtitles.size() - 1).msg = text;
                subtitles.get(subtitles.size() - 1).endTime = endTime;
            } else {
                TextSrtAn tAn = new TextSrtAn();
                tAn.startTime = endTime;
                tAn.endTime = endTime;
                tAn.msg = text;
                tAn.parentTime = segmentStart;
                subtitles.add(tAn);
            }
        }
        lastOffset = offset;
        lastDuration = duration;
    }

    /**
     * Hands session end to the main thread, where message 3 either reports failure or finishes the
     * subtitles.
     */
    private void onSessionStopped(Object sender, SessionEventArgs event) {
        handler.sendEmptyMessage(3);
    }

    public final void showStartDialog(SunLanguage sunLanguage) {
        // Kept so message 3 can pass the chosen language to the player screen.
        this.language = sunLanguage;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sunLanguage.getName());
        builder.setMessage(getResources().getString(R.string.rec_voice_detail));
        builder.setPositiveButton(getResources().getString(R.string.rec_voice_detail_start), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Shows the progress overlay. Its empty click listener from onCreate absorbs taps
                // on the screen beneath.
                proLayout.setVisibility(View.VISIBLE);
                String url = getIntent().getStringExtra("url");
                // The timestamp gives each attempt its own WAV file in the cache directory.
                File targetFile = new File(getCacheDir(), System.currentTimeMillis() + "_sun.wav");
                // convert to 16 kHz mono 16-bit WAV for speech recognition
                String[] command = new String[]{
                        "-i", url,
                        "-ar", "16000",
                        "-ac", "1",
                        "-sample_fmt", "s16",
                        targetFile.getAbsolutePath()
                };
                // Returns at once; the outcome arrives in apply with FFmpeg's return code.
                FFmpeg.executeAsync(command, new ExecuteCallback() {

                    @Override
                    public void apply(final long executionId, final int returnCode) {
                        // Recognition starts only on success. A cancel or a failure is
                        // logged and ends in the failure tip.
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            Log.i("TAG", "Async command execution completed successfully.");
                            // Called on FFmpeg's callback thread, not the main thread. A screen
                            // closed during the conversion starts no recognizer.
                            if (!isDestroyed())
                                startRecognition(targetFile.getAbsolutePath(), sunLanguage);
                        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                            Log.i("TAG", "Async command execution cancelled by user.");
                        } else {
                            Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                        }
                        if (returnCode != Config.RETURN_CODE_SUCCESS) {
                            failed = true;
                            handler.sendEmptyMessage(3);
                        }

                    }

                });
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.game_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns the media duration in milliseconds from the file's metadata. Any exception,
     * including a missing duration that makes parseInt fail, is printed and yields 0.
     */
    public final int readDuration(String url) {
        int timeInMills = 0;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(url);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            timeInMills = Integer.parseInt(time);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timeInMills;
    }

    /**
     * Sets up and starts continuous recognition of the WAV file. The key comes from AppConfig
     * unless the application config supplies a non-empty name, which replaces it. Exceptions
     * during setup are only printed.
     */
    public final void startRecognition(String audioPath, SunLanguage language) {
        try {
            String subscriptionKey = AppConfig.subscriptionKey;
            if (MoneyApplication.getInstance().config != null && !TextUtils.isEmpty(MoneyApplication.getInstance().config.name)) {
                subscriptionKey = MoneyApplication.getInstance().config.name;
            }

            AudioConfig audioConfig = AudioConfig.fromWavFileInput(audioPath);
            // The service region is fixed, and the recognition language is the code of the chosen
            // SunLanguage.
            SpeechConfig speechConfig = SpeechConfig.fromSubscription(subscriptionKey, "eastus");
            speechConfig.setSpeechRecognitionLanguage(language.getCode());
            recognizer = new SpeechRecognizer(speechConfig, audioConfig);
            // Listeners are attached before recognition starts, so early events are not missed.
            recognizer.recognizing.addEventListener((s, e) -> onRecognizing(s, e));
            // Final results change nothing; the subtitle list is built only from interim events.
            recognizer.recognized.addEventListener((s, e) -> {
                if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {

                } else if (e.getResult().getReason() == ResultReason.NoMatch) {

                }
            });
            // An error cancellation sets the flag that message 3 checks when the session stops.
            recognizer.canceled.addEventListener((s, e) -> {
                if (e.getReason() == CancellationReason.Error) {
                    failed = true;
                }
            });
            // The end of the session triggers message 3, which cleans up the subtitles and leaves
            // this screen, or after an error shows the failure tip.
            recognizer.sessionStopped.addEventListener((s, e) -> onSessionStopped(s, e));
            recognizer.startContinuousRecognitionAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds the language list and the message handler, and reads the media duration. Everything
     * later relies on the handler existing.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_new_offline_voice_language);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setNavigationBarTransparent(this);
        proLayout = findViewById(R.id.proLi);
        proLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        userText = findViewById(R.id.userTv);
        // Sizes the spacer view to the status bar height, because the status bar is made
        // transparent just above.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        progressText = findViewById(R.id.recProgress);
        languageAdapter = new LanguageAdapter(this);
        languageAdapter.setShowHeader(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(languageAdapter);
        languageAdapter.setOnItemClickListener(new LanguageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                languageAdapter.setSelected(pos);
                languageAdapter.notifyDataChanged();

                // Type 1 skips recognition here and hands the url and chosen language to the
                // translation-language screen.
                if (getIntent().getIntExtra("type", 0) == 1) {
                    Intent intent = new Intent(TransNewLanActivity.this, TransNewTranslateLanActivity.class);
                    intent.putExtra("url", getIntent().getStringExtra("url"));
                    intent.putExtra("data", MoneyApplication.getInstance().speechLanguages.get(pos));
                    startActivity(intent);
                    finish();
                } else {
                    showStartDialog(MoneyApplication.getInstance().speechLanguages.get(pos));
                }
            }
        });
        languageAdapter.setData(MoneyApplication.getInstance().speechLanguages);

        // Read once; it is the denominator of every progress update.
        duration = readDuration(getIntent().getStringExtra("url"));

        // 2: recognition progress update, 3: recognition session finished or conversion failed
        handler = new Handler(Looper.getMainLooper()) {
            // Bound to the main looper, so FFmpeg and speech SDK callbacks reach the views only
            // through these messages.
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 2) {
                    // Multiplying before dividing keeps integer precision: endTime 30000 ms of a
                    // 120000 ms file gives 25%. A zero duration shows 0% instead of dividing by
                    // zero.
                    final int percent = duration > 0 ? (int) (endTime * 100 / duration) : 0;
                    progressText.setText(percent + "%");
                } else if (msg.what == 3 && failed) {
                    // The screen stays open for another try, which starts from an empty list.
                    failed = false;
                    subtitles.clear();
                    proLayout.setVisibility(View.GONE);
                    Toast.makeText(TransNewLanActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) {
                    // strip text repeated from the previous subtitle
                    for (int i = subtitles.size() - 1; i >= 0; i--) {
                        TextSrtAn current = subtitles.get(i);
                        if (i > 0) {
                            TextSrtAn previous = subtitles.get(i - 1);
                            // The loop runs from the end so each entry is compared with its
                            // predecessor's text before that predecessor is trimmed. Only a repeat
                            // at the start is cut. For example, "hello world" followed by "hello
                            // world how are you" leaves "how are you".
                            if (current.msg.indexOf(previous.msg) == 0) {
                                current.msg = current.msg.substring(previous.msg.length()).trim();
                            } else if (current.parentTime == previous.parentTime) {
                                // Tries ever shorter prefixes of the previous text at the start of
                                // this one, only within one utterance. At j = 0 the empty prefix
                                // always matches, so the loop ends there at the latest.
                                for (int j = previous.msg.length() - 2; j >= 0; j--) {
                                    if (current.msg.indexOf(previous.msg.substring(0, j)) == 0) {
                                        // Cuts the first j characters, the matched part of the
                                        // previous text, from this entry.
                                        current.msg = current.msg.substring(previous.msg.substring(0, j).length()).trim();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Opens the player with the language, the url and the trimmed subtitle list,
                    // and closes this screen so back does not return to it.
                    Intent intent = new Intent(TransNewLanActivity.this, TransPlayActivity.class);
                    if (language != null)
                        intent.putExtra("lan", language);
                    intent.putExtra("url", getIntent().getStringExtra("url"));
                    intent.putExtra("data", subtitles);
                    startActivity(intent);
                    finish();
                }
            }
        };

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Closes the recognizer to release speech SDK resources. The FFmpeg callback checks
     * isDestroyed, so no recognizer is created after this screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recognizer != null)
            recognizer.close();
    }
}

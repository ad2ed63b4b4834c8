/*
 * Lets the user pick a target language for a video whose source language arrives in the intent. It
 * then turns the video's speech into timed subtitle entries and sends them for translation. After
 * the confirm dialog, FFmpeg extracts a WAV track, the Speech SDK recognizes it continuously, and
 * each partial result goes through onRecognizing into subtitleEntries. A main-looper handler
 * carries the work back: message 2 redraws the percentage, and message 3 (sent when the session
 * stops or extraction fails) either shows the failure tip or strips repeated text and calls
 * sendTranslationRequest. Each outcome of that request opens TransPlayActivity with the entries
 * and closes this screen.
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

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import unnamed.ApiCallback;
import unnamed.AppConfig;
import unnamed.LanguageAdapter;
import unnamed.VisionApi;
import unnamed.WindowUtils;

public class TransNewTranslateLanActivity extends BaseActivity implements View.OnClickListener {

    public RecyclerView languageList;
    public AppCompatTextView progressTextView;
    public AppCompatTextView titleTextView;
    public LanguageAdapter languageAdapter;
    public View progressPanel;
    /**
     * Chosen in the language list; its code and name feed the confirm dialog.
     */
    public SunLanguage targetLanguage;
    /**
     * Read from the "data" extra, passed to the recognizer as the recognition language, and
     * forwarded as "lan" to the next screen.
     */
    public SunLanguage sourceLanguage;
    /**
     * Length of the input in milliseconds from mediaDuration, or 0 when it could not be read; it
     * is the denominator for message 2.
     */
    public long mediaDuration = 0;
    public AppCompatTextView userTextView;
    public Handler messageHandler;
    /**
     * End, in milliseconds, of the newest partial result: its offset plus its duration.
     */
    public long recognizedTime = 0;
    /**
     * Filled from the recognizer's callbacks, trimmed by message 3 and sent on as the "data"
     * extra.
     */
    public ArrayList<TextSrtAn> subtitleEntries = new ArrayList<>();
    /**
     * Offset and duration of the previous partial result, in milliseconds, which onRecognizing
     * uses to tell a new phrase from a growing one.
     */
    public long lastOffset = 0;
    public long lastDuration = 0;
    public int recognitionCount = 0;
    public SpeechRecognizer speechRecognizer;
    /**
     * Wall-clock time when the current phrase began; it is copied into parentTime so message 3
     * knows which entries belong together.
     */
    public long lastWallTime = 0;
    // Set when the audio extraction fails or recognition is canceled with an error. Message 3 then
    // shows the failure tip instead of translating.
    public boolean failed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_new_offline_voice_language);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        progressPanel = findViewById(R.id.proLi);
        // An empty listener makes the overlay clickable, so taps while it is shown do not reach
        // the language list beneath it.
        progressPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        userTextView = findViewById(R.id.userTv);
        titleTextView = findViewById(R.id.title);
        titleTextView.setText(R.string.offline_translate_voice_title);
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransNewTranslateLanActivity.this.finish();
            }
        });
        languageList = findViewById(R.id.recyclerView);
        progressTextView = findViewById(R.id.recProgress);
        languageAdapter = new LanguageAdapter(this);
        // Single choice: selecting a row replaces the previous selection.
        languageAdapter.setMultiChoice(false);
        languageList.setLayoutManager(new LinearLayoutManager(this));
        languageList.setAdapter(languageAdapter);
        languageAdapter.setOnItemClickListener(new LanguageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                languageAdapter.setSelectedPosition(position);
                languageAdapter.refresh();
                // The adapter was filled from this same cached list in loadLanguages, so the row
                // position indexes it directly.
                targetLanguage = MoneyApplication.getInstance().getLanguages().get(position);
                showConfirmDialog(sourceLanguage);
            }
        });
        sourceLanguage = (SunLanguage) this.getIntent().getSerializableExtra("data");
        loadLanguages();
        // Read once here; the file from the "url" extra is also the one FFmpeg converts later.
        mediaDuration = mediaDuration(getIntent().getStringExtra("url"));
        // Bound to the main looper, so the messages posted by the recognizer callbacks update
        // views and the entry list on the UI thread.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 2) {
                    // Both values are milliseconds. For example, 30,000 ms recognized of a 120,000
                    // ms file shows 25%. It shows 0% when the length could not be read.
                    int progress = mediaDuration > 0 ? (int) (recognizedTime * 100 / mediaDuration) : 0;
                    progressTextView.setText(progress + "%");
                } else if (msg.what == 3 && failed) {
                    // The screen stays open for another try, which starts from an empty list.
                    failed = false;
                    subtitleEntries.clear();
                    progressPanel.setVisibility(View.GONE);
                    Toast.makeText(TransNewTranslateLanActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 3) {
                    // Strip text that repeats the previous entry
                    for (int index = subtitleEntries.size() - 1; index >= 0; index--) {
                        TextSrtAn current = subtitleEntries.get(index);
                        if (index > 0) {
                            TextSrtAn pre = subtitleEntries.get(index - 1);
                            if (current.msg.indexOf(pre.msg) == 0) {
                                // current starts with pre.msg, which is dropped. For example, pre
                                // "good" and current "good morning" leaves "morning".
                                current.msg = current.msg.substring(pre.msg.length()).trim();
                            } else {
                                // Only entries sharing a parentTime (same offset group) get the
                                // fallback, which tries ever-shorter prefixes of pre.msg, starting
                                // two characters short, at the start of current.msg.
                                if (current.parentTime == pre.parentTime) {
                                    for (int i = pre.msg.length() - 2; i >= 0; i--) {
                                        if (current.msg.indexOf(pre.msg.substring(0, i)) == 0) {
                                            current.msg = current.msg.substring(pre.msg.substring(0, i).length()).trim();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs only after the trimming, so the translator receives the shortened
                    // texts.
                    sendTranslationRequest();
                }
            }
        };
    }

    /**
     * Turns each partial recognition result into subtitle entries. A new offset opens a new entry,
     * while a growing result either updates the last entry or, once it has grown by a second or
     * more, adds another entry to the same group.
     */
    private void onRecognizing(Object sender, SpeechRecognitionEventArgs event) {
        // The SDK reports offset and duration in 100-nanosecond ticks, so dividing by 10,000 gives
        // milliseconds; for example, 52,000,000 ticks is 5,200 ms.
        long offset = Long.parseLong(event.getResult().getOffset().toString()) / 10000;
        long duration = Long.parseLong(event.getResult().getDuration().toString()) / 10000;
        String text = event.getResult().getText();
        recognizedTime = offset + duration;
        messageHandler.sendEmptyMessage(2);
        // A new offset starts a new phrase. Its wall-clock time becomes parentTime and groups
        // every later entry until the offset changes again. The isEmpty check covers a first
        // phrase at offset 0, which equals the initial lastOffset.
        if (lastOffset != offset || subtitleEntries.isEmpty()) {
            lastWallTime = System.currentTimeMillis();
            TextSrtAn entry = new TextSrtAn();
            entry.startTime = offset;
            entry.endTime = recognizedTime;
            entry.msg = text;
            entry.parentTime = lastWallTime;
            subtitleEntries.add(entry);
        } else {
            // With lastDuration at 2,000 ms, a duration of 2,600 overwrites the last entry's text
            // and end. A duration of 3,200 adds an entry that begins at the current end and still
            // holds the whole phrase so far, which message 3 later trims.
            if (duration - lastDuration < 1000) {
                subtitleEntries.get(subtitleEntries.size() - 1).msg = text;
                subtitleEntries.get(subtitleEntries.size() - 1).endTime = recognizedTime;
            } else {
                TextSrtAn entry = new TextSrtAn();
                entry.startTime = recognizedTime;
                entry.endTime = recognizedTime;
                entry.msg = text;
                entry.parentTime = lastWallTime;
                subtitleEntries.add(entry);
            }
        }
        // Kept for comparison on the next event.
        lastOffset = offset;
        lastDuration = duration;
    }

    private void onSessionStopped(Object sender, SessionEventArgs event) {
        // The session stops once the WAV file is exhausted or after an error, and message 3 runs
        // cleanup and translation, or shows the failure tip, on the main thread.
        messageHandler.sendEmptyMessage(3);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Parses the language list from the trans_code string resource only while the cached list on
     * the application object is empty; later calls reuse the cache.
     */
    public final void loadLanguages() {
        if (MoneyApplication.getInstance().getLanguages().size() == 0) {
            String trans_code = this.getResources().getString(R.string.trans_code);
            // Each chunk after splitting on "Language" describes one language. A chunk such as
            // "{code=en-US, name=English}" gives code "en-US" (between "code=" and the first
            // comma) and name "English" (between "name=" and the first "}").
            String[] split = trans_code.split("Language");
            List<SunLanguage> languages = new ArrayList<>();
            for (int i = 0; i < split.length; i++) {
                // Splitting yields an empty chunk when the text begins with the separator, and
                // that chunk is skipped.
                if (!split[i].isEmpty()) {
                    String str = split[i];
                    int codeIndex = str.indexOf("code=");
                    int codeLastIndex = str.indexOf(",");
                    String code = str.substring(codeIndex + 5, codeLastIndex);
                    int nameIndex = str.indexOf("name=");
                    int nameLastIndex = str.indexOf("}");
                    String name = str.substring(nameIndex + 5, nameLastIndex);
                    SunLanguage language = new SunLanguage(code, name);
                    languages.add(language);
                }
            }
            MoneyApplication.getInstance().setLanguages(languages);
        }
        languageAdapter.setData(MoneyApplication.getInstance().getLanguages());
    }

    /**
     * 开始识别
     */
    public final void startSpeechRecognition(String audioPath, SunLanguage sourceLanguage) {
        try {
            String subscriptionKey = AppConfig.subscriptionKey;
            String region = "eastus";
            String key = null;
            // The key comes from the application config's name when that is present and non-empty,
            // otherwise from AppConfig.
            if (MoneyApplication.getInstance().config != null && !TextUtils.isEmpty(MoneyApplication.getInstance().config.name)) {
                key = MoneyApplication.getInstance().config.name;
            } else {
                key = subscriptionKey;
            }
            // Reads the WAV written by the FFmpeg step.
            AudioConfig fileInput = AudioConfig.fromWavFileInput(audioPath);
            SpeechConfig speechConfig = SpeechConfig.fromSubscription(key, region);
            speechConfig.setSpeechRecognitionLanguage(sourceLanguage.getCode());
            speechRecognizer = new SpeechRecognizer(speechConfig, fileInput);
            // Partial results drive subtitle building; final results are not used for the text.
            speechRecognizer.recognizing.addEventListener((o, speechRecognitionEventArgs) -> {
                onRecognizing(o, speechRecognitionEventArgs);
            });
            speechRecognizer.recognized.addEventListener((o, speechRecognitionEventArgs) -> {
                if (speechRecognitionEventArgs.getResult().getReason() != ResultReason.RecognizedSpeech) {
                    if (speechRecognitionEventArgs.getResult().getReason() == ResultReason.NoMatch) {
                    }
                }
            });
            // Only an Error cancellation marks failure; other reasons leave failed unset, so
            // message 3 goes on to translate.
            speechRecognizer.canceled.addEventListener((o, cancellationEventArgs) -> {
                if (cancellationEventArgs.getReason() == CancellationReason.Error) {
                    failed = true;
                }
            });
            speechRecognizer.sessionStopped.addEventListener((o, sessionEventArgs) -> {
                onSessionStopped(o, sessionEventArgs);
            });
            // Returns at once; results arrive on the listeners above, and the session ends with
            // sessionStopped.
            speechRecognizer.startContinuousRecognitionAsync();
        } catch (Exception ea) {
            ea.printStackTrace();
        }
    }

    /**
     * Takes the source language; targetLanguage must already be set by the list click.
     */
    public final void showConfirmDialog(SunLanguage language) {
        // The source code goes in sourceLanguageCode and the target code in targetLanguageCode on the application
        // object.
        MoneyApplication.getInstance().sourceLanguageCode = language.getCode();
        MoneyApplication.getInstance().targetLanguageCode = targetLanguage.getCode();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.app_name));
        // The message is formatted with the source name first, then the target name.
        builder.setMessage(String.format(this.getResources().getString(R.string.rec_voice_translate_detail), language.getName(), targetLanguage.getName()));
        builder.setPositiveButton(this.getResources().getString(R.string.rec_voice_detail_start), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                progressPanel.setVisibility(View.VISIBLE);
                String videoPath = getIntent().getStringExtra("url");
                // A timestamped name in the cache directory keeps each attempt's audio separate.
                File audioOutFile = new File(getCacheDir(), (System.currentTimeMillis() + "_sun.wav"));
                // Resamples the video's audio to 16 kHz, mono, signed 16-bit, which is the PCM
                // layout the recognizer reads from a WAV file by default.
                FFmpeg.executeAsync(new String[]{"-i", videoPath, "-ar", "16000", "-ac", "1", "-sample_fmt", "s16", audioOutFile.getAbsolutePath()}, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        // Recognition starts only after a successful conversion, and not once the
                        // screen is closed; cancel and failure are logged and end in the failure
                        // tip.
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            Log.i("TAG", "Async command execution completed successfully.");
                            if (!isDestroyed()) {
                                startSpeechRecognition(audioOutFile.getAbsolutePath(), language);
                            }
                        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                            Log.i("TAG", "Async command execution cancelled by user.");
                        } else {
                            Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                        }
                        if (returnCode != Config.RETURN_CODE_SUCCESS) {
                            failed = true;
                            messageHandler.sendEmptyMessage(3);
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(this.getResources().getString(R.string.game_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns the container's duration metadata in milliseconds. It returns 0 if the path cannot
     * be opened or the value is missing or not a number, since parseInt then throws and the
     * exception is caught.
     */
    public final int mediaDuration(String videoPath) {
        int videoDuration = 0;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath);
            String stringDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();
            videoDuration = Integer.parseInt(stringDuration);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return videoDuration;
    }

    /**
     * Sends one text per entry, in list order, and writes the translated lines back by index.
     */
    public final void sendTranslationRequest() {
        List<String> sourceTexts = new ArrayList<>();
        for (int i = 0; i < subtitleEntries.size(); i++) {
            String msg = subtitleEntries.get(i).msg;
            // Line breaks are removed from each text because the reply is split on "\n" to map
            // lines back to entries.
            msg = msg.replace("\n", "");
            sourceTexts.add(msg);
        }

        // On a transport failure, the untranslated entries are passed on unchanged.
        VisionApi.getInstance().translateText(sourceTexts).enqueue(new ApiCallback<JsonArray>() {
            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                Intent intent = new Intent(TransNewTranslateLanActivity.this, TransPlayActivity.class);
                if (sourceLanguage != null) {
                    intent.putExtra("lan", sourceLanguage);
                }
                intent.putExtra("url", getIntent().getStringExtra("url"));
                intent.putExtra("data", subtitleEntries);
                startActivity(intent);
                finish();
            }

            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                try {
                    JsonArray data = response.body();
                    // The reply is read as an array whose first element holds segments; the first
                    // value of each segment is a piece of translated text.
                    JsonArray dataItem = (JsonArray) data.get(0);
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < dataItem.size(); i++) {
                        JsonArray jsonArray = (JsonArray) dataItem.get(i);
                        JsonPrimitive primitive = (JsonPrimitive) jsonArray.get(0);
                        String result = primitive.getAsString();
                        sb.append(result);
                    }
                    // For example, segments "Hola\n" and "adiós" join to "Hola\nadiós", which
                    // splits into two lines for entries 0 and 1; entries past the last line keep
                    // their source text.
                    String[] vaules = sb.toString().split("\n");
                    for (int i = 0; i < subtitleEntries.size(); i++) {
                        if (i < vaules.length) {
                            subtitleEntries.get(i).msg = vaules[i];
                        }
                    }
                    Intent intent = new Intent(TransNewTranslateLanActivity.this, TransPlayActivity.class);
                    if (sourceLanguage != null) {
                        intent.putExtra("lan", sourceLanguage);
                    }
                    intent.putExtra("url", getIntent().getStringExtra("url"));
                    intent.putExtra("data", subtitleEntries);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent intent = new Intent(TransNewTranslateLanActivity.this, TransPlayActivity.class);
                    if (sourceLanguage != null) {
                        intent.putExtra("lan", sourceLanguage);
                    }
                    intent.putExtra("url", getIntent().getStringExtra("url"));
                    intent.putExtra("data", subtitleEntries);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    /**
     * Releases the recognizer if recognition was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (speechRecognizer != null) {
            speechRecognizer.close();
        }
    }
}

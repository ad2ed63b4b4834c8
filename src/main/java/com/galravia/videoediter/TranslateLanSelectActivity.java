/*
 * Lets the user pick a target language and translates the subtitle texts received in the "data"
 * extra, returning them as the activity result. The language list is parsed from a string resource
 * once and cached in MoneyApplication. The adapter shows that same list, so a clicked position
 * indexes both. After the confirm dialog, startTranslation records source and target in
 * MoneyApplication, sends all messages in one request and writes the translated lines back into
 * the same TextSrtAn objects before setResult and finish.
 */
package com.galravia.videoediter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import unnamed.LanguageAdapter;
import unnamed.VisionApi;
import unnamed.WindowUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TranslateLanSelectActivity extends BaseActivity implements View.OnClickListener {

    public RecyclerView languageRecyclerView;
    public LanguageAdapter languageAdapter;
    /**
     * The source comes from the "lan" extra. The target is set on each row tap and read by
     * showConfirmDialog and startTranslation.
     */
    public SunLanguage sourceLanguage;
    public SunLanguage targetLanguage;
    public ArrayList<TextSrtAn> subtitleItems = new ArrayList<>();
    public View progressLayout;
    public AppCompatTextView progressTipTv;
    public AppCompatTextView userTv;
    public AppCompatTextView titleTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_new_offline_voice_language);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        progressTipTv = findViewById(R.id.progressTip);
        progressLayout = findViewById(R.id.proLi);
        userTv = findViewById(R.id.userTv);
        userTv.setVisibility(View.VISIBLE);
        titleTv = findViewById(R.id.title);
        titleTv.setText(R.string.offline_translate_voice_title);
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        languageRecyclerView = findViewById(R.id.recyclerView);

        languageAdapter = new LanguageAdapter(this);
        languageAdapter.setDownloaded(false);
        languageRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        languageRecyclerView.setAdapter(languageAdapter);

        languageAdapter.setOnItemClickListener(new LanguageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped row is marked and the list redrawn before the dialog opens, so the
                // choice stays marked even if the user cancels.
                languageAdapter.setSelectedPosition(position);
                languageAdapter.notifyDataSetChanged();
                targetLanguage = MoneyApplication.getInstance().getLanguages().get(position);
                showConfirmDialog();
            }
        });

        sourceLanguage = (SunLanguage) getIntent().getSerializableExtra("lan");
        if (sourceLanguage == null) {
            // Fallback used when the caller passes no "lan" extra.
            sourceLanguage = new SunLanguage("en-US", "English");
        }
        // Replaces the initial empty list with the caller's list; these same objects are edited
        // and sent back under "data".
        subtitleItems = (ArrayList<TextSrtAn>) getIntent().getSerializableExtra("data");
        loadLanguages();


    }

    public final void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        //设置对话框标题
        alertDialogBuilder.setTitle(targetLanguage.getName());
        //设置对话框内容
        alertDialogBuilder.setMessage(getResources().getString(R.string.trans_dialog_tip));
        //设置对话框点击确定之后触发的点击事件
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.game_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The overlay stays up until a reply arrives. On success it is not hidden because
                // the activity finishes. The dialog closes by itself after a button click, so no
                // dismiss is needed here.
                progressLayout.setVisibility(View.VISIBLE);
                progressTipTv.setText(R.string.trans_dialog_tip_ing);
                findViewById(R.id.recProgress).setVisibility(View.GONE);

                startTranslation();
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.game_cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();

    }

    public final void startTranslation() {
        // Stored on the application object before the request is sent, so these values change even
        // if the translation then fails.
        MoneyApplication.getInstance().sourceLanguageCode = sourceLanguage.getCode();
        MoneyApplication.getInstance().targetLanguageCode = targetLanguage.getCode();
        MoneyApplication.getInstance().targetLanguageName = targetLanguage.getName();
        List<String> result = new ArrayList<>();
        // Line breaks are removed from each message because the reply is later split on "\n" and
        // matched to subtitles by index.
        for (int i = 0; i < subtitleItems.size(); i++) {
            result.add(subtitleItems.get(i).msg.replace("\n", ""));
        }
        VisionApi.getInstance().translateText(result)
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        try {
                            JsonArray jsonArray = response.body();
                            // Reads the reply as an array whose first element holds segments; each
                            // segment is an array whose first element is a piece of translated
                            // text, and the pieces are joined in order. Any other shape throws and
                            // ends in the catch below.
                            JsonArray segments = (JsonArray) jsonArray.get(0);
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < segments.size(); i++) {
                                buffer.append(((JsonPrimitive) ((JsonArray) segments.get(i)).get(0)).getAsString());
                            }
                            String json = buffer.toString();
                            // Lines are assigned to subtitles by index. Example: three subtitles
                            // and the text "A\nB" set items 0 and 1 to A and B and leave item 2 as
                            // it was. Extra lines are ignored, and split drops trailing empty
                            // lines.
                            String[] items = json.split("\n");
                            for (int i = 0; i < subtitleItems.size(); i++) {
                                if (i < items.length) {
                                    subtitleItems.get(i).msg = items[i];
                                }
                            }
                            Intent intent = new Intent();
                            intent.putExtra("data", subtitleItems);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            // An error reply (null body) or another shape leaves the subtitles as
                            // they were and the screen open for another try.
                            e.printStackTrace();
                            progressLayout.setVisibility(View.GONE);
                            Toast.makeText(TranslateLanSelectActivity.this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        progressLayout.setVisibility(View.GONE);
                        Toast.makeText(TranslateLanSelectActivity.this, R.string.net_error_tip, Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Parses the resource only while the cached list is empty, so later screens in the same
     * process reuse the result. The text is split on the word Language, and empty chunks, such as
     * the one before a leading Language, are skipped. In each chunk the code runs from after
     * "code=" to the first comma, and the name from after "name=" to the first "}". Example: the
     * chunk "{code=fr, name=French}" gives code fr and name French.
     */
    public final void loadLanguages() {
        if (MoneyApplication.getInstance().getLanguages().size() == 0) {
            String lans = getResources().getString(R.string.trans_code);
            // each entry carries "code=...," and "name=...}"
            String[] data = lans.split("Language");
            List<SunLanguage> sunLanguages = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                if (!data[i].isEmpty()) {
                    String item = data[i];
                    String code = item.substring(item.indexOf("code=") + 5, item.indexOf(","));
                    String name = item.substring(item.indexOf("name=") + 5, item.indexOf("}"));
                    SunLanguage sunLanguage = new SunLanguage(code, name);
                    sunLanguages.add(sunLanguage);
                }
            }
            MoneyApplication.getInstance().setLanguages(sunLanguages);
        }
        // The adapter gets the cached list itself, which the row click handler then indexes by
        // position.
        languageAdapter.setData(MoneyApplication.getInstance().getLanguages());

    }

    @Override
    public void onClick(View v) {


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}

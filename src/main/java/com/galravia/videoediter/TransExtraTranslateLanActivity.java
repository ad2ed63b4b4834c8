/*
 * Lists translation languages. When one is tapped, it opens TransActionExtraActivity with the
 * incoming "url" extra and that language's code, then closes itself. loadLanguages parses the
 * trans_code string resource into SunLanguage objects only while the list on MoneyApplication is
 * empty and stores them there, so later visits reuse that cached list. The click handler reads the
 * code from the same cached list by adapter position.
 */
package com.galravia.videoediter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import unnamed.LanguageAdapter;
import unnamed.WindowUtils;

public class TransExtraTranslateLanActivity extends BaseActivity implements View.OnClickListener {

    public LanguageAdapter languageAdapter;
    public RecyclerView recyclerView;
    public View progressLayout;
    public AppCompatTextView titleText;

    /**
     * Splits the resource on the word "Language" and reads each non-empty piece by position: the
     * code is the text between "code=" and the first comma, and the name is the text between
     * "name=" and the first "}". A piece "{code=fr, name=French}" yields "fr" and "French".
     */
    public final void loadLanguages(){
        if(MoneyApplication.getInstance().getLanguages().size() == 0){
            String[] langages = getResources().getString(R.string.trans_code).split("Language");
            List<SunLanguage> data = new ArrayList<>();
            for (int i = 0;i < langages.length;i++){
                String item = langages[i];
                // Empty pieces, such as the one before a leading "Language", are skipped.
                if(!item.isEmpty()){
                    SunLanguage sunLanguage = new SunLanguage(item.substring(item.indexOf("code=")+5,item.indexOf(",")),item.substring(item.indexOf("name=")+5,item.indexOf("}")));
                    data.add(sunLanguage);
                }
            }
            MoneyApplication.getInstance().setLanguages(data);

        }
        // The adapter gets the cached list, whether it was just built or loaded earlier.
        languageAdapter.setData(MoneyApplication.getInstance().getLanguages());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_new_offline_voice_language);

        // 设置状态栏透明
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);


        progressLayout = findViewById(R.id.proLi);
        // An empty listener makes the progress panel take taps.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        titleText = findViewById(R.id.title);
        titleText.setText(R.string.translate_ext_title);

        View top = findViewById(R.id.space);
        top.getLayoutParams().height = WindowUtils.getStatusBarHeight(this);

        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        languageAdapter = new LanguageAdapter(this);
        languageAdapter.setSelectable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(languageAdapter);
        // position must follow the cached list's order, because the code is looked up there and
        // not in the adapter.
        languageAdapter.setOnItemClickListener(new LanguageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String videoPath = getIntent().getStringExtra("url");
                Intent intent = new Intent(TransExtraTranslateLanActivity.this,TransActionExtraActivity.class);
                intent.putExtra("url",videoPath);
                intent.putExtra("code",MoneyApplication.getInstance().getLanguages().get(position).getCode());
                startActivity(intent);
                // finish removes this picker, so going back from the next screen skips it.
                finish();
            }
        });
        loadLanguages();

    }

    @Override
    public void onClick(View v) {

    }

}

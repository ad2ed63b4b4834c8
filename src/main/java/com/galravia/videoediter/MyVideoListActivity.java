/*
 * Lists the saved subtitle projects stored as files in the cache folder "com", one TextSaveSrtAn
 * per file, in a RecyclerView. Tapping an item's image parses its SRT file into timed cues and
 * opens TransPlayActivity with the video URL, the optional language code and those cues. Tapping
 * delete asks for confirmation, deletes the file and removes the entry from both videoFiles and
 * subtitleItems, which share indexes because loadVideoList fills them in the same order. An empty
 * view is shown whenever the list ends up empty.
 */
package com.galravia.videoediter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.FileUtils;
import unnamed.VideoListAdapter;
import unnamed.WindowUtils;

public class MyVideoListActivity extends BaseActivity {

    public RecyclerView recyclerView;
    public VideoListAdapter adapter;

    public ArrayList<TextSaveSrtAn> subtitleItems = new ArrayList<>();
    public View emptyView;

    /**
     * The static accessors below let the anonymous click and dialog listeners reach this
     * activity's fields and methods.
     */
    public static ArrayList<TextSaveSrtAn> getSubtitleItems(MyVideoListActivity activity) {
        return activity.subtitleItems;
    }

    public static ArrayList<TextSrtAn> parseSrtContent(MyVideoListActivity activity, String path) {
        return activity.parseSrt(path);
    }

    public static void requestDelete(MyVideoListActivity activity, int position) {
        activity.showDeleteConfirm(position);
    }

    public static File[] getVideoFiles(MyVideoListActivity activity) {
        return activity.videoFiles;
    }

    public static VideoListAdapter getAdapter(MyVideoListActivity activity) {
        return activity.adapter;
    }

    public static View getEmptyView(MyVideoListActivity activity) {
        return activity.emptyView;
    }

    /**
     * Index i here is the file that produced subtitleItems index i; deletions must shrink both
     * together.
     */
    public File[] videoFiles;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_video);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(MyVideoListActivity.this);
        emptyView = findViewById(R.id.emptyTv);
        // The status bar is made transparent above, so this spacer is sized to the status bar
        // height to push the content below it.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(MyVideoListActivity.this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new VideoListAdapter(MyVideoListActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(MyVideoListActivity.this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new VideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                switch (view.getId()) {
                    case R.id.imageIV:
                        Intent intent = new Intent(MyVideoListActivity.this, TransPlayActivity.class);
                        intent.putExtra("url", getSubtitleItems(MyVideoListActivity.this).get(position).videoUrl);
                        if (getSubtitleItems(MyVideoListActivity.this).get(position).lanCode != null) {
                            // Only the language code is known here, so the SunLanguage is built
                            // with an empty name.
                            intent.putExtra("lan", new SunLanguage(getSubtitleItems(MyVideoListActivity.this).get(position).lanCode, ""));
                        }
                        intent.putExtra("data", parseSrtContent(MyVideoListActivity.this, getSubtitleItems(MyVideoListActivity.this).get(position).subUrl));
                        startActivity(intent);
                        // The list closes after starting the player, so backing out of the player
                        // does not return here.
                        finish();
                        break;
                    case R.id.delTv:
                        requestDelete(MyVideoListActivity.this, position);
                        break;
                }
            }
        });
        loadVideoList();
    }

    public final void showDeleteConfirm(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyVideoListActivity.this);
        builder.setMessage(getResources().getString(R.string.del_dialog_tip));
        builder.setNegativeButton(getResources().getString(R.string.game_cancle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.game_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The file is deleted from storage before the in-memory entries are
                        // removed.
                        FileUtils.Storage.deleteFile(getVideoFiles(MyVideoListActivity.this)[position].getAbsolutePath());
                        // keep the file array aligned with the item list
                        File[] files = getVideoFiles(MyVideoListActivity.this);
                        // Copies everything except the deleted slot: files [a, b, c] with position
                        // 1 copy a to index 0, then c from index 2 to index 1, giving [a, c].
                        File[] remaining = new File[files.length - 1];
                        System.arraycopy(files, 0, remaining, 0, position);
                        System.arraycopy(files, position + 1, remaining, position, files.length - position - 1);
                        videoFiles = remaining;
                        getSubtitleItems(MyVideoListActivity.this).remove(position);
                        getAdapter(MyVideoListActivity.this).notifyDataSetChanged();
                        if (getSubtitleItems(MyVideoListActivity.this).size() == 0) {
                            getEmptyView(MyVideoListActivity.this).setVisibility(View.VISIBLE);
                        }
                    }
                });
        builder.show();
    }

    public final ArrayList<TextSrtAn> parseSrt(String subtitleFilePath) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss,SSS", Locale.ROOT);
        String str = FileUtils.Storage.readText(subtitleFilePath);
        ArrayList<TextSrtAn> list = new ArrayList<>();
        String[] srtArray = str.replace("\r\n", "\n").split("\n\n");
        for (int i = 0; i < srtArray.length; i++) {
            TextSrtAn textSrt = new TextSrtAn();
            String srtTxt = srtArray[i];
            String[] new_srt_array = srtTxt.split("\n");
            String info_txt = new_srt_array[1];
            String[] time_array = info_txt.split(" --> ");
            String[] start_time = time_array[0].split(",");
            String[] start_time_all = start_time[0].split(":");
            // A start time without colons is read as seconds plus optional milliseconds: "12,300"
            // gives 12300 and "12" gives 12000.
            if (start_time_all.length == 1) {
                //毫秒 单位　
                if (start_time.length > 1) {
                    textSrt.startTime = Long.parseLong(start_time_all[0]) * 1000 + Long.parseLong(start_time[1]);
                } else {
                    textSrt.startTime = Long.parseLong(start_time_all[0]) * 1000;
                }
            } else {
                // The full form "HH:mm:ss,SSS" becomes milliseconds: "00:01:02,500" gives 0 +
                // 60000 + 2000 + 500 = 62500.
                textSrt.startTime = Long.parseLong(start_time_all[0]) * 60 * 60 * 1000 + Long.parseLong(start_time_all[1]) * 60 * 1000 + Long.parseLong(start_time_all[2]) * 1000 + Long.parseLong(start_time[1]);
            }
            if (time_array.length > 1) {
                String[] end_time = time_array[1].split(",");
                String[] end_time_all = end_time[0].split(":");
                long nf = 0;
                try {
                    // If the end time has no parsable millisecond part, the exception is logged
                    // and the milliseconds count as 0.
                    nf = Long.parseLong(end_time[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // As for the start, no colon means seconds.
                if (end_time_all.length == 1) {
                    textSrt.endTime = Long.parseLong(end_time_all[0]) * 1000 + nf;
                } else {
                    textSrt.endTime = Long.parseLong(end_time_all[0]) * 60 * 60 * 1000 + Long.parseLong(end_time_all[1]) * 60 * 1000 + Long.parseLong(end_time_all[2]) * 1000 + nf;
                }
            } else {
                // A timing line without " --> " yields a zero-length cue that ends where it
                // starts.
                textSrt.endTime = textSrt.startTime;
            }
            if (new_srt_array.length > 2) {
                textSrt.msg = new_srt_array[2];
            } else {
                textSrt.msg = "";
            }

            list.add(textSrt);
        }
        return list;
    }

    /**
     * Rebuilds the list from the "com" folder in the cache directory, clearing it first so
     * repeated calls do not duplicate entries. Entries follow the order listFiles returns. If the
     * folder is not a directory, videoFiles is left as it was and the empty list shows the empty
     * view.
     */
    public final void loadVideoList() {
        File saveFileDir = new File(this.getCacheDir().toString() + "/com");
        subtitleItems.clear();
        if (saveFileDir.isDirectory()) {
            videoFiles = saveFileDir.listFiles();
            for (int c = 0; c < videoFiles.length; c++) {
                TextSaveSrtAn item = FileUtils.Storage.readSaveSrt(videoFiles[c].getAbsolutePath());
                subtitleItems.add(item);
            }
        }
        adapter.setData(subtitleItems);
        if (subtitleItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}

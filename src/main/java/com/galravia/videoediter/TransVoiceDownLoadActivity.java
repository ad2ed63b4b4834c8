/*
 * Lists voice models as downloaded or available, downloads a chosen model archive and unpacks it
 * into the models folder under the external cache. A model counts as downloaded when
 * models/<address>.zip exists there. Downloads are written as .tempzip and renamed only on
 * completion, so refreshVoiceLists does not count a partial file as finished. Tapping an available
 * row asks for confirmation. startDownload then writes progress into the bean, and
 * onDownloadComplete renames the archive, rebuilds both lists and calls unzipModel, which extracts
 * each entry through extractEntry and resolveEntryFile.
 */
package com.galravia.videoediter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.DownloadListener;
import unnamed.DownloadManager;
import unnamed.VoiceAdapter;
import unnamed.WindowUtils;

public class TransVoiceDownLoadActivity extends BaseActivity implements View.OnClickListener {


    public RecyclerView downloadedRecyclerView;
    public VoiceAdapter downloadedAdapter;
    /**
     * Backing list of the downloaded adapter. refreshVoiceLists clears and refills this same
     * object, so the adapter only needs a change notification, not a new setData call.
     */
    public List<VoiceBean> downloadedVoices = new ArrayList<>();
    public RecyclerView availableRecyclerView;
    public VoiceAdapter availableAdapter;
    /**
     * Backing list of the available adapter, rebuilt in place by refreshVoiceLists in the same way
     * as downloadedVoices.
     */
    public List<VoiceBean> availableVoices = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_offline_voice_language);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        downloadedRecyclerView = findViewById(R.id.recyclerView);
        availableRecyclerView = findViewById(R.id.recyclerView2);

        downloadedAdapter = new VoiceAdapter(this);
        downloadedRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Only the downloaded adapter gets this flag; the available adapter is left without a
        // setDownloaded call.
        downloadedAdapter.setDownloaded(true);
        downloadedRecyclerView.setAdapter(downloadedAdapter);
        downloadedAdapter.setData(downloadedVoices);

        availableAdapter = new VoiceAdapter(this);
        availableRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        availableRecyclerView.setAdapter(availableAdapter);
        availableAdapter.setData(availableVoices); // Initially empty

        downloadedAdapter.setOnItemClickListener(new VoiceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Picking a downloaded voice forwards the incoming "url" extra and the chosen
                // voice's language to the editor, then closes this screen.
                Intent intent = new Intent(TransVoiceDownLoadActivity.this, TransPlayActivity.class);
                intent.putExtra("url", getIntent().getStringExtra("url"));
                intent.putExtra("lan", new SunLanguage(downloadedVoices.get(position).code, downloadedVoices.get(position).lan));
                startActivity(intent);
                finish();
            }
        });

        availableAdapter.setOnItemClickListener(new VoiceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The bean at the clicked position is passed by reference, so the loading flag and
                // progress set during the download land on the object this row shows.
                showDownloadDialog(availableVoices.get(position));
            }
        });

        // Runs after both adapters are attached and bound to the lists, since refreshVoiceLists
        // fills those lists and notifies both adapters.
        refreshVoiceLists();
    }

    public final void showDownloadDialog(VoiceBean voice) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TransVoiceDownLoadActivity.this);
        //设置对话框标题
        alertDialogBuilder.setTitle(voice.lan);
        //设置对话框内容
        alertDialogBuilder.setMessage(getResources().getString(R.string.down_voice_detail));
        //设置对话框点击确定之后触发的点击事件
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.tip_down), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Download the voice
                dialog.dismiss();
                // Set before the download starts and followed by a redraw, so the row reflects the
                // request as soon as the dialog closes; onDownloadComplete clears it again.
                voice.isLoading = true;
                startDownload(voice);
                availableAdapter.notifyDataSetChanged();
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

    /**
     * Rebuilds both lists from three string arrays read in parallel by index, so language_code and
     * language_values need at least as many items as language_entries. English is always put first
     * in the downloaded list, with code en and an empty address, and no file check. Every other
     * entry goes to the downloaded list only if models/<address>.zip exists; the extracted folder
     * is not checked. New beans are created on each call, so isLoading and progress on earlier
     * beans are not carried over.
     */
    public final void refreshVoiceLists() {
        String[] lans = getResources().getStringArray(R.array.language_entries);
        String[] code = getResources().getStringArray(R.array.language_code);
        String[] address = getResources().getStringArray(R.array.language_values);

        downloadedVoices.clear();
        availableVoices.clear();
        VoiceBean voiceBean = new VoiceBean();
        voiceBean.lan = "English";
        voiceBean.address = "";
        voiceBean.code = "en";
        downloadedVoices.add(voiceBean);
        for (int i = 0; i < lans.length; i++) {
            VoiceBean voice = new VoiceBean();
            voice.lan = lans[i];
            voice.code = code[i];
            voice.address = address[i];
            // A running download exists only as <address>.tempzip, which this path does not match,
            // so that voice stays in the available list.
            String folderPath = getExternalCacheDir() + "/models/" + voice.address + ".zip";
            File file = new File(folderPath);
            if (file.exists()) {
                voice.isDown = true;
                downloadedVoices.add(voice);
            } else {
                availableVoices.add(voice);
            }
        }
        downloadedAdapter.notifyDataSetChanged();
        availableAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {


    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * The order matters. The temp archive is renamed to .zip first, so the following
     * refreshVoiceLists moves the voice to the downloaded list. Only then is it unpacked. If
     * unzipModel fails, it deletes that .zip and refreshes again, which moves the voice back.
     */
    public final void onDownloadComplete(VoiceBean voice) {
        // 临时文件
        renameTempArchive(voice);
        voice.isLoading = false;
        refreshVoiceLists();
        String targetPath = getExternalCacheDir() + "/models";
        final String unzipfile = getExternalCacheDir() + "/models/" + voice.address + ".zip";
        try {
            unzipModel(unzipfile, targetPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves models/<address>.tempzip to models/<address>.zip in the same folder. If the rename
     * does not happen, no .zip exists, and unzipModel takes its failure path.
     */
    public final void renameTempArchive(VoiceBean voice) {
        String folderPath = getExternalCacheDir() + "/models/" + voice.address + ".tempzip";
        File file = new File(folderPath);
        String targetPath = getExternalCacheDir() + "/models/" + voice.address + ".zip";
        File tofile = new File(targetPath);
        file.renameTo(tofile);
    }

    /**
     * Builds the archive URL from the voice address and downloads it into models under the
     * external cache with a .tempzip name, over one connection, with progress reported at most
     * once per second. setPassIfAlreadyCompleted(false) makes a repeat request download again
     * instead of reporting an earlier completion. Of the listener callbacks, only start, progress
     * and completion act; the rest are left empty.
     */
    public final void startDownload(VoiceBean voice) {
        String sampleUrl = "https://alphacephei.com/vosk/models/" + voice.address + ".zip";
        String filename = voice.address + ".tempzip";
        String filedir = getExternalCacheDir() + "/models";
        DownloadManager downloadManager = new DownloadManager();

        DownloadTask task = new DownloadTask.Builder(sampleUrl, new File(filedir))
                .setFilename(filename)
                .setConnectionCount(1)
                .setMinIntervalMillisCallbackProcess(1000)
                .setPassIfAlreadyCompleted(false)
                .build();


        downloadManager.enqueue(task, new DownloadListener() {
            @Override
            public void onTaskStart(DownloadTask task) {
                Log.v("DownloadTask", "started__" + task.getId());

            }

            @Override
            public void onCanceled(DownloadTask task) {


            }

            @Override
            public void onProgress(DownloadTask task, long currentOffset, long totalLength) {
                // Example: 5,000,000 of 20,000,000 bytes gives 25.0, stored as progress 25. The
                // int cast truncates, so 99.9 is stored as 99.
                float percent = currentOffset * 100.0f / (totalLength * 1.0f);
                voice.progress = (int) percent;
                availableAdapter.notifyDataSetChanged();
                Log.v("DownloadTask", "progress__" + task.getId() + "__" + percent);
            }

            @Override
            public void onBlockProgress(DownloadTask task, int blockIndex, long currentOffset, long blockContentLength) {


            }

            @Override
            public void onPaused(DownloadTask task) {


            }

            @Override
            public void onError(DownloadTask task, Exception e) {


            }

            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {



            }

            @Override
            public void onCompleted(DownloadTask task) {
                Log.v("DownloadTask", "completed__" + task.getId());
                // Passes on the same bean object that started this download.
                onDownloadComplete(voice);
            }
        });

        downloadManager.start(task.getId());
    }


    /**
     * Any failure while opening or reading the archive is logged here and is not passed on to the
     * caller. The archive is then deleted, so the voice is back in the available list to download
     * again, and the failure tip is shown.
     */
    public final void unzipModel(String zipPath, String targetPath) {
        File zipFile = new File(zipPath);
        try {
            // Entries are extracted in the order the archive lists them. The first failing entry
            // ends the loop and jumps to the catch, and entries already written stay on disk.
            ZipFile zip = new ZipFile(zipFile);
            for (final Enumeration e = zip.entries(); e.hasMoreElements(); )
                extractEntry(zip, (ZipEntry) e.nextElement(), targetPath);
        } catch (Exception e) {
            Log.e("Unzip zip", "Unzip exception", e);
            zipFile.delete();
            refreshVoiceLists();
            Toast.makeText(this, R.string.process_fail_tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A directory entry only creates its folder. A file entry gets its parent folder created if
     * needed, then its bytes are copied one at a time through buffered streams, which the finally
     * block closes whether the copy succeeds or throws. Any IOException, including the one from
     * resolveEntryFile, goes up to unzipModel.
     */
    public final void extractEntry(ZipFile zip, ZipEntry entry, String targetDir) throws IOException {

        if (entry.isDirectory()) {
            ensureDirectory(resolveEntryFile(targetDir, entry));
        } else {
            final File targetFile = resolveEntryFile(targetDir, entry);
            // Needed because an archive may list a file before its folder entry, or without one.
            if (!targetFile.getParentFile().exists())
                ensureDirectory(targetFile.getParentFile());

            Log.v("ZIP E", "Extracting: " + entry);
            final InputStream in = new BufferedInputStream(zip.getInputStream(entry));
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
            try {
                for (int c = in.read(); c != -1; c = in.read())
                    out.write(c);
            } finally {
                out.close();
                in.close();
            }
        }
    }

    /**
     * Resolves the entry name against the canonical target folder and rejects any result outside
     * it. Canonical paths resolve "..", so an entry named ../x lands above the folder and fails
     * the check. The separator is appended before the prefix test: with base /c/models, the path
     * /c/models2/a starts with /c/models but not with /c/models/, so it is rejected.
     */
    private File resolveEntryFile(String targetDir, ZipEntry entry) throws IOException {
        final File baseDir = new File(targetDir).getCanonicalFile();
        final File entryFile = new File(baseDir, entry.getName()).getCanonicalFile();
        final String basePath = baseDir.getPath();
        final String entryPath = entryFile.getPath();
        if (!entryPath.equals(basePath)
                && !entryPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        return entryFile;
    }

    /**
     * Returns at once if the path already exists, even when it is a file. Otherwise it creates the
     * folder with any missing parents and throws RuntimeException if that fails, which
     * unzipModel's catch of Exception also handles.
     */
    public final void ensureDirectory(File dir) {
        if (dir.exists()) return;
        Log.v("ZIP E", "Creating dir " + dir.getName());
        if (!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }

}

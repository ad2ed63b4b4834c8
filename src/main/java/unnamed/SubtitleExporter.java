package unnamed;

import android.content.Context;

import com.galravia.videoediter.TextSaveSrtAn;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Saves a finished project as one JSON record in getCacheDir()/com/, the folder MyVideoListActivity
 * lists and reads back with FileUtils.Storage.readSaveSrt.
 */
public class SubtitleExporter {
    public static final SubtitleExporter instance = new SubtitleExporter();

    public void save(TextSaveSrtAn record, Context context) {
        File dir = new File(context.getCacheDir(), "com");
        dir.mkdirs();
        try (Writer writer = new FileWriter(File.createTempFile(System.currentTimeMillis() + "_", ".json", dir))) {
            new Gson().toJson(record, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

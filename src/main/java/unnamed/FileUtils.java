/*
 * Small file helpers: creating folders, reading a whole file as UTF-8 text, parsing that text as
 * JSON into the config or a saved project, and deleting a file.
 */
package unnamed;

import com.galravia.videoediter.ConfigResponse;
import com.galravia.videoediter.TextSaveSrtAn;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {
    public static void createDir(String path) {
        // The boolean from mkdirs is dropped, so a folder that cannot be made goes unnoticed here.
        new File(path).mkdirs();
    }

    /** Files kept by the app: the config and the saved projects are JSON. */
    public static class Storage {
        public static String readText(String path) {
            try {
                // Reads every byte at once and decodes it as UTF-8.
                return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // The I/O failure is rethrown unchecked, so read and readSaveSrt need no throws
                // clause.
                throw new UncheckedIOException(e);
            }
        }

        public static ConfigResponse read(String path) {
            return new Gson().fromJson(readText(path), ConfigResponse.class);
        }

        public static TextSaveSrtAn readSaveSrt(String path) {
            return new Gson().fromJson(readText(path), TextSaveSrtAn.class);
        }

        public static void deleteFile(String path) {
            // The result of delete is ignored, so a missing file is not reported.
            new File(path).delete();
        }
    }
}

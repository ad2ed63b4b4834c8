package unnamed;

import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies a res/raw resource (a font, the logo) to a file, since FFmpeg needs file paths. */
public class AssetCopier {
    public static void copyRaw(Resources resources, int rawId, File target) throws IOException {
        try (InputStream in = resources.openRawResource(rawId)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}

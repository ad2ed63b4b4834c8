package unnamed;

import java.io.File;

/** Deletes an intermediate file, such as the first pass of a two-pass export. */
public class TempFileRemover {
    public static void delete(String path) {
        new File(path).delete();
    }
}

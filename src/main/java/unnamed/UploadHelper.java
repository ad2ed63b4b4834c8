package unnamed;

/** The record saver under the name TransPlayActivity uses (UploadHelper.INSTANCE.saveRecord). */
public class UploadHelper extends SubtitleExporter {
}

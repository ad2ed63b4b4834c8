package unnamed;

/**
 * The download callbacks under the name the voice screen uses.
 */
public interface DownloadCallback extends DownloadListener {
}

package unnamed;

/**
 * Callbacks from AdManager and AdDialog to the screen that hosts them; each screen overrides the
 * ones it uses.
 */
public interface AdListener {
    default void showOrLoadAd() {}
    default void refreshFragments() {}
    default void onAdLoaded() {}
    default void onAdClosed() {}
    default void onAdShown() {}
    default void onAdFailed() {}
}

package unnamed;

/**
 * Built-in service keys. The speech key is not shipped with the app; the config file can supply one.
 */
public class AppConfig {
    public static String subscriptionKey = "";
}

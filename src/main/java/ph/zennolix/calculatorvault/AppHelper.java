package ph.zennolix.calculatorvault;

/**
 * Static helpers shared by the app's screens and services.
 */
public class AppHelper {

    /** Screen width in pixels, measured by the first screen that lays itself out by it. */
    public static int pendingCount;
    /** Screen height in pixels, measured with {@link #pendingCount}. */
    public static int retryCount;
}

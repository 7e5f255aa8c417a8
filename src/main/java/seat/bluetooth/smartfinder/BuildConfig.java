package seat.bluetooth.smartfinder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

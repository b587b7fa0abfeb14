package in.renvalio.Yuki.tablet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

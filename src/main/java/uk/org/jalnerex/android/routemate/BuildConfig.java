package uk.org.jalnerex.android.routemate;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

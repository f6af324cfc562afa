package com.torletra.maqamat;

/** Gradle-owned constants. */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.torletra.maqamat";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "site";
    public static final boolean OVERLAY_LOCK =
        true;
    public static final boolean UPDATE_CHECK =
        true;
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "1.9.2";
}

package ai.selvelin.nativeapp;

/**
 * Build constants for this variant.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.selvelin.nativeapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hosted";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String API_BASE_URL = "https://beta.app.example/";
}

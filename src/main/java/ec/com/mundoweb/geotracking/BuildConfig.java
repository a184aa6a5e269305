package ec.com.mundoweb.geotracking;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ec.com.mundoweb.geotracking";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 88;
    public static final String VERSION_NAME = "3.8.8 Assist V.M.";
}

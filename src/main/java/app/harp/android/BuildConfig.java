package app.harp.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.harp.android";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.19";
  public static final int VERSION_CODE = 10019;
  public static final String UPDATE_HOSTNAME = "updates.example";
  public static final String UPDATE_CHANNEL = "stable";
}

package ru.dalsanor.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.dalsanor.android.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.3.7-debug";
    public static final String DEFAULT_API_BASE_URL = "https://vpn-api.example";
    public static final String DEFAULT_GATEWAY_HOST = "gateway-test.example";
    public static final int DEFAULT_GATEWAY_PORT = 7444;
}

package com.lib.tplsdk.utils;

/**
 * Settings of the SDK. The base URLs are the production servers; a launch or a test points them
 * elsewhere before sdkInit. The environment URLs come from the SDK config call.
 */
public class GameConstant {
    public static String apiBaseUrl = "https://oauth.gamehub.example";
    public static String iapBaseUrl = "https://iap.gamehub.example";
    public static String game_version;
    public static String game_code;
    public static String secret_key;
    public static String environmentSsoUrl;
    public static String environmentPaymentUrl;
    public static String environmentSupportUrl;
    public static int sizeWidth;
    public static int sizeHeight;
}

/*
 * Server plumbing and session storage for the SDK. Every request goes through callAPI, which signs
 * the JSON body with HMAC-SHA256 and adds the stored bearer token. call parses the reply's status,
 * message and data and passes the result back to the UI thread. callServer can first replace the
 * stored session with that data and then notify its listener. saveSession writes all SESSION keys
 * together, so each saved answer overwrites the whole session at once.
 */
package com.lib.tplsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.lib.tplsdk.R;
import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.inteface.IGameOauthListener;
import com.lib.tplsdk.inteface.ISsoCodeListener;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session storage and the calls to the TPL servers. Every session value is kept as a string in one
 * prefs file; a missing key means "none".
 */
public class GameUtils {
    /**
     * These are the keys saveSession writes. device_id is not listed, so clearing the session
     * keeps the device identity.
     */
    private static final String[] SESSION = {"access_token", "tpl_access_token", "refresh_token", "user_id",
            "username", "is_guest", "expired_at", "sso_code", "sso_expired_at"};
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Guard used by refreshSsoCode. Only that method and its callbacks set and reset it, and the
     * callbacks run on the UI thread.
     */
    private static boolean refreshing;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("tpl_sdk", Context.MODE_PRIVATE);
    }

    private static String get(Context ctx, String key) {
        return prefs(ctx).getString(key, null);
    }

    /** Replaces the stored session with data; null clears it. The device id stays. */
    private static void saveSession(Context ctx, JSONObject data) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        for (String key : SESSION) {
            // optString(key, null) gives null for an absent key, and putting null removes the
            // entry; for example, data without sso_code wipes any stored code.
            editor.putString(key, data == null ? null : data.optString(key, null));
        }
        // apply updates the in-memory values at once, so a later get sees them even before the
        // disk write finishes.
        editor.apply();
    }

    public static void loadTPLService(Context ctx) {
        GameConstant.game_code = ctx.getString(R.string.tpl_game_code);
        GameConstant.secret_key = ctx.getString(R.string.tpl_secret_key);
    }

    /** Posts the config call; the Runnable runs on the UI thread once it ends, worked or not. */
    public static void fetchSdkConfig(Context ctx, Runnable done) {
        // Map.of rejects null values, so game_code and game_version must be set before this runs.
        JSONObject body = new JSONObject(Map.of("game_code", GameConstant.game_code, "game_version", GameConstant.game_version));
        // The cast requires ctx to be an Activity, because results are delivered through
        // runOnUiThread.
        call((Activity) ctx, GameSDK.getUrlSdkConfig(), body, (data, error) -> {
            if (error == null) {
                // optString without a fallback stores "" for any missing URL.
                GameConstant.environmentSsoUrl = data.optString("sso_url");
                GameConstant.environmentPaymentUrl = data.optString("payment_url");
                GameConstant.environmentSupportUrl = data.optString("support_url");
            }
            // Runs on both paths, so the caller continues even when the config call failed.
            done.run();
        });
    }

    public static void callAPI(Context ctx, String url, JSONObject body, String secretKey, Callback callback) {
        String json = body.toString();
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(JSON, json))
                .header("X-Client-Version", GameConstant.game_version)
                .header("X-Signature", sign(json, secretKey));
        // Any stored access token is attached, whatever the URL, including login and register
        // calls.
        String token = getAccessToken(ctx);
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        // enqueue runs the request on OkHttp's threads, so callback methods are not on the UI
        // thread.
        client.newCall(request.build()).enqueue(callback);
    }

    private static String sign(String body, String secretKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // %064x left-pads the 256-bit MAC to 64 hex digits; for example, a MAC starting with
            // byte 0x0a prints as "0a…" rather than "a…". Signum 1 keeps a leading byte of 0x80 or
            // more positive.
            return String.format("%064x", new BigInteger(1, mac.doFinal(body.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            // A null secretKey throws inside the try and also ends up here as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Calls url and hands the answer's data, or the error, to answer on the UI thread. */
    private static void call(Activity activity, String url, JSONObject body, BiConsumer<JSONObject, Exception> answer) {
        callAPI(activity, url, body, GameConstant.secret_key, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(() -> answer.accept(null, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Success only when status is JSON true. A missing status counts as false, and
                    // the message (or "" if absent) becomes the error text.
                    Exception error = json.optBoolean("status") ? null : new Exception(json.optString("message"));
                    // data is null when the reply has no data object, and answer receives that
                    // null even on success.
                    activity.runOnUiThread(() -> answer.accept(json.optJSONObject("data"), error));
                } catch (JSONException e) {
                    // An unparseable body goes through onFailure, so answer still gets exactly one
                    // call on the UI thread.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Posts body to url with the game's secret key and answers listener on the UI thread; with
     * saveSession the answer's data replaces the stored session first.
     */
    public static void callServer(Activity activity, String url, JSONObject body, boolean saveSession, IGameListener listener) {
        call(activity, url, body, (data, error) -> {
            if (error != null) {
                listener.onError(error);
                return;
            }
            if (saveSession) {
                // Runs before listener.onSuccess, so the listener reads the new session values.
                saveSession(activity, data);
            }
            listener.onSuccess();
        });
    }

    public static void reportLogin(Context ctx, IGameOauthListener listener) {
        // A user id of 42 is reported as "42", and a missing id as "null".
        listener.onLoginSuccess(String.valueOf(getUserId(ctx)), getUsername(ctx), getAccessToken(ctx),
                Long.valueOf(get(ctx, "expired_at")));
    }

    public static String getAccessToken(Context ctx) {
        return get(ctx, "access_token");
    }

    public static String getTPLAccessToken(Context ctx) {
        return get(ctx, "tpl_access_token");
    }

    /** A random UUID made on the first call and kept. */
    public static String getDeviceID(Context ctx) {
        String id = get(ctx, "device_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            // Stored outside SESSION, so the same id survives logout and session replacement.
            prefs(ctx).edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static String getUsername(Context ctx) {
        return get(ctx, "username");
    }

    public static Integer getUserId(Context ctx) {
        String id = get(ctx, "user_id");
        // Integer.valueOf throws if the stored id is not a decimal integer.
        return id == null ? null : Integer.valueOf(id);
    }

    public static boolean getIsGuest(Context ctx) {
        // parseBoolean(null) is false, so having no session counts as not a guest; only "true",
        // ignoring case, is true.
        return Boolean.parseBoolean(get(ctx, "is_guest"));
    }

    public static String getRefreshToken(Context ctx) {
        return get(ctx, "refresh_token");
    }

    /** A stored code whose expiry lies in the future. */
    public static boolean isSsoCodeValid(Context ctx) {
        String expiry = get(ctx, "sso_expired_at");
        // Compared in whole seconds with a strict greater-than: a stored 1000 is still valid at
        // 999500 ms (999 s) and invalid at 1000000 ms (1000 s).
        return getSsoCode(ctx) != null && expiry != null
                && Long.parseLong(expiry) > System.currentTimeMillis() / 1000;
    }

    public static String getSsoCode(Context ctx) {
        return get(ctx, "sso_code");
    }

    public static void clearSsoCode(Context ctx) {
        prefs(ctx).edit().remove("sso_code").remove("sso_expired_at").apply();
    }

    /**
     * Refreshes the session for a new SSO code. Returns false, and calls nothing, while a refresh
     * is already running.
     */
    public static boolean refreshSsoCode(Context ctx, ISsoCodeListener listener) {
        if (refreshing) {
            return false;
        }
        refreshing = true;
        // A refresh token must be stored, because Map.of rejects a null value.
        JSONObject body = new JSONObject(Map.of("refresh_token", getRefreshToken(ctx)));
        // true, so the refreshed session, including the new sso_code, is stored before onSuccess
        // reads it.
        callServer((Activity) ctx, GameSDK.getUrlRefreshToken(), body, true, new IGameListener() {
            @Override
            public void onSuccess() {
                refreshing = false;
                listener.onSuccess(getSsoCode(ctx));
            }

            @Override
            public void onError(Exception e) {
                refreshing = false;
                listener.onError(e.getMessage());
            }
        });
        return true;
    }

    public static void clearLocalTokens(Context ctx) {
        // Nulls every SESSION key, which removes them; device_id stays.
        saveSession(ctx, null);
    }

    public static void showToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }
}

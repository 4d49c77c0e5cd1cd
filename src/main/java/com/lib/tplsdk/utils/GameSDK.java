/*
 * Static entry point through which a game runs account, web-page and payment flows. sdkInit checks
 * the version, stores the Activity and screen size and fetches remote config; most later calls
 * read that stored Activity, so sdkInit must run first. Account screens are dialogs posted to the
 * UI thread; login and register dialogs are cached per Activity and report through oauthListener,
 * which forwards to whatever listener setupCallback last set. The SSO web views take a single-use
 * code from GameUtils, refresh it with the refresh token when it has expired, and wrap the target
 * in a mobile-sso URL. Payment posts a JSON order to the IAP service and turns the reply into a
 * listener callback on the UI thread.
 */
package com.lib.tplsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lib.tplsdk.R;
import com.lib.tplsdk.inteface.IGameInitListener;
import com.lib.tplsdk.inteface.IGameListener;
import com.lib.tplsdk.inteface.IGameOauthListener;
import com.lib.tplsdk.inteface.IGamePaymentListener;
import com.lib.tplsdk.inteface.ISsoCodeListener;
import com.lib.tplsdk.models.GameItemIAPObject;
import com.lib.tplsdk.models.LinkAccountMode;
import com.lib.tplsdk.screen.oauth.DialogConfirmDelete;
import com.lib.tplsdk.screen.oauth.DialogLinkAccount;
import com.lib.tplsdk.screen.oauth.DialogLogin;
import com.lib.tplsdk.screen.oauth.DialogRegister;
import com.lib.tplsdk.screen.oauth.DialogUtils;
import com.lib.tplsdk.screen.oauth.DialogWebview;
import com.lib.tplsdk.screen.oauth.DialogWelcome;
import com.lib.tplsdk.screen.oauth.LoadingView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every field and method is static, so all callers in the process share one Activity, one pair of
 * cached dialogs and one loading view.
 */
public class GameSDK {
    private final static String TAG = "GameSDK";
    /**
     * The Activity used for every dialog, stored-value read and UI post; it is null until sdkInit
     * succeeds and is replaced by each later sdkInit.
     */
    public static Activity activity;
    /**
     * Defaults to true and changes only through setKeepLoginSession in this class.
     */
    public static boolean keepLoginSession = true;
    /**
     * An unset boolean field, so false until setLoginCancelOutside is called.
     */
    public static boolean loginCancelOutside;
    /**
     * All three flags default to true.
     */
    public static boolean showLinkAccountButton = true, showPlayNowButton = true, showRegisterButton = true;
    /**
     * The game's own listener; while it is null, oauthListener drops every event.
     */
    static IGameOauthListener iTplGameOauthListener;
    /**
     * Created lazily by the showLoading overloads and reset by sdkInit when the Activity changes,
     * so it always belongs to the current Activity.
     */
    private static LoadingView loadingView;

    /**
     * Built on the first showLogin and reused afterwards; sdkInit resets it for a new Activity.
     */
    public static DialogLogin mDialogLogin;
    /**
     * Same lifecycle as mDialogLogin, driven by showRegister.
     */
    public static DialogRegister mDialogRegister;

    /**
     * Initialize the game SDK.
     *
     * @param activity      current Activity
     * @param game_version  Game version, digits only (e.g. "123")
     * @param iGameListener Let receive config message result
     */
    public static void sdkInit(Context activity, String game_version, IGameInitListener iGameListener) {
        // Validation runs before any state changes, so a rejected version such as null or "1.2"
        // leaves activity, the dialogs and the screen size untouched.
        if (!setGameVersion(game_version)) {
            // The listener is optional; with none, a bad version is only logged.
            if (iGameListener != null) {
                iGameListener.onError(new IllegalArgumentException("Game version is required: digits-only like \"123\""));
            }
            return;
        }

        // Dialogs cached for an earlier activity can't be shown in this one, so they are built anew.
        if (GameSDK.activity != activity) {
            mDialogLogin = null;
            mDialogRegister = null;
            loadingView = null;
        }
        // The Context passed in must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        GameSDK.activity = (Activity) activity;
        GameUtils.loadTPLService(activity);
        // Save screen size
        DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
        // Pixel sizes are taken from the display metrics at init time and are not updated after a
        // rotation.
        GameConstant.sizeWidth = displaymetrics.widthPixels;
        GameConstant.sizeHeight = displaymetrics.heightPixels;
        // onSuccess reaches the game only when fetchSdkConfig runs this callback.
        GameUtils.fetchSdkConfig(activity, () -> {
            if (iGameListener != null) {
                iGameListener.onSuccess();
            }
        });
    }

    /**
     * Common callbacks
     *
     * @param iTplGameOauthListener: callback Login/Register success or failed
     */
    public static void setupCallback(IGameOauthListener iTplGameOauthListener) {
        // A new listener also takes effect for dialogs already cached, because they hold
        // oauthListener, which reads this field on each event.
        GameSDK.iTplGameOauthListener = iTplGameOauthListener;
    }

    /**
     * Each of these setters only logs and stores its flag; nothing already on screen is updated.
     */
    public static void setKeepLoginSession(boolean _keepLoginSession) {
        Log.e(TAG, "setKeepLoginSession|" + _keepLoginSession);
        keepLoginSession = _keepLoginSession;
    }

    public static void setLoginCancelOutside(boolean _loginCancelOutside) {
        Log.e(TAG, "setLoginCancelOutside|" + _loginCancelOutside);
        loginCancelOutside = _loginCancelOutside;
    }

    public static void setShowLinkAccountButton(boolean _showLinkAccountButton) {
        Log.e(TAG, "setShowLinkAccountButton|" + _showLinkAccountButton);
        showLinkAccountButton = _showLinkAccountButton;
    }

    public static void setShowPlayNowButton(boolean _showPlayNowButton) {
        Log.e(TAG, "setShowPlayNowButton|" + _showPlayNowButton);
        showPlayNowButton = _showPlayNowButton;
    }

    public static void setShowRegisterButton(boolean _showRegisterButton) {
        Log.e(TAG, "setShowRegisterButton|" + _showRegisterButton);
        showRegisterButton = _showRegisterButton;
    }

    /**
     * Game is required
     *
     * @param gameVersion version game(e.g. 123, 456...)
     */
    public static boolean setGameVersion(String gameVersion) {
        Log.e(TAG, "setGameVersion|" + gameVersion);
        // matches needs the whole string to be digits, so "123" and "007" pass while "", "1.2",
        // "v1" and null fail; Java's \d matches only 0-9 by default.
        if (gameVersion == null || !gameVersion.matches("\\d+")) {
            Log.e(TAG, "setGameVersion rejected: expected digits-only like \"123\"");
            return false;
        }
        // The version is stored only after it has passed the check.
        GameConstant.game_version = gameVersion;
        return true;
    }

    public static boolean isUserLoggedIn() {
        // Returns false rather than failing when sdkInit has not run.
        if (activity == null) {
            Log.e(TAG, "Main SDK context is NULL. Are you missing call configure?");
            return false;
        }
        String accessToken = GameUtils.getAccessToken(activity);
        // Logged in means a non-empty stored access token; this method makes no expiry check.
        return accessToken != null && !accessToken.isEmpty();
    }

    public static void logout() {
        // The game receives onLogout(true) only if callLogout runs this callback and a listener
        // has been set.
        DialogUtils.callLogout(activity, () -> {
            if (iTplGameOauthListener != null) {
                iTplGameOauthListener.onLogout(true);
            }
        });
    }

    /**
     * Show Login Form
     */
    public static void showLogin() {
        // Needs activity to be set by sdkInit; the dialog is built and shown on the UI thread.
        activity.runOnUiThread(() -> {
            // The dialog is built once and reused. It reports through oauthListener, so it follows
            // later setupCallback changes.
            if (GameSDK.mDialogLogin == null) {
                GameSDK.mDialogLogin = new DialogLogin(activity, oauthListener);
            }
            GameSDK.mDialogLogin.showDialog();
        });
    }

    /**
     * Show Register Form
     */
    public static void showRegister() {
        activity.runOnUiThread(() -> {
            // Uses the same caching rule as showLogin: one dialog per Activity, reset by sdkInit.
            if (GameSDK.mDialogRegister == null) {
                GameSDK.mDialogRegister = new DialogRegister(activity, oauthListener);
            }
            GameSDK.mDialogRegister.showDialog();
        });
    }

    /**
     * Show Delete Account Form
     */
    public static void deleteAccount(IGameListener iGameListener, boolean confirmFacebook) {
        activity.runOnUiThread(() -> {
            // A new confirmation dialog is built on each call, and confirmFacebook is passed to it
            // unchanged.
            DialogConfirmDelete dialog = new DialogConfirmDelete(activity, iGameListener, confirmFacebook);
            dialog.showDialog();
        });
    }

    /**
     * Show linkAccount Form
     */
    public static void linkAccount(IGameListener iGameListener, LinkAccountMode linkAccountMode) {
        activity.runOnUiThread(() -> {
            // Guest status is read on the UI thread when the call runs; a non-guest gets onError
            // and no dialog, so iGameListener must not be null here.
            if (isGuest()) {
                // The dialog receives oauthListener for login events and iGameListener for the
                // link result.
                DialogLinkAccount dialogLink = new DialogLinkAccount(activity, oauthListener, iGameListener, linkAccountMode);
                dialogLink.showDialog();
            } else {
                iGameListener.onError(new Exception("User is not guest"));
            }
        });
    }

    /**
     * After logging in successfully, call it to display the welcome screen.
     * <p>
     * (Optional, can be ignored)
     *
     * @param userName name of the user to welcome
     */
    public static void showWelcome(String userName) {
        // Does nothing before sdkInit.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                DialogWelcome dialogWelcome = new DialogWelcome(activity, userName);
                dialogWelcome.show();
            });
        }
    }

    public static void showWelcome() {
        // Welcomes the name that GameUtils has stored for the current session.
        showWelcome(getUserName());
    }

    /**
     * Get access token.
     */
    public static String getAccessToken() {
        // This getter and the ones below delegate to GameUtils with the stored Activity and add no
        // checks of their own.
        return GameUtils.getAccessToken(activity);
    }

    /**
     * Get the platform access token.
     */
    public static String getTPLAccessToken() {
        return GameUtils.getTPLAccessToken(activity);
    }

    /**
     * Get access device ID
     */
    public static String getDeviceId() {
        return GameUtils.getDeviceID(activity);
    }

    public static String getUserName() {
        return GameUtils.getUsername(activity);
    }

    public static Integer getUserId() {
        return GameUtils.getUserId(activity);
    }

    public static boolean isGuest() {
        return GameUtils.getIsGuest(activity);
    }

    /**
     * Show progress bar
     */
    public static void showLoading() {
        // Does nothing before sdkInit.
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // One LoadingView is reused, and the isShowing check stops repeated calls from
                // showing it twice.
                if (loadingView == null) {
                    loadingView = LoadingView.getInstance(activity);
                }
                if (!loadingView.isShowing()) {
                    loadingView.show();
                }
            });
        }
    }

    public static void hideLoading() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Dismisses the view only when it is showing and keeps the instance for the next
                // showLoading.
                if (loadingView != null && loadingView.isShowing()) {
                    loadingView.dismiss();
                }
            });
        }
    }

    public static void showLoading(String text) {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (loadingView == null) {
                    loadingView = LoadingView.getInstance(activity);
                }
                // The text is set even when the view is already showing, so a second call changes
                // the message in place.
                loadingView.setLoadingText(text);
                if (!loadingView.isShowing()) {
                    loadingView.show();
                }
            });
        }
    }

    /**
     * This function is used to open webview to custom url
     */
    public static void showWebView(String url) {
        // Unlike the SSO variants, this builds and shows the dialog on the calling thread and
        // opens the URL as given, so it must be called from the UI thread.
        DialogWebview dialogWebview = new DialogWebview(activity, 99);
        dialogWebview.setUrl(url);
        dialogWebview.show();
    }

    /**
     * Show payment webview with SSO authentication
     */
    public static void showWebViewPayment() {
        String base = getPaymentBaseUrl();
        String gameCode = GameConstant.game_code;

        // Build target URL with game_id param
        String targetUrl = base;
        // Example: game_code "abc" gives base + "?game_id=abc"; with no game code the bare base is
        // used. The code is appended without URL encoding.
        if (gameCode != null && !gameCode.isEmpty()) {
            targetUrl = targetUrl + "?game_id=" + gameCode;
        }

        Log.d(TAG, "showWebViewPayment|" + targetUrl);
        showWebViewWithSso(targetUrl);
    }

    /**
     * Show support webview with SSO authentication
     */
    public static void showWebViewSupport() {
        String targetUrl = getSupportBaseUrl();
        showWebViewWithSso(targetUrl);
    }

    /**
     * Show ID webview with SSO authentication
     */
    public static void showWebViewID() {
        // The target is the SSO base itself, so the mobile-sso wrapper and the page it redirects
        // to sit on the same host.
        String targetUrl = getSsoBaseUrl();
        showWebViewWithSso(targetUrl);
    }

    /**
     * Generic method to show webview with SSO authentication. Checks SSO validity, refreshes if needed, wraps URL with
     * /mobile-sso.
     */
    public static void showWebViewWithSso(String targetUrl) {
        // Both guards only log, and no web view opens.
        if (activity == null) {
            Log.e(TAG, "Activity is null. Please initialize SDK first.");
            return;
        }
        if (targetUrl == null || targetUrl.isEmpty()) {
            Log.e(TAG, "showWebViewWithSso: targetUrl is empty.");
            return;
        }

        // The stored code is single use: both the valid path and the refresh path clear it before
        // the page opens, so the next web view must get or refresh another.
        boolean ssoValid = GameUtils.isSsoCodeValid(activity);
        Log.d(TAG, "showWebViewWithSso|target=" + targetUrl + "|ssoValid=" + ssoValid);

        if (ssoValid) {
            String ssoCode = GameUtils.getSsoCode(activity);
            GameUtils.clearSsoCode(activity);
            String mobileSsoUrl = buildMobileSsoUrl(ssoCode, targetUrl);
            openWebViewOnUiThread(mobileSsoUrl);
        } else {
            // SSO expired — try refresh
            String refreshToken = GameUtils.getRefreshToken(activity);
            if (refreshToken != null && !refreshToken.isEmpty()) {
                // The loading view covers the refresh request and is hidden in both callbacks
                // below.
                showLoading(activity.getString(R.string.sso_processing));
                boolean started = GameUtils.refreshSsoCode(activity, new ISsoCodeListener() {
                    @Override
                    public void onSuccess(String newSsoCode) {
                        hideLoading();
                        // Clears the refreshed code from storage as it is used, which keeps it
                        // single use.
                        GameUtils.clearSsoCode(activity);
                        String mobileSsoUrl = buildMobileSsoUrl(newSsoCode, targetUrl);
                        openWebViewOnUiThread(mobileSsoUrl);
                    }

                    @Override
                    public void onError(String error) {
                        hideLoading();
                        Log.e(TAG, "showWebViewWithSso refresh failed: " + error);
                        GameUtils.showToast(activity, activity.getString(R.string.session_expired));
                        // A failed refresh ends the session: a toast is shown, local tokens are
                        // wiped, and no page opens.
                        GameUtils.clearLocalTokens(activity);
                    }
                });
                // false means no refresh was started, so the spinner is hidden here instead of in
                // a callback.
                if (!started) {
                    hideLoading();
                }
            } else {
                // No refresh token — cannot attach SSO; just open target URL directly
                openWebViewOnUiThread(targetUrl);
            }
        }
    }

    /**
     * Request SSO code with automatic refresh if needed. Provides callback-based API for getting SSO codes.
     */
    public static void getSsoCode(ISsoCodeListener listener) {
        // With no listener there is nobody to report to, so the call does nothing.
        if (listener == null) {
            return;
        }
        if (activity == null) {
            Log.e(TAG, "Activity is null. Please initialize SDK first.");
            listener.onError("Activity is null. Please initialize SDK first.");
            return;
        }

        // Follows the same single-use rule as showWebViewWithSso; a valid code is cleared and then
        // delivered on the UI thread.
        if (GameUtils.isSsoCodeValid(activity)) {
            String ssoCode = GameUtils.getSsoCode(activity);
            GameUtils.clearSsoCode(activity);
            activity.runOnUiThread(() -> listener.onSuccess(ssoCode));
            return;
        }

        String refreshToken = GameUtils.getRefreshToken(activity);
        if (refreshToken == null || refreshToken.isEmpty()) {
            // Without a refresh token the code cannot be renewed, so this is reported with the
            // session-expired string.
            activity.runOnUiThread(() -> listener.onError(activity.getString(R.string.session_expired)));
            return;
        }

        // These callbacks forward without posting to the UI thread, so they arrive on whatever
        // thread refreshSsoCode uses.
        boolean started = GameUtils.refreshSsoCode(activity, new ISsoCodeListener() {
            @Override
            public void onSuccess(String ssoCode) {
                GameUtils.clearSsoCode(activity);
                listener.onSuccess(ssoCode);
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
        if (!started) {
            // A false result from refreshSsoCode is reported as a refresh already in progress.
            activity.runOnUiThread(() -> listener.onError("SSO refresh already in progress"));
        }
    }

    /**
     * Build the /mobile-sso URL: {sso_base}/mobile-sso?sso_code={code}&redirect=encoded(/redirect?url=encoded
     * ({target}))
     */
    private static String buildMobileSsoUrl(String ssoCode, String targetUrl) {
        try {
            // The target is encoded twice, once inside the redirect path and again as the redirect
            // parameter. Example: "a?b=1" becomes "a%3Fb%3D1", and the redirect value becomes
            // "%2Fredirect%3Furl%3Da%253Fb%253D1".
            String encodedTargetUrl = URLEncoder.encode(targetUrl, "UTF-8");
            String redirectPath = "/redirect?url=" + encodedTargetUrl;
            String encodedRedirect = URLEncoder.encode(redirectPath, "UTF-8");
            // The SSO code is encoded too, so reserved characters in it cannot break the query
            // string.
            return getSsoBaseUrl() + "/mobile-sso?sso_code=" + URLEncoder.encode(ssoCode, "UTF-8") + "&redirect=" + encodedRedirect;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "buildMobileSsoUrl encode error: " + e.getMessage());
            // Falls back to the unwrapped target; UTF-8 is a charset that every Java platform must
            // support.
            return targetUrl;
        }
    }

    private static void openWebViewOnUiThread(String url) {
        // The regex masks everything from sso_code= up to the next '&', so the log shows the
        // redirect but not the code.
        Log.d(TAG, "openWebView|" + url.replaceAll("sso_code=[^&]+", "sso_code=***"));
        activity.runOnUiThread(() -> {
            // A new web view dialog is built on each call, on the UI thread.
            DialogWebview dialogWebview = new DialogWebview(activity, 99);
            dialogWebview.setUrl(url);
            dialogWebview.show();
        });
    }

    /**
     * Process payment through the IAP server
     *
     * @param gameItemIAPObject
     * @param paymentListener
     */
    public static void payment(GameItemIAPObject gameItemIAPObject, IGamePaymentListener paymentListener) {
        // Both guards report on the calling thread, while every later result comes on the UI
        // thread.
        if (activity == null) {
            Log.e(TAG, "Activity is null. Please initialize SDK first.");
            if (paymentListener != null) {
                paymentListener.onPaymentError("Activity is null. Please initialize SDK first.");
            }
            return;
        }

        if (gameItemIAPObject == null) {
            Log.e(TAG, "GameItemIAPObject is null.");
            if (paymentListener != null) {
                paymentListener.onPaymentError("GameItemIAPObject is null.");
            }
            return;
        }

        // Execute payment on UI thread
        activity.runOnUiThread(() -> {
            // The request body is built and the loading view shown on the UI thread; the network
            // call is handed to GameUtils.callAPI along with the secret key.
            Log.d(TAG, "Starting payment process for product: " + gameItemIAPObject.getProductCode());

            // Show loading indicator
            showLoading(activity.getString(R.string.processing_payment));

            try {
                // Create JSON request body
                JSONObject requestBody = new JSONObject();
                // With Android's org.json, put with a null value removes the key, so null fields
                // are left out of the body instead of being sent as null.
                requestBody.put("character_name", gameItemIAPObject.getCharacterName());
                requestBody.put("game_code", GameConstant.game_code);
                requestBody.put("is_review", gameItemIAPObject.getIsReview());
                requestBody.put("order_id", gameItemIAPObject.getOrderId());
                requestBody.put("platform", "android");
                requestBody.put("product_code", gameItemIAPObject.getProductCode());
                requestBody.put("receipt_data", gameItemIAPObject.getReceiptData());
                requestBody.put("server_code", gameItemIAPObject.getServerCode());
                // Username and user id come from the stored session, not from the item object.
                requestBody.put("username", GameUtils.getUsername(activity));
                requestBody.put("user_id", GameUtils.getUserId(activity));
                requestBody.put("client_version", gameItemIAPObject.getClient_version());

                // Call payment API through the IAP server
                GameUtils.callAPI(activity, getUrlPayment(), requestBody, GameConstant.secret_key, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        activity.runOnUiThread(() -> {
                            hideLoading();
                            Log.e(TAG, "Payment API call failed", e);
                            if (paymentListener != null) {
                                // Example: a timeout reaches the game as "Network error: "
                                // followed by the exception message.
                                paymentListener.onPaymentError("Network error: " + e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read, and so closed, here off the main thread, whatever the
                        // status; a failed read is a network error.
                        final String responseBody;
                        try {
                            responseBody = response.body() != null ? response.body().string() : "";
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            hideLoading();

                            // isSuccessful covers HTTP 200 to 299; any other status goes to the
                            // else branch and the body is not parsed.
                            if (response.isSuccessful()) {
                                try {
                                    Log.d(TAG, "Payment API response: " + responseBody);

                                    JSONObject jsonResponse = new JSONObject(responseBody);
                                    // Missing fields fall back to "" and false, so a reply without
                                    // code or status counts as a failed payment.
                                    String code = jsonResponse.optString("code", "");
                                    String message = jsonResponse.optString("message", "");
                                    boolean status = jsonResponse.optBoolean("status", false);

                                    // Check if payment is successful
                                    if ("SUCCESS".equals(code) && status) {
                                        // Reached only when code is exactly "SUCCESS"
                                        // (case-sensitive) and status is true; an HTTP 200 alone
                                        // is not enough.
                                        Log.d(TAG, "Payment successful for product: " + gameItemIAPObject.getProductCode());

                                        // Extract transaction details if available
                                        String transactionId = "";
                                        if (jsonResponse.has("data")) {
                                            JSONObject data = jsonResponse.optJSONObject("data");
                                            if (data != null) {
                                                transactionId = data.optString("transaction_id", "");
                                            }
                                        }

                                        // Example: message "OK" with transaction_id "T1" gives "OK
                                        // (Transaction ID: T1)"; without a transaction id the
                                        // message is passed on unchanged.
                                        String successMessage = message;
                                        if (!transactionId.isEmpty()) {
                                            successMessage += " (Transaction ID: " + transactionId + ")";
                                        }

                                        if (paymentListener != null) {
                                            paymentListener.onPaymentSuccess(successMessage);
                                        }
                                    } else {
                                        // Payment failed
                                        Log.e(TAG, "Payment failed: " + message);
                                        if (paymentListener != null) {
                                            // The server's message is passed on as is and may be
                                            // empty.
                                            paymentListener.onPaymentError(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A body that is not JSON, such as an HTML error page, lands
                                    // here and produces a generic message.
                                    Log.e(TAG, "Error parsing payment response", e);
                                    if (paymentListener != null) {
                                        paymentListener.onPaymentError("Error processing payment response");
                                    }
                                }
                            } else {
                                // Handle error response
                                Log.e(TAG, "Payment API error: " + response.code());
                                if (paymentListener != null) {
                                    // Example: HTTP 500 is reported as "Payment failed with code:
                                    // 500".
                                    paymentListener.onPaymentError("Payment failed with code: " + response.code());
                                }
                            }
                        });
                    }
                });

            } catch (Exception e) {
                // Reached if building the JSON or starting the call throws; the loading view shown
                // above is hidden here.
                hideLoading();
                Log.e(TAG, "Error preparing payment request", e);
                if (paymentListener != null) {
                    paymentListener.onPaymentError("Error preparing payment: " + e.getMessage());
                }
            }
        });
    }

    /**
     * A fixed relay handed to the dialogs; each event reads iTplGameOauthListener at that moment,
     * so events that arrive while no listener is set are dropped.
     */
    static IGameOauthListener oauthListener = new IGameOauthListener() {
        @Override
        public void onLoginSuccess(String id, String userName, String token, Long expiresAt) {
            if (iTplGameOauthListener != null) {
                iTplGameOauthListener.onLoginSuccess(id, userName, token, expiresAt);
            }
        }

        @Override
        public void onLogout(boolean isSuccess) {
            if (iTplGameOauthListener != null) {
                iTplGameOauthListener.onLogout(isSuccess);
            }
        }

        @Override
        public void onError(String error) {
            if (iTplGameOauthListener != null) {
                iTplGameOauthListener.onError(error);
            }
        }
    };

    /* ******************* PRIVATE API URL ******************* */

    public static String getUrlRefreshToken() {
        // Endpoint getters join a path onto GameConstant.apiBaseUrl at call time, so they follow
        // any change to the base; a null base yields a string starting with "null".
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/refresh-token";
    }

    /**
     * Derives a sibling host from the OAuth base for non-production environments and otherwise
     * returns the production default it is given.
     */
    private static String mapDevHost(String pubSubDomain, String prodDefault) {
        String base = GameConstant.apiBaseUrl;
        if (base != null
                && !base.equals("https://oauth.gamehub.example")
                && base.startsWith("https://oauth.")) {
            // replaceFirst takes a regex, hence the escaped dot; only the leading "oauth." label
            // changes, so an oauth.staging host becomes id.staging or payment.staging with the
            // rest of the URL kept.
            return base.replaceFirst("https://oauth\\.", "https://" + pubSubDomain + ".");
        }
        // A null base, the production OAuth base, or any base without the oauth prefix gets the
        // fixed default.
        return prodDefault;
    }

    /**
     * Treats null and "" alike as not configured.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static String getSsoBaseUrl() {
        // Precedence: an environment override first, then the host mapped from the OAuth base,
        // then the production default.
        if (notEmpty(GameConstant.environmentSsoUrl)) {
            return GameConstant.environmentSsoUrl;
        }
        return mapDevHost("id", "https://id.gamehub.example");
    }

    public static String getPaymentBaseUrl() {
        if (notEmpty(GameConstant.environmentPaymentUrl)) {
            return GameConstant.environmentPaymentUrl;
        }
        return mapDevHost("payment", "https://pay.gamehub.example");
    }

    public static String getSupportBaseUrl() {
        if (notEmpty(GameConstant.environmentSupportUrl)) {
            return GameConstant.environmentSupportUrl;
        }
        // Support has no mapped host, only an override or this fixed default.
        return "https://support.gamehub.example";
    }

    /**
     * Login and the OAuth endpoints that follow share the /oauth/v1/sdk prefix on the same base.
     */
    public static String getUrlLogin() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/login";
    }

    public static String getUrlLogout() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/logout";
    }

    public static String getUrlQuickPlay() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/quickplay";
    }

    public static String getUrlRegister() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/register";
    }

    public static String getUrlSendOtp() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/phone/send-otp";
    }

    public static String getUrlSdkConfig() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/config";
    }

    public static String getUrlLoginByAccessToken() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/token";
    }

    public static String getUrlDeleteAccount() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/delete-account";
    }

    public static String getUrlLinkAccount() {
        return GameConstant.apiBaseUrl + "/oauth/v1/sdk/link-account";
    }

    /**
     * Only this getter builds on iapBaseUrl, so payments can point at a different host than the
     * OAuth endpoints.
     */
    public static String getUrlPayment() {
        // Use the IAP service URL for payment API
        return GameConstant.iapBaseUrl + "/sdk/v1/payment";
    }
}

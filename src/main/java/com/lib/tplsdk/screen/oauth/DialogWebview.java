package com.lib.tplsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A full-size WebView that loads the URL set with setUrl when the dialog is shown.
 */
public class DialogWebview extends Dialog {
    private final WebView webView;
    private String url;

    /** @param type a type code; this view has one kind only, so it is not used */
    public DialogWebview(Activity activity, int type) {
        super(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages and their redirects stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.loadUrl(url);
    }
}

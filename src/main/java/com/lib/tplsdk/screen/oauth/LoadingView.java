/*
 * A spinner dialog whose only changeable part is the label found by tpl_loading_text.
 */
package com.lib.tplsdk.screen.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.lib.tplsdk.R;

/**
 * A dialog with a spinner and a text.
 */
public class LoadingView extends Dialog {
    private final TextView text;

    private LoadingView(Activity activity) {
        super(activity);
        setContentView(R.layout.tpl_loading);
        text = findViewById(R.id.tpl_loading_text);
    }

    /**
     * Despite the name, every call builds a new dialog; nothing is cached or shared.
     */
    public static LoadingView getInstance(Activity activity) {
        return new LoadingView(activity);
    }

    public void setLoadingText(String text) {
        this.text.setText(text);
    }
}

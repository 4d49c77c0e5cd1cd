package com.pelvidor.release;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Asks whether to download the game's data. The answer goes to native code as callback(true) for
 * Download and callback(false) for Later, queued on the GL view, and the dialog closes.
 */
public class DownloadDialog extends Dialog {
    private final Cocos2dxGLSurfaceView glView;

    public DownloadDialog(Context context, Cocos2dxGLSurfaceView glView) {
        super(context);
        this.glView = glView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        findViewById(R.id.btn_download).setOnClickListener(v -> answer(true));
        findViewById(R.id.btn_later).setOnClickListener(v -> answer(false));
    }

    private void answer(boolean download) {
        glView.queueEvent(() -> pelvidor.callback(download));
        dismiss();
    }
}

/*
 * Stand-in for the Cocos2d-x engine's helper: the current activity and the safe insets of its
 * display cut-out.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.DisplayCutout;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * {top, left, right, bottom} of the display cut-out, zeros when there is none.
     */
    public static int[] getSafeInsets() {
        DisplayCutout cutout = sActivity.getWindowManager().getDefaultDisplay().getCutout();
        if (cutout == null) {
            return new int[]{0, 0, 0, 0};
        }
        return new int[]{cutout.getSafeInsetTop(), cutout.getSafeInsetLeft(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()};
    }
}

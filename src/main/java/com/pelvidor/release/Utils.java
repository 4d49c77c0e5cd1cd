package com.pelvidor.release;

import android.content.Context;
import android.os.Environment;

public class Utils {
    /**
     * The folder named after the package under external storage, where the game keeps its data.
     */
    public static String getRootDirPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName();
    }
}

package com.mivorio.dev605259.app891864;

import android.content.Context;

/** The app's name, for texts that have nothing better to name. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string id from getDefaultId, or, for 0, the app's label as the system has it. */
    public static String getLabel(Context context, int id) {
        return ((id != 0) ? context.getText(id) : context.getApplicationInfo().loadLabel(context.getPackageManager())).toString();
    }
}

package com.zensarel.KissFM.Appleton;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
final class AppTitles {
    private AppTitles() {}

    /**
     * The label of the screen at index, or the app's label when there is none.
     */
    static String nameAt(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                String packageName = context.getPackageName();
                ComponentName component = new ComponentName(packageName, packageName + "." + classes[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app: fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}

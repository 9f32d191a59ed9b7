/*
 * Small Activity helpers: one returns a StringBuilder that already starts with the given prefix,
 * and the other resolves a colour resource once and sets it on both the window's status bar and a
 * toolbar.
 */
package app.util;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class ResourceHelper {

    public static StringBuilder newStampBuilder(String prefix) {
        return new StringBuilder(prefix);
    }

    /**
     * Gives the status bar and the toolbar the same colour resource.
     */
    public static void setStatusBarColor(Activity activity, int colorRes, Toolbar toolbar) {
        int color = ContextCompat.getColor(activity, colorRes);
        activity.getWindow().setStatusBarColor(color);
        toolbar.setBackgroundColor(color);
    }
}

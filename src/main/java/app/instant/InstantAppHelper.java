package app.instant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class InstantAppHelper {

    /**
     * The platform knows instant apps from API 26 on; below that every app is installed.
     */
    public static boolean isInstantApp(Context context) {
        // The API 26 check comes first, so isInstantApp is never called on platforms that lack it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
    }

    /**
     * Hands the work to the installed app: starts the intent for a result under requestCode, with
     * the referrer named on the intent.
     */
    public static void startInstantApp(Activity activity, Intent intent, int requestCode, String referrer) {
        // The extra is put before the start, so the started activity receives the referrer with
        // the intent.
        intent.putExtra(Intent.EXTRA_REFERRER_NAME, referrer);
        activity.startActivityForResult(intent, requestCode);
    }
}

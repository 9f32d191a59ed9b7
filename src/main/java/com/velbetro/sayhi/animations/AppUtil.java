/*
 * Static helpers for activities. They encode bitmap frame lists to GIF and either share them
 * through a FileProvider URI or save them to public storage followed by a media scan. They also
 * set slide transitions that mirror in right-to-left layouts, dim windows, and query the display
 * and network. One progress dialog reference is shared by all callers: showWaitingDialog sets it
 * and dismissWaitingDialog clears it, and the share and save paths dismiss it when they finish or
 * fail.
 */
package com.velbetro.sayhi.animations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.sayhi.plugin.rabbit.R;

import app.animation.GifEncoder;
import app.instant.InstantAppHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppUtil {

    /**
     * A cached pool creates threads on demand and reuses idle ones, so the number of concurrent
     * tasks is not capped.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Encodes before recycling, because a recycled bitmap can no longer be read. After the call
     * the caller's list is empty. Returns null if the write fails.
     */
    public static Uri shareGif(Context context, List<Bitmap> frameList) {

        byte[] bytes = GifEncoder.encode(frameList);
        for (Bitmap bmp : frameList) {
            bmp.recycle();
        }
        frameList.clear();
        String auth = context.getPackageName() + ".fileprovider";
        File cacheDir = new File(context.getCacheDir(), "share_cache");
        cacheDir.mkdirs();

        // The name is fixed, so each share overwrites the GIF from the previous one.
        final File file = new File(cacheDir, "tmp.gif");
        final Uri sharedUri = FileProvider.getUriForFile(context, auth, file);

        try (BufferedOutputStream bos = new BufferedOutputStream(
                    context.getContentResolver().openOutputStream(sharedUri))) {
            bos.write(bytes);
            return sharedUri;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Frames are consumed as in shareGif. The file is written only when external storage is
     * mounted; otherwise nothing is written, the callback never fires and the waiting dialog is
     * left open. After writing, the media scan reports to ScanListener, which handles the saved
     * toast.
     */
    public static void saveGif(
            final Activity activity,
            final List<Bitmap> frameList,
            final File file,
            final SaveCallback callback) {
        byte[] bytes = GifEncoder.encode(frameList);
        for (Bitmap bmp : frameList) {
            bmp.recycle();
        }
        frameList.clear();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bos.write(bytes);
                String MIME = "image/gif";
                String[] mimeTypes = null;
                if (!TextUtils.isEmpty(MIME)) {
                    mimeTypes = new String[]{MIME};
                }
                MediaScannerConnection.scanFile(
                        activity,
                        new String[]{file.getAbsolutePath()},
                        mimeTypes,
                        new ScanListener(callback));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                activity.runOnUiThread(AppUtil::dismissWaitingDialog);
            } catch (IOException e) {
                e.printStackTrace();
                activity.runOnUiThread(AppUtil::dismissWaitingDialog);
            }
        }
    }

    /**
     * Returns a file in a folder named after the app inside the public pictures directory.
     *
     * @param context  The context to get the application name from.
     * @param fileName The name of the file for which to get the picture path.
     * @return The file, or null if the folder could not be created.
     */
    public static File getPictureFile(Context context, String fileName) {
        File baseDir;

        baseDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                , context.getString(R.string.app_name));

        // An existing folder is reused, and null is returned only when mkdirs fails.
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                return null;
            }
        }
        return new File(baseDir, fileName);
    }

    /**
     * Skipped for instant apps. Forward navigation enters from the right in left-to-right layouts
     * and from the left in right-to-left ones, the opposite of AnimHelper.finishWithTransition.
     */
    public static void overrideTransition(Activity activity) {
        if (InstantAppHelper.isInstantApp(activity)) return;
        int animIn;
        int animOut;
        if (isRtl(activity)) {
            animIn = R.anim.slide_in_left;
            animOut = R.anim.slide_out_right;

        } else {
            animIn = R.anim.slide_in_right;
            animOut = R.anim.slide_out_left;
        }
        activity.overridePendingTransition(
                animIn,
                animOut);
    }


    /**
     * dimAmount ranges from 0 (no dimming) to 1 (fully dark), and FLAG_DIM_BEHIND is what makes it
     * take effect. setAttributes commits the dim together with the dialog window animation.
     */
    public static void setDimAmount(Activity parent, float dimAmount) {
        Window window = parent.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = dimAmount;
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        windowParams = window.getAttributes();
        windowParams.windowAnimations = android.R.style.Animation_Dialog;
        window.setAttributes(windowParams);

    }


    /**
     * Only one reference is held, so a second showWaitingDialog replaces it without dismissing the
     * earlier dialog, and only the newest one can be closed through dismissWaitingDialog.
     */
    private static ProgressDialog waitingDialog;

    /**
     * Failures are logged rather than thrown, and they leave waitingDialog unchanged.
     */
    public static void showWaitingDialog(Activity parent, int strResourceId) {
        try {

            waitingDialog = ProgressDialog.show(
                    parent,
                    parent.getString(strResourceId),
                    parent.getString(R.string.please_wait)
            );
            waitingDialog.show();
        } catch (Exception e) {
            Log.e("Util", "ERROR in showWaitingDialog!!", e);
        }
    }

    /**
     * If a regular file occupies the path, it is deleted before the directory is made. mkdir
     * creates only the last level, so the parent must already exist. Errors are logged.
     */
    public static void createDirIfNecessary(String dir) {
        try {
            File file = new File(dir);
            if (!file.exists() || !file.isDirectory()) {
                if (file.exists()) {
                    file.delete();
                }
                file.mkdir();
            }
        } catch (Exception e) {
            Log.e("Util", "ERROR in _createDirIfNecessary!!!!!!");
        }
    }


    /**
     * Returns true only when a held dialog was dismissed. The reference is then cleared, so a
     * repeated call returns false. If dismiss throws, the reference stays and the result is false.
     */
    public static boolean dismissWaitingDialog() {
        try {
            if (waitingDialog != null) {
                waitingDialog.dismiss();
                waitingDialog = null;
                return true;
            }
        } catch (Exception e) {
            Log.e("Util", "ERROR in dismissWaitingDialog", e);
        }
        return false;
    }


    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Appends the caller's package name as the referrer's utm_source value; the "%3D" is an
     * already URL-encoded '='.
     */
    public static String getShareUrl(Activity activity) {
        return new StringBuilder("https://play.google.com/store/apps/details?id=com.example.chatapp&referrer=utm_source%3D")
                .append(activity.getPackageName()).toString();
    }


    /**
     * Layout direction appeared in API 17, so on API 16 and below this always reports
     * left-to-right.
     */
    public static boolean isRtl(Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) return false;
        return context.getResources().getConfiguration()
                .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * ScanListener casts any non-null callback to AnimListActivity.AnimAdapter.SaveCallbackHolder,
     * so other implementations would fail that cast once a scan returns a URI.
     */
    public interface SaveCallback {
    }

    /**
     * Full display width in pixels. ExploreActivity divides it by three to size its grid cells.
     */
    public static int getDisplayWidth(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }


}

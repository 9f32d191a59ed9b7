/*
 * Closes an activity with a slide animation that follows the layout direction, and fetches whole
 * response bodies over HTTP for keys of the form prefix_rest. downloadByKey splits the key at its
 * first underscore, picks one of the two base URLs in AnimPaths by the prefix, and passes the
 * joined URL to download, which reads the entire body into memory. downloadByKey turns an unknown
 * prefix, an Exception or an AssertionError into null, while download closes its connection and
 * rethrows.
 */
package com.velbetro.sayhi.animations;

import android.app.Activity;
import android.os.Build;

import com.sayhi.plugin.rabbit.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;

public final class AnimHelper {
    /**
     * Finishes first and only then sets the pending transition, since overridePendingTransition
     * applies to the finish just requested. In right-to-left layouts the closing slide enters from
     * the right and leaves to the left, and the reverse otherwise, mirroring
     * AppUtil.overrideTransition.
     */
    public static void finishWithTransition(Activity activity) {
        int animIn;
        int animOut;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.finish();
        } else {
            activity.finishAfterTransition();
        }
        if (AppUtil.isRtl(activity)) {
            animIn = R.anim.slide_in_right;
            animOut = R.anim.slide_out_left;
        } else {
            animIn = R.anim.slide_in_left;
            animOut = R.anim.slide_out_right;
        }
        activity.overridePendingTransition(animIn, animOut);
    }

    /**
     * Example: "pluginroid_a_b.png" has its first underscore at index 10, giving parts
     * "pluginroid" and "a_b.png", so the URL is pluginroidBaseUrl + "a_b.png". Later underscores
     * stay in the second part.
     */
    public static byte[] downloadByKey(String key) {
        if (key == null) {
            return null;
        }
        // Rejects null, a missing underscore, and an underscore at index 0 (an empty prefix), so
        // parts is always set below.
        if (key.indexOf("_") <= 0) {
            return null;
        }
        String[] parts = null;
        int k = key.indexOf("_");
        if (k != -1) {
            parts = new String[2];
            parts[0] = key.substring(0, k);
            parts[1] = key.substring(k + 1);
        }
        try {
            if (parts[0].equals("pluginroid")) {
                return download(AnimPaths.pluginroidBaseUrl + parts[1]);
            } else if (parts[0].equals("hi-plugin")) {
                return download(AnimPaths.hiPluginBaseUrl + parts[1]);
            }
        } catch (AssertionError  e2) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Uses 10-second connect and read timeouts and follows redirects. The body is read one byte at
     * a time through an 8190-byte buffer into a ByteArrayBuffer that starts at capacity 50 and
     * grows as bytes arrive.
     */
    public static byte[] download(String urlString) throws IOException {
        InputStream is = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setDoInput(true);
            is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 8190);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            while (true) {
                int n = bis.read();
                if (n != -1) {
                    baf.append((byte) n);
                } else {
                    byte[] byteArray = baf.toByteArray();
                    try {
                        bis.close();
                    } catch (Exception e) {
                    }
                    // An empty body returns null rather than a zero-length array, so callers get
                    // the same result as for an unknown key.
                    if (byteArray == null || byteArray.length <= 0) {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            urlConnection.disconnect();
                        } catch (Exception e2) {
                        }
                        return null;
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                        urlConnection.disconnect();
                    } catch (Exception e3) {
                    }
                    return byteArray;
                }
            }
        } catch (Throwable e4) {
            // release the connection, then pass the failure on to the caller
            try {
                if (is != null) {
                    is.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e5) {
            }
            // Rethrowing the caught Throwable compiles under the declared IOException because e4
            // is never reassigned, so Java's precise rethrow limits it to what the try block can
            // throw.
            throw e4;
        }
    }
}

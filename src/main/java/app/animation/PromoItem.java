/*
 * Describes one promoted app parsed from JSON, loads its icon into an ImageView, and opens it when
 * chosen. Icon loading tries the shared bitmap cache, then a private file, then a background
 * download that writes the file, caches the bitmap and posts it to the UI thread. Opening finishes
 * the activity for this app's own entry, launches the package if installed, and otherwise goes to
 * a fallback URL or store page. The cache is keyed by package name while files are named from the
 * image key.
 */
package app.animation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;

import com.velbetro.sayhi.animations.AnimHelper;
import com.velbetro.sayhi.animations.AppUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class PromoItem {

	private final String packageName;
	final private String imageKey;
	private final String name;
	private final boolean useDirectLaunch;
	public String fallbackUrl;

	public void loadIcon(final Activity activity, final ImageView iconView) {
		final String packageName = this.packageName;
		final Bitmap bm = ImageLoader.bitmapCache.get(packageName);
		if (bm != null) {
			iconView.setBackground(new StateTintDrawable(new BitmapDrawable(activity.getResources(), bm)));
			iconView.setImageDrawable(null);
			return;
		}
		String fileName;
		// Without an image key the file name comes from the last package segment, e.g.
		// "com.example.foo" gives "pluginroid_foo"; a name with no dot is used unchanged.
		if (imageKey == null) {
			fileName = this.packageName;
			final int dotPos = fileName.lastIndexOf('.');
			if (dotPos != -1) {
				fileName = "pluginroid_" + fileName.substring(dotPos + 1);
			}
		} else {
			fileName = "hi-plugin_" + imageKey;
		}

		FileInputStream fis = null;
		try {
			fis = activity.openFileInput(fileName);
			final Bitmap saved = BitmapFactory.decodeStream(new BufferedInputStream(fis));

			if (saved != null) {
				// Re-checks so that a bitmap cached meanwhile by another call is kept rather than
				// replaced.
				if (ImageLoader.bitmapCache.get(packageName) == null) {
					ImageLoader.bitmapCache.put(packageName, saved);
				}
				iconView.setBackground(new StateTintDrawable(new BitmapDrawable(activity.getResources(), saved)));
				iconView.setImageDrawable(null);
				return;
			}
		} catch (FileNotFoundException ignore) {
			iconView.setBackground(null);
			iconView.setImageDrawable(null);
			// add returns false while the same file name is already being fetched, so each name
			// has at most one download in flight.
			if (fileName != null && fileName.length() != 0 && AppUtil.isNetworkAvailable(activity) && ImageLoader.loadingKeys.add(fileName)) {
				final String s = fileName;
				ImageLoader.executor.execute(() -> {
					byte[] data = null;
					try {
						data = AnimHelper.downloadByKey(s);
						if (data == null || data.length <= 0) {
							return;
						}
						// The file is written before decoding so the next call finds it through
						// openFileInput; a failed write is swallowed and decoding still uses the
						// downloaded bytes.
						try (FileOutputStream fos = activity.openFileOutput(s, Context.MODE_PRIVATE)) {
							fos.write(data);
						}
					} catch (Exception e) {
					}
					if (data != null) {
						final Bitmap saved = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (saved != null) {
							if (ImageLoader.bitmapCache.get(packageName) == null) {
								ImageLoader.bitmapCache.put(packageName, saved);
							}
							final StateTintDrawable td = new StateTintDrawable(
									new BitmapDrawable(activity.getResources(), saved));
							// Views may only be changed on the UI thread, so the drawable is
							// posted there.
							activity.runOnUiThread(new ApplyDrawableTask(iconView, td));
						}
					}
					// Frees the file name so a later call can fetch it again.
					ImageLoader.loadingKeys.remove(s);
				});
			}
		} finally {
			try {
				fis.close();
			} catch (Exception ignore) {
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void open(final Activity activity) {
		// Choosing this app's own entry just closes the current activity with a transition.
		if (this.packageName.equals(activity.getApplicationContext().getPackageName())) {
			AnimHelper.finishWithTransition(activity);
			return;
		}

		boolean installed = false;
		String packageName = this.packageName;
		try {
			// Throws NameNotFoundException when the package is absent, leaving installed false.
			activity.getPackageManager().getApplicationInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException ignore) {
		}

		if (installed) {
			if (!useDirectLaunch) {
				final Intent intent = activity.getPackageManager().getLaunchIntentForPackage(this.packageName);
				if (intent != null) {
					activity.startActivity(intent);
				}
			} else {
				try {
					// Direct launch uses the package name as an intent action and passes this
					// app's version code as an extra.
					final Intent intent = new Intent(this.packageName);
					intent.putExtra("chrl.dt", true);
					intent.putExtra("chrl.dt2", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
					intent.putExtra("chrl.dt3", 0);
					activity.startActivity(intent);
				} catch (Exception ignore) {
				}
			}
			return;
		}
		if (fallbackUrl != null && fallbackUrl.length() > 0) {
			try {
				final Intent intent;
				if (fallbackUrl.startsWith("market://")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
				} else if (fallbackUrl.startsWith("http")) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(fallbackUrl));
				} else {
					return;
				}
				activity.startActivity(intent);
			} catch (ActivityNotFoundException ignore) {
			}
			return;
		}
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// Without a fallback URL, the store details page for the package is opened with a
			// referrer string.
			intent.setData(Uri.parse("market://details?id=" + packageName + "&referrer="
					+ "utm_source%3Danimation_list%26utm_campaign%3Dbonus"));
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ignore) {
			// When no store app handles the intent and non-market installs are off, the
			// application settings screen is shown.
			final boolean isNonMarketAppsAllowed = Settings.Secure.getInt(activity.getContentResolver(),
					Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0;
			if (!isNonMarketAppsAllowed) {
				final Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * total and id are accepted but not stored.
	 */
	public PromoItem(String name, String packageName, int total, int id, String image, boolean dl) {
		this.name = name;
		this.packageName = packageName;
		this.imageKey = image;
		this.useDirectLaunch = dl;
	}

	/**
	 * Reads u as the package and n as the name, takes optional img and k, and requires gt and st;
	 * any missing required key or type error yields null.
	 */
	public static PromoItem fromJson(final Context context, final JSONObject json, boolean directLaunch) {
		try {
			final String packageName = json.getString("u");
			final String name = json.getString("n");
			final int totalLike = -1;
			final String image = json.has("img") ? json.getString("img") : null;
			final String url;
			if (json.has("k")) {
				url = json.getString("k");
			} else {
				url = null;
			}
			final int id = json.getInt("gt");
			final PromoItem item = new PromoItem(name, packageName, totalLike, id, image, directLaunch);
			item.fallbackUrl = url;
			// fails when no start time is given
			json.getLong("st");
			return item;
		} catch (Exception e) {
		}
		return null;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the package name.
		return packageName.equals(((PromoItem) obj).packageName);
	}
}

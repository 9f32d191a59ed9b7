/*
 * Builds Android view animations and frame-by-frame animations from a JSON config whose
 * "AnimationSets"."Animation" array holds one entry per animation index. The constructor loads the
 * config text once. It reads it from this app's assets when the owner package is this app; for any
 * other package it reads a per-package cache directory and downloads and unzips the config when
 * the cache is empty. getViewAnimation and getFrameAnimation look up an entry through
 * getAnimationConfig and pass its "ViewAnimation" or "DrawableAnimation" object to the matching
 * builder. Frame images likewise come from assets for the own package, or from the cache, filled
 * over HTTP, for any other.
 */
package app.animation;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BaseInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.velbetro.sayhi.animations.AnimPaths;

import lib.common.util.json.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationLoader {

	/**
	 * Key names looked up in a "ViewAnimation" object. Each position is the index applyAnimation
	 * switches on, so this order fixes both the mapping and the order in which animations are
	 * added to the set.
	 */
	private static final String[] ANIMATION_NAMES = new String[] { "Translate", "Scale", "Rotate", "Alpha" };

	private final Resources resources;

	/**
	 * Raw config text. It is an empty string when neither the cache nor the download yields
	 * anything, and then getAnimationConfig returns null for every index.
	 */
	private String configJson;

	private final Context context;

	private final String ownerPackage;

	/**
	 * Returns the text after the final dot, e.g. "com.example.pack" gives "pack", and "" when
	 * there is no dot; the result names the cache subdirectory and remote folder for a package.
	 */
	public static String afterLastDot(String str) {
	    int index = str.lastIndexOf(".");
	    if (index > -1) {
	        return str.substring(index+1);
	    }

	    return "";
	}
	
	// Constructor
	public AnimationLoader(Context context, String ownerPackage) {
		this.context = context;
		this.ownerPackage = ownerPackage;
		this.resources = context.getResources();
		try {
			if (context.getPackageName().equals(ownerPackage)) {
				this.configJson = this.readAssetConfig();
			} else {
				String dirName = afterLastDot(ownerPackage);
				String jsons = readLocalConfig(dirName);
				if ((jsons == null) || (jsons.length() == 0)) {
					jsons = downloadConfig(dirName);
				}
				this.configJson = jsons;
			}
		} catch (IOException e) {
			String dirName = afterLastDot(ownerPackage);
			String jsons = readLocalConfig(dirName);
			if ((jsons == null) || (jsons.length() == 0)) {
				jsons = downloadConfig(dirName);
			}
			this.configJson = jsons;
		}

	}

	/**
	 * Builds one animation of the kind given by index (0 translate, 1 scale, 2 rotate, 3 alpha)
	 * and adds it to set; any other index adds nothing. Translate offsets and scale and rotate
	 * pivots are fractions of the view's own size, so a translate with fromX 0 and toX 1.0 moves
	 * the view by its full width.
	 */
	private void applyAnimation(int index, JSONObject jo, AnimationSet set) throws JSONException {
		BaseInterpolator interpolator = null;
		Animation anim;

		switch (index) {
		case 0:
			anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF,// fromx type
					ResourceHelper.getFloat(jo, "fromX"),// fromx value
					Animation.RELATIVE_TO_SELF,
					ResourceHelper.getFloat(jo, "toX"), Animation.RELATIVE_TO_SELF,
					ResourceHelper.getFloat(jo, "fromY"), Animation.RELATIVE_TO_SELF,
					ResourceHelper.getFloat(jo, "toY"));

			break;
		case 1:
			anim = new ScaleAnimation(
					ResourceHelper.getFloat(jo, "fromX"),// fromx
					ResourceHelper.getFloat(jo, "toX"),
					ResourceHelper.getFloat(jo, "fromY"), ResourceHelper.getFloat(jo, "toY"),
					ScaleAnimation.RELATIVE_TO_SELF, ResourceHelper.getFloat(jo, "centerX"),
					ScaleAnimation.RELATIVE_TO_SELF, ResourceHelper.getFloat(jo, "centerY"));

			break;
		case 2:
			// Pivots default to 0, the view's top-left corner, when the entry omits them;
			// translate and scale have no such defaults and need every key.
			float pivX = 0.0F;
			float pivY = 0.0F;
			if(jo.has("centerX")) {
				pivX = ResourceHelper.getFloat(jo, "centerX");
			}
			if(jo.has("centerY")) {
				pivY = ResourceHelper.getFloat(jo, "centerY");
			}
			anim = new RotateAnimation(
					ResourceHelper.getFloat(jo, "fromDegree"),
					ResourceHelper.getFloat(jo, "toDegree"),
					RotateAnimation.RELATIVE_TO_SELF,
					pivX, RotateAnimation.RELATIVE_TO_SELF, pivY);
			break;
		case 3:
			anim = new AlphaAnimation(
					ResourceHelper.getFloat(jo, "startAlpha"),
					ResourceHelper.getFloat(jo, "toAlpha"));
			break;
		default:
			return;
		}
		// Both values are read as text and parsed as integer milliseconds, so "500" and 500 work,
		// while "500.5" throws a NumberFormatException rather than a JSONException.
		anim.setStartOffset(Integer.valueOf(jo.getString("startOffset"))
				.intValue());
		anim.setDuration(Integer.valueOf(jo.getString("dur")).intValue());

		String interpolatorName = null;
		if (jo.has("Interpolator")) {
			interpolatorName = jo.getString("Interpolator");
		}

		String interpolatorArg = null;
		if (jo.has("InterpolatorArg")) {
			interpolatorArg = jo.getString("InterpolatorArg");
		}

		// Unrecognised names leave the animation's default interpolator; "cycle" also needs
		// InterpolatorArg, e.g. "2" gives CycleInterpolator(2).
		if (interpolatorName != null) {
			if (interpolatorName.equals("accelerate"))
				interpolator = new AccelerateInterpolator();
			else if (interpolatorName.equals("decelerate"))
				interpolator = new DecelerateInterpolator();
			else if (interpolatorName.equals("linear"))
				interpolator = new LinearInterpolator();
			else if (interpolatorName.equals("acc_dec"))
				interpolator = new AccelerateDecelerateInterpolator();
			else if (interpolatorName.equals("cycle")) {
				float argFactor = Float.valueOf(interpolatorArg).floatValue();
				interpolator = new CycleInterpolator(argFactor);
			}
		}
		if (interpolator != null) {
			anim.setInterpolator(interpolator);
		}
		set.addAnimation(anim);
	}

	/**
	 * Joins the lines without separators, which keeps the JSON valid as long as no string value
	 * spans lines.
	 */
	private String readAssetConfig() throws IOException {
		
		InputStream is = context.getAssets().open("config.json");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = "";
		StringBuilder builder = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		reader.close();
		is.close();
		return builder.toString();
	}

	/**
	 * Repeats the frame list repeat times, decoding each image (file+1 .. file+number) once on the
	 * first pass and reusing it. The very first frame is shown for startOffset ms instead of its
	 * own duration; for example, number 2, repeat 2, durations [100,200] and startOffset 50 give
	 * frames of 50, 200, 100 and 200 ms. A null jo yields an empty drawable.
	 */
	private AnimationDrawable buildFrameAnimation(JSONObject jo)
			throws JSONException {
		AnimationDrawable animdraw = new AnimationDrawable();
		if (jo == null) {
			return animdraw;
		}

		String bitmapName = jo.getString("file");
		int number = Integer.valueOf(jo.getString("number")).intValue();
		int repeat = Integer.valueOf(jo.getString("repeat")).intValue();

		JSONArray durs = jo.getJSONObject("Duration").getJSONArray("dur");
		// number may not exceed the length of the dur array, or durations[i] would read past it; a
		// negative count is rejected too.
		if (number < 0 || number > durs.length()) {
			throw new JSONException("Invalid frame count: " + number);
		}
		int[] durations = new int[number];
		for (int i = 0; i < number; i++) {
			durations[i] = Integer
					.valueOf(durs.getString(i)).intValue();
		}
		int startOffset = Integer.valueOf(jo.getString("startOffset"))
				.intValue();
		Drawable[] drawables = new Drawable[number];

		if (this.ownerPackage.equals(this.context.getPackageName())) {
			AssetManager assetManager = context.getAssets();
			try {
				for (int loop = 0; loop < repeat; loop++)
					for (int index = 0; index < number; index++) {
						if (loop == 0) {
							InputStream asset = assetManager.open(
									("anim/" + bitmapName + (index + 1)));
										Bitmap bmp = BitmapFactory.decodeStream(asset);
							asset.close();
							drawables[index] = new BitmapDrawable(resources, bmp);
						}

						if ((loop == 0) && (index == 0)) {
							animdraw.addFrame(drawables[index], startOffset);
						} else
							animdraw.addFrame(drawables[index],
									durations[index]);
					}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return animdraw;
		}

		File file = null;
		try {
			byte[] buffer = new byte[1024 * 4];
			int len = 0;
			String configName = afterLastDot(this.ownerPackage);
			// This pass only fills the cache: a frame is fetched only if its file does not exist
			// yet, and `file` tracks the one being written.
			for (int i = 0; i < number; i++) {
				file = cacheFile(configName, bitmapName + (i + 1));
				if (!file.exists()) {
					file.createNewFile();
					String www = "https://s3-ap-northeast-1.amazonaws.com/ananim/"
							+ configName + "/anim/" + bitmapName + (i + 1);
					URL url = new URL(www);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(15000);
					InputStream in = conn.getInputStream();

					OutputStream out = new FileOutputStream(file);
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.close();
					in.close();
					conn.disconnect();
				}
			}
			// Cleared so that an IOException while decoding below does not delete a complete
			// cached frame; only a frame whose download failed midway is removed, so the next call
			// fetches it again.
			file = null;

			for (int loop = 0; loop < repeat; loop++)
				for (int index = 0; index < number; index++) {
					if (loop == 0) {
						InputStream asset = new FileInputStream(cacheFile(configName, bitmapName + ""
								+ (index + 1)));
						Bitmap bmp = BitmapFactory.decodeStream(asset);
						asset.close();
						drawables[index]  = new BitmapDrawable(resources, bmp);
					}
					if ((loop == 0) && (index == 0))
						animdraw.addFrame(drawables[index], startOffset);
					else
						animdraw.addFrame(drawables[index], durations[index]);
				}
		} catch (IOException e) {
			if (file != null && file.exists())
				file.delete();

			e.printStackTrace();
		}

		return animdraw;
	}

	/**
	 * Throws IOException when the canonical path of name falls outside the configName cache
	 * directory, for example a name containing "../".
	 */
	private static File cacheFile(String configName, String name) throws IOException {
		File base = new File(AnimPaths.cacheDir + configName).getCanonicalFile();
		File file = new File(AnimPaths.cacheDir + configName + "/" + name);
		if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Writes only the first zip entry, whatever its name, to config.json, then returns that file's
	 * text via readLocalConfig. Every exception is swallowed, so a failure yields "" or whatever
	 * config.json already held.
	 */
	private String downloadConfig(String configName) {
		String downloadPath =ResourceHelper.concat("https://s3-ap-northeast-1.amazonaws.com/ananim/",
				configName, "/config.zip");

		 String configJson = "";
		HttpURLConnection conn = null;
		try {
			File file = new File(AnimPaths.cacheDir+configName+"/");
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}

			URL url = new URL(downloadPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			InputStream in = conn.getInputStream();
			
			OutputStream out = new FileOutputStream(AnimPaths.cacheDir+configName + "/config.zip");

			byte[] buffer = new byte[1024 * 4];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();

			byte[] buf = new byte[512];
			ZipFile zf = new ZipFile(AnimPaths.cacheDir+configName + "/config.zip");Enumeration<? extends ZipEntry> em = zf.entries();
			if (em.hasMoreElements()) {
				ZipEntry ze = em.nextElement();
				OutputStream outputStream = null;

					File targetFile = new File(AnimPaths.cacheDir+configName + "/config.json");
					if (!targetFile.getParentFile().exists()) {
						targetFile.getParentFile().mkdirs();
					}
					outputStream = new FileOutputStream(targetFile);

				InputStream is = zf.getInputStream(ze);
				int readLen = 0;
				while ((readLen = is.read(buf)) > 0) {
					outputStream.write(buf, 0, readLen);
				}
				is.close();
				outputStream.close();
			}
			zf.close();
			
			configJson = readLocalConfig(configName);
			
		} catch (UnknownHostException e) {

		} catch (Exception e) {

		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}
		
		return configJson;
	}

	/**
	 * Uses shareInterpolator false, so each child keeps its own interpolator. Each key may hold
	 * one object or an array of objects, and children are added in ANIMATION_NAMES order, not JSON
	 * order. A null jo yields an empty set.
	 */
	private AnimationSet buildViewAnimation(JSONObject jo)
			throws JSONException {
		AnimationSet set = new AnimationSet(false);
		if (jo == null) {
			return set;
		}
		for (int i = 0; i < ANIMATION_NAMES.length; i++) {
			if (jo.has(ANIMATION_NAMES[i])) {
				JSONArray ja = jo.optJSONArray(ANIMATION_NAMES[i]);

				if (ja == null) {
					applyAnimation(i, jo.getJSONObject(ANIMATION_NAMES[i]), set);
				} else {

					for (int j = 0; j < ja.length(); j++)
						applyAnimation(i, ja.getJSONObject(j), set);
				}
			}
		}
		return set;
	}

	/**
	 * Returns the cached config.json joined without line breaks, or "" when the file is absent or
	 * any read error occurs.
	 */
	private static String readLocalConfig(String configName) {
		String filepath = AnimPaths.cacheDir+configName+"/config.json";
		File file = new File(filepath);
		String retStr = "";
		if (file.exists()) {
			BufferedReader reader;
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(file)));
				String line = "";
				StringBuilder builder = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
				retStr = builder.toString();
				
			} catch (UnsupportedEncodingException e) {

			} catch (FileNotFoundException e) {

			} catch (IOException e) {

			}
		}
		return retStr;	
	}

	/**
	 * Reads from this app's assets whatever the owner package is; propagates the first
	 * IOException.
	 */
	public List<Bitmap> loadBitmaps(JSONObject jo)
			throws IOException, JSONException {
		if (jo == null) {
			return null;
		}
		jo = jo.getJSONObject("DrawableAnimation");
		List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		String fileName = jo.getString("file");
		int number = Integer.valueOf(jo.getString("number")).intValue();
		AssetManager assetManager = context.getAssets();
		for (int i = 0; i < number; i++) {
			InputStream is = assetManager.open("anim/" + fileName + (i + 1));
			bitmaps.add(BitmapFactory.decodeStream(is));
			is.close();
		}
		return bitmaps;
	}

	/**
	 * Parses configJson on every call and returns null when index is past the end (e.g. index 3
	 * with three entries) or when the text is not valid JSON.
	 */
	public JSONObject getAnimationConfig(int index) {
		try {
			JSONObject root = new JSONObject(this.configJson);
			JSONArray animations = root.getJSONObject("AnimationSets")
					.getJSONArray("Animation");
			if (animations.length() < index + 1) {
				return null;
			}
			return animations.getJSONObject(index);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A missing entry gives an empty AnimationDrawable, while an entry without "DrawableAnimation"
	 * gives null.
	 */
	public AnimationDrawable getFrameAnimation(int index) {
		JSONObject jo = getAnimationConfig(index);
		try {
			return buildFrameAnimation(jo == null ? null : jo.getJSONObject("DrawableAnimation"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A missing entry gives an empty AnimationSet, while an entry without "ViewAnimation" gives
	 * null.
	 */
	public AnimationSet getViewAnimation(int index) {
		JSONObject jo = getAnimationConfig(index);
		try {
			return buildViewAnimation(jo == null ? null : jo.getJSONObject("ViewAnimation"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

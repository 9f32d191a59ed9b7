/*
 * Loads emoji promo items into one process-wide list shared by all callers. The first load runs on
 * a single background thread. It takes items from a SharedPreferences copy when that copy is under
 * a day old or force is set; otherwise it requests them from the plugin list service and caches
 * the response with a timestamp. Later calls with sync set append the next page, requested from an
 * offset equal to the current list size. Results reach the caller through listener.onResult: 0 on
 * success, the task's code or -1 on failure.
 */
package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import common.task.load.listener.ResultListener;
import lib.plugin.store.task.PluginListTask;
import lib.plugin.store.task.PluginTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmojiLoader {

	public static final List<PromoItem> emojis = Collections.synchronizedList(new ArrayList<PromoItem>());

	/** Runs one load at a time, so a load sees what an earlier one added. */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static void loadEmojis(final Context context, final ResultListener listener, final boolean sync, final boolean force) {
		if (emojis.size() == 0) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					// Re-checked on the worker thread because several calls may have queued a load
					// while the list was still empty.
					if (emojis.size() > 0) { // an earlier load has filled the list
						listener.onResult(0, 8L);
						return;
					}
					try {// trying to read from the cached preferences first
						SharedPreferences sp = context.getSharedPreferences("PlugInList", Context.MODE_PRIVATE);
						long ts = sp.getLong("lastEmojiTS", 0);
						// 24 * 60 * 60_000 is 86,400,000 ms, one day; with force set, the cached
						// copy is used whatever its age.
						if (System.currentTimeMillis() - ts < 24 * 60 * 60_000 || force) {
							String str = sp.getString("Emoji", null);
							if (str != null) {
								try {
									JSONArray ja = (new JSONObject(str)).getJSONArray("d");
									int size = ja.length();
									for (int i = 0; i < size; i++) {
										PromoItem item = PromoItem.fromJson(context, ja.getJSONObject(i), true);
										if (item != null) {
											emojis.add(item);
										}
									}
									listener.onResult(0, 8L);
									return; // if got data from shared
									// preference, done
								} catch (Exception ex) {
									// A cached copy that fails to parse is discarded, including
									// items already added from it, and the load falls through to
									// the server.
									emojis.clear();
								}
							}
						}
						// cache too old or missing: fetch from the server
						Thread.sleep(300);
						PluginTask<PromoItem> task = new PluginListTask(context, "11000", null, 0, 8L, true);
						int code = task.request();
						if (code == 0) {
							ArrayList<PromoItem> pis = task.getItems();
							if (pis != null && pis.size() > 0) {
								emojis.addAll(pis);
								SharedPreferences.Editor edi = sp.edit();
								edi.putLong("lastEmojiTS", System.currentTimeMillis());
								edi.putString("Emoji", task.getResponseJson().toString());
								edi.apply();
								listener.onResult(0, 8L);
							}
						} else {
							listener.onResult(code, null);
						}
					} catch (Exception ex) {
						listener.onResult(-1, null);
					}
				}
			});
		} else if (sync) {
			executor.execute(() -> {
				try {
					PluginListTask task = new PluginListTask(context, "11000", null, emojis.size(), 8L, true);
					int code = task.request();
					task.close();
					if (code == 0) {
						ArrayList<PromoItem> pis = task.getItems();
						if (pis != null && pis.size() > 0) {
							emojis.addAll(pis);
						}
						listener.onResult(0, 8L);
					} else {
						listener.onResult(code, null);
					}
				} catch (Exception ex) {
					listener.onResult(-1, null);
				}
			});
		}
	}
}

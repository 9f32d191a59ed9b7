/*
 * Builds the plug-in list query and turns the server's JSON answer into PromoItem entries. The
 * base PluginTask calls getUrl to make its GET request, and calls parse only when the request
 * succeeded and the body is a JSON object. The constructor fields fix one page of results: a
 * category, an optional keyword, and an offset and count for paging. directLaunch is passed
 * through unchanged to each PromoItem.
 */
package lib.plugin.store.task;

import android.content.Context;
import android.net.Uri;

import app.animation.PromoItem;

import com.velbetro.sayhi.animations.AnimPaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the plug-in server for one page of the plug-in list; the answer is {"d": [item, ...]}.
 */
public class PluginListTask extends PluginTask<PromoItem> {

    private final String category;
    private final String keyword;
    private final int offset;
    private final long count;
    private final boolean directLaunch;

    public PluginListTask(Context context, String category, String keyword, int offset, long count,
                          boolean directLaunch) {
        super(context);
        this.category = category;
        this.keyword = keyword;
        this.offset = offset;
        this.count = count;
        this.directLaunch = directLaunch;
    }

    @Override
    protected String getUrl() {
        Uri.Builder builder = Uri.parse(AnimPaths.rgBaseUrl + "plugins").buildUpon()
                .appendQueryParameter("category", category);
        // A null keyword leaves the parameter out entirely, so no empty keyword is sent.
        if (keyword != null) {
            builder.appendQueryParameter("keyword", keyword);
        }
        return builder.appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("count", String.valueOf(count)).build().toString();
    }

    /** Items that PromoItem cannot read are left out. */
    @Override
    protected void parse(JSONObject response) throws JSONException {
        // getJSONArray throws when "d" is missing or is not an array, and the base request turns
        // that into ERROR_RESPONSE.
        JSONArray list = response.getJSONArray("d");
        for (int i = 0; i < list.length(); i++) {
            PromoItem item = PromoItem.fromJson(context, list.getJSONObject(i), directLaunch);
            if (item != null) {
                items.add(item);
            }
        }
    }
}

package lib.plugin.store.task;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GET request to the plug-in server whose answer is a JSON object; the subclass names the URL
 * and reads its items from the answer.
 */
public abstract class PluginTask<T> {

    /** The server could not be reached or the connection broke. */
    public static final int ERROR_NETWORK = -1;
    /** The body was not the JSON the task reads. */
    public static final int ERROR_RESPONSE = -2;

    protected final Context context;
    /**
     * parse fills this list; items added before a parse error stay in it.
     */
    protected final ArrayList<T> items = new ArrayList<>();
    private HttpURLConnection connection;
    private JSONObject responseJson;

    protected PluginTask(Context context) {
        this.context = context;
    }

    protected abstract String getUrl();

    /** Fills items from the answer; throws when the answer does not hold them. */
    protected abstract void parse(JSONObject response) throws JSONException;

    /**
     * Returns 0 when the server answered and its answer was read; otherwise ERROR_NETWORK,
     * ERROR_RESPONSE or the HTTP status code.
     */
    public int request() {
        try {
            // The connection is kept in the field so close() can disconnect it.
            connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            // The connect and read limits are 10 s each. A timeout is an IOException, so it is
            // reported as ERROR_NETWORK.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 is returned as it is, before the body is read, and
                // items stay empty.
                return status;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The whole body is buffered and decoded as UTF-8 before it is parsed.
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            parse(response);
            // This is set only after parse succeeds.
            responseJson = response;
            return 0;
        } catch (IOException e) {
            return ERROR_NETWORK;
        } catch (JSONException e) {
            return ERROR_RESPONSE;
        }
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public JSONObject getResponseJson() {
        return responseJson;
    }

    /**
     * This does nothing when request() never opened a connection.
     */
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}

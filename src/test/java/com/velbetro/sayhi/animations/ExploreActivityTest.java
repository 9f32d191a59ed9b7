package com.velbetro.sayhi.animations;

import static com.velbetro.sayhi.animations.AppStart.iconsShown;
import static com.velbetro.sayhi.animations.AppStart.show;
import static com.velbetro.sayhi.animations.AppStart.useServer;
import static com.velbetro.sayhi.animations.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.animation.EmojiLoader;
import app.animation.ImageLoader;

import com.sun.net.httpserver.HttpServer;

import lib.plugin.store.task.PluginListTask;
import lib.plugin.store.task.PluginTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {

    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = (HttpServer) Class.forName("PluginServer").getMethod("start", int.class, Path.class)
                .invoke(null, 0, Paths.get("stubs/server"));
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        useServer(url);
        EmojiLoader.emojis.clear();
        ImageLoader.bitmapCache.evictAll();
        ImageLoader.loadingKeys.clear();
        ReflectionHelpers.setStaticField(ExploreActivity.class, "loading", false);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static RecyclerView openExplore() {
        return show(Robolectric.buildActivity(ExploreActivity.class).setup().get()).findViewById(android.R.id.list);
    }

    private static String label(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void firstOpenShowsTheServersFirstPageWithIconsAndSyncAddsTheNext() throws Exception {
        RecyclerView list = openExplore();
        CountDownLatch loadedAgain = new CountDownLatch(1);
        EmojiLoader.loadEmojis(list.getContext(), (ret, object) -> loadedAgain.countDown(), false, false);
        assertTrue(loadedAgain.await(5, TimeUnit.SECONDS));
        waitFor(() -> list.getChildCount() == 8 && iconsShown(list));
        assertEquals(8, list.getChildCount());
        assertEquals("Banban", label(list, 0));
        assertEquals("Duck", label(list, 4));
        assertTrue(iconsShown(list));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("PlugInList", Context.MODE_PRIVATE)
                .getString("Emoji", "").contains("com.sayhi.plugin.beauty"));

        CountDownLatch synced = new CountDownLatch(1);
        EmojiLoader.loadEmojis(list.getContext(), (ret, object) -> synced.countDown(), true, false);
        assertTrue(synced.await(5, TimeUnit.SECONDS));
        assertEquals(12, EmojiLoader.emojis.size());
        assertEquals("Chicken", EmojiLoader.emojis.get(11).getName());
    }

    @Test
    public void withinADayTheCachedListIsShownWithoutAskingTheServer() throws Exception {
        server.stop(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("PlugInList", Context.MODE_PRIVATE).edit()
                .putLong("lastEmojiTS", System.currentTimeMillis())
                .putString("Emoji", "{\"d\": [{\"u\": \"a.b\", \"n\": \"No start\", \"gt\": 1}, "
                        + Files.readAllLines(Paths.get("stubs/server/plugins.jsonl")).get(2) + "]}")
                .commit();
        RecyclerView list = openExplore();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Dorara", label(list, 0));
    }

    @Test
    public void withTheServerDownExploreStaysEmpty() throws Exception {
        server.stop(0);
        RecyclerView list = openExplore();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void tappingAPluginOpensItOrItsFallbackOrItsStorePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.sayhi.plugin.banban", "com.sayhi.plugin.banban.Main"));
        RecyclerView list = openExplore();
        waitFor(() -> list.getChildCount() == 8);
        ExploreActivity explore = (ExploreActivity) list.getContext();
        String[] opened = {"com.sayhi.plugin.banban", "https://plugins.example/beans",
                "market://details?id=com.sayhi.plugin.dorara&referrer=utm_source%3Danimation_list%26utm_campaign%3Dbonus",
                "market://details?id=com.sayhi.plugin.pandada3"};
        for (int i = 0; i < opened.length; i++) {
            list.getChildAt(i).performClick();
            Intent intent = shadowOf(explore).getNextStartedActivity();
            assertEquals(opened[i], i == 0 ? intent.getAction() : intent.getDataString());
        }
        list.getChildAt(0).performClick();
        Intent direct = shadowOf(explore).getNextStartedActivity();
        assertTrue(direct.getBooleanExtra("chrl.dt", false));
        assertEquals(0, direct.getIntExtra("chrl.dt3", -1));
        assertTrue(direct.hasExtra("chrl.dt2"));
    }

    @Test
    public void pluginListTaskReportsEachFailureAndDropsUnreadableItems() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String good = Files.readAllLines(Paths.get("stubs/server/plugins.jsonl")).get(0);
        odd.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.startsWith("/bad/") ? "not json"
                    : path.startsWith("/partial/") ? "{\"d\": [" + good + ", {\"u\": \"a.b\", \"n\": \"No start\", \"gt\": 1}]}"
                    : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        odd.start();
        String oddUrl = "http://127.0.0.1:" + odd.getAddress().getPort() + "/";
        try {
            AnimPaths.rgBaseUrl = oddUrl + "partial/";
            PluginListTask task = new PluginListTask(context, "11000", null, 0, 8L, true);
            assertEquals(0, task.request());
            assertEquals(1, task.getItems().size());
            assertEquals("Banban", task.getItems().get(0).getName());

            AnimPaths.rgBaseUrl = oddUrl + "bad/";
            assertEquals(PluginTask.ERROR_RESPONSE, new PluginListTask(context, "11000", null, 0, 8L, true).request());
            AnimPaths.rgBaseUrl = url + "missing/";
            assertEquals(404, new PluginListTask(context, "11000", null, 0, 8L, true).request());
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            AnimPaths.rgBaseUrl = "http://127.0.0.1:" + closedPort + "/";
            assertEquals(PluginTask.ERROR_NETWORK, new PluginListTask(context, "11000", null, 0, 8L, true).request());

            assertNull(AnimHelper.download(oddUrl + "empty"));
        } finally {
            odd.stop(0);
        }
    }

    @Test
    public void downloadByKeyFetchesOnlyTheTwoKnownPrefixes() throws IOException {
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/icons/duck.png")), AnimHelper.downloadByKey("pluginroid_duck"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/icons/nini.png")), AnimHelper.downloadByKey("hi-plugin_nini.png"));
        String[] nothing = {null, "duck", "_duck", "other_duck", "hi-plugin_none.png"};
        for (String key : nothing) {
            assertNull(key, AnimHelper.downloadByKey(key));
        }
    }
}

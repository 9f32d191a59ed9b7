/*
 * Runs the app under Robolectric from a launcher intent and prints what its two screens show
 * instead of asserting anything; it also holds helpers that the activity tests import. start may
 * first repoint the server URLs, then opens the animation list, waits for every cell, and prints
 * the toolbar title and each cell's frame count. It prints and dismisses any prompt, then opens
 * Explore through the more item and prints each row's text and whether its icon arrived.
 * Background work is awaited with waitFor, which alternates real sleeps with advancing the main
 * looper.
 */
package com.velbetro.sayhi.animations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sayhi.plugin.rabbit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric stands in for Android and launches the app as its launcher would, then
 * prints what the screens hold. Run by the README's start command; not part of the test run.
 * -Dplugin.server=URL points the plug-in server and icon base URLs at the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("plugin.server");
        if (server != null) {
            // This must happen before the activity is built, since PluginListTask reads
            // AnimPaths.rgBaseUrl whenever it builds a URL.
            useServer(server);
        }
        AnimListActivity activity = show(Robolectric.buildActivity(AnimListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
        RecyclerView grid = activity.findViewById(R.id.rv_anim);
        waitFor(() -> gridLoaded(grid));
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < grid.getChildCount(); i++) {
            AnimationDrawable frames = (AnimationDrawable) ((ImageView) grid.getChildAt(i)).getDrawable();
            // getChildAdapterPosition maps each view back to its name, because child order need
            // not match adapter order.
            System.out.println(AnimListActivity.animNames[grid.getChildAdapterPosition(grid.getChildAt(i))] + ": "
                    + (frames == null ? "no frames" : frames.getNumberOfFrames() + " frames, running " + frames.isRunning()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
            // Cancel is pressed rather than the action button, so the run does not go off to the
            // store page.
            dialog.findViewById(R.id.bt_cancel).performClick();
        }

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = explore.findViewById(android.R.id.list);
        // Rows can appear before their icons have downloaded, so the wait needs both rows and icon
        // backgrounds.
        waitFor(() -> list.getChildCount() > 0 && iconsShown(list));
        System.out.println("== " + ((Toolbar) explore.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) list.getChildAt(i);
            // Each row is expected to hold its icon view at child 0 and its label at child 1.
            System.out.println(((TextView) cell.getChildAt(1)).getText()
                    + (cell.getChildAt(0).getBackground() == null ? "" : " [icon]"));
        }
    }

    static void useServer(String url) {
        // One base serves all three URLs, and the parts are joined by plain concatenation, so the
        // base must end in a slash; a base ending in / gives that base followed by plugins.
        AnimPaths.rgBaseUrl = url;
        AnimPaths.pluginroidBaseUrl = url + "pluginroid/";
        AnimPaths.hiPluginBaseUrl = url + "hi-plugin/";
    }

    /** Android's window manager tells a shown window that it is visible; Robolectric doesn't. */
    static <T extends Activity> T show(T activity) {
        // Without this call the views are never told that the window is visible, which the grid
        // test relies on when it checks that the cells are running.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static boolean gridLoaded(RecyclerView grid) {
        // Fewer cells than names means the grid has not yet laid out every cell.
        if (grid.getChildCount() < AnimListActivity.animNames.length) return false;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i)).getDrawable() == null) return false;
        }
        return true;
    }

    static boolean iconsShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ViewGroup) list.getChildAt(i)).getChildAt(0).getBackground() == null) return false;
        }
        return true;
    }

    /** Runs the main looper while background work goes on, until done or 5 s have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This allows at most 100 rounds of 50 ms. The real sleep lets background threads
        // progress, and the looper step runs what they posted. After about 5 s it returns without
        // failing and leaves the reporting to the caller's asserts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Collects only shown, non-empty TextViews, depth first, each as [text] followed by a
        // space.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}

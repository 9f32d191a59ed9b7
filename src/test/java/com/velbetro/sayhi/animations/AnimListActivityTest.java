/*
 * Robolectric tests that drive AnimListActivity, and the screens it opens, as a user would: the
 * animated grid, the prompt to install the chat app, the ask and more menu items, and each cell's
 * menu for preview, share and save. Each test launches through launch, which marks the window
 * visible and waits until every cell has a drawable. The tests then inspect started intents,
 * dialogs, toasts and content-resolver records through Robolectric shadows. The static prompt flag
 * is reset before each test, and the media scanner shadow calls back at once, so save paths that
 * wait for a scan can finish.
 */
package com.velbetro.sayhi.animations;

import static com.velbetro.sayhi.animations.AppStart.gridLoaded;
import static com.velbetro.sayhi.animations.AppStart.show;
import static com.velbetro.sayhi.animations.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.animation.GifEncoderTest;

import com.sayhi.plugin.rabbit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnimListActivityTest.CallingBackScanner.class)
public class AnimListActivityTest {

    /** Android's media scanner calls back once the file is scanned; Robolectric's doesn't. */
    @Implements(MediaScannerConnection.class)
    public static class CallingBackScanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is reported, with a file Uri made from it; the mime types are
            // ignored.
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Before
    public void freshProcess() {
        // This flag outlives a single launch, as the second launch in the prompt test shows, so
        // each test starts with it set to false.
        ReflectionHelpers.setStaticField(AnimListActivity.class, "installPromptAccepted", false);
    }

    private static AnimListActivity launch(Intent intent) throws InterruptedException {
        AnimListActivity activity = show(Robolectric.buildActivity(AnimListActivity.class, intent).setup().get());
        // setup() can return before the cells have their drawables, so the helper polls until
        // every animation name has a cell with a drawable.
        waitFor(() -> gridLoaded(activity.findViewById(R.id.rv_anim)));
        return activity;
    }

    private static void installChatApp(Activity activity) throws Exception {
        PackageManager pm = activity.getPackageManager();
        ComponentName main = new ComponentName("com.velbetro.sayhi", "com.velbetro.sayhi.Main");
        // The activity passed in only serves to reach the package manager, which is why the caller
        // never sets it up.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** Taps the first cell and picks an item of its menu: 0 preview, 1 share, 2 save. */
    private static void tapFirstCell(AnimListActivity activity, int item) {
        ((RecyclerView) activity.findViewById(R.id.rv_anim)).getChildAt(0).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu is expected to have exactly three entries; the count is checked before the
        // click, so a changed menu fails here rather than by running the wrong action.
        assertEquals(3, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(item);
    }

    @Test
    public void gridShowsEachAnimationRunningInThePackageColour() throws Exception {
        AnimListActivity activity = launch(new Intent());
        RecyclerView grid = activity.findViewById(R.id.rv_anim);
        // Three cells hold 6, 6 and 3 frames, and each must already be running once the window is
        // marked visible.
        assertEquals(3, grid.getChildCount());
        int[] frames = {6, 6, 3};
        for (int i = 0; i < 3; i++) {
            AnimationDrawable cell = (AnimationDrawable) ((android.widget.ImageView) grid.getChildAt(i)).getDrawable();
            assertEquals(frames[i], cell.getNumberOfFrames());
            assertTrue(cell.isRunning());
        }
        assertEquals("hop", AnimListActivity.animNames[0]);
        int colour = ContextCompat.getColor(activity, R.color.statesbar_bkg_rabbit);
        assertEquals(colour, activity.getWindow().getStatusBarColor());
        assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void installPromptYesOpensTheStoreAndIsNotShownAgain() throws Exception {
        AnimListActivity activity = launch(new Intent());
        Dialog prompt = ShadowDialog.getLatestDialog();
        // With the chat app absent, launching shows the prompt; its views are found by the ids of
        // the custom layout.
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.sayhi_not_installed), ((TextView) prompt.findViewById(R.id.message)).getText());
        assertEquals("No", ((TextView) prompt.findViewById(R.id.bt_cancel)).getText());
        prompt.findViewById(R.id.bt_action).performClick();
        assertFalse(prompt.isShowing());
        // Pressing Yes closes the prompt and views the share URL with ACTION_VIEW.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppUtil.getShareUrl(activity), store.getDataString());

        // A second launch in the same process must create no new dialog, so the latest dialog is
        // still the first prompt.
        launch(new Intent());
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void installPromptNoOnlyCloses() throws Exception {
        AnimListActivity activity = launch(new Intent());
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.bt_cancel).performClick();
        assertFalse(prompt.isShowing());
        // Pressing No starts nothing and leaves the list screen open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withTheChatAppInstalledThereIsNoPromptAndAskOpensIt() throws Exception {
        installChatApp(Robolectric.buildActivity(AnimListActivity.class).get());
        AnimListActivity activity = launch(new Intent());
        // Null here means no dialog at all was created during this test.
        assertNull(ShadowDialog.getLatestDialog());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_ask));
        assertEquals("com.velbetro.sayhi", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void askWithoutTheChatAppOpensItsStorePage() throws Exception {
        AnimListActivity activity = launch(new Intent());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_ask));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(AppUtil.getShareUrl(activity), store.getDataString());
    }

    @Test
    public void previewStartsTheShowScreenWithTheTappedName() throws Exception {
        AnimListActivity activity = launch(new Intent());
        tapFirstCell(activity, 0);
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimShowActivity.class.getName(), preview.getComponent().getClassName());
        // The preview intent carries the tapped cell's name under EXTRA_TEMPLATE, and cell 0 is
        // hop.
        assertEquals("hop", preview.getStringExtra(Intent.EXTRA_TEMPLATE));

        AnimShowActivity screen = show(Robolectric.buildActivity(AnimShowActivity.class, preview).setup().get());
        View player = screen.findViewById(R.id.iv_anim_show);
        assertFalse(screen.isFinishing());
        // Two seconds of looper time covers index 0's view animations, a 600 ms move followed by a
        // 300 ms fade in the loader test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the frames of "hop" were put up, and the screen closed when its view animation ended
        assertEquals(6, ((AnimationDrawable) player.getBackground()).getNumberOfFrames());
        assertTrue(screen.isFinishing());
        assertEquals(View.INVISIBLE, player.getVisibility());
    }

    @Test
    public void previewOfAnUnknownNameToastsAndFinishes() throws Exception {
        launch(new Intent());
        AnimShowActivity screen = Robolectric.buildActivity(AnimShowActivity.class,
                new Intent().putExtra(Intent.EXTRA_TEMPLATE, "nothing")).setup().get();
        // The screen is not shown here; the looper is only advanced, and after that the not-found
        // toast must be up and the screen finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Animation not found", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareSendsAGifOfTheTappedAnimation() throws Exception {
        AnimListActivity activity = launch(new Intent());
        tapFirstCell(activity, 1);
        // The GIF is built in the background, so the test peeks, without consuming, until the
        // chooser intent appears.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri gif = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The GIF is shared under the app's FileProvider authority, and reading it back through
        // the resolver gives hop's three bitmaps.
        assertEquals("com.sayhi.plugin.rabbit.fileprovider", gif.getAuthority());
        assertEquals(3, GifEncoderTest.frameCount(activity.getContentResolver().openInputStream(gif)));

        AppUtil.showWaitingDialog(activity, R.string.app_name);
        Dialog waiting = ShadowDialog.getLatestDialog();
        // This runs the share work directly with 3 and checks that a waiting dialog opened
        // beforehand is dismissed once the main looper idles.
        new ShareGifRunnable(activity, 3).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
    }

    @Test
    public void saveAsksForStorageThenWritesAMediaStoreGif() throws Exception {
        AnimListActivity activity = launch(new Intent());
        tapFirstCell(activity, 2);
        // Save first asks for storage permission under request code 1, the same code that is later
        // passed to onRequestPermissionsResult.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        File out = File.createTempFile("saved", ".gif");
        // The test expects the insert to return the row Uri ending in /1; registering a stream for
        // that Uri sends the written GIF into a temporary file.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new FileOutputStream(out));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.pic_saved), ShadowToast.getTextOfLatestToast());
        android.content.ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The display name is Rabbit- followed by the animation name, with a .gif suffix.
        assertEquals("Rabbit-hop.gif", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/gif", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(3, GifEncoderTest.frameCount(new FileInputStream(out)));

        // With a file of the same name already in Pictures, the second save is expected to record
        // one delete and show a second toast.
        File existing = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Rabbit-hop.gif");
        existing.getParentFile().mkdirs();
        assertTrue(existing.createNewFile());
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, shadowOf(activity.getContentResolver()).getDeleteStatements().size());

        // selectedPosition 3 is past the three animations, yet the save must still take down its
        // waiting dialog.
        ReflectionHelpers.setStaticField(AnimListActivity.class, "selectedPosition", 3);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitFor(() -> !waiting.isShowing());
        assertFalse(waiting.isShowing());
    }

    @Test
    public void saveBeforeAndroid10WritesToPicturesAndToastsOnceScanned() throws Exception {
        AnimListActivity activity = launch(new Intent());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // SDK_INT is forced to 28 to take the pre-Android-10 path, and the finally block sets it
        // back so that a failure here does not carry over into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            tapFirstCell(activity, 2);
            waitFor(() -> ShadowToast.getLatestToast() != null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(activity.getString(R.string.pic_saved), ShadowToast.getTextOfLatestToast());
        // On this path the file goes into a Rabbit folder under public Pictures, and the toast
        // waits for the scanner callback, which the shadow fires at once.
        File gif = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Rabbit/hop.gif");
        assertEquals(3, GifEncoderTest.frameCount(new FileInputStream(gif)));
    }

    @Test
    public void stampModeHandsTheTappedStampBack() throws Exception {
        // Setting the chrl.dt extra to true starts stamp mode, which shows the up arrow and turns
        // a tap into a result instead of a menu.
        AnimListActivity activity = launch(new Intent().putExtra("chrl.dt", true));
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ((RecyclerView) activity.findViewById(R.id.rv_anim)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Tapping cell 1 finishes with RESULT_OK, com.ezroid.action set to 2, and the stamp text
        // under chrl.dt.
        assertEquals(2, result.getIntExtra("com.ezroid.action", 0));
        assertEquals("W://STAMP_spin", result.getStringExtra("chrl.dt"));
    }

    @Test
    public void moreOpensExploreInTheThemeColourAndUpClosesIt() throws Exception {
        AnimListActivity activity = launch(new Intent());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_more));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), intent.getComponent().getClassName());
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, intent).setup().get();
        Toolbar toolbar = explore.findViewById(R.id.toolbar);
        // Explore uses the primary_dark colour and the more title, not the package colour of the
        // list screen.
        assertEquals(ContextCompat.getColor(explore, R.color.primary_dark), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(explore.getString(R.string.more), toolbar.getTitle());
        explore.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(explore.isFinishing());
    }
}

/*
 * Shows every animation listed in the app's "scale" asset folder as a grid of looping frame
 * animations. Frames are decoded on the shared executor, cached per position, and the grid is
 * refreshed on the UI thread as each one arrives. A tap opens a preview, share and save menu; if
 * the activity was started with a "chrl.dt" extra, a tap instead returns a stamp reference to the
 * caller and closes. The static animNames and selectedPosition are shared: onCreate fills
 * animNames before the adapter is built, and taps set selectedPosition for the dialog, permission
 * and save paths. Saving encodes the frames to a GIF on a worker thread, through MediaStore on
 * Android 10 and later.
 */
package com.velbetro.sayhi.animations;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.sayhi.plugin.rabbit.R;

import app.animation.AlertDialogBuilder;
import app.animation.AnimationLoader;
import app.animation.GifEncoder;
import app.instant.InstantAppHelper;
import app.util.ResourceHelper;

import java.io.File;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AnimListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Asset names from the "scale" folder, indexed by adapter position. The array is static, so
     * AnimShowActivity can map a name back to its index.
     */
    public static String[] animNames;
    /**
     * Set in onCreate when the launching intent carries a "chrl.dt" extra. It makes a tap return a
     * result instead of opening the action menu.
     */
    private boolean stampMode = false;
    private AnimAdapter adapter;
    /**
     * Static and set on every tap. The permission callback has no position of its own, so the save
     * it triggers reads the position from here.
     */
    private static int selectedPosition;
    /**
     * Static, so once either button of the install prompt is pressed, later instances in the same
     * process skip the prompt.
     */
    private static boolean installPromptAccepted = false;

    /**
     * The item view is the bare ImageView itself. The activity is passed in explicitly, so a click
     * can reach its stampMode, its dialogs and finish.
     */
    private static class AnimViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView                 imageView;
        private final AnimListActivity activity;

        AnimViewHolder(AnimListActivity act, ImageView iv) {
            super(iv);
            activity = act;
            imageView = iv;
            iv.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Stored before the dialog opens, because the dialog choice and a later permission
            // result both read it. It is RecyclerView.NO_POSITION (-1) if the item is no longer in
            // the adapter.
            selectedPosition = getAdapterPosition();
            // Dialog indexes 0, 1 and 2 follow the order of the three strings: preview, share,
            // save.
            if (!activity.stampMode) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setItems(
                    new String[]{
                        activity.getString(R.string.preview),
                        activity.getString(R.string.share_gif),
                        activity.getString(R.string.save_gif)
                    },
                    (dialogInterface, i) -> {
                        if (i == 0) {
                            Intent intent2 = new Intent(activity, AnimShowActivity.class);
                            // The asset name is passed rather than the index, and AnimShowActivity
                            // searches animNames for it.
                            intent2.putExtra(Intent.EXTRA_TEMPLATE, animNames[selectedPosition]);
                            activity.startActivity(intent2);
                        } else if (i == 1) {
                            Intent intent ;
                            // In an instant app, sharing is replaced by launching this package's
                            // main entry through startInstantApp. The request code and tag are the
                            // same as at every other such call in this class.
                            if (!InstantAppHelper.isInstantApp(activity)) {
                                // The waiting dialog goes up on the UI thread first, then
                                // ShareGifRunnable runs on its own thread.
                                AppUtil.showWaitingDialog(activity, R.string.app_name);
                                new Thread(new ShareGifRunnable(activity, selectedPosition)).start();
                            } else {
                                intent = new Intent(Intent.ACTION_MAIN);
                                                    InstantAppHelper.startInstantApp(activity, intent.addCategory(Intent.CATEGORY_DEFAULT)
                                                        .setPackage(activity.getApplicationContext().getPackageName()), 0x145B,
                                                        "instantAnim");

                            }
                        } else if (i == 2) {
                            if (!InstantAppHelper.isInstantApp(activity)) {
                                // From Android 6 the write permission is asked for at runtime.
                                // Request code 1 matches onRequestPermissionsResult, which calls
                                // saveGif(selectedPosition) once the permission is granted.
                                // Returning here leaves the save to that callback.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ContextCompat.checkSelfPermission(activity,
                                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(activity,
                                                                       new String[]{
                                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                       },
                                                                       1);
                                        return;
                                    }
                                }
                                activity.saveGif(selectedPosition);
                            } else {
                            Intent    intent2 = new Intent(Intent.ACTION_MAIN);
                                InstantAppHelper.startInstantApp(activity, intent2.addCategory(Intent.CATEGORY_DEFAULT)
                                                                                                               .setPackage(
                                                                                                                   activity
                                                                                                                       .getApplicationContext()
                                                                                                                       .getPackageName()),
                                                                           0x145B,
                                                                           "instantAnim");
                            }
                        }
                    });
                // The method returns after showing the dialog, so the list stays open while the
                // user picks an action.
                AlertDialog dialog = builder.create();
                dialog.show();
                return;
            }
            if (!activity.stampMode) {
                final Intent intent = new Intent(activity, AnimShowActivity.class);
                intent.putExtra(Intent.EXTRA_TEMPLATE, animNames[selectedPosition]);
                activity.startActivity(intent);
            } else {
                // Stamp result: action code 2, and under "chrl.dt" the asset name appended to
                // whatever ResourceHelper.newStampBuilder starts from.
                Intent dt = new Intent();
                dt.putExtra("com.ezroid.action", 2);

                StringBuilder sb = ResourceHelper.newStampBuilder("W://STAMP_");
                String stampName = "unknown";
                try {
                    // The asset folder is listed again here instead of reading animNames. Any
                    // failure, such as an index outside the listing, leaves "unknown", so a result
                    // is still returned.
                    stampName = activity.getAssets().list("scale")[selectedPosition];
                } catch (Exception e) {
                }
                sb.append(stampName);
                dt.putExtra("chrl.dt", sb.toString());
                // The caller reads the action code 2 and the stamp reference from "chrl.dt".
                activity.setResult(RESULT_OK, dt);
            }
            // Reached only in stamp mode, because the normal path returns above. Finishing
            // delivers the result that was just set.
            activity.finish();
        }
    }

    /**
     * An inner class, so it can use the outer activity's resources and runOnUiThread. The item
     * count is fixed at construction from animNames.length, so animNames must already be filled.
     */
    public class AnimAdapter extends RecyclerView.Adapter {
        final AnimListActivity activity;
        private final int            itemCount;
        /**
         * Filled from executor threads and read on the UI thread, so it is a concurrent map.
         */
        ConcurrentHashMap<Integer, AnimationDrawable> drawableCache = new ConcurrentHashMap<>();
        /**
         * Positions whose load has already been submitted. It is touched only in onBindViewHolder
         * on the UI thread. Entries are never removed, so each position is submitted at most once
         * per adapter, even if its loader call returned null or threw.
         */
        HashSet<Integer> loadingPositions = new HashSet<>();

        /**
         * One loader is shared by every background load task of this adapter.
         */
        private final AnimationLoader frameLoader;

        AnimAdapter(AnimListActivity act) {
            activity = act;
            itemCount = animNames.length;
            frameLoader =new AnimationLoader(AnimListActivity.this, AnimListActivity.this.getPackageName());

        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, which works because the item list never changes after
            // construction.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView iv = new ImageView(activity);
            iv.setBackground(getResources().getDrawable(R.drawable.iv_bkg));
            return new AnimViewHolder(activity, iv);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AnimViewHolder viewHolder = (AnimViewHolder) holder;

            // A null here means the frames are not loaded yet or are still loading.
            AnimationDrawable frameAnimation = (drawableCache.containsKey(position)) ? drawableCache.get(position) : null;

            if (frameAnimation == null) {
                // add returns false when the position is already queued. A rebind during loading
                // therefore does not start a second decode of the same frames.
                if (loadingPositions.add(position)) {
                    // Actually not loaded yet so submit loading task
                    AppUtil.executor.execute(() -> {
                        try {
                            AnimationDrawable frameAnimation2 = frameLoader.getFrameAnimation(position);
                            if (frameAnimation2 != null) {
                                drawableCache.put(position, frameAnimation2);
                                // The drawable is cached first, then every bound item is rebound
                                // on the UI thread, so the waiting position now finds it in the
                                // cache.
                                AnimListActivity.this.runOnUiThread(() -> {
                                    try {
                                        notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }

            // Each position shares one cached drawable. The running check stops a rebind from
            // restarting an animation that is already playing.
            if (frameAnimation != null && !frameAnimation.isRunning()) {
                frameAnimation.start();
            }

            // Setting null while loading clears a recycled holder, so it does not keep showing the
            // animation of the position it was last bound to.
            viewHolder.imageView.setImageDrawable(frameAnimation);
        }

        /**
         * The save callback that ScanListener expects: it leads back to this adapter's activity.
         */
        class SaveCallbackHolder implements AppUtil.SaveCallback {
            /**
             * The pre-Android-10 branch of saveGif creates one of these per save through
             * adapter.new.
             */
            final AnimAdapter parent = AnimAdapter.this;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies action_ask and action_more, which onOptionsItemSelected
        // handles.
        getMenuInflater().inflate(R.menu.prompt, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 1, 3 and 4 are the ones added in onCreateContextMenu. Any exception, including
        // a failed cast of the menu info, is swallowed and the event still counts as handled.
        try {
            int id = item.getItemId();
            int position = ((AdapterView.AdapterContextMenuInfo) (item.getMenuInfo())).position;
            if (id == 1) {
                Intent intent2 = new Intent(this, AnimShowActivity.class);
                intent2.putExtra(Intent.EXTRA_TEMPLATE, animNames[position]);
                startActivity(intent2);
            } else if (id == 3) {
                if (!InstantAppHelper.isInstantApp(this)) {
                    AppUtil.showWaitingDialog(this, R.string.app_name);
                    new Thread(new ShareGifRunnable(this, position)).start();
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    InstantAppHelper.startInstantApp(this,
                                                      intent.addCategory(Intent.CATEGORY_DEFAULT)
                                                          .setPackage(getApplicationContext().getPackageName()),
                                                      0x145B, "instantAnim");

                }

            } else if (id == 4) {
                // Below Android 6 no runtime permission is needed, so the save starts at once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    saveGif(selectedPosition);
                    return true;
                }
                // As in the tap dialog, request code 1 passes the save on to
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                   1);
                    return true;
                }
                if (!InstantAppHelper.isInstantApp(this)) saveGif(selectedPosition);
                else {
                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    InstantAppHelper.startInstantApp(this,
                                                      intent.addCategory(Intent.CATEGORY_DEFAULT)
                                                          .setPackage(getApplicationContext().getPackageName()),
                                                      0x145B, "instantAnim");
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        } else if (id == R.id.action_ask) {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // how installation is detected here.
            boolean isAppRollupInstalled = false;
            try {
                // An installed "com.velbetro.sayhi" gets launched directly; otherwise the share URL
                // is opened in a browser.
                getPackageManager().getApplicationInfo("com.velbetro.sayhi", 0 );
                isAppRollupInstalled=true;
            } catch (final PackageManager.NameNotFoundException e) {
                isAppRollupInstalled=false;
            }
            if (!isAppRollupInstalled) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(AppUtil.getShareUrl(this)));
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // web browser not found
                }
            } else {
                try {
                    // getLaunchIntentForPackage returns null when the package has no launch entry,
                    // and then nothing happens.
                    Intent i = getPackageManager().getLaunchIntentForPackage("com.velbetro.sayhi");
                    if (i != null) {
                        startActivity(i);
                    }
                } catch(Exception e) {
                }
            }
        } else if (id == R.id.action_more) {
            // The theme's colorPrimaryDark is resolved with references followed. value.data is
            // sent under "chrl.dt" and holds the color when the attribute resolves to a color
            // value.
            final Intent intent = new Intent(this, ExploreActivity.class);
            final TypedValue value = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
            intent.putExtra("chrl.dt", value.data);
            startActivity(intent);
            AppUtil.overrideTransition(this);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dims what is behind this window to 0.3 of full dimming.
        AppUtil.setDimAmount(this, 0.3f);
        //find cacheDir
        AppUtil.executor.execute(() -> {
            try {
                File root = null;
                // Instant apps skip external storage. A null external dir, for example when
                // storage is unavailable, also falls back to internal files.
                if (!InstantAppHelper.isInstantApp(this)) root = this.getExternalFilesDir(null);
                if (root == null) {
                    root = this.getFilesDir();
                }
                AnimPaths.rootDir = root.getAbsolutePath() + "/SayHi/";
                AnimPaths.cacheDir = AnimPaths.rootDir + "cache/";

                AppUtil.createDirIfNecessary(AnimPaths.rootDir);
                AppUtil.createDirIfNecessary(AnimPaths.cacheDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        setContentView(R.layout.layout_anim_list);
        // The package name selects the status bar color and the ad unit id. A package that matches
        // no branch keeps the default status bar and an empty ad id.
        String pn = getApplicationContext().getPackageName();
        String adId = "";

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (pn.equals("com.sayhi.plugin.banban")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_banban, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.dxh")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_beans, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.dorara")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_dorara, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.pandada3")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_pandada3, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.rabbit")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_rabbit, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.red")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_redgirl, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.wanzi")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_wanzi, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.wildman")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_wildman, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.beauty")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_beauty, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.black")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_black, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.bob")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_bob, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.duck")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_duck, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.fear")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_fear, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.hulk")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_hulk, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.nini")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_nini, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.baby")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_baby, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.chicken")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_chicken, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.MOJO")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_mojo, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.MrGold")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_mrgold, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.rico")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_rico, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.smcat")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_smellycat, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.sockman")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_sockman, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.sockman2")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_sockman2, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.TF")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_tinyfox, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.love")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_tinylove, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        } else if (pn.equals("com.sayhi.plugin.TM")) {
            ResourceHelper.setStatusBarColor(this, R.color.statesbar_bkg_tinyms, toolbar);
            adId = "YOUR_AD_UNIT_ID";
        }

        // The toolbar becomes the action bar only after it is colored. The getSupportActionBar
        // call below relies on this.
        getDelegate().setSupportActionBar(toolbar);

        try {
            // This must run before the adapter is built, because the adapter constructor reads
            // animNames.length. A failed listing leaves the previous value in place.
            animNames = getAssets().list("scale");
        } catch (Exception e1) {
        }

        adapter = new AnimAdapter(this);

        final RecyclerView recyclerView = findViewById(R.id.rv_anim);
        // The grid has 12 spans, and GridSpanLookup decides how many of them each item takes.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 12);
        layoutManager.setSpanSizeLookup(new GridSpanLookup(this));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Both dividers use the same drawable. The vertical-orientation one draws lines between
        // rows and the horizontal one between columns.
        DividerItemDecoration hdsr = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        hdsr.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_custom));
        DividerItemDecoration vdsr = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
        vdsr.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_custom));
        recyclerView.addItemDecoration(vdsr);
        recyclerView.addItemDecoration(hdsr);

        final Intent intent = getIntent();
        if (intent != null) {
            // This is read after the adapter exists. It still works because holders check
            // activity.stampMode at click time.
            stampMode = intent.hasExtra("chrl.dt");
        }

        if (stampMode) {
            // The up arrow arrives as android.R.id.home in onOptionsItemSelected. It finishes
            // without a result, so the caller gets RESULT_CANCELED.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        boolean hasNoSayhi = false;
        // ads are skipped while the install prompt is on screen
        boolean installPromptShown = false;

        // Skipped in instant apps. Otherwise the prompt appears only when the companion package is
        // missing and neither prompt button has been pressed in this process.
        if (!InstantAppHelper.isInstantApp(this)) {
            try {
                getPackageManager().getApplicationInfo("com.velbetro.sayhi", 0);
            } catch (PackageManager.NameNotFoundException nnfe) {
                hasNoSayhi = true;

            }

            if (hasNoSayhi && !installPromptAccepted) {
                installPromptShown = true;
                final AlertDialogBuilder builder = new AlertDialogBuilder(this, 0);
                builder.setBannerResource(R.drawable.alert_dialog_banner_bkg);
                builder.setIconResource(R.drawable.img_hot_big);
                builder.setMessage(R.string.sayhi_not_installed);
                // show comes first because both button handlers need the returned dialog in order
                // to dismiss it.
                final androidx.appcompat.app.AlertDialog dialog = builder.show();

                builder.setActionButton(R.string.yes, view -> {
                    installPromptAccepted = true;
                    dialog.dismiss();
                    try {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(AppUtil.getShareUrl(AnimListActivity.this)));
                        startActivity(intent2);
                    } catch (ActivityNotFoundException e) {
                        // web browser not found
                    }
                });
                builder.setCancelButton(R.string.no, view -> {
                    installPromptAccepted = true;
                    dialog.dismiss();
                });
            }
        }

        // ad
        if (!InstantAppHelper.isInstantApp(this) && !installPromptShown) {
            final OnInitializationCompleteListener cic = status -> {
            };
            // The ads SDK is initialized with a listener that ignores the status.
            MobileAds.initialize(this, cic);

            final AdView adView = new AdView(this);
            adView.setAdUnitId(adId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad view pauses itself as soon as an ad has loaded.
                    adView.pause();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                }

                @Override
                public void onAdClosed() {
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled, and it comes from both save paths. Only the first result
        // is checked because a single permission was asked for. A denial does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveGif(selectedPosition);
            }
        }
    }

    /**
     * Encodes the animation at the given position as a GIF on a worker thread and saves it to
     * Pictures. Every exception is swallowed, and in that case the waiting dialog is dismissed.
     */
    private void saveGif(final int position) {
        AppUtil.showWaitingDialog(this, R.string.app_name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each save builds its own loader and decodes every frame of the chosen
                    // animation into bitmaps.
                    AnimationLoader frameLoader =new AnimationLoader(AnimListActivity.this, AnimListActivity.this.getPackageName());
                    List<Bitmap> bitmaps = frameLoader.loadBitmaps(frameLoader.getAnimationConfig(position));
                    // Example: an asset named "hello" becomes "hello.gif".
                    String gifFileName = animNames[ position] + ".gif";

                    File picFile = AppUtil.getPictureFile(AnimListActivity.this, gifFileName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The display name prefixes the app name, for example "<app
                        // name>-hello.gif", and it is placed in the public Pictures folder.
                        String bodyString = getResources().getString(R.string.app_name) + "-" + gifFileName;
                        ContentResolver contentResolver = getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, bodyString);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                        Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        // If this file already exists in Pictures, the save is treated as done and
                        // a success message is shown. The MediaStore row inserted just above is
                        // removed again.
                        String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + bodyString;
                        File imageFile = new File(imagePath);
                        if (imageFile.exists()) {
                            if (imageUri != null) {
                                contentResolver.delete(imageUri, null, null);
                            }
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    AppUtil.dismissWaitingDialog();
                                    Toast.makeText(AnimListActivity.this, R.string.pic_saved, Toast.LENGTH_SHORT)
                                        .show();
                                }
                            });
                            return;
                        } else if (imageUri != null) {

                                // try-with-resources closes the MediaStore stream even if writing
                                // throws.
                                try (OutputStream outputStream = contentResolver.openOutputStream(imageUri)) {
                                if (outputStream != null) {
                                    // The whole GIF is encoded into memory first. The bitmaps are
                                    // then recycled and cleared before the write, so they must not
                                    // be used after this point.
                                    byte [] encodedGifData = GifEncoder.encode(bitmaps);

                                    for (Bitmap b : bitmaps) {
                                        b.recycle();
                                    }
                                    bitmaps.clear();
                                    outputStream.write(encodedGifData);
                                    runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            AppUtil.dismissWaitingDialog();
                                            Toast.makeText(AnimListActivity.this, R.string.pic_saved, Toast.LENGTH_SHORT)
                                                .show();
                                        }
                                    });
                                }
                                }
                        }

                    } else {
                        // Before Android 10, writing to picFile is delegated to AppUtil.saveGif
                        // together with the adapter's callback.
                        AppUtil.saveGif(AnimListActivity.this, bitmaps, picFile, adapter.new SaveCallbackHolder());
                    }
                } catch (Exception e) {
                    // On any failure only the waiting dialog is dismissed, and no message is
                    // shown.
                    runOnUiThread(AppUtil::dismissWaitingDialog);
                }
            }
        }).start();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The ids 1, 3 and 4 are the values that onContextItemSelected switches on.
        menu.add(0, 1, 0, getString(R.string.preview));
        menu.add(0, 3, 0, getString(R.string.share_gif));
        menu.add(0, 4, 0, getString(R.string.save_gif));
    }

    @Override
    public void onClick(View view) {
        // This is the activity's own click listener, and it only finishes when the clicked view
        // has the home id.
        if (view.getId() == android.R.id.home) finish();
    }
}

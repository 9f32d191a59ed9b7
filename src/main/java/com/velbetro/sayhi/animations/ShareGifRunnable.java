/*
 * Background task that turns the animation at a list position into bitmap frames and stores it as
 * a GIF through AppUtil.shareGif. It then dismisses the waiting dialog on the UI thread and opens
 * a send chooser for the resulting URI. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
 * the FileProvider URI.
 */
package com.velbetro.sayhi.animations;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import app.animation.AnimationLoader;

import java.util.List;

class ShareGifRunnable
implements Runnable {

    final AnimListActivity activity;
    final int position;
    
    ShareGifRunnable(AnimListActivity activity, int position) {
        this.activity=activity;
        this.position=position;
    }
    @Override
    public void run() {
        // Any failure is swallowed, and the waiting dialog is then dismissed.
        try {
            final AnimationLoader loader=new AnimationLoader(activity, activity.getPackageName());
            final List<Bitmap> list=loader.loadBitmaps(loader.getAnimationConfig(position));
            final Uri uri=AppUtil.shareGif(activity, list);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AppUtil.dismissWaitingDialog();
                    // A null URI means the GIF could not be written, so the dialog is closed and
                    // nothing is shared.
                    if(uri==null) return;
                    final Intent intent=new Intent(Intent.ACTION_SEND);
                    intent.putExtra("sms_body", "");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/gif");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The chooser title is the fixed literal "Send" rather than a string resource.
                    activity.startActivity(Intent.createChooser(intent, "Send"));
                }
            });
        } catch (Exception e) {
            activity.runOnUiThread(AppUtil::dismissWaitingDialog);
        }
    }

}

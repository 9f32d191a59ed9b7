/*
 * Runs on the UI thread after a saved GIF has been scanned: it closes the shared waiting dialog
 * and shows a short "saved" toast on the holder's activity.
 */
package com.velbetro.sayhi.animations;

import android.widget.Toast;

import com.sayhi.plugin.rabbit.R;

class SavedToastRunnable
implements Runnable {

    SavedToastRunnable(AnimListActivity.AnimAdapter.SaveCallbackHolder holder) {
        this.holder=holder;
    }

    final AnimListActivity.AnimAdapter.SaveCallbackHolder holder;

    @Override
    public void run() {
        AppUtil.dismissWaitingDialog();
        Toast.makeText(holder.parent.activity,
                R.string.pic_saved, Toast.LENGTH_SHORT).show();
    }
}

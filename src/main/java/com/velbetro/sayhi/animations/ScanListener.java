/*
 * Handles the media-scan result for a saved GIF. A null callback or a null URI does nothing, which
 * leaves the waiting dialog open. Otherwise the callback is cast to a SaveCallbackHolder, and
 * SavedToastRunnable is posted to that holder's activity.
 */
package com.velbetro.sayhi.animations;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class ScanListener
implements MediaScannerConnection.OnScanCompletedListener {

	final AppUtil.SaveCallback callback;

	ScanListener(AppUtil.SaveCallback callback) {
		this.callback=callback;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		if(callback==null) {
			return;
		} else if(uri==null) {

		} else {
			final AnimListActivity.AnimAdapter.SaveCallbackHolder holder
			=(AnimListActivity.AnimAdapter.SaveCallbackHolder)callback;
			holder.parent.activity.runOnUiThread(
				new SavedToastRunnable(holder));
		}
	}
}

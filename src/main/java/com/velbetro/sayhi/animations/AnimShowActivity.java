/*
 * Plays one animation, named by the EXTRA_TEMPLATE extra, in full screen. A delayed handler
 * message looks up the name's index in AnimListActivity.animNames and hands that index to
 * GifAnimPlayer. An unknown name or any exception closes the screen.
 */
package com.velbetro.sayhi.animations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.sayhi.plugin.rabbit.R;

import app.animation.GifAnimPlayer;

public class AnimShowActivity extends Activity {
	private GifAnimPlayer gifPlayer;
	private final Handler      handler    = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = getIntent();
			try {
				String name = intent.getStringExtra(Intent.EXTRA_TEMPLATE);
				if (name != null && name.length() > 0) {
					int index = 0;
					// Relies on the static array that the list activity filled in. If that array
					// is null, the loop throws and the catch logs it and closes the screen.
					for (final String animName : AnimListActivity.animNames) {
						if (animName.equals(name)) {
							findViewById(R.id.iv_anim_show).setVisibility(View.VISIBLE);
								// The index is the name's position in animNames, which matches the
								// adapter position used in the list.
								gifPlayer.exitWithAnimation(index, findViewById(R.id.iv_anim_show), AnimShowActivity.this, getPackageName());
							return;
						}
						index++;
					}
				}
				Toast.makeText(AnimShowActivity.this, "Animation not found", Toast.LENGTH_LONG).show();
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zlayout_anim_show);
		gifPlayer = new GifAnimPlayer(this);
		// The name lookup and playback run 300 ms after onCreate. The message code 0 is ignored by
		// the handler.
		handler.sendEmptyMessageDelayed(0, 300);
	}
}

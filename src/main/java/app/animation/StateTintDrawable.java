/*
 * Wraps one drawable in a single-layer LayerDrawable and restyles it from its view state. Enabled
 * and pressed darkens it with a lighting filter, disabled fades it to alpha 100 of 255, and any
 * other state draws it unfiltered at full opacity.
 */
package app.animation;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class StateTintDrawable extends LayerDrawable {

	protected int disabledAlpha = 100;
	protected final ColorFilter enabledFilter = null;
	/**
	 * Scales each colour channel by 0xcc/0xff and adds 1 to blue, so white 255,255,255 becomes
	 * 204,204,205.
	 */
	protected final ColorFilter pressedFilter = new LightingColorFilter(0xffcccccc, 0x00000001);

	public StateTintDrawable(Drawable src) {
		super(new Drawable[]{src});
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override  
	protected boolean onStateChange(int[] states) {
		boolean enabled = false;
		boolean pressed = false;

		for (int state : states){
			if (state == android.R.attr.state_enabled)
				enabled = true;
			else if (state == android.R.attr.state_pressed)
				pressed = true;
		}

		if (enabled && pressed) {
			setColorFilter(pressedFilter);
			setAlpha(255);
		} else if (!enabled) {
			setColorFilter(null);
			setAlpha(disabledAlpha);
		} else {
			setColorFilter(enabledFilter);
			setAlpha(255);
		}

		invalidateSelf();

		return super.onStateChange(states);
	}     
}

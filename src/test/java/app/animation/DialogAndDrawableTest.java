/*
 * Robolectric tests of two app.animation widgets. AlertDialogBuilder must put its title and icon
 * into the custom title view, and its style 1 must set a shake window animation. StateTintDrawable
 * must apply a colour filter while pressed and lower its alpha while not enabled.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sayhi.plugin.rabbit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DialogAndDrawableTest {

    @Test
    public void titleAndIconGoOnTheCustomViewAndStyleOneShakes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AlertDialogBuilder builder = new AlertDialogBuilder(activity, 1);
        Drawable icon = new ColorDrawable(Color.RED);
        builder.setTitle("Hello");
        builder.setIcon(icon);
        AlertDialog dialog = builder.show();
        TextView title = dialog.findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Hello", title.getText().toString());
        assertSame(icon, title.getCompoundDrawables()[0]);
        // The window animation is checked twice: first on the dialog window's attributes right
        // after show, and again after the looper idles, in the attributes the view root actually
        // received, read by reflection from its private field.
        assertEquals(R.style.anim_shake, dialog.getWindow().getAttributes().windowAnimations);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams shown = ReflectionHelpers.getField(dialog.getWindow().getDecorView().getViewRootImpl(), "mWindowAttributes");
        assertEquals(R.style.anim_shake, shown.windowAnimations);
    }

    @Test
    public void pressedTintsAndDisabledFades() {
        StateTintDrawable drawable = new StateTintDrawable(new GradientDrawable());
        drawable.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        // pressedFilter is read straight off the drawable, so layer 0 must carry that exact filter
        // object.
        assertSame(drawable.pressedFilter, drawable.getDrawable(0).getColorFilter());
        drawable.setState(new int[]{android.R.attr.state_enabled});
        assertNull(drawable.getDrawable(0).getColorFilter());
        assertEquals(255, drawable.getAlpha());
        // An empty state set means not enabled, which gives alpha 100. Returning to enabled
        // restores 255, so the fade does not stick.
        drawable.setState(new int[]{});
        assertEquals(100, drawable.getAlpha());
        drawable.setState(new int[]{android.R.attr.state_enabled});
        assertEquals(255, drawable.getAlpha());
    }
}

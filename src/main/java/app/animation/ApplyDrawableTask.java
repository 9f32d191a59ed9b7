/*
 * A Runnable that sets a drawable as a view's background when run, for example when posted to the
 * UI thread; any exception from setBackground is swallowed.
 */
package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class ApplyDrawableTask implements Runnable
{
    private final Drawable drawable;
    private final View view;

    @Override
    public final void run()
    {
        try
        {
            view.setBackground(drawable);
        }
        catch (Exception e)
        {

        }
    }

    public ApplyDrawableTask(View view, Drawable drawable)
    {
        this.view = view;
        this.drawable = drawable;
    }
}

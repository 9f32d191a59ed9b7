/*
 * Plays an exit animation on a view and then closes the activity. A frame animation runs as the
 * view's background while a view animation runs on the view itself.
 */
package app.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public class GifAnimPlayer
{
    private final Context context;

    public boolean exitWithAnimation(int id, View view, Activity activity, String soundName)
    {
        // Both animations come from one loader keyed by the same id. The holder installs the frame
        // animation as the background before either animation starts.
        AnimationLoader animLoader = new AnimationLoader(this.context, soundName);
        AnimationDrawable frameAnim = animLoader.getFrameAnimation(id);
        AnimationHolder holder = new AnimationHolder(animLoader.getViewAnimation(id), frameAnim, view);
        holder.animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Runs when the view animation set ends: the view is hidden and the activity
                // finished. The frame animation has no listener, so its length does not decide
                // when the exit happens.
                view.setVisibility(View.INVISIBLE);
                activity.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
        holder.drawable.start();
        holder.view.startAnimation(holder.animationSet);
        // Returns true on every path that completes.
        return true;
    }

    public GifAnimPlayer(Context context)
    {
        this.context = context;
    }

    private static final class AnimationHolder
    {
        private final AnimationSet animationSet;
        private final AnimationDrawable drawable;
        private final View view;

        AnimationHolder(AnimationSet animationSet, AnimationDrawable drawable, View view)
        {
            this.animationSet = animationSet;
            this.drawable = drawable;
            this.view = view;

            view.setBackground(drawable);
        }
    }
}

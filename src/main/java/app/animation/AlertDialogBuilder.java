/*
 * Builds an AppCompat alert dialog around one inflated custom layout, so the message, title, icon,
 * banner and buttons are set on that layout's views instead of the builder's defaults. Setters
 * return the builder for chaining. show() creates the dialog, clears its window background and may
 * apply a shake window animation.
 */
package app.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sayhi.plugin.rabbit.R;

public class AlertDialogBuilder extends AlertDialog.Builder
{
    /**
     * A value of 1 selects the shake window animation in show(); any other value keeps the default
     * animation.
     */
    private final int animationStyle;
    private final boolean cancelOnTouchEnabled;
    protected View contentView;
    private boolean cancelOnTouch = true;
    private Context context;
    private TextView messageView;

    /**
     * Inflates the layout with no parent and registers it through setView; later setters look up
     * their views in contentView.
     */
    public AlertDialogBuilder(Activity activity, int animationStyle)
    {
        super(activity);
        this.animationStyle = animationStyle;
        this.cancelOnTouchEnabled = false;
        this.context = activity;
        View content = activity.getLayoutInflater().inflate(R.layout.custom_alert_dialog, null, false);
        messageView = content.findViewById(R.id.message);
        setView(content);
        contentView = content;
    }

    /**
     * Resolves the resource through the activity's context and writes it into the layout's message
     * view, not the builder's own message slot.
     */
    public AlertDialog.Builder setMessage(int messageId)
    {
        String message = context.getString(messageId);
        messageView.setText(message);
        return this;
    }

    public AlertDialogBuilder setActionButton(int textId, View.OnClickListener listener)
    {
        String text = this.context.getString(textId);
        Button button = this.contentView.findViewById(R.id.bt_action);
        // When the resolved text is null, the action button is hidden and no listener is attached.
        if (text == null)
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setText(text);
            button.setOnClickListener(listener);
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable drawable)
    {
        // With the custom layout, the icon is drawn at its intrinsic size to the left of the title
        // text; without it, the builder's standard icon is used.
        if (this.contentView != null)
        {
            ((TextView) this.contentView.findViewById(R.id.title)).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            return this;
        }
        super.setIcon(drawable);
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title)
    {
        if (this.contentView != null)
        {
            TextView textView = this.contentView.findViewById(R.id.title);
            // Made visible here, so the title view shows whatever its state in the layout.
            textView.setVisibility(View.VISIBLE);
            textView.setText(title);
            return this;
        }
        super.setTitle(title);
        return this;
    }

    public AlertDialogBuilder setBannerResource(int res)
    {
        contentView.findViewById(R.id.iv_banner).setBackgroundResource(res);
        return this;
    }

    public AlertDialogBuilder setCancelButton(int textId, View.OnClickListener listener)
    {
        Button button = this.contentView.findViewById(R.id.bt_cancel);
        button.setText(textId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
        return this;
    }

    @Override
    public AlertDialog show()
    {
        try
        {
            AlertDialog alertDialog = super.create();
            alertDialog.show();
            // Cleared after show() so that the window's default background does not frame the
            // custom layout.
            alertDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            if (animationStyle == 1)
            {
                alertDialog.getWindow().setWindowAnimations(R.style.anim_shake);
            }
            if (cancelOnTouchEnabled)
            {
                if (cancelOnTouch)
                {
                    alertDialog.setCanceledOnTouchOutside(true);
                }
                else
                {
                    alertDialog.setCanceledOnTouchOutside(false);
                }
            }
            return alertDialog;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    public AlertDialogBuilder setIconResource(int res)
    {
        contentView.findViewById(R.id.iv_icon).setBackgroundResource(res);
        return this;
    }
}

/*
 * Builds one menu icon: a FrameLayout holding an ImageView that draws the drawable at its own
 * size, centered. itemView and iconView stay null until create runs, and each call replaces both
 * with new views.
 */
package menu;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ir.alvitia.ui.Components.LayoutHelper;

/**
 * Holds the views of one icon item for an action bar menu.
 */
public class MenuIconItem {
    public View itemView;
    public ImageView iconView;

    public void create(Activity activity, int drawable) {
        FrameLayout frameLayout = new FrameLayout(activity);
        iconView = new ImageView(activity);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setImageResource(drawable);
        frameLayout.addView(iconView, LayoutHelper.createFrameParamsWithGravity(48, -1, Gravity.CENTER));
        itemView = frameLayout;
    }
}

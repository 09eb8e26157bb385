/*
 * An image view carrying an active flag, public offsets and a saved background. setBackground
 * applies the saved drawable when one is set and does nothing otherwise. reset clears the flag,
 * the background and the saved drawable.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class SelectableImageView extends ImageView {
    public boolean active;
    public float offsetX;
    public float offsetY;
    private BitmapDrawable savedBackground;

    public SelectableImageView(Context context) {
        super(context);
        this.active = false;
    }

    public void reset() {
        this.active = false;
        DisplayUtil.setBackgroundDrawable(this, null);
        this.savedBackground = null;
    }

    public void setSavedBackground(BitmapDrawable drawable) {
        savedBackground = drawable;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBackground(boolean active) {
        if (savedBackground != null) {
            DisplayUtil.setBackgroundDrawable(this, savedBackground);
        }
    }
}

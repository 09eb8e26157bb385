/*
 * Collects views registered through addViewToRecycle so that a single recycleViews call can hand
 * each one to DisplayUtil to free its background and, for ImageViews, its bitmap.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FrameLayoutWithRecycleMethod extends FrameLayout
{
    private List<View> viewsToRecycle;
    public FrameLayoutWithRecycleMethod(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void addViewToRecycle(View view)
    {
        // The list is created only on the first add, so until then recycleViews does nothing and
        // the getter returns null.
        if (viewsToRecycle == null)
        {
            viewsToRecycle = new ArrayList<View>();
        }
        
        viewsToRecycle.add(view);
    }
    
    public void recycleViews()
    {
        if (viewsToRecycle != null)
        {
            // every view has its background recycled;
            // ImageViews also have their bitmap recycled.
            for (View v : viewsToRecycle)
            {
                DisplayUtil.recycleViewBackground(v);
                if(v instanceof ImageView)
                {
                    DisplayUtil.recycleImageViewBitmap((ImageView) v);
                }
            }
        }
    }

    /**
     * Returns the live field, not a copy, so a caller that changes this list changes what
     * recycleViews will free.
     */
    public List<View> getViewsWithImagesToReycle()
    {
        return viewsToRecycle;
    }
}

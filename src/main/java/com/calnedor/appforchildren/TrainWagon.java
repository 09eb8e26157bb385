/*
 * A train wagon layout that shows a swappable wagon image over an interior background set on
 * track, and keeps a list of passenger views. setImages must be called before the passenger or
 * image methods, because it creates the wagon image and the passenger list. onReset clears the
 * passengers and releases both backgrounds.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class TrainWagon extends TrainLayout {
    private ImageView wagonImage;
    private int defaultImageRes;
    private int openImageRes;
    public final boolean hasInterior;

    public int wagonIndex;
    private List<TrainView3> passengers;

    public TrainWagon(Context c, boolean hasInterior) {
        super(c);
        this.hasInterior = hasInterior;
    }

    public final List<TrainView3> getPassengers() {
        return this.passengers;
    }

    @Override
    public void onReset() {
        super.onReset();
        passengers.clear();
        DisplayUtil.recycleViewBackground(wagonImage);
        DisplayUtil.recycleViewBackground(track);
    }

    public void addPassenger(TrainView3 view) {
        passengers.add(view);
    }

    public void setImages(int defaultImageRes, int interiorImageRes, int openImageRes) {
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getResources(), interiorImageRes);
        // The size comes from the interior drawable's bitmap bounds, scaled to the screen, and is
        // passed to init below.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(options.outWidth), DisplayUtil.scaleHeightRound(options.outHeight), Gravity.TOP | Gravity.START);
        wagonImage = new ImageView(getContext());
        wagonImage.setLayoutParams(layoutParams);
        DisplayUtil.setBackgroundNoScale(getResources(), wagonImage, defaultImageRes);
        this.defaultImageRes = defaultImageRes;
        this.openImageRes = openImageRes;
        init(layoutParams.width, layoutParams.height);
        // track gets its background and the wagon image only after init has run with the wagon
        // size.
        DisplayUtil.setBackgroundResource(getResources(), track, interiorImageRes);
        track.addView(wagonImage);
        passengers = new ArrayList<>();
    }

    public boolean isFull() {
        // Full at three. addPassenger adds regardless of this check, so callers test isFull first
        // to keep three at most.
        return passengers.size() >= 3;
    }

    public int getPassengerCount() {
        return passengers.size();
    }

    public void clearPassengers() {
        passengers.clear();
    }

    public void showDefaultImage() {
        // Releases the current background before setting the new one; showOpenImage follows the
        // same order.
        DisplayUtil.recycleViewBackground(wagonImage);
        DisplayUtil.setBackgroundNoScale(getResources(), wagonImage, defaultImageRes);
    }

    public void showOpenImage() {
        DisplayUtil.recycleViewBackground(wagonImage);
        DisplayUtil.setBackgroundNoScale(getResources(), wagonImage, openImageRes);
    }


}

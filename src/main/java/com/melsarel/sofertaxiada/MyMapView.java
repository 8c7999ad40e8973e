/*
 * A mapsforge MapView that watches raw touch events and clears the static mapMoveEnabled flag when
 * a drag finishes. Every event is still passed on to the base view, so panning keeps working.
 */
package com.melsarel.sofertaxiada;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;

public class MyMapView extends MapView {
    /**
     * Static, so it is shared by all instances, and each constructor sets it back to true.
     */
    static boolean mapMoveEnabled = true;
    LatLong myCenter;
    public boolean isTouchEnded, isFirstComputeScroll;


    public MyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapMoveEnabled = true;
        isTouchEnded = false;
        isFirstComputeScroll = false;
    }

    public MyMapView(Context context) {
        super(context);
        mapMoveEnabled = true;
        isTouchEnded = false;
        isFirstComputeScroll = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isTouchEnded = false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isTouchEnded = true;
            // For example, DOWN, then MOVE, then UP clears mapMoveEnabled, while a plain tap
            // (DOWN, then UP) leaves it unchanged.
            if (isFirstComputeScroll) {
                isFirstComputeScroll = false;
                mapMoveEnabled = false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            isFirstComputeScroll = true;
        }
        return super.onTouchEvent(event);
    }
}

package com.talmedex.nfc_app.ui.map_state_listener;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map's view and tells the listener when a finger goes down on the map and when it is lifted.
 */
public class TouchableWrapper extends FrameLayout {

    public interface OnMapTouchListener {
        /** A finger went down on the map. */
        void onMapTouchDown();

        /** The finger was lifted. */
        void onMapTouchUp();
    }

    private final OnMapTouchListener listener;

    public TouchableWrapper(Context context, OnMapTouchListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (listener != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onMapTouchDown();
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onMapTouchUp();
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}

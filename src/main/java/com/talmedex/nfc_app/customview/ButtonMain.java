package com.talmedex.nfc_app.customview;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A punch button of the home screen. Its children (label, status text) come from the layout. The
 * background shows the tap image while pressed and the normal image otherwise, and a click hands
 * the button itself to the listener, so the listener can tell the buttons apart by id.
 */
public class ButtonMain extends FrameLayout implements View.OnClickListener {
    private OnButtonMainListener listener;

    public interface OnButtonMainListener {
        void onButtonMainClick(View relatedView);
    }

    public ButtonMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setIcons(int tapDrawableRes, int normalDrawableRes) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(getContext(), tapDrawableRes));
        background.addState(new int[]{}, ContextCompat.getDrawable(getContext(), normalDrawableRes));
        setBackground(background);
    }

    public void setOnButtonMainListener(OnButtonMainListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onButtonMainClick(this);
        }
    }
}

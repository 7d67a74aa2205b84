package at.brisabex.vortex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose own click listener gets a tap anywhere on it, over its children.
 */
public class RelativeTouchLayout extends RelativeLayout {

    public RelativeTouchLayout(Context context) {
        super(context);
    }

    public RelativeTouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return hasOnClickListeners() || super.onInterceptTouchEvent(ev);
    }
}

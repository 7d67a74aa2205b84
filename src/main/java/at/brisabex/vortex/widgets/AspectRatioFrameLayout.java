/*
 * setAspectRatioEnabled requests a new layout so that a change applies at once; while disabled,
 * onMeasure passes the parent's specs through unchanged.
 */
package at.brisabex.vortex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose height follows its width at the video's 16:9 while the aspect ratio is
 * enabled.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    private static final float ASPECT_RATIO = 16f / 9f;

    private boolean mAspectRatioEnabled = true;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioEnabled(boolean enabled) {
        mAspectRatioEnabled = enabled;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAspectRatioEnabled) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // The width spec's size, not the measured width, sets the height as an EXACTLY spec: a
            // width of 1280 gives round(1280 / 1.7777778) = 720. An UNSPECIFIED width spec with
            // size 0 gives a height of 0.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round(width / ASPECT_RATIO),
                    View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Drawable that starts empty and acts as a Picasso target. When the bitmap arrives, it wraps it,
 * sizes it to mSizeFactor percent of its intrinsic size in sp units, and invalidates the parent
 * view so it redraws. A failed load or a placeholder leaves it empty. The parent reference is
 * dropped after the first bitmap, so any later load is ignored.
 */
package at.brisabex.vortex.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class WrappedSpanDrawable extends BitmapDrawable implements Target {	
	private View mParentView;
	private int mSizeFactor;
	private Drawable drawable;

	public WrappedSpanDrawable(View parentView, int sizeFactor) {
		mParentView = parentView;
		mSizeFactor = sizeFactor;
	}

	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn until a bitmap has loaded.
		if (getDrawable() != null) {
			getDrawable().draw(canvas);
		}
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;

		// mSizeFactor is a percentage of the intrinsic size, applied in sp
		DisplayMetrics metrics = mParentView.getResources().getDisplayMetrics();
		// Example: intrinsic width 200 at factor 50 gives 100 sp, which becomes 200 px when the
		// scaled density is 2.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Math.round(drawable.getIntrinsicWidth() / 100d * mSizeFactor), metrics);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Math.round(drawable.getIntrinsicHeight() / 100d * mSizeFactor), metrics);
		
		this.drawable.setBounds(0, 0, width, height);
		// Both the wrapped drawable and this wrapper get the same bounds, so anyone who asks this
		// drawable for its size sees the scaled size.
		this.setBounds(0, 0, width, height);
	}
	
	@Override
	public void onBitmapFailed(Drawable errorDrawable) { }
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		if (mParentView != null) {
			setDrawable(new BitmapDrawable(mParentView.getResources(), bitmap));		
			mParentView.invalidate();			
			// Cleared only after setDrawable, which needs the parent's resources; afterwards
			// further bitmap callbacks do nothing.
			mParentView = null;
		}
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) { }	
}

/*
 * A chat span that shows an image loaded from a URL over its character range.
 */
package at.brisabex.vortex.chat;

import android.content.Context;
import android.text.style.ImageSpan;
import android.view.View;

import at.brisabex.vortex.R;
import at.brisabex.vortex.ui.WrappedSpanDrawable;

import com.squareup.picasso.Picasso;

public class UrlImageSpan extends ChatSpan {

	private String url;

	private static int sFactor = 0;

	public UrlImageSpan(int start, int end, String url) {
		super(start, end);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Object getRealSpan(View view, Context context) {
		// The size factor is read from resources once and cached statically; zero means not yet
		// read.
		if (sFactor == 0) {
			sFactor = context.getResources().getInteger(
					R.integer.chat_emoticon_size_factor);
		}
		WrappedSpanDrawable drawable = new WrappedSpanDrawable(view, sFactor);
		// The ImageSpan is returned at once while Picasso loads the image into the wrapped
		// drawable.
		Picasso.with(context).load(getUrl()).noFade().into(drawable);
		return new ImageSpan(drawable);
	}

}

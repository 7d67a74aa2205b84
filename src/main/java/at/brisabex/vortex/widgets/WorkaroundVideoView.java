package at.brisabex.vortex.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells whether a video was opened in it, so that the player replaces it with a
 * new one for the next video, and that can be destroyed, which stops playback and releases it.
 */
public class WorkaroundVideoView extends VideoView {

    private boolean mHasMediaPlayer;
    private boolean mDestroyed;

    public WorkaroundVideoView(Context context) {
        super(context);
    }

    public WorkaroundVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        mHasMediaPlayer = true;
    }

    public boolean hasMediaPlayer() {
        return mHasMediaPlayer;
    }

    public void destroy() {
        stopPlayback();
        mHasMediaPlayer = false;
        mDestroyed = true;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }
}

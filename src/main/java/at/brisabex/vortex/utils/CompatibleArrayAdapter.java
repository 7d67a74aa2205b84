package at.brisabex.vortex.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The ArrayAdapter that the app's list adapters extend.
 */
public class CompatibleArrayAdapter<T> extends ArrayAdapter<T> {

    public CompatibleArrayAdapter(Context context, int resource) {
        super(context, resource);
    }
}

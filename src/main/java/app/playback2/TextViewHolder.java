/*
 * Wraps a single TextView reference in a small final holder object.
 */
package app.playback2;

import android.widget.TextView;

public final class TextViewHolder {
    public final TextView textView;

    public TextViewHolder(TextView textView) {
        this.textView = textView;
    }
}

package app.playback2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Hides a poster cell's title placeholder once its image has loaded; after a failure the
 * placeholder stays visible. Both return false so Glide still sets the image or error itself.
 */
public final class PosterLoadListener implements RequestListener<Drawable> {
    public final TextView placeholder;

    public PosterLoadListener(TextView placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        placeholder.setVisibility(View.GONE);
        return false;
    }
}

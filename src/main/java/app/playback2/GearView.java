/*
 * Draws an accent-coloured gear centred in the view, scaled to a 24-unit grid on the shorter side:
 * eight teeth at 45° steps around a disc, with a centre hole painted in the background colour.
 */
package app.playback2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import tv.nova.player.MainActivity;

/** Draws a gear: eight rounded teeth around a disc with a hole. */
public final class GearView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GearView(MainActivity activity) {
        super(activity);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2.0F;
        float centerY = getHeight() / 2.0F;
        // For a 240×120 view the unit is 5 px, so the teeth reach 52.5 px from the centre, inside
        // the 60 px half-height.
        float unit = Math.min(getWidth(), getHeight()) / 24.0F;
        paint.setColor(Palette.accent);
        canvas.save();
        canvas.translate(centerX, centerY);
        for (int i = 0; i < 8; i++) {
            canvas.save();
            canvas.rotate(i * 45.0F);
            canvas.drawRoundRect(unit * -2.2F, unit * -10.5F, unit * 2.2F, unit * -6.5F, unit, unit, paint);
            canvas.restore();
        }
        canvas.drawCircle(0.0F, 0.0F, 8.0F * unit, paint);
        paint.setColor(Palette.background);
        canvas.drawCircle(0.0F, 0.0F, unit * 3.4F, paint);
        canvas.restore();
    }
}

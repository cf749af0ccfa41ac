// Local stand-in for org.lucasr.dspec.DesignSpec (the dspec library is not served here).
package org.lucasr.dspec;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug overlay drawn over a host view: an 8dp baseline grid, vertical keylines and filled
 * spacing bands, each measured in dp from the left or right edge of the host view.
 */
public class DesignSpec extends Drawable {

    /**
     * The baseline grid step is fixed at 8dp in this stub, while the dspec library also lets the
     * cell size be set, both in code and from a JSON spec.
     */
    private static final float BASELINE_GRID_DP = 8f;
    private static final int DEFAULT_BASELINE_GRID_COLOR = Color.argb(40, 255, 0, 0);
    private static final int DEFAULT_KEYLINES_COLOR = Color.argb(120, 255, 0, 204);
    private static final int DEFAULT_SPACINGS_COLOR = Color.argb(60, 0, 0, 255);

    public enum From {
        LEFT,
        RIGHT
    }

    private static final class Line {
        final float offsetPx;
        final From from;

        Line(float offsetPx, From from) {
            this.offsetPx = offsetPx;
            this.from = from;
        }
    }

    private static final class Band {
        final float offsetPx;
        final float sizePx;
        final From from;

        Band(float offsetPx, float sizePx, From from) {
            this.offsetPx = offsetPx;
            this.sizePx = sizePx;
            this.from = from;
        }
    }

    private final View hostView;
    private final float density;
    private final List<Line> keylines = new ArrayList<>();
    private final List<Band> spacings = new ArrayList<>();
    private final Paint baselineGridPaint = new Paint();
    private final Paint keylinesPaint = new Paint();
    private final Paint spacingsPaint = new Paint();
    private boolean baselineGridVisible;

    public DesignSpec(Resources resources, View hostView) {
        this.hostView = hostView;
        this.density = resources.getDisplayMetrics().density;
        baselineGridPaint.setColor(DEFAULT_BASELINE_GRID_COLOR);
        keylinesPaint.setColor(DEFAULT_KEYLINES_COLOR);
        keylinesPaint.setStrokeWidth(Math.max(1f, density));
        spacingsPaint.setColor(DEFAULT_SPACINGS_COLOR);
        spacingsPaint.setStyle(Paint.Style.FILL);
    }

    public DesignSpec setBaselineGridVisible(boolean visible) {
        baselineGridVisible = visible;
        invalidateSelf();
        return this;
    }

    public DesignSpec setSpacingsColor(int color) {
        spacingsPaint.setColor(color);
        invalidateSelf();
        return this;
    }

    public DesignSpec addKeyline(float positionDp, From from) {
        keylines.add(new Line(positionDp * density, from));
        invalidateSelf();
        return this;
    }

    public DesignSpec addSpacing(float offsetDp, float sizeDp, From from) {
        spacings.add(new Band(offsetDp * density, sizeDp * density, from));
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // The host view's size is used rather than the bounds, as an overlay drawable is often
        // added before the view is laid out.
        final int width = hostView.getWidth();
        final int height = hostView.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        if (baselineGridVisible) {
            final float step = BASELINE_GRID_DP * density;
            for (float y = step; y < height; y += step) {
                canvas.drawLine(0, y, width, y, baselineGridPaint);
            }
        }

        for (Band band : spacings) {
            final float start = (band.from == From.LEFT) ? band.offsetPx : width - band.offsetPx - band.sizePx;
            canvas.drawRect(start, 0, start + band.sizePx, height, spacingsPaint);
        }

        for (Line line : keylines) {
            final float x = (line.from == From.LEFT) ? line.offsetPx : width - line.offsetPx;
            canvas.drawLine(x, 0, x, height, keylinesPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        baselineGridPaint.setAlpha(alpha);
        keylinesPaint.setAlpha(alpha);
        spacingsPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        baselineGridPaint.setColorFilter(colorFilter);
        keylinesPaint.setColorFilter(colorFilter);
        spacingsPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

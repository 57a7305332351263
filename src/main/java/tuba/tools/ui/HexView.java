package tuba.tools.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Holds the HexTable and draws over it the marker that shows where a pasted or filled block goes:
 * a filled bar centred on the marker's point.
 */
public class HexView extends FrameLayout {
    private static final int MARKER_COLOR = 0xCCFF1744;

    private final Paint markerPaint = new Paint();
    private final float markerWidth, markerHeight;
    private Point marker;

    public HexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(MARKER_COLOR);
        markerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        markerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
    }

    /**
     * The point is in this view's coordinates.
     */
    public void showMarker(Point point) {
        marker = new Point(point);
        invalidate();
    }

    public void hideMarker() {
        marker = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the marker lies over the table.
        if (marker != null) {
            canvas.drawRect(marker.x - markerWidth / 2, marker.y - markerHeight / 2,
                    marker.x + markerWidth / 2, marker.y + markerHeight / 2, markerPaint);
        }
    }
}

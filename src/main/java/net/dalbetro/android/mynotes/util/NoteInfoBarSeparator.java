/*
 * Draws a horizontal row of small dots in a theme colour, centred vertically in the view. When the
 * opener is visible, the dots leave a gap near the right edge and spread outward from it.
 * Otherwise they run evenly from left to right. setIsOpenerVisible switches between the two
 * layouts and triggers a redraw.
 */
package net.dalbetro.android.mynotes.util;

import app.util.ThemeAttrs;
import app.util.DisplayUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.dalbetro.android.mynotes.R;

public class NoteInfoBarSeparator extends View {
    private boolean openerVisible;
    private Paint paint = new Paint();

    public NoteInfoBarSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setAntiAlias(true);
        paint.setColor(ThemeAttrs.getColor(context, R.attr.noteInfoBarDotColor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int right = this.getWidth();
        int topBottom = this.getHeight();

        // The opener sits between leftBoundary and rightBoundary; no dots are drawn there
        int rightBoundary = right - getResources().getDimensionPixelSize(2131165336);
        int leftBoundary = rightBoundary - getResources().getDimensionPixelSize(2131165335) * 2
                - getResources().getDimensionPixelSize(2131165345);

        int cellSize = getResources().getDimensionPixelSize(2131165348);
        float dotRadius = DisplayUtils.dpToPx(getContext(), getResources().getBoolean(2131034117) ? 0.9f : 0.75f);
        // topBottom / 2 is integer division before rounding, so a height of 9 puts the centre at
        // 4.
        float dotV = Math.round(topBottom / 2);
        float dotH = 0;

        // One run starts half a cell right of rightBoundary and steps right while it stays within
        // a radius of the right edge. The other starts half a cell left of leftBoundary and steps
        // left while it is more than a radius from the left edge.
        if (openerVisible) {
            dotH = Math.round(rightBoundary + cellSize / 2);
            while (dotH < right - dotRadius) {
                canvas.drawCircle(dotH, dotV, dotRadius, paint);
                dotH += cellSize;
            }
            dotH = Math.round(leftBoundary - cellSize / 2);
            while (dotH > dotRadius) {
                canvas.drawCircle(dotH, dotV, dotRadius, paint);
                dotH -= cellSize;
            }
        }
        else {
            // Example: a width of 100 and a cellSize of 10 give dots at 10, 20, ..., 90, because
            // the next position, 100, is not below 100 - 5.
            dotH = cellSize;
            while (dotH < right - cellSize / 2) {
                canvas.drawCircle(dotH, dotV, dotRadius, paint);
                dotH += cellSize;
            }
        }
    }

    public void setIsOpenerVisible(boolean value) {
        this.openerVisible = value;
        this.invalidate();
    }
}

// Stand-in for the pattern lock library (com.andrognito.patternlockview, not served): a 3x3 dot
// view drawn by touch. The drawn pattern stays shown until clearPattern().
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks a finger across a 3x3 grid of shared dots. A down press starts a new pattern. Each dot
 * touched or jumped over is added once and reported through onProgress. Lifting the finger reports
 * onComplete, or onCleared when no dot was hit. onDraw paints the lines and dots in the colour of
 * the current mode. Here the grid is always 3x3 and the colours and sizes are fixed in code,
 * unlike the library, where the dot count and state colours can be set from XML attributes or
 * setters.
 */
public class PatternLockView extends View {

    public enum PatternViewMode {
        CORRECT, WRONG
    }

    /**
     * One dot of the grid. There is one instance per place, so dots compare by identity.
     */
    public static class Dot {
        private static final Dot[][] DOTS = new Dot[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    DOTS[r][c] = new Dot(r, c);
                }
            }
        }

        private final int row;
        private final int column;

        private Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        static Dot of(int row, int column) {
            return DOTS[row][column];
        }

        public int getId() {
            return row * 3 + column;
        }
    }

    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternViewMode viewMode = PatternViewMode.CORRECT;
    private boolean inputEnabled = true;
    private boolean tactileFeedbackEnabled = true;
    private boolean drawing = false;
    private float touchX, touchY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    /**
     * The attributes reach only View here, so layout styling of the lock view has no effect in
     * this stub; the library reads its own attributes, such as dot count and state colours, from
     * them.
     */
    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    public void setViewMode(PatternViewMode mode) {
        viewMode = mode;
        invalidate();
    }

    public List<Dot> getPattern() {
        return new ArrayList<>(pattern);
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        viewMode = PatternViewMode.CORRECT;
        invalidate();
        for (PatternLockViewListener listener : listeners) {
            listener.onCleared();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (280 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    private int modeColor() {
        return viewMode == PatternViewMode.WRONG ? Color.rgb(0xE5, 0x39, 0x35) : Color.rgb(0x1E, 0x88, 0xE5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float unit = Math.min(cellWidth(), cellHeight());
        linePaint.setColor(modeColor());
        for (int i = 1; i < pattern.size(); i++) {
            Dot a = pattern.get(i - 1);
            Dot b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                boolean selected = pattern.contains(Dot.of(r, c));
                dotPaint.setColor(selected ? modeColor() : Color.GRAY);
                canvas.drawCircle(centerX(c), centerY(r), unit * (selected ? 0.16f : 0.1f), dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                startPattern();
                addDotAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int h = 0; h < event.getHistorySize(); h++) {
                    addDotAt(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                addDotAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                addDotAt(touchX, touchY);
                finishPattern();
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * A new drawing replaces the one still shown.
     */
    private void startPattern() {
        pattern.clear();
        viewMode = PatternViewMode.CORRECT;
        drawing = true;
        for (PatternLockViewListener listener : listeners) {
            listener.onStarted();
        }
    }

    private void finishPattern() {
        drawing = false;
        invalidate();
        if (pattern.isEmpty()) {
            for (PatternLockViewListener listener : listeners) {
                listener.onCleared();
            }
            return;
        }
        for (PatternLockViewListener listener : listeners) {
            listener.onComplete(getPattern());
        }
    }

    private void addDotAt(float x, float y) {
        if (!drawing) {
            return;
        }
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) {
                    addDot(Dot.of(r, c));
                    return;
                }
            }
        }
    }

    /**
     * A dot passed over between the last dot and this one (e.g. 1 between 0 and 2) joins first.
     */
    private void addDot(Dot dot) {
        if (pattern.contains(dot)) {
            return;
        }
        if (!pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            if ((last.row + dot.row) % 2 == 0 && (last.column + dot.column) % 2 == 0) {
                Dot middle = Dot.of((last.row + dot.row) / 2, (last.column + dot.column) / 2);
                if (!pattern.contains(middle)) {
                    pattern.add(middle);
                }
            }
        }
        pattern.add(dot);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        for (PatternLockViewListener listener : listeners) {
            listener.onProgress(getPattern());
        }
    }
}

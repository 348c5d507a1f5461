/*
 * Runs a pattern lock as a 3x3 grid of dots. Touch events feed track, which finds the dot under
 * each point with cellAt and appends it through addCell. addCell keeps the selected grid and the
 * pattern list in step. onDraw repaints from that shared state, plus the display mode, the stealth
 * flag and the last finger position. gridSize, centerX and centerY fit a square grid inside the
 * padded area, and the same geometry serves both hit testing and drawing.
 */
package ph.zennolix.calculatorvault.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. Touching down starts a new pattern; every dot the finger passes over is
 * added once, in order (a dot jumped over in a straight line is added on the way); lifting the
 * finger hands the pattern to the listener. The pattern's simple form is one digit per dot, the
 * dots numbered 1 to 9 row by row from the top left, e.g. "1235". The dots and the path are drawn
 * green while drawing and in the Correct mode, red in the Wrong mode. In stealth
 * mode the path and the chosen dots are not shown, except to mark a Wrong pattern.
 */
public class MaterialLockView extends View {
    /**
     * Unselected dots are drawn in this translucent white, and so is every dot whose selection is
     * hidden in stealth mode.
     */
    private static final int DOT_COLOR = 0xCCFFFFFF;
    private static final int CORRECT_COLOR = 0xFF4CAF50;
    private static final int WRONG_COLOR = 0xFFF44336;

    /** One dot of the grid. */
    public static final class Cell {
        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /** Told of each finished pattern. */
    public static abstract class PatternListener {
        public void onPatternDetected(List<Cell> pattern, String simplePattern) {
        }
    }

    /**
     * Each dot has one fixed Cell object, so the pattern list holds these same instances and a
     * dot's row and column are read straight from it.
     */
    private final Cell[][] cells = new Cell[3][3];
    /**
     * Mirrors the pattern list, so addCell can check membership without scanning it; clearPattern
     * resets both together.
     */
    private final boolean[][] selected = new boolean[3][3];
    /**
     * Each dot is taken at most once, so nine entries are the most the pattern can hold.
     */
    private final ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;
    private PatternListener patternListener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode;
    /**
     * True from ACTION_DOWN until ACTION_UP; it gates MOVE and UP handling and the trailing line
     * drawn to the finger.
     */
    private boolean inProgress;
    /**
     * The finger position at the last DOWN or MOVE, where the path's loose end is drawn while a
     * pattern is in progress.
     */
    private float fingerX;
    private float fingerY;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                cells[r][c] = new Cell(r, c);
            }
        }
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(6 * density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.patternListener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                selected[r][c] = false;
            }
        }
        // Resetting to Correct means a new touch drops the red Wrong colouring of the previous
        // attempt.
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers 280dp, rounded to pixels (density 2 gives 560 px); resolveSize still obeys an
        // exact or at-most size from the parent.
        int size = (int) (280 * density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    /**
     * The side of the largest square that fits inside the padding, clamped at 0 when the padding
     * leaves no room.
     */
    private float gridSize() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, Math.min(w, h));
    }

    private float centerX(int column) {
        float size = gridSize();
        // The square is centred in any leftover width, and column c sits at the middle of its
        // third; e.g. a 300x300 view with no padding puts columns at 50, 150 and 250.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        return left + size / 3f * (column + 0.5f);
    }

    private float centerY(int row) {
        float size = gridSize();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        return top + size / 3f * (row + 0.5f);
    }

    /** The dot under the point, or null; a dot is hit within a third of a cell of its centre. */
    private Cell cellAt(float x, float y) {
        // With a 300 px grid each cell is 100 px, so a point hits a dot only within 33 px of its
        // centre.
        float hit = gridSize() / 3f * 0.33f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= hit * hit) {
                    return cells[r][c];
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        // Passing back over a chosen dot adds nothing, so each dot appears once.
        if (selected[cell.row][cell.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            // A straight jump over a dot (e.g. 1 to 3, or 1 to 9) takes the dot in between too.
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row;
            int dc = cell.column - last.column;
            // Both steps must be 0 or ±2; both cannot be 0, since the last dot is already
            // selected. From (0,0) to (2,2) the middle is (1,1), giving "159". A move such as
            // (0,0) to (1,2) takes nothing extra.
            if ((dr == 0 || Math.abs(dr) == 2) && (dc == 0 || Math.abs(dc) == 2)) {
                // Both steps are even here, so halving gives exactly 0 or ±1.
                Cell middle = cells[last.row + dr / 2][last.column + dc / 2];
                if (!selected[middle.row][middle.column]) {
                    selected[middle.row][middle.column] = true;
                    pattern.add(middle);
                }
            }
        }
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
    }

    private void track(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell != null) {
            addCell(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                clearPattern();
                inProgress = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                fingerX = event.getX();
                fingerY = event.getY();
                track(fingerX, fingerY);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // A MOVE with no pattern in progress, such as after a cancel, is consumed but
                // changes nothing.
                if (!inProgress) {
                    return true;
                }
                // A MOVE can batch several samples; tracking them in order stops a fast swipe from
                // skipping a dot that lay between samples, and keeps the order of the dots.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    track(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                fingerX = event.getX();
                fingerY = event.getY();
                track(fingerX, fingerY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!inProgress) {
                    return true;
                }
                // The lift point can add a last dot; inProgress is cleared before redrawing so the
                // loose line to the finger goes away.
                track(event.getX(), event.getY());
                inProgress = false;
                invalidate();
                // The listener gets a copy, so a later clearPattern leaves its list intact. A
                // touch that hit no dot is not reported. The finished pattern stays on screen
                // until the next touch or clearPattern.
                if (!pattern.isEmpty() && patternListener != null) {
                    patternListener.onPatternDetected(new ArrayList<Cell>(pattern), simplePattern());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without telling the listener.
                clearPattern();
                return true;
            default:
                return true;
        }
    }

    /** One digit per dot, 1 to 9 row by row from the top left. */
    private String simplePattern() {
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // For example, row 1, column 2 gives 1*3+2+1 = 6.
            sb.append(cell.row * 3 + cell.column + 1);
        }
        return sb.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Zero before layout, or when the padding takes all the room; then nothing is drawn.
        float cellSize = gridSize() / 3f;
        if (cellSize <= 0) {
            return;
        }
        int color = displayMode == DisplayMode.Wrong ? WRONG_COLOR : CORRECT_COLOR;
        // In stealth mode the pattern is drawn only to mark a Wrong result.
        boolean show = !inStealthMode || displayMode == DisplayMode.Wrong;

        if (show && !pattern.isEmpty()) {
            path.reset();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (inProgress) {
                path.lineTo(fingerX, fingerY);
            }
            pathPaint.setColor(color);
            // Set after setColor, this replaces the colour's own alpha with 160 of 255.
            pathPaint.setAlpha(160);
            canvas.drawPath(path, pathPaint);
        }

        // The dot radius is 6dp, capped at an eighth of a cell, so small grids don't crowd; with
        // density 3 and 100 px cells it is 12.5 px, not 18.
        float dotRadius = Math.min(6 * density, cellSize / 8f);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float x = centerX(c);
                float y = centerY(r);
                if (show && selected[r][c]) {
                    dotPaint.setColor(color);
                    dotPaint.setAlpha(70);
                    // A faint halo covering 0.3 of the cell, then a solid dot at 1.6 times the
                    // normal radius; alpha goes back to 255 for the second circle.
                    canvas.drawCircle(x, y, cellSize * 0.3f, dotPaint);
                    dotPaint.setAlpha(255);
                    canvas.drawCircle(x, y, dotRadius * 1.6f, dotPaint);
                } else {
                    // setColor also restores the alpha of DOT_COLOR, undoing the 255 or 70 left on
                    // the paint by a selected dot.
                    dotPaint.setColor(DOT_COLOR);
                    canvas.drawCircle(x, y, dotRadius, dotPaint);
                }
            }
        }
    }
}

package tuba.tools.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import java.util.Arrays;

import tuba.tools.diff.DiffDataSource;
import tuba.tools.diff.EmptyBlock;
import tuba.tools.file.ByteUtils;

/**
 * Shows a DiffDataSource as rows: the offset of the row, the bytes in hex and the printable text.
 * Drag and fling scroll, a pinch changes the number of columns, a tap reports the byte, a long
 * press performs the view's long click.
 * <p>
 * Modes: 0 normal, 1 a selection drag in progress (the finger is down), 2 selection (a drag
 * selects), 4 paste and 8 fill (a tap on a byte inserts the block there).
 */
public class HexTable extends View {

    public interface ScrollListener {
        void onScroll(long offset);
    }

    public interface ZoomListener {
        void onZoom(int columns);
    }

    public interface CellClickListener {
        /**
         * Gets the byte's offset and the cell's colour from the provider.
         */
        void onCellClick(View view, long offset, int color);
    }

    public interface SelectionListener {
        void onSelectionChanged(View view, long start, long end);
    }

    private static final int MODE_NORMAL = 0, MODE_SELECTING = 1, MODE_SELECTION = 2,
            MODE_PASTE = 4, MODE_FILL = 8;
    private static final int MIN_COLUMNS = 1, MAX_COLUMNS = 32, DEFAULT_COLUMNS = 8;
    private static final float TEXT_SIZE_SP = 14f;
    private static final int MARKED_COLOR = 0x6633B5E5, EDIT_COLOR = 0x88FFBB33;

    /**
     * The block that copyBlock or cutBlock took; null until then.
     */
    private byte[] copiedBlock;

    private DiffDataSource provider;
    private ScrollListener scrollListener;
    private ZoomListener zoomListener;
    private CellClickListener cellClickListener;
    private SelectionListener selectionListener;

    private EmptyBlock markedSection = new EmptyBlock();
    private EmptyBlock editSelection;

    private int mode = MODE_NORMAL;
    private long anchor;
    private long pasteOffset;
    private int fillDataSize;
    private byte fillValue;

    /**
     * 0 until the first layout picks the columns that fit the width.
     */
    private int columns;
    /**
     * The first row shown and how many pixels of it are scrolled off the top.
     */
    private long topRow;
    private int shift;
    /**
     * The offset the last scroll went to. Zooming puts it in the first row, so zooming back
     * returns to the same rows.
     */
    private long scrollAnchor;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint offsetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private final float baseTextSize;
    /**
     * Width of '0' divided by the text size, for the monospace face.
     */
    private final float charRatio;

    // Geometry, computed by ensureGeometry for the current width, columns and offset size.
    private int geometryWidth = -1, geometryColumns, geometryOffsetBytes;
    private float charWidth;
    private int rowHeight = 1;
    private int rowPadding;
    private float ascent;
    private int offsetBytes = 4;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final OverScroller scroller;
    private boolean detectorGesture;
    private int lastFlingY;
    private int scaleStartColumns;
    private float scale;

    public HexTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text colours follow the theme.
        TypedArray a = context.obtainStyledAttributes(
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int textColor = a.getColor(0, Color.BLACK);
        int offsetColor = a.getColor(1, Color.DKGRAY);
        a.recycle();
        baseTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setColor(textColor);
        textPaint.setTextSize(baseTextSize);
        offsetPaint.setTypeface(Typeface.MONOSPACE);
        offsetPaint.setColor(offsetColor);
        offsetPaint.setTextSize(baseTextSize);
        float zeroWidth = textPaint.measureText("0");
        charRatio = zeroWidth > 0 ? zeroWidth / baseTextSize : 0.6f;
        updateRowHeight();

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Only the two-finger pinch zooms.
        scaleDetector.setQuickScaleEnabled(false);
    }

    public void setProvider(DiffDataSource provider) {
        this.provider = provider;
        topRow = 0;
        shift = 0;
        scrollAnchor = 0;
        markedSection = new EmptyBlock();
        editSelection = null;
        invalidate();
    }

    public DiffDataSource getProvider() {
        return provider;
    }

    public void setOnScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnZoomListener(ZoomListener listener) {
        zoomListener = listener;
    }

    public void setOnByteClickListener(CellClickListener listener) {
        cellClickListener = listener;
    }

    public void setOnSelectionChangeListener(SelectionListener listener) {
        selectionListener = listener;
    }

    private long length() {
        return provider == null ? 0 : provider.getModifiedLength();
    }

    public int getColumns() {
        if (columns == 0) {
            if (getWidth() == 0)
                return DEFAULT_COLUMNS;
            setColumns(fitColumns());
        }
        return columns;
    }

    /**
     * The columns that fit the width at the base text size; from 4 on, a multiple of 4.
     */
    private int fitColumns() {
        float chars = getWidth() / (baseTextSize * charRatio);
        int n = (int) ((chars - offsetBytes * 2 - 3) / 4);
        if (n >= 4)
            n -= n % 4;
        return Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, n));
    }

    /**
     * Changes the columns and keeps the scroll anchor in the first row.
     */
    private void setColumns(int n) {
        columns = n;
        topRow = scrollAnchor / n;
        shift = 0;
        clampScroll();
        updateMarker();
    }

    public int getRowHeight() {
        ensureGeometry();
        return rowHeight;
    }

    /**
     * Number of whole rows the view shows.
     */
    public int getRows() {
        return getHeight() / getRowHeight();
    }

    /**
     * Offset of the first byte shown.
     */
    public long getDataPointer() {
        return topRow * getColumns();
    }

    /**
     * Sizes the text so that a row (offset, two spaces, "xx " per column, a space, one character
     * per column) fills the width.
     */
    private void ensureGeometry() {
        offsetBytes = length() > 0xFFFFFFFFL ? 8 : 4;
        int cols = getColumns();
        int width = getWidth();
        if (width == geometryWidth && cols == geometryColumns && offsetBytes == geometryOffsetBytes)
            return;
        geometryWidth = width;
        geometryColumns = cols;
        geometryOffsetBytes = offsetBytes;
        int chars = offsetBytes * 2 + 2 + cols * 3 + 1 + cols;
        charWidth = width > 0 ? (float) width / chars : baseTextSize * charRatio;
        float size = charWidth / charRatio;
        textPaint.setTextSize(size);
        offsetPaint.setTextSize(size);
        int oldHeight = rowHeight;
        updateRowHeight();
        if (rowHeight != oldHeight) {
            shift = 0;
            updateMarker();
        }
    }

    private void updateRowHeight() {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        rowPadding = Math.max(1, Math.round(textPaint.getTextSize() * 0.15f));
        ascent = fm.ascent;
        rowHeight = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent) + rowPadding * 2);
    }

    private float hexLeft() {
        return (offsetBytes * 2 + 2) * charWidth;
    }

    private float textLeft() {
        return hexLeft() + getColumns() * 3 * charWidth + charWidth;
    }

    /**
     * Index of the row that holds the offset of the end, where a block can still be inserted.
     */
    private long lastRow() {
        return length() / getColumns();
    }

    private void clampScroll() {
        long last = lastRow();
        if (topRow > last || (topRow == last && shift > 0)) {
            topRow = last;
            shift = 0;
        }
        if (topRow < 0) {
            topRow = 0;
            shift = 0;
        }
    }

    /**
     * Moves by dy pixels, at most until the last row is at the top. Returns false when it could
     * not move.
     */
    private boolean moveBy(int dy, boolean report) {
        ensureGeometry();
        long max = lastRow() * rowHeight;
        long pos = topRow * rowHeight + shift + dy;
        if (pos > max)
            pos = max;
        if (pos < 0)
            pos = 0;
        long oldPointer = getDataPointer();
        long oldRow = topRow;
        int oldShift = shift;
        topRow = pos / rowHeight;
        shift = (int) (pos % rowHeight);
        if (topRow == oldRow && shift == oldShift)
            return false;
        scrollAnchor = getDataPointer();
        invalidate();
        updateMarker();
        if (report && scrollListener != null && getDataPointer() != oldPointer)
            scrollListener.onScroll(getDataPointer());
        return true;
    }

    private void moveToOffset(long offset) {
        scroller.forceFinished(true);
        scrollAnchor = offset;
        topRow = offset / getColumns();
        shift = 0;
        clampScroll();
        invalidate();
        updateMarker();
    }

    /**
     * Puts the row of the offset at the top and reports it to the ScrollListener.
     */
    public void scrollToOffset(long offset) {
        moveToOffset(offset);
        if (scrollListener != null)
            scrollListener.onScroll(getDataPointer());
    }

    /**
     * Same as scrollToOffset without reporting, for a linked table.
     */
    public void setScrollOffset(long offset) {
        moveToOffset(offset);
    }

    /**
     * Sets the columns without reporting, for a linked table.
     */
    public void setZoomColumns(int n) {
        setColumns(Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, n)));
        invalidate();
    }

    /**
     * Redraws from the provider after its length may have changed.
     */
    public void refresh() {
        clampScroll();
        updateMarker();
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // The block goes by default to the middle of the visible area.
        if (mode == MODE_PASTE || mode == MODE_FILL)
            pasteOffset = getDataPointer() + (getColumns() * getRows()) / 2;
        updateMarker();
    }

    public void setPastAfter(long offset) {
        pasteOffset = offset;
        updateMarker();
    }

    public void setFillDataSize(int size) {
        fillDataSize = size;
    }

    public void setFillValue(byte value) {
        fillValue = value;
    }

    /**
     * Never null; a length of 0 means no selection.
     */
    public EmptyBlock getMarkedSection() {
        return markedSection;
    }

    /**
     * Not reported to the SelectionListener: the selection fields write back through here. May be
     * called off the UI thread (search).
     */
    public void setMarkedSection(EmptyBlock block) {
        markedSection = block;
        postInvalidate();
    }

    public void selectRange(long start, long end) {
        select(new EmptyBlock(start, end));
    }

    /**
     * Drops the selection and leaves the selection modes.
     */
    public void resetSelection() {
        if (mode == MODE_SELECTING || mode == MODE_SELECTION)
            mode = MODE_NORMAL;
        select(new EmptyBlock());
    }

    private void select(EmptyBlock block) {
        markedSection = block;
        if (selectionListener != null)
            selectionListener.onSelectionChanged(this, block.getStart(), block.getEnd());
        invalidate();
    }

    public boolean hasSelectedBlock() {
        return markedSection.getLength() != 0;
    }

    /**
     * The marked bytes that exist, or null when there are none.
     */
    private byte[] readMarked() {
        if (provider == null || markedSection.getLength() == 0)
            return null;
        long start = Math.min(markedSection.getStart(), markedSection.getEnd());
        long end = Math.min(Math.max(markedSection.getStart(), markedSection.getEnd()), length() - 1);
        if (end < start)
            return null;
        byte[] data = new byte[(int) (end - start + 1)];
        for (int i = 0; i < data.length; i++) {
            Byte b = provider.byteAt(start + i);
            data[i] = b == null ? 0 : b;
        }
        return data;
    }

    /**
     * Returns false when nothing is selected.
     */
    public boolean copyBlock() {
        byte[] data = readMarked();
        if (data == null)
            return false;
        copiedBlock = data;
        return true;
    }

    public boolean hasCopiedBlock() {
        return copiedBlock != null;
    }

    /**
     * Copies the selected bytes and removes them from the provider.
     */
    public boolean cutBlock() {
        if (!copyBlock())
            return false;
        long start = Math.min(markedSection.getStart(), markedSection.getEnd());
        provider.setRange(start, start + copiedBlock.length - 1);
        resetSelection();
        refresh();
        return true;
    }

    public void setEditSelection(EmptyBlock block) {
        editSelection = block;
        invalidate();
    }

    public void clearEditSelection() {
        editSelection = null;
    }

    /**
     * Inserts the copied block (paste) or fillDataSize bytes of fillValue (fill) at the offset,
     * then goes back to mode 0 and hides the marker.
     */
    private void insertBlock(long offset) {
        byte[] data = null;
        if (mode == MODE_PASTE && copiedBlock != null) {
            data = copiedBlock.clone();
        } else if (mode == MODE_FILL && fillDataSize > 0) {
            data = new byte[fillDataSize];
            Arrays.fill(data, fillValue);
        }
        if (data != null)
            provider.writeAt(offset, data);
        mode = MODE_NORMAL;
        if (getParent() instanceof HexView)
            ((HexView) getParent()).hideMarker();
        refresh();
    }

    /**
     * In paste and fill modes, moves the HexView's marker to the left edge of the byte at
     * pasteOffset, or hides it while that byte is scrolled out of view.
     */
    private void updateMarker() {
        if ((mode != MODE_PASTE && mode != MODE_FILL) || !(getParent() instanceof HexView)
                || getWidth() == 0)
            return;
        HexView hexView = (HexView) getParent();
        ensureGeometry();
        int cols = getColumns();
        long row = pasteOffset / cols - topRow;
        long y = row * rowHeight - shift + rowHeight / 2;
        if (row < 0 || y > getHeight()) {
            hexView.hideMarker();
            return;
        }
        float x = hexLeft() + (pasteOffset % cols) * 3 * charWidth;
        hexView.showMarker(new Point(getLeft() + Math.round(x), getTop() + (int) y));
    }

    /**
     * Offset of the byte under the point, from its hex cell or its character. With clamp, a point
     * outside the cells gives the nearest byte of the data; without it, -1.
     */
    private long offsetAt(float x, float y, boolean clamp) {
        ensureGeometry();
        int cols = getColumns();
        float hexLeft = hexLeft();
        float textLeft = textLeft();
        int col;
        if (x >= hexLeft && x < hexLeft + cols * 3 * charWidth)
            col = (int) ((x - hexLeft) / (3 * charWidth));
        else if (x >= textLeft && x < textLeft + cols * charWidth)
            col = (int) ((x - textLeft) / charWidth);
        else if (!clamp)
            return -1;
        else
            col = x < hexLeft ? 0 : cols - 1;
        long row = topRow + (long) Math.floor((y + shift) / rowHeight);
        if (row < 0) {
            if (!clamp)
                return -1;
            row = 0;
        }
        long offset = row * cols + Math.min(col, cols - 1);
        if (clamp) {
            long length = length();
            if (length == 0)
                return -1;
            if (offset >= length)
                offset = length - 1;
        }
        return offset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (columns == 0 && w > 0)
            setColumns(fitColumns());
        ensureGeometry();
        clampScroll();
        updateMarker();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (provider == null)
            return;
        ensureGeometry();
        long length = length();
        int cols = getColumns();
        float hexLeft = hexLeft();
        float textLeft = textLeft();
        float cellWidth = 3 * charWidth;
        boolean marked = markedSection.getLength() != 0;
        int rows = (getHeight() + shift) / rowHeight + 1;
        for (int i = 0; i < rows; i++) {
            long rowStart = (topRow + i) * cols;
            if (rowStart >= length)
                break;
            float top = i * rowHeight - shift;
            float bottom = top + rowHeight;
            float baseline = top + rowPadding - ascent;
            canvas.drawText(ByteUtils.toPaddedHex(rowStart, offsetBytes), charWidth / 2, baseline,
                    offsetPaint);
            for (int c = 0; c < cols; c++) {
                long position = rowStart + c;
                if (position >= length)
                    break;
                float hx = hexLeft + c * cellWidth;
                float tx = textLeft + c * charWidth;
                int color = provider.colorAt(position);
                if (Color.alpha(color) != 0)
                    fillCell(canvas, color, hx, tx, top, bottom);
                if (marked && ByteUtils.isInRange(position, markedSection.getStart(),
                        markedSection.getEnd()))
                    fillCell(canvas, MARKED_COLOR, hx, tx, top, bottom);
                if (editSelection != null && ByteUtils.isInRange(position,
                        editSelection.getStart(), editSelection.getEnd()))
                    fillCell(canvas, EDIT_COLOR, hx, tx, top, bottom);
                Byte value = provider.byteAt(position);
                // A position without a byte (the other side of a diff) stays an empty cell.
                if (value != null) {
                    canvas.drawText(ByteUtils.toHex(value), hx + charWidth / 2, baseline, textPaint);
                    canvas.drawText(String.valueOf(ByteUtils.toPrintableChar(value)), tx, baseline,
                            textPaint);
                }
            }
        }
    }

    private void fillCell(Canvas canvas, int color, float hx, float tx, float top, float bottom) {
        fillPaint.setColor(color);
        canvas.drawRect(hx, top, hx + 3 * charWidth, bottom, fillPaint);
        canvas.drawRect(tx, top, tx + charWidth, bottom, fillPaint);
    }

    /**
     * One fling step per animation frame; it stops at either end of the data.
     */
    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int y = scroller.getCurrY();
                boolean moved = moveBy(y - lastFlingY, true);
                lastFlingY = y;
                if (moved)
                    postOnAnimation(this);
                else
                    scroller.forceFinished(true);
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true);
            // The gesture detector gets a whole gesture or none of it: not one that starts in
            // selection mode, but still the rest of one that a long press turns into a selection.
            detectorGesture = mode != MODE_SELECTION && mode != MODE_SELECTING;
        }
        scaleDetector.onTouchEvent(event);
        if (mode == MODE_SELECTION || mode == MODE_SELECTING) {
            // In selection mode a drag selects from the byte first touched.
            long offset = offsetAt(event.getX(), event.getY(), true);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (offset >= 0) {
                        anchor = offset;
                        mode = MODE_SELECTING;
                        select(new EmptyBlock(offset, offset));
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == MODE_SELECTING && offset >= 0 && !scaleDetector.isInProgress()) {
                        EmptyBlock block = new EmptyBlock(Math.min(anchor, offset), Math.max(anchor, offset));
                        if (block.getStart() != markedSection.getStart()
                                || block.getEnd() != markedSection.getEnd())
                            select(block);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mode == MODE_SELECTING)
                        mode = MODE_SELECTION;
                    break;
            }
        }
        if (detectorGesture)
            gestureDetector.onTouchEvent(event);
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!scaleDetector.isInProgress())
                moveBy(Math.round(distanceY), true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!scaleDetector.isInProgress()) {
                // The scroller runs from 0; computeScroll applies its steps to the position.
                lastFlingY = 0;
                scroller.fling(0, 0, 0, Math.round(-velocityY), 0, 0,
                        Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
                postOnAnimation(flingStep);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (provider == null)
                return false;
            long offset = offsetAt(e.getX(), e.getY(), false);
            if (offset < 0)
                return false;
            if (mode == MODE_PASTE || mode == MODE_FILL) {
                // A tap places the marker at the byte (or just past the end) and inserts there.
                if (offset <= length()) {
                    pasteOffset = offset;
                    updateMarker();
                    insertBlock(offset);
                }
            } else if (offset < length() && cellClickListener != null) {
                cellClickListener.onCellClick(HexTable.this, offset, provider.colorAt(offset));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mode != MODE_NORMAL)
                return;
            performLongClick();
            // The long click started the selection mode: the pressed byte starts the selection
            // and the drag that follows extends it.
            if (mode == MODE_SELECTION) {
                long offset = offsetAt(e.getX(), e.getY(), true);
                if (offset >= 0) {
                    anchor = offset;
                    mode = MODE_SELECTING;
                    select(new EmptyBlock(offset, offset));
                }
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleStartColumns = getColumns();
            scale = 1f;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spreading the fingers shows fewer, larger columns.
            scale *= detector.getScaleFactor();
            int n = Math.round(scaleStartColumns / scale);
            n = Math.max(MIN_COLUMNS, Math.min(MAX_COLUMNS, n));
            if (n != getColumns()) {
                setColumns(n);
                invalidate();
                if (zoomListener != null)
                    zoomListener.onZoom(n);
            }
            return true;
        }
    }
}

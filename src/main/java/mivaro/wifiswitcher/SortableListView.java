/*
 * Turns a long press on a row into a drag and reports it through a replaceable listener. The
 * constructor registers the view as its own long-click listener, and onItemLongClick starts a drag
 * only after setSortable(true). Starting records the start row and sets mDragging. While that flag
 * is set, onTouchEvent takes every touch event itself instead of passing it to ListView.
 */
package mivaro.wifiswitcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged to a new place: when sortable, a long press on a row starts a
 * drag, moving over other rows reports each step to the drag listener, and releasing ends it. A tap
 * that is not a drag is handled as usual.
 */
public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {
    private boolean mSortable = false;
    private boolean mDragging = false;
    private SimpleDragListener mDragListener = new SimpleDragListener();
    private int mPositionFrom;
    /**
     * The position as last returned by the listener; each move passes it back as positionFrom, so
     * a listener can follow a row that it moves step by step.
     */
    private int mPosition;

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(this);
    }

    public void setDragListener(SimpleDragListener listener) {
        mDragListener = listener;
    }

    public void setSortable(boolean sortable) {
        mSortable = sortable;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mSortable) {
            return false;
        }
        mPositionFrom = position;
        mPosition = mDragListener.onStartDrag(position);
        mDragging = true;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mDragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // pointToPosition gives INVALID_POSITION when the point is over no row, and that
                // value reaches the listener unchanged.
                int positionTo = pointToPosition((int) event.getX(), (int) event.getY());
                mPosition = mDragListener.onDuringDrag(mPosition, positionTo);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared before onStopDrag so later touches go back to ListView. Example with the
                // default listener: a long press on row 0 and a move over row 2 end in
                // onStopDrag(0, 2).
                mDragging = false;
                mDragListener.onStopDrag(mPositionFrom, mPosition);
                break;
        }
        return true;
    }

    /** The drag listener, whose defaults keep each position as it is given. */
    public static class SimpleDragListener {
        public int onStartDrag(int position) {
            return position;
        }

        public int onDuringDrag(int positionFrom, int positionTo) {
            return positionTo;
        }

        public boolean onStopDrag(int positionFrom, int positionTo) {
            return true;
        }
    }
}

/*
 * Extends RecyclerView with tap-to-row dispatch and an empty-view toggle. A GestureDetector
 * watches every touch through an item touch listener without taking it. A single tap is mapped to
 * the row under it, filtered by canSelectChildAt and the adapter's isEnabled, and sent to one of
 * two listeners. An observer on the current adapter re-checks the item count on each change and
 * shows the empty view only at zero rows.
 */
package ir.alvitia.ui.Components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports taps on its rows, and shows an empty view while its adapter has no
 * rows.
 */
public class RecyclerListView extends RecyclerView {

    /**
     * When both listeners are set, only this one receives taps, and setting one does not clear the
     * other.
     */
    private OnItemClickListener onItemClickListener;
    private OnItemClickListenerExtended onItemClickListenerExtended;
    private View emptyView;
    private boolean scrollEnabled = true;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemClickListenerExtended {
        void onItemClick(View view, int position, float x, float y);
    }

    /**
     * Rows are clickable unless the adapter says otherwise.
     */
    public abstract static class RecyclerAdapter extends RecyclerView.Adapter {

        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        public boolean isFullSpan(RecyclerView.ViewHolder holder) {
            return false;
        }
    }

    public abstract static class SelectionAdapter extends RecyclerAdapter {
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        public RecyclerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Only these three notifications are handled, since range-changed and move notifications leave
     * the item count as it was.
     */
    private AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerListView(Context context) {
        super(context);
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                // Returning false leaves the touch stream with the list and its rows, so rows
                // still receive their own touch events.
                return false;
            }
        });
    }

    /**
     * A tap goes to the listener only when it lands on a row that canSelectChildAt allows and the
     * adapter has enabled. x and y are given relative to the row.
     */
    private void onTap(float x, float y) {
        // x and y are in the list's coordinates, so the extended listener gets them shifted by the
        // row's position: a tap at (120, 340) on a row at (0, 300) is reported as (120, 40).
        View child = findChildViewUnder(x, y);
        if (child == null || !canSelectChildAt(x, y)) {
            return;
        }
        ViewHolder holder = getChildViewHolder(child);
        // NO_POSITION comes back for a row whose item was removed or whose adapter has updates not
        // yet laid out, and such a tap is dropped.
        int position = holder.getAdapterPosition();
        // The isEnabled check applies only to RecyclerAdapter subclasses; with any other adapter,
        // every row with a position counts as enabled.
        if (position == NO_POSITION || getAdapter() instanceof RecyclerAdapter && !((RecyclerAdapter) getAdapter()).isEnabled(holder)) {
            return;
        }
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(child, position);
        } else if (onItemClickListenerExtended != null) {
            onItemClickListenerExtended.onItemClick(child, position, x - child.getX(), y - child.getY());
        }
    }

    protected boolean canSelectChildAt(float x, float y) {
        return true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListenerExtended listener) {
        onItemClickListenerExtended = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is moved off the old adapter first, so a detached adapter can no longer
        // toggle the empty view.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View view) {
        emptyView = view;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // Nothing happens until both an empty view and an adapter are set; both setters call this,
        // so either order of setup ends in the right state.
        if (emptyView != null && getAdapter() != null) {
            emptyView.setVisibility(getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
        }
    }

    /**
     * This list draws no fast-scroll handle, so there is nothing to show or hide.
     */
    public void setFastScrollVisible(boolean value) {
    }

    /**
     * Pinned section headers need a sections adapter, which no list here uses, so the two setters
     * below change nothing.
     */
    public void setSectionsType(int type) {
    }

    public void setPinnedSectionOffsetY(int offset) {
    }

    public void setScrollEnabled(boolean value) {
        scrollEnabled = value;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // With scrolling turned off this reports false in both directions, whatever the content.
        return scrollEnabled && super.canScrollVertically(direction);
    }

    public void invalidateItems() {
        // Only the rows attached now are redrawn; views waiting in the recycler pool are not.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }
}

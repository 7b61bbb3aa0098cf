/*
 * A GridLayoutManager that, once attached to a RecyclerView, resets its span count from the view's
 * measured width. computeSpanCount starts from the base count given to the constructor. In
 * adaptive layouts it searches upward for the count whose column width comes closest to a
 * reference pane width. If the view has not been measured yet, it adds a SpanCountUpdater that
 * repeats the work once after the next layout pass.
 */
package com.dormelio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    ///////////////////////////////////////////////////////////////////////////
    // Instance state
    /**
     * The base count given to the constructor. The computed counts set from onAttachedToWindow
     * and SpanCountUpdater change only the span, so each computation starts from the same base.
     */
    protected int columnCount;
    /**
     * Held weakly so the manager does not keep a detached view alive. It starts empty, so
     * computeSpanCount returns the base count before attachment.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The reference must be stored first, since computeSpanCount reads the view through it.
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int baseColumnCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view==null) {
            return baseColumnCount;
        }

        // A width of 0 means the view is not laid out yet. The base count is used until the
        // listener recomputes it.
        if (view.getWidth()==0) {
            // Refresh the view after it has been laid out.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(view));
            return baseColumnCount;
        }

        // Pick the column count whose column width comes closest to the reference column width.
        Context context = view.getContext();
        int newColumnCount;
        if (DisplayUtils.isAdaptiveLayout(context)) {
            int screenWidth = view.getWidth();
            // The reference width split evenly across the base count gives the target column
            // width.
            int paneWidth = DisplayUtils.getReferenceWidth(context)/baseColumnCount;
            int winningNumColumns = baseColumnCount;
            int smallestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            // Tries counts from base to base+8. With width 1200, reference 800 and base 2, the
            // pane is 400. Two columns give a diff of 200, three give 0, and four give 100, which
            // rises, so the loop stops and picks 3.
            for (int extraColumns = 0; extraColumns<9; extraColumns++) {
                int firstGuessNumColumns = baseColumnCount + extraColumns;
                int gridWidth = screenWidth / firstGuessNumColumns;
                int diff = Math.abs(gridWidth - paneWidth);
                if (diff < smallestDiff) {
                    winningNumColumns = firstGuessNumColumns;
                    smallestDiff = diff;
                } else if (diff>previousDiff) {
                    // When the difference starts to increase, stop
                    break;
                }
                previousDiff = diff;
            }
            newColumnCount = winningNumColumns;
        } else {
            view.getWidth();
            newColumnCount = baseColumnCount;
        }

        return newColumnCount;
    }

    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        ///////////////////////////////////////////////////////////////////////////
        // Instance state
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so the recomputation runs after one layout
                // pass only.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The outer manager's base columnCount is applied to whatever GridLayoutManager the
            // view holds at this point.
            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}

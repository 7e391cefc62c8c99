package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>
 * This LayoutManager interacts with a RecyclerView to display the received content in columns.
 * In determining how many columns to use, it aims for a column width that comes closest to a
 * target width derived from the screen.
 * </p>
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so this manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The span count given at construction, from which every recomputation starts.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    /**
     * initialSpanCount must be positive, because the screen width is divided by it.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return initialSpanCount;

        // A width of 0 means the view has not been laid out yet. The listener recomputes the count
        // once it has been.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        int spanCount;
        if (ScreenUtils.isLandscape(context)) {
            // Try increasing span counts, starting from the initial one, and keep the one whose
            // column width comes closest to the target column width.
            int rvWidth = recyclerView.getWidth();
            int targetColumnWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int bestSpanCount = initialSpanCount;
            int lastDiff = minDiff;

            // Tries up to nine counts and stops as soon as the difference grows. Example: screen
            // 1920 and initial 3 give a target of 640. With rvWidth 2400, 3 gives 800, 4 gives 600
            // and 5 gives 480, so 4 wins.
            for (int i = 0, n = 9; i < n; ++i) {
                int newSpanCount = initialSpanCount + i;
                int colWidth = rvWidth / newSpanCount;
                int thisDiff = Math.abs(colWidth - targetColumnWidth);

                if (thisDiff < minDiff) {
                    minDiff = thisDiff;
                    bestSpanCount = newSpanCount;
                } else if (thisDiff > lastDiff)
                    break;

                lastDiff = thisDiff;
            }
            spanCount = bestSpanCount;
        } else {
            spanCount = initialSpanCount;
        }
        return    spanCount;
    }

    /**
     * Computes the span count for the attached RecyclerView. If the view has not been
     * laid out yet, a listener recomputes the span count once it has.
     *
     * @param recyclerView  the RecyclerView to which this LayoutManager is attached
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Once detached, computeSpanCount returns the initial count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Callback method to be invoked when the RecyclerView has been laid out.
         */
        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            // The listener removes itself first so it runs only once. Before API 16, only the
            // deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Starts from the outer manager's initial span count.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}

// Stand-in for the HListView library's HListView: a horizontally scrolling list of the views an
// adapter makes, laid out left to right, with list-style checked items (android:choiceMode or
// setChoiceMode). Item views handle their own clicks.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class HListView extends HorizontalScrollView {
    private final LinearLayout strip;
    // The adapter's view type of each child of strip, so a child is reused only for its own type.
    private final ArrayList<Integer> viewTypes = new ArrayList<Integer>();
    private final SparseBooleanArray checkedItems = new SparseBooleanArray();
    private ListAdapter adapter;
    private int choiceMode;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindViews();
        }

        @Override
        public void onInvalidated() {
            bindViews();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.choiceMode}, defStyle, 0);
        choiceMode = a.getInt(0, AbsListView.CHOICE_MODE_NONE);
        a.recycle();
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        strip.removeAllViews();
        viewTypes.clear();
        checkedItems.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        bindViews();
    }

    /**
     * One of AbsListView.CHOICE_MODE_NONE, CHOICE_MODE_SINGLE or CHOICE_MODE_MULTIPLE.
     */
    public void setChoiceMode(int choiceMode) {
        this.choiceMode = choiceMode;
        checkedItems.clear();
        updateCheckedStates();
    }

    /**
     * Marks the item checked or not, as a list in the current choice mode does; in single choice
     * checking an item unchecks the others. Does nothing without a choice mode.
     */
    public void setItemChecked(int position, boolean value) {
        if (choiceMode == AbsListView.CHOICE_MODE_NONE) {
            return;
        }
        if (choiceMode == AbsListView.CHOICE_MODE_SINGLE && value) {
            checkedItems.clear();
        }
        if (value) {
            checkedItems.put(position, true);
        } else {
            checkedItems.delete(position);
        }
        updateCheckedStates();
    }

    /**
     * Scrolls smoothly just far enough to show the whole item at position.
     */
    public void smoothScrollToPosition(final int position) {
        // Runs after any pending layout, so the item's place is known.
        post(new Runnable() {
            @Override
            public void run() {
                View child = strip.getChildAt(position);
                if (child == null) {
                    return;
                }
                if (child.getLeft() < getScrollX()) {
                    smoothScrollTo(child.getLeft(), 0);
                } else if (child.getRight() > getScrollX() + getWidth()) {
                    smoothScrollTo(child.getRight() - getWidth(), 0);
                }
            }
        });
    }

    /**
     * Makes one child per adapter item, handing the adapter the child already at that place as
     * its convertView when it has the same view type.
     */
    private void bindViews() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            View old = i < strip.getChildCount() && viewTypes.get(i) == type ? strip.getChildAt(i) : null;
            View view = adapter.getView(i, old, strip);
            if (i < strip.getChildCount() && strip.getChildAt(i) == view) {
                continue;
            }
            if (i < strip.getChildCount()) {
                strip.removeViewAt(i);
                viewTypes.remove(i);
            }
            strip.addView(view, i);
            viewTypes.add(i, type);
        }
        while (strip.getChildCount() > count) {
            strip.removeViewAt(count);
            viewTypes.remove(count);
        }
        updateCheckedStates();
    }

    private void updateCheckedStates() {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            boolean checked = checkedItems.get(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else {
                child.setActivated(checked);
            }
        }
    }
}

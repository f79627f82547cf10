// Small working replacement of com.devsmart.android.ui.HorizontalListView, which no registry
// serves: an AdapterView that lays its adapter's views out in one row, scrolled by dragging and
// flinging. A tap on an item goes to the OnItemClickListener; the items are real child views, so
// their own long clicks work, and a child registered for a context menu gets its row's
// AdapterContextMenuInfo (row view, position, id).
package com.devsmart.android.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** Adapter position of the first child. */
	private int firstPosition = 0;
	/** Left edge of the first child, at or left of the list's left edge while scrolled. */
	private int firstLeft = 0;
	private boolean dataChanged = false;
	private final Queue<View> recycled = new LinkedList<View>();

	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private int lastFlingX;
	private boolean dragging = false;
	/** Moves the row by the fling's next step, once a frame until the fling ends or hits an end. */
	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				int x = scroller.getCurrX();
				boolean inside = scrollRow(x - lastFlingX);
				lastFlingX = x;
				if (inside) {
					ViewCompat.postOnAnimation(HorizontalListView.this, this);
				} else {
					scroller.forceFinished(true);
				}
			}
		}
	};

	private View contextMenuView;
	private AdapterContextMenuInfo contextMenuInfo;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			firstPosition = 0;
			firstLeft = 0;
			dataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.scroller = new Scroller(context);
		this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!dragging && e1 != null && Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
					// A horizontal drag is this list's: the children and the parent list let go.
					dragging = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (dragging) {
					scrollRow(Math.round(distanceX));
				}
				return dragging;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!dragging) {
					return false;
				}
				lastFlingX = 0;
				scroller.fling(0, 0, (int) -velocityX, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
				ViewCompat.postOnAnimation(HorizontalListView.this, flingStep);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int index = childIndexAt((int) e.getX(), (int) e.getY());
				if (dragging || index < 0) {
					return false;
				}
				int position = firstPosition + index;
				return performItemClick(getChildAt(index), position, adapter.getItemId(position));
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return this.adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(this.dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(this.dataObserver);
		}
		removeAllViewsInLayout();
		this.recycled.clear();
		this.firstPosition = 0;
		this.firstLeft = 0;
		this.dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the row so that the item at position is its first. */
	@Override
	public void setSelection(int position) {
		this.firstPosition = position;
		this.firstLeft = 0;
		this.dataChanged = true;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return this.firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return this.firstPosition + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		View child = view;
		while (child != null && child.getParent() != this) {
			child = child.getParent() instanceof View ? (View) child.getParent() : null;
		}
		int index = child == null ? -1 : indexOfChild(child);
		return index < 0 ? INVALID_POSITION : this.firstPosition + index;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (this.dataChanged) {
			// Every child is bound again from the adapter, keeping the scroll position.
			for (int i = 0; i < getChildCount(); i++) {
				this.recycled.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			if (this.adapter == null || this.firstPosition >= this.adapter.getCount()) {
				this.firstPosition = 0;
				this.firstLeft = 0;
			}
			this.dataChanged = false;
		}
		layoutRow();
	}

	/** Scrolls the row by dx pixels, at most to its ends. Returns false if it hit an end. */
	private boolean scrollRow(int dx) {
		this.firstLeft -= dx;
		boolean inside = layoutRow();
		invalidate();
		return inside;
	}

	/**
	 * Adds the children that firstPosition and firstLeft bring into view, drops those scrolled out
	 * to the recycled views, keeps the row within its ends and places the children. Returns false
	 * if the row had to be moved back within its ends.
	 */
	private boolean layoutRow() {
		int count = this.adapter == null ? 0 : this.adapter.getCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (count == 0 || width <= 0) {
			return true;
		}
		if (getChildCount() == 0) {
			addChild(this.firstPosition, -1);
		}
		boolean inside = true;
		fillRight(count, width);
		fillLeft();
		if (this.firstPosition + getChildCount() == count && rowRight() < width) {
			// The last item is in view: the row ends at the right edge, or starts at the left one.
			this.firstLeft += width - rowRight();
			fillLeft();
			inside = false;
		}
		if (this.firstPosition == 0 && this.firstLeft > 0) {
			this.firstLeft = 0;
			fillRight(count, width);
			inside = false;
		}
		while (getChildCount() > 1 && this.firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			this.firstLeft += getChildAt(0).getMeasuredWidth();
			this.firstPosition++;
			recycle(0);
		}
		while (getChildCount() > 1 && rowRight() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
			recycle(getChildCount() - 1);
		}

		int x = getPaddingLeft() + this.firstLeft;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		return inside;
	}

	private void fillRight(int count, int width) {
		while (rowRight() < width && this.firstPosition + getChildCount() < count) {
			addChild(this.firstPosition + getChildCount(), -1);
		}
	}

	private void fillLeft() {
		while (this.firstLeft > 0 && this.firstPosition > 0) {
			this.firstPosition--;
			this.firstLeft -= addChild(this.firstPosition, 0).getMeasuredWidth();
		}
	}

	private int rowRight() {
		int right = this.firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			right += getChildAt(i).getMeasuredWidth();
		}
		return right;
	}

	private View addChild(int position, int index) {
		View child = this.adapter.getView(position, this.recycled.poll(), this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, params, true);
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
				getPaddingTop() + getPaddingBottom(), params.height);
		child.measure(widthSpec, heightSpec);
		return child;
	}

	private void recycle(int index) {
		this.recycled.add(getChildAt(index));
		removeViewInLayout(getChildAt(index));
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private int childIndexAt(int x, int y) {
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).getHitRect(frame);
			if (frame.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Every touch goes through the gesture detector, also those that a child handles, so that a
	 * tap on a child is an item click and a drag across children scrolls the row.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			this.dragging = false;
		}
		boolean handled = this.gestureDetector.onTouchEvent(ev);
		handled |= super.dispatchTouchEvent(ev);
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once dragging, the children get a cancel, so their long presses stop.
		return this.dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * A child's own getContextMenuInfo is null, so a child registered for a context menu (by
	 * Activity.registerForContextMenu, which makes its activity the listener) has its menu built
	 * by this list: getContextMenuInfo gives the row, and onCreateContextMenu hands it to the
	 * activity with the child.
	 */
	@Override
	public boolean showContextMenuForChild(View originalView) {
		if (!prepareContextMenu(originalView)) {
			return super.showContextMenuForChild(originalView);
		}
		try {
			return getParent() != null && getParent().showContextMenuForChild(this);
		} finally {
			clearContextMenu();
		}
	}

	@Override
	public boolean showContextMenuForChild(View originalView, float x, float y) {
		if (!prepareContextMenu(originalView)) {
			return super.showContextMenuForChild(originalView, x, y);
		}
		// The touch point, given in the child's coordinates, is moved to this list's.
		Rect offset = new Rect();
		offsetDescendantRectToMyCoords(originalView, offset);
		try {
			return getParent() != null && getParent().showContextMenuForChild(this, x + offset.left, y + offset.top);
		} finally {
			clearContextMenu();
		}
	}

	private boolean prepareContextMenu(View originalView) {
		int position = originalView == this ? INVALID_POSITION : getPositionForView(originalView);
		if (position == INVALID_POSITION || contextMenuListener() == null) {
			return false;
		}
		this.contextMenuView = originalView;
		this.contextMenuInfo = new AdapterContextMenuInfo(getChildAt(position - this.firstPosition), position,
				this.adapter.getItemId(position));
		return true;
	}

	private void clearContextMenu() {
		this.contextMenuView = null;
		this.contextMenuInfo = null;
	}

	private OnCreateContextMenuListener contextMenuListener() {
		Context context = getContext();
		while (!(context instanceof OnCreateContextMenuListener) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof OnCreateContextMenuListener ? (OnCreateContextMenuListener) context : null;
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return this.contextMenuInfo;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		if (this.contextMenuView != null) {
			contextMenuListener().onCreateContextMenu(menu, this.contextMenuView, this.contextMenuInfo);
		}
	}
}

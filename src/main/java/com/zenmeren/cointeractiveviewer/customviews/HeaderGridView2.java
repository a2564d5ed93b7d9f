/*
 * Wraps the caller's adapter in HeaderAdapter, which puts headers.size() rows of header cells
 * before the real items. setAdapter keeps the caller's adapter for getOriginalAdapter. onMeasure
 * keeps the wrapper's column count equal to the grid's, so each header fills exactly one row. The
 * click wrappers subtract the header cells to turn grid positions into positions in the caller's
 * adapter. Each header sits in a HeaderContainer that sizes itself from the grid width and
 * headerHeight.
 */
package com.zenmeren.cointeractiveviewer.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * A GridView with full-width header rows above the adapter's cells. Each header takes one row:
 * its first cell holds the header, stretched to the grid's width, the other cells are empty
 * spacers of the same height. Item click and long-click listeners receive positions of the
 * original adapter (header cells are never reported), so getOriginalAdapter().getItem(position)
 * is the tapped item.
 */
public class HeaderGridView2 extends GridView {

	/**
	 * Header containers in display order. Index i times the column count is the first cell of that
	 * header's row.
	 */
	private final ArrayList<HeaderContainer> headers = new ArrayList<HeaderContainer>();
	private ListAdapter originalAdapter;
	private HeaderAdapter headerAdapter;
	/**
	 * -1 means no height is forced, so headers take the height their content asks for.
	 */
	private int headerHeight = -1;
	/**
	 * Last value passed to setNumColumns, used while getNumColumns does not yet report a resolved
	 * count.
	 */
	private int requestedNumColumns;

	public HeaderGridView2(Context context) {
		super(context);
	}

	public HeaderGridView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Adds a header row; call before setAdapter (a later call re-wraps the current adapter). */
	public void addHeaderView(View view) {
		HeaderContainer container = new HeaderContainer(getContext());
		container.addView(view);
		headers.add(container);
		if (originalAdapter != null) {
			// Rebuilding the wrapper is what makes the new header appear. The new HeaderAdapter
			// starts its column count from getColumnCount.
			setAdapter(originalAdapter);
		}
	}

	public ListAdapter getOriginalAdapter() {
		return originalAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		originalAdapter = adapter;
		// With no headers there is no wrapper: the grid shows the adapter directly and positions
		// are not shifted.
		headerAdapter = adapter != null && !headers.isEmpty() ? new HeaderAdapter(adapter) : null;
		super.setAdapter(headerAdapter != null ? headerAdapter : adapter);
	}

	/** Height in px of the header rows (0 hides them); the header's own views are re-measured. */
	public void setHeaderViewHeight(int height) {
		headerHeight = height;
		for (HeaderContainer container : headers) {
			// Flags every view in each header tree, so the next layout measures them again instead
			// of keeping their sizes at the old height.
			forceLayoutTree(container);
		}
		if (headerAdapter != null) {
			// rebuilds the header rows, spacers included, at the new height
			headerAdapter.notifyDataSetChanged();
		} else {
			requestLayout();
		}
	}

	private static void forceLayoutTree(View view) {
		view.forceLayout();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				forceLayoutTree(group.getChildAt(i));
			}
		}
	}

	@Override
	public void setNumColumns(int numColumns) {
		requestedNumColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	private int getColumnCount() {
		int columns = getNumColumns();
		if (columns <= 0) {
			// getNumColumns can be 0 or less before the grid has laid out. The requested value is
			// the fallback, and at least 1 is returned, so a requested AUTO_FIT counts as 1 column
			// until layout.
			columns = requestedNumColumns;
		}
		return Math.max(1, columns);
	}

	private int getHeaderCellCount() {
		// Zero when there is no wrapper, which matches the unshifted positions in that case.
		return headerAdapter == null ? 0 : headers.size() * headerAdapter.columns;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Once layout settles the real column count, the wrapper is updated and refreshed so each
		// header still fills one row. Example: 2 headers at 3 columns take 6 cells; after a switch
		// to 4 columns they take 8.
		if (headerAdapter != null && getNumColumns() > 0 && getNumColumns() != headerAdapter.columns) {
			headerAdapter.columns = getNumColumns();
			headerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: one header in a 3-column grid makes 3 header cells, so a tap at grid
				// position 5 is reported as item 2. Header cells give negative values and are
				// dropped.
				int itemPosition = position - getHeaderCellCount();
				if (itemPosition >= 0) {
					listener.onItemClick(parent, view, itemPosition, id);
				}
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int itemPosition = position - getHeaderCellCount();
				// Header cells return false, so a long press on them is not consumed.
				return itemPosition >= 0 && listener.onItemLongClick(parent, view, itemPosition, id);
			}
		});
	}

	/** Holds one header, measured as wide as the grid and as high as setHeaderViewHeight says. */
	private class HeaderContainer extends FrameLayout {
		HeaderContainer(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The grid's content width. Before the grid has been measured this is 0 or less, and
			// the parent's width spec is kept.
			int gridWidth = HeaderGridView2.this.getMeasuredWidth() - HeaderGridView2.this.getPaddingLeft() - HeaderGridView2.this.getPaddingRight();
			if (gridWidth > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(gridWidth, MeasureSpec.EXACTLY);
			}
			if (headerHeight >= 0) {
				// headerHeight 0 makes the header exactly zero pixels high, which hides the row.
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** An empty cell of a header row, as high as its header. */
	private static class HeaderSpacer extends View {
		private final View header;

		HeaderSpacer(Context context, View header) {
			super(context);
			this.header = header;
			// INVISIBLE keeps the spacer's place in the row without drawing anything.
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Taking the header's measured height keeps every cell of a header row the same
			// height. It uses whatever height the header was last measured to.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	/** The original adapter's items after headers.size() rows of header cells. */
	private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
		private final ListAdapter wrapped;
		/**
		 * Starts from the grid's current or requested column count; the grid's onMeasure corrects
		 * it once the real count is known.
		 */
		private int columns = getColumnCount();

		HeaderAdapter(ListAdapter wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return wrapped;
		}

		private int headerCells() {
			return headers.size() * columns;
		}

		@Override
		public int getCount() {
			return headerCells() + wrapped.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Header cells have a null item and id -1. Item positions are shifted by the header
			// cell count, so with 6 header cells, position 6 is item 0.
			return position < headerCells() ? null : wrapped.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : wrapped.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return wrapped.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return wrapped.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// ITEM_VIEW_TYPE_IGNORE keeps header views out of view recycling, so a header
			// container is never handed back as convertView for an item.
			return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_IGNORE : wrapped.getItemViewType(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False makes the grid ask isEnabled for each position, and isEnabled excludes header
			// cells.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && wrapped.isEnabled(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < headerCells()) {
				HeaderContainer header = headers.get(position / columns);
				// The first cell of a header row returns the shared container itself. The other
				// cells get a new spacer on every call. Example: with 3 columns, position 4 is
				// header 1, cell 1, so it is a spacer.
				return position % columns == 0 ? header : new HeaderSpacer(getContext(), header);
			}
			return wrapped.getView(position - headerCells(), convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			// Observers are registered with both this adapter and the wrapped one. Changes in the
			// caller's adapter then refresh the grid directly, while notifyDataSetChanged on this
			// adapter covers header changes.
			wrapped.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			wrapped.unregisterDataSetObserver(observer);
		}
	}
}

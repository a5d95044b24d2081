// Stand-in for the side drawer library: wraps an activity's content and shows a menu layout
// behind it, sliding the content aside while the menu is open.
package com.navdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SimpleSideDrawer extends FrameLayout {

	/** Share of the drawer's width that the open menu takes. */
	private static final float MENU_WIDTH_RATIO = 0.8f;

	/** Holds the menu; hidden while the drawer is closed. */
	private final FrameLayout mBehind;
	/** Holds the activity's own views. */
	private final FrameLayout mAbove;
	private boolean mClosed = true;

	/**
	 * Moves the activity's content views into this drawer and puts the drawer in their place.
	 * A drawer already wrapping the activity is taken apart first, so drawers do not nest.
	 */
	public SimpleSideDrawer(Activity activity) {
		super(activity);
		mBehind = new FrameLayout(activity);
		mBehind.setVisibility(View.GONE);
		mBehind.setClickable(true);
		mAbove = new FrameLayout(activity);
		addView(mBehind, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mAbove, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ViewGroup content = activity.findViewById(android.R.id.content);
		if (content == null) {
			return;
		}
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			View child = content.getChildAt(i);
			if (child instanceof SimpleSideDrawer) {
				((SimpleSideDrawer) child).unwrapInto(content, i);
			}
		}
		moveChildren(content, mAbove, 0);
		content.addView(this, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout behind the content, in place of any earlier menu. */
	public void setBehindContentView(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	/** Opens the menu when closed, closes it when open. */
	public void toggleDrawer() {
		if (mClosed) {
			open();
		} else {
			close();
		}
	}

	private void open() {
		mClosed = false;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(menuWidth());
		requestLayout();
	}

	private void close() {
		mClosed = true;
		mBehind.setVisibility(View.GONE);
		mAbove.setTranslationX(0);
	}

	private int menuWidth() {
		int width = mBehind.getLayoutParams().width;
		return width > 0 ? width : Math.round(getWidth() * MENU_WIDTH_RATIO);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (width > 0) {
			mBehind.getLayoutParams().width = Math.round(width * MENU_WIDTH_RATIO);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mAbove.setTranslationX(mClosed ? 0 : mBehind.getMeasuredWidth());
	}

	/** Puts the wrapped views back into the content frame at the given index and leaves it. */
	private void unwrapInto(ViewGroup content, int index) {
		content.removeView(this);
		moveChildren(mAbove, content, index);
	}

	private static void moveChildren(ViewGroup from, ViewGroup to, int index) {
		while (from.getChildCount() > 0) {
			View child = from.getChildAt(0);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			from.removeViewAt(0);
			if (params != null) {
				to.addView(child, index++, params);
			} else {
				to.addView(child, index++);
			}
		}
	}
}

/*
 * A ListView with a pull-down header and a load-more footer, both driven by its own touch
 * handling. init builds the header, whose inner layout's height is the pull distance, and a footer
 * text that also works as a tap target. onTouchEvent grows the header or counts an upward pull,
 * and on release starts a refresh or a load through IXListViewListener. mRefreshing and mLoading
 * stay set until the owner calls stopRefresh or stopLoadMore, and while set they block a second
 * onRefresh or onLoadMore.
 */
package com.evmelin.lcgg.UI.XlistView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的列表
 * */
public class XListView extends ListView {
	/** 手指移动距离与头部增高的比例 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Both callbacks come from touch handling or a footer click. onRefresh fires when a pull-down
	 * is released at or past mThreshold; onLoadMore fires on a footer tap or on an upward pull
	 * released past mThreshold. The implementer ends each one with stopRefresh or stopLoadMore.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private TextView mFooterView;
	/**
	 * Trigger distance of 60dp in pixels, e.g. 180 px at density 3.0; the header's resting height
	 * during a refresh and the text paddings are derived from it.
	 */
	private int mThreshold;
	/**
	 * Raw Y of the previous event. -1 means no gesture is in progress, so a MOVE that arrives
	 * without a DOWN takes its own position and gives a dy of 0.
	 */
	private float mLastY = -1;
	/**
	 * Accumulated upward pull at the end of the list, already divided by OFFSET_RADIO and never
	 * below zero.
	 */
	private float mPullUp;
	/**
	 * Set once a MOVE has resized the header in the current gesture, so that release decides on a
	 * refresh instead of a load.
	 */
	private boolean mPulling;
	private boolean mEnablePullLoad;
	private boolean mRefreshing;
	private boolean mLoading;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Example: at density 2.0 this is 120 px, so the time text gets 20 px of bottom padding
		// and the footer 30 px top and bottom.
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		// 头部：外层包裹内容，内层高度随下拉改变
		LinearLayout header = new LinearLayout(context);
		header.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		// A height of 0 hides the header until a pull sets one; BOTTOM gravity keeps the hint at
		// the visible lower edge as the header grows.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderContent.addView(mHeaderHint);
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextSize(12);
		mHeaderTime.setPadding(0, 0, 0, mThreshold / 6);
		mHeaderTime.setVisibility(View.GONE);
		mHeaderContent.addView(mHeaderTime);
		// Not selectable, so the header never acts as a list item, but it still takes position 0
		// before the adapter rows.
		addHeaderView(header, null, false);

		// 底部：加载更多
		LinearLayout footer = new LinearLayout(context);
		footer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setPadding(0, mThreshold / 4, 0, mThreshold / 4);
		mFooterView.setText("加载更多");
		mFooterView.setVisibility(View.GONE);
		// A tap runs the same guarded startLoadMore as an upward pull.
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(mFooterView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// With the footer hidden, both the tap and the upward pull do nothing, because
		// startLoadMore and the MOVE branch check mEnablePullLoad.
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (mRefreshing) {
			mRefreshing = false;
			// Collapses the header. mRefreshing is already cleared, so setHeaderHeight puts the
			// pull hint back.
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mLoading) {
			mLoading = false;
			mFooterView.setText("加载更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新：" + time);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Clamped so an upward drag can shrink the header to zero but not below it.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
		// While a refresh runs, the loading hint set on release is kept instead of the pull hints.
		if (!mRefreshing)
			mHeaderHint.setText(lp.height >= mThreshold ? "松开刷新" : "下拉刷新");
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mLoading)
			return;
		mLoading = true;
		mFooterView.setText("正在加载...");
		if (mListener != null)
			mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		// DOWN resets the per-gesture state and returns true, so the later MOVE and UP events
		// reach this view.
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUp = 0;
			mPulling = false;
			super.onTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1)
				mLastY = ev.getRawY();
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header takes the move when the first position shown is the header and it is
			// either already open or the finger moves down; an upward move while the header is
			// open shrinks it.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
				// 在顶部下拉：头部随手指增高
				mPulling = true;
				// Example: a 90 px downward move adds 50 px, since 90 / 1.8 = 50, with the cast
				// truncating any fraction.
				setHeaderHeight(getHeaderHeight() + (int) (dy / OFFSET_RADIO));
				// Keeps the list pinned to the top while the header grows; returning true skips
				// the list's own scrolling for this move.
				setSelection(0);
				return true;
			}
			// getCount includes the header and the footer, so this tests whether the footer is the
			// last visible position and whether the pull is either already under way or moving up.
			if (mEnablePullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1
					&& (mPullUp > 0 || dy < 0)) {
				// 在底部上拉
				mPullUp = Math.max(mPullUp - dy / OFFSET_RADIO, 0);
				mFooterView.setText(mPullUp >= mThreshold ? "松开加载更多" : "加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPulling) {
				mPulling = false;
				// A refresh starts only when the header is released at or past mThreshold and no
				// refresh is already running.
				if (!mRefreshing && getHeaderHeight() >= mThreshold) {
					mRefreshing = true;
					mHeaderHint.setText("正在加载...");
					if (mListener != null)
						mListener.onRefresh();
				}
				// 刷新时停在提示高度，否则收起（onRefresh 里可能已调用 stopRefresh）
				setHeaderHeight(mRefreshing ? mThreshold : 0);
				// 下拉不算点击列表项
				ev.setAction(MotionEvent.ACTION_CANCEL);
			} else if (mPullUp >= mThreshold) {
				// An upward pull past mThreshold with no header pull in the gesture loads more,
				// and startLoadMore replaces the release hint with the loading text.
				startLoadMore();
			}
			mPullUp = 0;
			break;
		}
		// Every event other than DOWN and header-driven MOVE still reaches the list, so normal
		// scrolling and the bottom pull work together.
		return super.onTouchEvent(ev);
	}
}

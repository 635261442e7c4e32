/*
 * Draws the 27 index letters, A to Z and #, in equal cells down its height and reports the letter
 * under the finger. onTouchEvent maps the touch Y to a cell index, stores it in mChoose for onDraw
 * to colour blue, and calls the listener. Lifting the finger clears the highlight.
 */
package com.evmelin.lcgg.UI.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 联系人列表右侧的字母索引 A-Z、#
 * */
public class AlphaView extends View {
	private static final String[] ALPHAS = { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };

	public interface OnTouchingAlphaChangedListener {
		void onTouchingAlphaChanged(String alpha);
	}

	private OnTouchingAlphaChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * -1 means no letter is highlighted.
	 */
	private int mChoose = -1;

	public AlphaView(Context context) {
		super(context);
	}

	public AlphaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlphaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingAlphaChangedListener(OnTouchingAlphaChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / ALPHAS.length;
		float density = getResources().getDisplayMetrics().density;
		// Text is 80% of a cell, capped at 12dp. Example: a 540 px tall view gives 20 px cells and
		// 16 px text, under the 24 px cap at density 2.0.
		mPaint.setTextSize(Math.min(cell * 0.8f, 12 * density));
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < ALPHAS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.BLUE : Color.GRAY);
			// ascent is negative, so (cell - ascent - descent) / 2 puts the baseline where the
			// glyph's vertical middle meets the middle of the cell.
			canvas.drawText(ALPHAS[i], getWidth() / 2f,
					cell * i + (cell - mPaint.ascent() - mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Example: at Y 310 in a 540 px view, 310 / 540 * 27 ≈ 15.5, which truncates to index
			// 15, the letter P.
			int index = (int) (event.getY() / getHeight() * ALPHAS.length);
			// Clamps drags above or below the view to A or #.
			index = Math.max(0, Math.min(ALPHAS.length - 1, index));
			// 按下时总是回调，移动时只在换了字母时回调
			if (index != mChoose || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				mChoose = index;
				invalidate();
				if (mListener != null)
					mListener.onTouchingAlphaChanged(ALPHAS[index]);
			}
			// Returning true keeps the rest of the gesture coming to this view.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			return true;
		}
		return super.onTouchEvent(event);
	}
}

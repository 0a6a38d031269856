/*
 * Turns a SeekBar on its side: measuring and sizing swap width and height, drawing rotates the
 * canvas, and touches are mapped to progress here and sent to the nested listener.
 */
package com.allavel.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn upright: the top end is the maximum.
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener listener = null;

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Swapped so the parent lays its track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The parent measured with swapped specs, so its result is swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas c) {
		// Together with the shift by the height, this makes the parent's left-to-right drawing run
		// bottom to top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || listener == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// No break: a press also sets progress, as a move does.
				listener.onStartTrackingTouch(this);
			case MotionEvent.ACTION_MOVE:
				// For example, max 100, height 200 and y 50 give 100 - 25 = 75; the next line
				// clamps touches outside the view into 0..max.
				int progress = getMax() - (int) (getMax() * event.getY() / Math.max(getHeight(), 1));
				progress = Math.max(0, Math.min(getMax(), progress));
				setProgress(progress);
				listener.onProgressChanged(this, progress, true);
				break;
			case MotionEvent.ACTION_UP:
				listener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}
}

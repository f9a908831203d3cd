/*
 * Turns touches on one view into app callbacks: horizontal flings, vertical drags along the left
 * edge, and a movement amount for every move. onDown records the view size and start point,
 * onTouch handles moves itself and passes every event on to the GestureDetector, which calls back
 * onDown and onFling. Callbacks are optional and are skipped when null.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class Gestures extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {


	public interface OnGestureEvent {
		public void onHorizontalFling(boolean flingRight);
		public void onVerticalMove(int diff);
	}

	public interface OnTouchEvent {
		public void onTouch(int distToLevel);
	}
	
	private int mTouchX;
	private int mTouchY;

	private int mWidth;
	private int mHeight;
	
	private OnGestureEvent mOnGestureEventCallback;
	private OnTouchEvent mOnTouchEventCallback;
	private GestureDetector mGestureDetector;
	private View mViewTouch;

	Gestures(Context context, View viewTouch) {
		if (Log._DEBUG) Log.d(getClass(), "constructor");
		mGestureDetector = new GestureDetector(context, this); 
		mViewTouch = viewTouch;
		mViewTouch.setOnTouchListener(this);
	}
 
	public void setOnGestureEventListener(OnGestureEvent onGestureEventCallback) {
		mOnGestureEventCallback = onGestureEventCallback;
	}

	public void setOnTouchEventListener(OnTouchEvent onTouchEventCallback) {
		mOnTouchEventCallback = onTouchEventCallback;
	}
	
	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
		mGestureDetector.setOnDoubleTapListener(onDoubleTapListener);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (Log._DEBUG) Log.d(this.getClass(), "onTouch move");
			// Movement is the sum of x and y distance since the last recorded point, in pixels.
			int move = Math.abs((int)event.getX()-mTouchX)+Math.abs((int)event.getY()-mTouchY);
			// Only the leftmost 10 percent of the view width counts as the vertical drag strip.
			if (event.getX()/mWidth < 0.1) {
				int y = (int)event.getY();
				// Integer arithmetic with the height as scale: on an 800-pixel view, moving 32
				// pixels up gives 32*50/800 = 2; the result is clamped to plus or minus 20.
				int diff = Math.round((mTouchY-y)*50/mHeight);
				diff = Math.min(20, Math.max(-20, diff));
				if (mOnGestureEventCallback != null) mOnGestureEventCallback.onVerticalMove(diff);
				mTouchY = y;
			}
			mTouchX = (int)event.getX();
			mTouchY = (int)event.getY();
			// Moves report half their movement; onDown reports a fixed 100.
			if (mOnTouchEventCallback != null) mOnTouchEventCallback.onTouch(move / 2);
			ret = true;
		}
		// The detector always sees the event, so onDown and onFling still fire for moves consumed
		// here.
		return mGestureDetector.onTouchEvent(event) || ret;
	}

	public boolean onDown(MotionEvent e) {
		mWidth = mViewTouch.getWidth();
		mHeight = mViewTouch.getHeight();
		mTouchX = (int)e.getX();
		mTouchY = (int)e.getY();
		if (mOnTouchEventCallback != null) mOnTouchEventCallback.onTouch(100);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean ret = false;
		if (!(Math.abs(velocityY) > mWidth) &&
			Math.abs(velocityX) > mWidth*1.5) {
			if (mOnGestureEventCallback != null) mOnGestureEventCallback.onHorizontalFling(velocityX>0);
			ret = true;
		}
		return ret;
	}
}

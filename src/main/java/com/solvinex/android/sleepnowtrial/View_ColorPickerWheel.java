/*
 * Draws a circular color picker: a ring stroked with a sweep gradient around a filled disc that
 * shows the current color. Touching the ring sets only the hue, taken from the touch angle;
 * saturation and value come only from setColorSV or setColorHSV, as percentages. Every change goes
 * through colorChanged, which rebuilds the color from mHSV, repaints and notifies the listener.
 * onMeasure computes the sizes that onDraw and onTouchEvent rely on.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
 * Color picker component 
 */
public class View_ColorPickerWheel extends View {

	
	public interface OnColorChangedListener {
		public void hsvChanged(int[] color);
		public void colorChanged(int color);
	}
	private static final float PI = 3.1415926f;
	private OnColorChangedListener mOnColorChangedListener;
	private Paint mPaint;
	private Paint mCenterPaint;
	private int[] mColors;
	private int CENTER_X;
	private int CENTER_Y;
	private int CENTER_RADIUS;
	/**
	 * Holds hue in degrees at index 0, and saturation and value as percentages 0..100 at indices 1
	 * and 2.
	 */
	private int[] mHSV = new int[3];
	
	public View_ColorPickerWheel(Context context) {
		super(context);
		init();
	}
	// used by xml layout
	public View_ColorPickerWheel(Context context, AttributeSet ats) {
		super(context, ats);
		init();
	}
	public View_ColorPickerWheel(Context context, AttributeSet ats, int defaultStyle) {
		super(context, ats, defaultStyle);
		init();
	}

	
	private void init() {
		
		mOnColorChangedListener = null;
		mColors = new int[] {
			0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
			0xFFFFFF00, 0xFFFF0000
		};
		// The first and last stops are equal, so the ring has no seam where the sweep wraps round;
		// the gradient is centered at 0,0 because onDraw translates the canvas to the view center.
		Shader s = new SweepGradient(0, 0, mColors, null);
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		  mPaint.setShader(s);
		  mPaint.setStyle(Paint.Style.STROKE);
		  mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		  mCenterPaint.setStrokeWidth(5);
	}
	
	// ============================================================
	private void colorChanged() {
	  float [] hsv = new float[3];
	  hsv[0] = mHSV[0];
	  // Percent is scaled to the 0..1 range that HSVToColor expects; for example, mHSV {120, 50,
	  // 100} gives hsv {120, 0.5, 1}.
	  hsv[1] = mHSV[1] / 100f;
	  hsv[2] = mHSV[2] / 100f;
	  
	  int color = Color.HSVToColor(hsv);
	  mCenterPaint.setColor(color);
	  invalidate();
	  if (mOnColorChangedListener != null) {
		  mOnColorChangedListener.colorChanged(color);
		  mOnColorChangedListener.hsvChanged(mHSV);
		  }
	}

	// ============================================================
	public void setOnColorChangedListener(OnColorChangedListener colorListener) {
		mOnColorChangedListener = colorListener;
	}

	// ============================================================
	public void setColorHSV(int h, int s, int v) {
		mHSV[0] = h;
		setColorSV(s,v);
	}
	// ============================================================
	public void setColorSV(int s, int v) {
		mHSV[1] = s;
		mHSV[2] = v;

		colorChanged();
	}
	
	// ============================================================
	public int getColor() {
		return mCenterPaint.getColor();
	}
	
	// ==========================================================================================
	@Override
	protected void onDraw(Canvas canvas) {
		float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
		
		// Using CENTER_X for both axes works because onMeasure makes CENTER_X and CENTER_Y equal.
		canvas.translate(CENTER_X, CENTER_X);
		  
		canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
		canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
	}
	
	// ==========================================================================================
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		CENTER_X = MeasureSpec.getSize(widthMeasureSpec) / 2;
		CENTER_Y = MeasureSpec.getSize(heightMeasureSpec) / 2;
		// An unspecified dimension (size 0) takes the other one's value, and the smaller half then
		// makes the view square: 400x300 gives a center of 150, a disc radius of 50, a measured
		// size of 300x300 and a ring stroke of 50.
		if (CENTER_X == 0)
			CENTER_X = CENTER_Y;
		if (CENTER_Y == 0)
			CENTER_Y = CENTER_X;
		CENTER_X = CENTER_Y = Math.min(CENTER_X, CENTER_Y);
		CENTER_RADIUS = CENTER_X/3;
		
		setMeasuredDimension(CENTER_X*2, CENTER_Y*2);

		mPaint.setStrokeWidth(CENTER_RADIUS);
	}
	
	// ==========================================================================================
	private int ave(int s, int d, float p) {
		  return s + Math.round(p * (d - s));
	}
	

	// helper method to return the color at the specified fraction along the gradient's axis.
	private int interpColor(int colors[], float unit) {
		if (unit <= 0) 
			return colors[0];
		else if (unit >= 1)
			return colors[colors.length -1];

		// Maps unit onto the segments between stops: 7 stops give 6 segments, so unit 0.5 gives p
		// 3.0, i 3 and a fraction of 0, which is exactly colors[3].
		float p = unit * (colors.length -1);
		int i = (int)p;
		p -= i;

		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);

		return Color.argb(a, r, g, b);
	}
	
	// ==========================================================================================
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches within CENTER_RADIUS of the center change nothing, but they are still consumed
		// because the method always returns true.
		boolean inCenter = Math.sqrt( ((event.getX() - CENTER_X)*(event.getX() - CENTER_X)) + 
				((event.getY() - CENTER_Y)*(event.getY() - CENTER_Y)) ) <= CENTER_RADIUS;
		float [] hsv = new float[3];
		    
		if (!inCenter) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				float x = event.getX() - CENTER_X;
				float y = event.getY() - CENTER_Y;
				// atan2 returns -PI..PI, so the division yields -0.5..0.5; adding 1 to negative
				// values maps the full circle onto 0..1.
				float unit = (float) Math.atan2(y, x) / (2 * PI);
				if (unit < 0) {
					unit += 1;
				}
				        
				Color.colorToHSV(interpColor(mColors, unit), hsv);
				mHSV[0] = Math.round(hsv[0]);
				
				colorChanged();
				break;
			}
		}
		    
		return true;
	}
    
}

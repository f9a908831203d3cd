package com.solvinex.android.sleepnowtrial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Utility class for handling of user-defined background images
 *
 *
 */
public class Background
{
	public static final String SOLID      = "solid";
	public static final String INTERNAL   = "internal";
	public static final String WALLPAPER  = "wallpaper";

	// cached background for future reuse
	private Drawable mBg = null;
	private String mSource = "";
	
	Background()
	{
	}
	
	/**
	 * Returns the retained background cache, or a new one if none was retained.
	 * 
	 * @return cached background
	 */
	public static Background getBackgroundFromInstance(Object cache)
	{
		// The argument must be null or a Background; any other object throws ClassCastException
		// here.
		Background bg = (cache == null)? new Background() : ((Background) cache);
		if (Log._INFO && cache != null)
			Log.i(Background.class, "getBackgroundFromInstance received cached background");
		return bg;
	}

	
	/**
	 * Clean up ImageView widget   
	 * @param v the widget to clean up
	 */
	public static void releaseImageView(ImageView v)
	{
		if (v != null)
		{
			Drawable bd = v.getDrawable();
			// Only bitmap-backed drawables are recycled. The bitmap becomes unusable afterwards,
			// so the view must not be drawn with it again.
			if (bd instanceof BitmapDrawable)
			{
				if (Log._INFO) Log.i(Background.class, "releaseImageView");
				((BitmapDrawable) bd).getBitmap().recycle();
			}
		}
	}

	
	/**
	 * set background image or color
	 * @param context the requesting context
	 * @param v the ImageView widget to update
	 * @param did the screen whose background preference is used
	 */
	public void setBackground(Context context, ImageView v, Display.DisplayID did)
	{
		if (v == null)
		{
			if (Log._INFO) Log.i(getClass(), "setBackground null");
			return;
		}
		try
		{
			String bg = Preferences.getPrefBg(context, did);
			if (Log._INFO) Log.i(getClass(), "setBackground " + did.toString() + " " + bg);
			
			
			// check cached background
			if (! mSource.equals(bg))
			{
				if (Log._INFO) Log.i(getClass(), "setBackground discarding cache");
				// A changed preference drops the cached drawable so the branches below rebuild it
				// from the new source. The gc request frees the old bitmap before a possibly large
				// decode.
				mBg = null;
				mSource = bg;
				System.gc();
			}
			else
			{
				if (Log._INFO) Log.i(getClass(), "setBackground use cached bg");
			}

			if (Background.WALLPAPER.equals(bg))
			{
				v.setBackgroundColor(Color.TRANSPARENT);
				// wallpaper shows through a black overlay whose opacity depends on the intensity setting
				if (mBg == null) mBg = new ColorDrawable(0xff000000);
				v.setImageDrawable(mBg);
				// ImageView has internal transparency value, use it instead of color value transparency component
				v.setAlpha(200 - (20 * Preferences.getPrefBgIntensity(context, did)));
			}
			else if (Background.INTERNAL.equals(bg))
			{
				v.setBackgroundColor(Color.BLACK);
				v.setScaleType(ScaleType.FIT_XY);
				switch (did)
				{
				case RELAX:
					v.setImageResource(R.drawable.bg3);
					break;
				case WAKE:
				case MAIN:
					v.setImageResource(R.drawable.bg1);
					break;
				case SLEEP:
					v.setImageResource(R.drawable.bg2);
					break;
				}
				// using internal bg, transparency is 55 plus 20 per intensity level
				v.setAlpha(55 + (Preferences.getPrefBgIntensity(context, did) * 20));
			}
			else if (! Background.SOLID.equals(bg))
			{
				v.setBackgroundColor(Color.BLACK);
				v.setScaleType(ScaleType.CENTER_CROP);
				if (mBg == null)
				{
					// get bitmap dimensions
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(bg, opt);
					int inSampleSize = 1;
					// The longer side picks a power-of-two sample size. For example, 3000x2000
					// gives 3000, so the sample size is 4 and the decoded bitmap is about 750x500.
					int x = Math.max(opt.outWidth, opt.outHeight);
					// A size of 0 or less means the bounds decode could not read the file. mBg
					// then stays null and the solid fallback applies.
					if (x > 0)
					{
						if (x > 4000)
							inSampleSize = 16;
						else if (x > 2000)
							inSampleSize = 4;
						else if (x > 1000)
							inSampleSize = 2;
						
						if (Log._DEBUG) Log.d(getClass(), "bitmap " + opt.outWidth + "x" + opt.outHeight
														+ " -> downsample " + inSampleSize);
					
						if (inSampleSize > 1)
						{
							opt.inJustDecodeBounds = false;
							opt.inSampleSize = inSampleSize;
							Bitmap tmp = BitmapFactory.decodeFile(bg, opt);
							if (tmp != null)
							{
								mBg = new BitmapDrawable(tmp);
							}
						}
						else
							mBg = new BitmapDrawable(bg);
					}
				}
				if (mBg == null)	// failed to access/open file/URI
				{
					// Assigning bg here both stores the fallback and makes the SOLID block below
					// run in this same call.
					Preferences.setPrefBg(context, did, bg = Background.SOLID);
				}
				else
					v.setImageDrawable(mBg);
				// using image background, transparency is 55 plus 20 per intensity level
				v.setAlpha(55 + (Preferences.getPrefBgIntensity(context, did) * 20));
			}
			// Reached when solid is selected or when loading the image file failed above.
			if (Background.SOLID.equals(bg))
			{
				v.setBackgroundColor(Color.BLACK);
				if (mBg == null) mBg = new ColorDrawable(context.getResources().getColor(R.color.background));
				v.setImageDrawable(mBg);
				v.setAlpha(255);
			}

		}
		catch (OutOfMemoryError ex)
		{
			// A bitmap too large for memory leaves the view as it was instead of ending the app.
			Log.e(getClass(), "setBackground", ex);
		}
	}
}

/*
 * Pairs an ImageView with a Drawable so both travel as one value; they are set once in the
 * constructor and only read afterwards.
 */
package com.obrorix.smartLib.common;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewDrawable {
	private Drawable mDrawable;
	private ImageView mImage;
	
	public ImageViewDrawable(ImageView image, Drawable drawable) {
		  mDrawable = drawable;
		  mImage = image;
	}
	
	public Drawable getDrawable() {
		return this.mDrawable;
	}
	
	public ImageView getImage() {
		return this.mImage;
	}
}

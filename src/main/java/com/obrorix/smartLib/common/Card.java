/*
 * Mutable holder for a card's image view, background, logo and stamp bitmaps, description, stamp
 * count and tags; the constructor sets nothing, so every field is null until its setter runs.
 */
package com.obrorix.smartLib.common;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class Card {
    private ImageView mImage;
    private Bitmap mBackground;
    private Bitmap mLogo;
    private Bitmap mStamp;
    private String description;
    private Integer nbStamps;
    private String tags;
	
	public Card(){
		
	}
	
	public ImageView getImage() {
    	return mImage;
    }

    public void setImage(ImageView mImage) {
    	this.mImage = mImage;
    }

    public Bitmap getBackground() {
    	return mBackground;
    }

    public void setBackground(Bitmap mBackground) {
    	this.mBackground = mBackground;
    }

    public Bitmap getLogo() {
    	return mLogo;
    }

    public void setLogo(Bitmap mLogo) {
    	this.mLogo = mLogo;
    }

    public Bitmap getStamp() {
    	return mStamp;
    }

    public void setStamp(Bitmap mStamp) {
    	this.mStamp = mStamp;
    }

    public String getDescription() {
    	return description;
    }

    public void setDescription(String description) {
    	this.description = description;
    }

    public Integer getNbStamps() {
		return nbStamps;
	}

	public void setNbStamps(Integer nbStamps) {
		this.nbStamps = nbStamps;
	}
	
	/**
	 * Text form of the count: "12" stores 12, while anything Integer.valueOf rejects, such as
	 * "abc", " 5" or null, stores -1 instead of throwing, so a bad value can be told apart from a
	 * real count.
	 */
	public void setNbStamps(String nbStamps) {
		try {
			this.nbStamps = Integer.valueOf(nbStamps);
	    } catch(NumberFormatException nfe) {
	    	this.nbStamps = -1;
	       return;
	    }		
	}

	
	public String getTags() {
		return tags;
	}
	
	public void setTags(String tags){
		this.tags = tags;
	}
}

package com.obrorix.loyaltyavenue.listener;

import com.obrorix.smartLib.common.ImageViewDrawable;

/**
 * Implemented by callers that wait on an image load.
 */
public interface LoadImageListener {
	
	/**
	 * Called with the loaded image.
	 *  
	 * @param imageViewDrawable
	 */
	void processLoadImage(ImageViewDrawable imageViewDrawable);

}

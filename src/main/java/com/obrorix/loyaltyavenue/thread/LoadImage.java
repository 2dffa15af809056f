/*
 * Loads a drawable for one image URL off the UI thread. It first tries an app-private PNG cache
 * file named after the URL's last segment or its "filename=" value. Otherwise it downloads the
 * image, resolving relative paths against a server root, and saves a PNG copy. When nothing
 * decodes, the bundled no_image drawable is used and kept in NO_IMAGE so recycleBitmap can spare
 * it. The drawable and target view then go to the listener in onPostExecute.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.listener.LoadImageListener;
import com.obrorix.smartLib.common.ImageViewDrawable;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class LoadImage extends AsyncTask<String, Void, ImageViewDrawable>
{
	private Context mContext;
	private LoadImageListener mListener ;
	private ImageView mImage ;
	/**
	 * Static, so it is shared by all tasks; it is set each time the placeholder is used and is
	 * null until then.
	 */
	private static Drawable NO_IMAGE ;
	
	public LoadImage(Context ctx,LoadImageListener listener, ImageView image)
	{
		mImage = image ;
		mContext = ctx ;
		mListener = listener ;
	}
	
	/**
	 * A recycled bitmap can no longer be drawn, so call this only once the drawable is off screen.
	 * The placeholder's bitmap, shared by every no_image drawable and held through NO_IMAGE, is
	 * never recycled.
	 */
	public static void recycleBitmap(BitmapDrawable d)
	{
		if ( d != null )
		{
			Bitmap bmp = d.getBitmap() ;
			if ( bmp != null && !(NO_IMAGE instanceof BitmapDrawable && bmp == ((BitmapDrawable) NO_IMAGE).getBitmap()) )
				bmp.recycle() ;
		}
	}
	
    @Override
    protected ImageViewDrawable doInBackground(String... params)
    {
        try
        {
        	String urlImage = params[0] ;
        	Drawable thumb_d = null;
            String strImg = null;
            FileInputStream fis = null ;

            if (!ObrorixUtil.isEmpty(urlImage))
            {
                if (urlImage.contains("filename="))
                {
                    strImg = urlImage.substring(urlImage.indexOf("filename=") + "filename=".length(), urlImage.length());
                }
                else
                {
                    strImg = (urlImage.substring(urlImage.lastIndexOf("/") + 1, urlImage.length()));
                }

                try
                {
	                try
	                {
						fis = mContext.openFileInput(strImg + ".png");
	                    // A cache file that exists but does not decode gives null here and falls
	                    // through to the placeholder without a new download.
	                    thumb_d = BitmapDrawable.createFromStream(fis, "src");
	                }
	                catch (FileNotFoundException e)
	                {
		                InputStream is = null;
		                URL thumb_u;
		
	                	String urlRoot = "" ;
	                	// Absolute URLs are used as they are. For paths, each test compares two
	                	// fixed strings, so the first is false and the second true, and the root
	                	// comes from loadUrlWithPref with the CDN default.
	                	if(urlImage.contains("://"))
	                		urlRoot = urlImage;
	                	else
	                	{
	                		if ( "qa.loyalty.example".equals("asp.loyalty.example") )
								urlRoot = "http://sqa.cdn.example" + urlImage;
							else if ( "192.168.0.85:8080".equals("asp.loyalty.example") || "asp.loyalty.example".equals("asp.loyalty.example") || "asp2.loyalty.example".equals("asp.loyalty.example") )
								urlRoot = ObrorixUtil.loadUrlWithPref(mContext, "http://sasp.cdn.example") + urlImage;
	                		else
	                			urlRoot = ObrorixUtil.loadUrlWithPref(mContext,"https://asp.loyalty.example") + urlImage ;
	                	}
	                	                		
	                    thumb_u = new URL(urlRoot);
	                    is = thumb_u.openStream();
	                    
	                    thumb_d = BitmapDrawable.createFromStream(is, "src");
	                    
	                    FileOutputStream fos = mContext.openFileOutput(strImg + ".png", Context.MODE_PRIVATE);

	                    // If the stream is not a decodable image, thumb_d is null and the failure
	                    // is caught here. The empty file is removed, so a later load downloads the
	                    // image again, and the placeholder is used below.
	                    try
	                    {
	                        ((BitmapDrawable) thumb_d).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
	                    }
	                    catch (Exception g)
	                    {
	                        Log.e("SMART_LIB", "LoadImage Exception" ,e);
	                        mContext.deleteFile(strImg + ".png");
	                    } finally
	                    {
	                        is.close();
	                        fos.close();
	                    }
	                } finally
	                {
	                    if(fis != null)
	                		fis.close();
	                }
                }
                catch (IOException e)
                {
                	// I/O failures are ignored; the default image is used below
                }
            }

            // Reached with an empty URL, an undecodable cache file, a failed download or an
            // ignored I/O error.
            if (thumb_d == null)
                thumb_d = NO_IMAGE = mContext.getResources().getDrawable(R.drawable.no_image);

            return new ImageViewDrawable(mImage, thumb_d) ;        
        }
        catch (Exception d)
        {
            // Any other exception gives null instead of an ImageViewDrawable.
            Log.e("SMART_LIB", d.getMessage(), d);
            return null ;
        }
    }

    @Override
    protected void onPostExecute(ImageViewDrawable result)
    {
        // The listener is called on the UI thread even when the result is null.
        super.onPostExecute(result);

        mListener.processLoadImage(result);
    }
}

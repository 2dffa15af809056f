/*
 * Shows the member's QR code and lets the member scan a check-in code. onCreate starts run on a
 * worker thread. run reads the uid from the member_connected preference and loads qrcode<uid>.png
 * from app-private storage. When that file is missing, it downloads a 200x200 image for the uid
 * and caches it as PNG. It then posts the drawable to handler. A successful scan is passed to
 * CheckinHandler.
 */
package com.obrorix.loyaltyavenue.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.util.BarcodeScannerUtil;
import com.obrorix.loyaltyavenue.util.Constants;
import com.obrorix.loyaltyavenue.views.checkin.CheckinHandler;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class PresentMe extends LAFragmentActivity implements Runnable{
	private ImageView img;
	/**
	 * Code 0 carries the drawable to display. Code -1 shows the QR-code error toast and leaves the
	 * image unchanged.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Drawable d=(Drawable)msg.obj;
				img.setImageDrawable(d);
			}else if(msg.what==-1){
				Toast.makeText(PresentMe.this, getString(R.string.errorQrCode), Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.presentme);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.LA_presentMe));
        actionBar.setDisplayHomeAsUpEnabled(true);
        img = (ImageView)findViewById(R.id.qrcode);

        ImageView flash = (ImageView)findViewById(R.id.imgFlashQrCode);
        flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BarcodeScannerUtil.launchOrInstallBarcodeScanner(PresentMe.this);
            }
        });

        // Image loading may hit the network, so it runs off the UI thread.
        Thread t = new Thread(this);
		t.start();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// A scan with RESULT_OK is passed with its text to a new CheckinHandler, which is not
		// kept. After the install request returns, with any result code, the scanner launch is
		// attempted again.
		if (requestCode == Constants.ACTIVITY_RESULT_SCAN){
			if(resultCode == RESULT_OK){
				String contents = intent.getStringExtra("SCAN_RESULT"); 
		        new CheckinHandler(this, contents, intent);
			} else if(resultCode == RESULT_CANCELED){
				super.onActivityResult(requestCode, resultCode, intent);
			}
		} else if(requestCode == Constants.ACTIVITY_RESULT_INSTALL_SCAN){
            BarcodeScannerUtil.launchOrInstallBarcodeScanner(this);
        }
    }

	@Override
	public void run() {
		Message msg=  Message.obtain();
		try {
			// A missing or unparsable member_connected value falls to the outer catch and reports
			// -1.
			JSONObject obj=new JSONObject(ObrorixUtil.getPreferences(this, "member_connected"));
			// A missing or empty uid reports -1 without touching storage or the network.
			if(!"".equals(obj.optString("uid",""))){
				String srcImg="qrcode"+obj.optString("uid")+".png";
				Drawable thumb_d;
				try{
					// A cached image skips the download entirely. Only a missing file, signalled
					// by FileNotFoundException, leads to the download.
					thumb_d=Drawable.createFromStream(openFileInput(srcImg), "src");
				}catch (FileNotFoundException e) {
					String url=ObrorixUtil.loadUrlWithPref(this, "https://chart.apis.google.com/chart?cht=qr&chs=200x200&chl="+obj.optString("uid"));
					URL thumb_u=new URL(url);
					InputStream is=thumb_u.openStream();
					thumb_d = Drawable.createFromStream(is, "src"); 
					FileOutputStream fos=openFileOutput(srcImg, MODE_PRIVATE);
					try{
						((BitmapDrawable)thumb_d).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
					}catch (Exception ex) {
						Log.e("LOYALTY_AVENUE", "LoadImage Exception", ex);
						msg.what=-1;
						// The file that could not be written is not kept as the cached code, and -1
						// is not replaced by 0 below.
						deleteFile(srcImg);
						throw ex;
					}finally{
						// Both streams are closed whether or not the PNG write succeeded.
						is.close();
						fos.close();
					}
				}
				msg.what=0;
				msg.obj=thumb_d;
			}else{
				msg.what=-1;
			}
		} catch (Exception e){
			msg.what=-1;
			
		}
 		// Exactly one message is sent per run, so the handler always receives either an image or
 		// an error.
 		handler.sendMessage(msg);
		
	}
	
}

/*
 * Opens the URL given as the "display" field of the "infos" JSON extra in a WebView; an empty or
 * missing field shows an error toast and closes the screen.
 */
package com.obrorix.loyaltyavenue.views.checkin;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.LAActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe URLCheckin
 *  Gère l'affichage de l'URL lors d'un checkin
 *
 */
public class URLCheckin extends LAActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.url_anim);
		String infos = getIntent().getExtras().getString("infos");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		WebView webView = (WebView) findViewById(R.id.webViewCheckin);
		// With no "infos" extra, the WebView stays blank and the screen stays open.
		if (infos != null) {
			try {
				JSONObject obj = new JSONObject(infos);
				if(!"".equals(obj.optString("display", ""))) {
					webView.loadUrl(obj.getString("display"));
				}
				else {
					Toast.makeText(this,  getString(R.string.errorCheckinUrl), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			catch (JSONException e) {
				// Malformed JSON is only logged; the screen stays open with an empty WebView.
				Log.e("LOYALTY_AVENUE", e.getMessage(), e);
			}
		}
	}
}

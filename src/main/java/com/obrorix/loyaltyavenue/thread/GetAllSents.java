/*
 * Reads the locally stored sents through SentController.checkLocalSent in the background and
 * delivers the list, whatever it holds, to the listener on the UI thread.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.obrorix.loyaltyavenue.listener.GetAllSentsListener;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.controller.SentController;

import java.util.List;

public class GetAllSents extends AsyncTask<Void, Void, List<Sent>> {

	private GetAllSentsListener mListener;
	private Context mContext;

	public GetAllSents(Context context, GetAllSentsListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	@Override
	protected List<Sent> doInBackground(Void... params) {
		return SentController.checkLocalSent(mContext);
	}

	@Override
	protected void onPostExecute(List<Sent> result) {
		super.onPostExecute(result);
		// Runs on the UI thread, so the listener may update views directly.
		this.mListener.processGetSents(result);
	}
}

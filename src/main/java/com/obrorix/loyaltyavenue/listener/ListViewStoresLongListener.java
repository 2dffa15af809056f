/*
 * Lets a long press on a favourite store take it off the member's cards after a confirmation. The
 * long press stores the pressed group in g and shows an action list whose first entry leads to a
 * yes/no dialog. On yes, a progress dialog is stored in progress and this object runs itself on a
 * new thread. run does the removal off the UI thread, then posts to the handler, which dismisses
 * progress and, when needRemove is set, marks the fragment dirty.
 */
package com.obrorix.loyaltyavenue.listener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.adapter.StoresAdapter;
import com.obrorix.loyaltyavenue.views.stores.FragmentStores;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;

public class ListViewStoresLongListener implements AdapterView.OnItemLongClickListener, Runnable {
	
	private Context context;
	
	private FragmentStores fragment;
	
	private Boolean needRemove;
	
	private GridView lv;
	
	private ProgressDialog progress;
	
	private Group g;
	
	public ListViewStoresLongListener(FragmentStores fragment, GridView lv, Boolean needRemove) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.lv = lv;
		this.needRemove = needRemove;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {		
		StoresAdapter adapter = (StoresAdapter) lv.getAdapter();
		g = adapter.getItem(position);
		// Only favourite groups whose management type is not ASSOCIATION get the menu. For any
		// other group the press is still consumed, because true is returned either way.
		if (GroupController.isFavorite(context, g.getId()) && !"ASSOCIATION".equals(g.getManagementType())) {
			CharSequence[] items = context.getResources().getStringArray(R.array.storeActions);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);	
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch(item)
				    {
				    	// Entry 0 of the storeActions array is the only action handled, and any
				    	// other entry just closes the menu.
				    	case 0:
				    		dialog.cancel();
				    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
							// With setCancelable(false), only the yes or no button closes the
							// confirmation.
							builder.setMessage(context.getString(R.string.confirmStoreDelete))
							       .setCancelable(false)
							       .setPositiveButton(context.getString(R.string.mot_yes), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {								        	
							           		progress = ProgressDialog.show(context, "", context.getString(R.string.cardsuppression), true, false);
					    					Thread t = new Thread(ListViewStoresLongListener.this);
					    					t.start();
							           }
							       })
							       .setNegativeButton(context.getString(R.string.mot_no), new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface confirm, int id) {
							        	   confirm.cancel();
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
				    		break;						    	
				    	default:
				    		break;
				    }
				}
			});
			AlertDialog alert = builder.create();
			alert.show();          		
		}

		return true;
	}
	
	@Override
	public void run() {
		//on vire la société des cartes
		FidelityMemberController.removeFidMemberToAlphaMember(context, g);
		//on met à 0 le marqueur de fav
		GroupController.setFavorite(context, g.getId(), 0);		
		// The dialog is dismissed through the handler, so it is closed on the handler's thread and
		// not on this worker thread.
		handler.sendEmptyMessage(0);		
	}
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			progress.dismiss();
			if (msg.what == 0 && needRemove) {
				fragment.setDirty();
			}
		}
	};
}

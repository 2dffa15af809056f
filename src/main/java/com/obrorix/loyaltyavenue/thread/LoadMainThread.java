/*
 * Runs the app's startup synchronization on its own thread while a horizontal progress dialog,
 * shown by the constructor, reports each step. With a network, it reloads the connected member,
 * the loyalty member for the app's group, favorite groups and sent items. Then, when the stored
 * customization is missing or dates from before today, it fetches a new one and, on success, the
 * deals and shop of the day. Each step posts a Message whose what field is the percent done and
 * whose obj is the label; 100 closes the dialog.
 */
package com.obrorix.loyaltyavenue.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.controller.AlphaMemberController;
import com.obrorix.smartLib.controller.CustoController;
import com.obrorix.smartLib.controller.DealsController;
import com.obrorix.smartLib.controller.FidelityMemberController;
import com.obrorix.smartLib.controller.GroupController;
import com.obrorix.smartLib.controller.SentController;
import com.obrorix.smartLib.controller.UserController;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LoadMainThread extends Thread
{
	private Context context ;
	private ProgressDialog progress ;
	/**
	 * Last instance built; every constructor call sets it and nothing here clears it, so
	 * getInstance keeps returning it.
	 */
	private static LoadMainThread me ;
	
	/**
	 * Must be called on a thread with a Looper, normally the UI thread. The dialog is shown here,
	 * and mHandler is bound to this thread when the field is initialized.
	 */
	public LoadMainThread(Context ctx)
	{
		context = ctx ;
		progress = new ProgressDialog(context) ;
		progress.setTitle(ctx.getString(R.string.mainSync,ctx.getString(R.string.app_name)));
		progress.setMessage("");
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show() ;
        
        me = this ;
	}
	
	/**
	 * A Thread can be started only once, so running the sync again after a previous start needs
	 * getNewInstance. Each construction also shows a new dialog.
	 */
	public static LoadMainThread getInstance(Context ctx)
	{
		if ( me == null )
			return getNewInstance(ctx) ;
		return me ;
	}
	
	public static LoadMainThread getNewInstance(Context ctx)
	{
		return new LoadMainThread(ctx) ;
	}
	
	public void run()
	{
		// Posting to mHandler instead of touching progress directly keeps every dialog update on
		// the thread that owns the dialog.
		Message msg = Message.obtain(mHandler);
		msg.what = 0 ;
		msg.obj = "";
		msg.sendToTarget();
		
		String custo = ObrorixUtil.getPreferences(context, "GROUP_CUSTO");
        String custoDate = ObrorixUtil.getPreferences(context, "GROUP_CUSTO_DATE");
        boolean need = true ;

        if ( !ObrorixUtil.isEmpty(custo) && !ObrorixUtil.isEmpty(custoDate) )
        {
        	Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            Calendar c = Calendar.getInstance ();
            c.setTime(ObrorixUtil.formatDate(custoDate)) ;
            
            // Example: a stored date of yesterday is before today's midnight, so need is true; a
            // date from today is not, so the fetch is skipped. A missing customization or date
            // leaves need true.
            need = today.getTime().after(c.getTime()) ;
        }
        
        msg = Message.obtain(mHandler);
        msg.what = 15 ;
        msg.obj = context.getString(R.string.init_my_profile);
        msg.sendToTarget();
        
        // A failure at any step here ends the rest of this block, but the customization phase
        // below still runs.
        try
        {
        	if ( NetworkUtil.isNetworkAvailable(context) )
        	{
        		AlphaMember alpha = AlphaMemberController.get(context,ObrorixUtil.getPreferences(context, "login"), ObrorixUtil.getPreferences(context, "password"));
        		
	            ObrorixUtil.setPreferences(context, "member_connected", alpha.toJSON());
	            
	            JSONObject group = new JSONObject() ;
	            group.put("codeGroup", context.getString(R.string.LOYALTYAVENUE)) ;
	            FidelityMember fm = FidelityMemberController.getMemberFromAlpha(context, alpha, group) ;
	            
		        ObrorixUtil.setPreferences(context, "member_la_connected", fm.toJSON());
		        
		        msg = Message.obtain(mHandler);
		        msg.what = 35 ;
		        msg.obj = context.getString(R.string.init_my_cards);
		        msg.sendToTarget();	   
		        
		        List<Group> groups = GroupController.findFavoriteGroups(context, alpha.getId());
		        
		        msg = Message.obtain(mHandler);
		        msg.what = 50 ;
		        msg.obj = context.getString(R.string.init_my_coupons);
		        msg.sendToTarget();
		        
		        // Existing sent items are deleted before the list is fetched again for the member
		        // and its favorite groups.
		        SentController.deleteAll(context);
		        
		        SentController.getMySents(context,alpha.getId().toString(), groups);
	        }
        }
        catch (Exception e)
        {
            Log.e("SMART_LIB", e.getMessage(), e);
        }

        if ( need )
		{
	        msg = Message.obtain(mHandler);
	        msg.what = 55 ;
	        msg.obj = context.getString(R.string.init_get_custo);
	        msg.sendToTarget();
	        
        	// The network is checked again because this phase also runs when the first block was
        	// skipped or failed.
        	if ( NetworkUtil.isNetworkAvailable(context) )
        	{
        		User u = UserController.getAdminUser(context, context.getString(R.string.wallets_name)) ;
        		
                msg = Message.obtain(mHandler);
                msg.what = 70 ;
                msg.obj = context.getString(R.string.init_get_custo);
                msg.sendToTarget();
                
                if ( u != null )
                {        		
                	custo = CustoController.getCusto(context, u);

		            msg = Message.obtain(mHandler);
		            msg.what = 75 ;
		            msg.obj = context.getString(R.string.init_get_custo);
		            msg.sendToTarget();
		            
		            // The stored date changes only on a non-empty result, so a missing admin user
		            // or an empty customization leaves need true on the next run.
		            if (!ObrorixUtil.isEmpty(custo)) 
		            {
		                ObrorixUtil.setPreferences(context, "GROUP_CUSTO", custo);
		                ObrorixUtil.setPreferences(context, "GROUP_CUSTO_DATE", ObrorixUtil.formatDate(new Date()));
		                
		                msg = Message.obtain(mHandler);
		    	        msg.what = 80 ;
		    	        msg.obj = context.getString(R.string.init_get_DOTD);
		    	        msg.sendToTarget();
		    	        
		                DealsController.getDealsOfTheDay(context,true);
		                
		                msg = Message.obtain(mHandler);
		    	        msg.what = 90 ;
		    	        msg.obj = context.getString(R.string.init_get_SOTD);
		    	        msg.sendToTarget();
		    	        
		                GroupController.findShopOfTheDay(context);
		            }
                }
        	}
		}
        
        msg = Message.obtain(mHandler);
        msg.what = 100 ;
        msg.obj = "";
        msg.sendToTarget();
        
        interrupt() ;
	}
	
	private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) 
        {
        	// 100 is the final message and dismisses the dialog; any other value sets the bar and
        	// label from what and obj.
        	if ( msg.what == 100 )
        	{
    	        progress.dismiss();
        	}
        	else
        	{
    	        progress.setProgress(msg.what);
    	        progress.setMessage((String)msg.obj);
        	}
        }
    };
}

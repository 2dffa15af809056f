/*
 * Reads catalogue items cache-first (local DAO, then the remote API, caching what it fetches),
 * pushes stock changes to the remote API after updating any local copy, and books one-unit
 * reservations for a member. The only shared state is one SecureRandom, used to generate
 * reservation codes.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ItemController {
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	private static String newResaCode() {
		byte[] bytes = new byte[6];
		RANDOM.nextBytes(bytes);
		// Six random bytes encode to exactly eight Base64 characters with no padding, so the
		// substring keeps the whole code.
		return Base64.encodeToString(bytes, Base64.NO_WRAP).substring(0, 8);
	}
	
	public static Item reload( Context context, Item item ) {
		return ItemController.get( context, item.getId() );
	}
	
	/**
	 * Va récupérer en local l'item s'il est présent, sinon, il va le récupérer
	 * dans obrorix et le sauvegarder en local.
	 */
	public static Item get(Context context, Integer id) {
		
		try {
			Item item = DAOFactory.getItemDAO(context).find( id );
			// A local hit returns at once, with no network call and no check of the item's
			// freshness.
			if( item != null )
				return item;
			
			// When offline and not cached, the method falls through and returns null.
			if (NetworkUtil.isNetworkAvailable(context)) {
				ObrorixApiBuilder<Item> api = new ObrorixApiBuilder<Item>(Item.class, context);
		   		JSONObject jsonItem = new JSONObject();
				jsonItem.put("id", id);
		   		JSONObject obj = new JSONObject();
		   		obj.put("com.obrorix.cat.Item", jsonItem);
		   		api.setObject(obj);
		   		
		   		List<Item> items = api.proceed();
		   		if( !ObrorixUtil.isEmpty( items ) ) {
		   			item = items.get(0);
		   			// Caching the fetched item lets later calls, and reload, be served from the
		   			// local DAO.
		   			DAOFactory.getItemDAO(context).create( item );
		   			return item;
		   		}
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "ItemController - get", e);
		}
		return null;
	}

	/**
	 * Met à jour l'item en local s'il existe.
	 * Puis met à jour le stock de l'item dans obrorix. 
	 */
	public static Boolean save(Context context, Item i) {
		
		try {
			Item local = DAOFactory.getItemDAO(context).find( i.getId() );
			if( local != null ) {
				// Copies the stored uid onto i before the update, so the local row keeps its uid
				// whatever i carries.
				i.setUid( local.getUid() );
				DAOFactory.getItemDAO(context).update( i );
			}

			ObrorixApiBuilder<Item> api = new ObrorixApiBuilder<Item>(Item.class, context);
	   		JSONObject item = new JSONObject();
			item.put("id", i.getId());
			// Only id and stock go to the remote API; other changed fields are saved only locally.
			item.put("stock", i.getStock());
			JSONObject obj = new JSONObject();
			obj.put("com.obrorix.cat.Item", item);
			api.setObject(obj);
			// Returns true only on an OK code; the local update above is kept even when this
			// fails.
			if( "OK".equals( api.persist().getCode() ) )
				return true;
		} catch (Exception e) {
			Log.e("SMART_LIB", "ItemController - save", e);
		}
		return false;
	}

	/**
	 * Instancie une nouvelle résa. Puis va la sauvegarder dans obrorix.
	 */
	public static ObrorixApiReturn makeResa(Context context, Item item, FidelityMember fm) {
		
		ObrorixApiReturn aar = null;
		
		try {
			String code = newResaCode();			
			JSONObject json_member = new JSONObject();	
			json_member.put("id", fm.getId());
			JSONObject json_group = new JSONObject();
			// The member must have a group, or the resulting exception makes the method return
			// null.
			json_group.put("id", fm.getGroup().getId());	
			JSONObject json_item = new JSONObject();
			json_item.put("id", item.getId());	
			JSONObject resa = new JSONObject();
			resa.put("group", json_group);
			resa.put("item", json_item);
			resa.put("member", json_member);
			resa.put("date", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss" ));
			resa.put("quantite", 1);
			resa.put("code", code);
			resa.put("validite", 1);
			resa.put("type", "RESA");
			resa.put("status2", "true");
			resa.put("dateUpdateStatus2", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss" ));
			resa.put("code", code);
			// Integer points become a Double, e.g. 150 is sent as 150.0.
			resa.put("fvalue", Double.valueOf(Integer.toString(item.getPoint())));
			JSONObject obj = new JSONObject();
			obj.put("com.obrorix.cat.FidResa", resa);
			
			ObrorixApiBuilder<FidResa> api = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
			api.setObject(obj);
			aar = api.persist();
		} catch (Exception e) {
			Log.e("SMART_LIB", "ItemController - makeResa", e);
		}
		
		// Null means the request threw; otherwise the caller must check the returned code.
		return aar;
	}

}

package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.dao.GroupsDAO;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that fetch groups from the web service and mirror them in the local store. Most
 * failures are logged and surface as a null result.
 */
public class GroupController {
	
	/**
	 * Vérification des mise à jour des groupes d'un membre
	 * @param ctx	the application context
	 */
	public static void checkGroupsUpdate(Context ctx) {
		
		String log = "Groups update ERROR : ";
		try {
			GroupsDAO dao = (GroupsDAO) DAOFactory.getGroupsDAO(ctx);
			List<Group> walletLocal = dao.filteredFind("'1'", "1");
			Integer lastId = dao.getLastId();
			// A full download happens only when nothing is stored and the network is up. Otherwise
			// the incremental branch below may run.
			if(walletLocal.size()==0 && NetworkUtil.isNetworkAvailable(ctx)){
				List<Group> walletDistant = null;
				ObrorixApiBuilder<Group> api = new ObrorixApiBuilder<Group>(Group.class, ctx);
				// Each operator adds its suffix to the key unless it is already there. A LIKE
				// criterion on "name" is sent as "name_like", and "name_like" stays as is.
				// Criteria with any other operator keep their key unchanged.
				for(Criteria c: buildDefaultCrits(ctx)){
					String key = c.getKey();
					if(Criteria.OP_LIKE.equals(c.getOp())){
						if(!key.endsWith("_like"))
							key += "_like";
					}
					else if(Criteria.OP_NOT_EQ.equals(c.getOp())){
						if(!key.endsWith("_NOT_EQUAL"))
							key += "_NOT_EQUAL";
					}
					else if(Criteria.OP_CONTAINS.equals(c.getOp())){
						if(!key.endsWith("_CONTAINS"))
							key += "_CONTAINS";
					}
					else if(Criteria.OP_IN.equals(c.getOp())){
						if(!key.endsWith("_IN"))
							key += "_IN";
					}
					api.addParam(key, c.getValue());
				}
		        walletDistant=api.proceed();
				int nbWallet = 0;
				if(walletDistant!=null)
					nbWallet = walletDistant.size();
				// This branch only runs with an empty local list, so the comparison is true
				// whenever the server returns at least one group and the delete loop has nothing
				// to remove.
				if(nbWallet!=walletLocal.size()){
					//Si le nombre d'opérateurs sont différents, on supprime tout pour re-remplir
					for(Group g: walletLocal){
						DAOFactory.getGroupsDAO(ctx).delete(g);
					}
					walletLocal = walletDistant;
					for(Group g: walletLocal){
						fillGroupDocInfo(ctx, g);
						long groupId = DAOFactory.getGroupsDAO(ctx).create(g);
						if(g.getAddress()!=null){
							g.getAddress().setIdParent(groupId);
							DAOFactory.getAddressDAO(ctx).create(g.getAddress());
						}
					}
				}
			}
			else if (lastId != null && lastId > 0) {
				if (NetworkUtil.isNetworkAvailable(ctx)) {
					
					// The key already carries its operator, so it is sent unchanged.
					List<Group> walletDistant = filteredFind(ctx, new Criteria("id_not_in", dao.getIdList()));
					
					if(walletDistant!=null){
						for (Group g : walletDistant) {
							fillGroupDocInfo(ctx, g);
							long groupId = DAOFactory.getGroupsDAO(ctx).create(g);
							if(g.getAddress()!=null){
								g.getAddress().setIdParent(groupId);
								DAOFactory.getAddressDAO(ctx).create(g.getAddress());
							}
						}
					}
					
				}
			}
		} catch (JSONException e) {
			Log.e("SMART_LIB",log+e.getMessage());
		} catch (Exception e) {
			Log.e("SMART_LIB",log+e.getMessage());
		}
		
		// Separate try block, so the favorites check still runs when the wallet sync above throws.
		// Favorites are resynced only when none are stored.
		try {
			List<Group> favoriteLocal = DAOFactory.getGroupsDAO(ctx).filteredFind("favorite", "1");
			if(favoriteLocal.size()==0)
				checkFavoriteGroupsUpdate(ctx, favoriteLocal);
		} catch (Exception e) {
			Log.e("SMART_LIB","Groups Favorite update ERROR : " + e.getMessage());
		}
	}
	
	/**
	 * find a given group on server
	 * @param ctx	the application context
	 * @param group	the group the user wants to find
	 * @return	the group found or null
	 */
	public static Group getGroup(Context ctx, Group group) {
		ObrorixApiBuilder<Group> api = new ObrorixApiBuilder<Group>(Group.class, ctx);
		List<Group> groups=null;
		Group found=null;
		
		try {
			JSONObject obj = new JSONObject(group.toJSON());
			// Empty date strings are removed so they are not sent as values of the lookup object.
			if(ObrorixUtil.isEmpty(obj.optString("dateValidUntil","")))
				obj.remove("dateValidUntil");
			if(ObrorixUtil.isEmpty(obj.optString("dateCreate","")))
				obj.remove("dateCreate");
			
			JSONObject grpObj = new JSONObject();
			// The lookup object is wrapped under "Group". getFullGroup wraps it under
			// "com.obrorix.secu.Group" instead.
			grpObj.put("Group", obj);
			
			api.setObject(grpObj);
			groups = api.proceed();
			
			found = ObrorixUtil.isEmpty(groups)?null:groups.get(0);
		} catch (Exception e) {
			Log.e("SMART_LIB","getGroup : "+e.getMessage());
		}
		return found;
	}
	
	public static void checkFavoriteGroupsUpdate(Context ctx, List<Group> favoriteLocal) {
		
		List<Group> favoriteDistant;
		int nbFavorite;
		String memberFavId;
		String log = "Groups Favorite update ERROR : ";
		try {
			if(favoriteLocal==null)
				favoriteLocal = DAOFactory.getGroupsDAO(ctx).filteredFind("favorite", "1");
			
			String memberC = ObrorixUtil.getPreferences(ctx, "member_connected");
			
			// Without a connected member nothing is synchronised.
			if(!"".equals(memberC)){
				JSONObject obj = new JSONObject(memberC);
				ObjectMapper mapper = new ObjectMapper();
				AlphaMember member = mapper.readValue(obj.toString(), AlphaMember.class);
				memberFavId = member.getId();
				favoriteDistant = findFavoriteGroups(ctx, memberFavId);
				nbFavorite = favoriteDistant.size();
				
				if(nbFavorite!=favoriteLocal.size()){
					//Si le nombre d'opérateurs sont différents, on supprime tout pour re-remplir
					for(Group g: favoriteLocal){
						DAOFactory.getGroupsDAO(ctx).delete(g);
					}
					favoriteLocal = favoriteDistant;
					for(Group s: favoriteLocal){
						// A favorite may already be stored as an ordinary group. Reusing its uid
						// turns the write into an update instead of a second row.
						Group groupExisting = DAOFactory.getGroupsDAO(ctx).find(s.getId());
						if(groupExisting==null){
							long groupId = DAOFactory.getGroupsDAO(ctx).create(s);
							if(s.getAddress()!=null){
								s.getAddress().setIdParent(groupId);
								DAOFactory.getAddressDAO(ctx).create(s.getAddress());
							}
						}
						else{
							s.setUid(groupExisting.getUid());
							DAOFactory.getGroupsDAO(ctx).update(s);
						}
					}
				}
				
			}
		} catch (JSONException e) {
			Log.e("SMART_LIB",log+e.getMessage());
		} catch (Exception e) {
			Log.e("SMART_LIB",log+e.getMessage());
		}
	}
	
	/**
	 * Fill the banner information for a given group
	 * @param ctx	the context
	 * @param g	the group object
	 */
	public static void fillGroupDocInfo(Context ctx, Group g){
		// Runs only when both image and imgUrl are empty, so a group that already has either one
		// is never recomputed.
		if((g.getImage() == null || "".equals(g.getImage()) ) && (g.getImgUrl() == null || "".equals(g.getImgUrl())) ) {

			try{
				
				String img;
				String imgName = g.getDefaultImage();
			
				String url;
				
				if("qa.loyalty.example".equals("asp.loyalty.example")){
					url="http://sqa-cdn.loyalty.example/loyaltyoperator/ImageProducer.do?filename=";
				}else if(!"203.0.113.85:8080".equals("asp.loyalty.example") && !"asp.loyalty.example".equals("asp.loyalty.example")
						&& !"asp2.loyalty.example".equals("asp.loyalty.example")){
					url=ObrorixUtil.loadUrlWithPref(ctx, "https://asp.loyalty.example")+"/loyaltyoperator/ImageProducer.do?filename=";
				}else{
					url=ObrorixUtil.loadUrlWithPref(ctx, "http://sasp-cdn.loyalty.example/loyaltyoperator/ImageProducer.do?filename=");
				}
				
				// A name with a leading '/' is appended to a host; a bare name is appended to the
				// ImageProducer base chosen above.
				if(imgName!=null && !"".equals(imgName) ){
					
					if(imgName.startsWith("http") ) {
						
						url = imgName;
						if(imgName.contains("filename="))
							img = imgName.substring(imgName.lastIndexOf('=')+1);
						else
							img = imgName.substring(imgName.lastIndexOf('/')+1);
					}
					else if(imgName.startsWith("/")){
						
						if("qa.loyalty.example".equals("asp.loyalty.example")){
							url="http://sqa-cdn.loyalty.example"+imgName;
						}else if(!"asp.loyalty.example".equals("asp.loyalty.example")
								&& !"asp2.loyalty.example".equals("asp.loyalty.example")){
							url=ObrorixUtil.loadUrlWithPref(ctx, "https://asp.loyalty.example")+imgName;
						}else{
							url=ObrorixUtil.loadUrlWithPref(ctx, "http://sasp-cdn.loyalty.example")+imgName;
						}
						
						if(imgName.contains("filename="))
							img = imgName.substring(imgName.lastIndexOf('=')+1);
						else
							img = imgName.substring(imgName.lastIndexOf('/')+1);
					}
					else{
						
						img = imgName;
						url+=img;
					}
				}
				else{
					// No default image: a fixed placeholder is used.
					img = "cdf_nocard.png";
					url = ObrorixUtil.loadUrlWithPref(ctx, "http://asp2.loyalty.example/doc/CDFETLOGO/cdf_nocard.png");
				}
				
				g.setImage(img);
				g.setImgUrl(url);
				// Only rows already stored (those with a uid) are written back here. Callers that
				// insert new groups call this first, so the insert already carries the image
				// fields.
				if(g.getUid()!=null)
					DAOFactory.getGroupsDAO(ctx).update(g);
			}
			catch (Exception e) {
				Log.e("SMART_LIB","fillGroupDocInfo ERROR : "+e.getMessage());
			}
		}
		
	}
	
	/**
	 * Filter the Groups on the webservice, add some default criterias
	 * @param ctx	the context
	 * @param crit	the criterias
	 * @return	the filtered Groups result
	 */
	public static List<Group> filteredFind(Context ctx, Criteria... crit){
		ObrorixApiBuilder<Group> api = new ObrorixApiBuilder<Group>(Group.class, ctx);
		List<Group> groups=null;
		
		try {
			// The default filters are added before the caller's criteria.
			for(Criteria c: buildDefaultCrits(ctx)){
				String key = c.getKey();
				if(Criteria.OP_LIKE.equals(c.getOp())){
					if(!key.endsWith("_like"))
						key += "_like";
				}
				else if(Criteria.OP_NOT_EQ.equals(c.getOp())){
					if(!key.endsWith("_NOT_EQUAL"))
						key += "_NOT_EQUAL";
				}
				else if(Criteria.OP_CONTAINS.equals(c.getOp())){
					if(!key.endsWith("_CONTAINS"))
						key += "_CONTAINS";
				}
				else if(Criteria.OP_IN.equals(c.getOp())){
					if(!key.endsWith("_IN"))
						key += "_IN";
				}
				api.addParam(key, c.getValue());
			}
			
			for(Criteria c : crit){
				String key = c.getKey();
				if(Criteria.OP_LIKE.equals(c.getOp())){
					if(!key.endsWith("_like"))
						key += "_like";
				}
				else if(Criteria.OP_NOT_EQ.equals(c.getOp())){
					if(!key.endsWith("_NOT_EQUAL"))
						key += "_NOT_EQUAL";
				}
				else if(Criteria.OP_CONTAINS.equals(c.getOp())){
					if(!key.endsWith("_CONTAINS"))
						key += "_CONTAINS";
				}
				else if(Criteria.OP_IN.equals(c.getOp())){
					if(!key.endsWith("_IN"))
						key += "_IN";
				}
				api.addParam(key, c.getValue());
			}
			
			groups=api.proceed();
			
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - " + e.getMessage());
		}
		
		// Null means the request failed. An empty list means the server found nothing.
		return groups;
		
	}
	
	/**
	 * Filter the Groups on the webservice
	 * @param ctx	the context
	 * @param crit	the criterias
	 * @return	the filtered Groups result
	 */
	public static List<Group> find(Context ctx, Criteria... crit){
		// Unlike filteredFind, no default filters are added.
		ObrorixApiBuilder<Group> api = new ObrorixApiBuilder<Group>(Group.class, ctx);
		List<Group> groups=null;
		
		try {
			for(Criteria c: crit){
				String key = c.getKey();
				if(Criteria.OP_LIKE.equals(c.getOp())){
					if(!key.endsWith("_like"))
						key += "_like";
				}
				else if(Criteria.OP_NOT_EQ.equals(c.getOp())){
					if(!key.endsWith("_NOT_EQUAL"))
						key += "_NOT_EQUAL";
				}
				else if(Criteria.OP_CONTAINS.equals(c.getOp())){
					if(!key.endsWith("_CONTAINS"))
						key += "_CONTAINS";
				}
				else if(Criteria.OP_IN.equals(c.getOp())){
					if(!key.endsWith("_IN"))
						key += "_IN";
				}
				api.addParam(key, c.getValue());
			}
			
			groups=api.proceed();
			
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - " + e.getMessage());
		}
		
		return groups;
		
	}
	
	/**
	 * Find all groups
	 * @param ctx	the context
	 * @return	the list of Groups
	 */
	public static List<Group> findAllGroups(Context ctx){
		List<Group> groups = filteredFind(ctx);
        
        if(groups!=null){
        	for(Group g: groups){
        		g.setFavorite(0);
        		fillGroupDocInfo(ctx, g);
        	}
        }
        return groups;
	}
	
	/**
	 * Find all the favorite the connected member has
	 * @param ctx	the context
	 * @param crit	the criterias
	 * @return	the list of Groups
	 */
	public static List<Group> findFavoriteGroups(Context ctx, Criteria... crit) {
		
		List<Group> groups=null;
		String memberId;
		String log = "GroupController findFavoriteGroups ";
		
		try {
			String memberConnected = ObrorixUtil.getPreferences(ctx, "member_connected");
			// An empty or malformed stored member raises JSONException, and null is returned.
			JSONObject obj = new JSONObject(memberConnected);
			memberId = obj.getString("id");
			groups = findFavoriteGroups(ctx, memberId, crit);
		} catch (JSONException e) {
			Log.e("SMART_LIB",log,e);
		}
		
		return groups;
	}
	
	/**
	 * Find all the favorite a given member has
	 * @param ctx	the context
	 * @param memberId	the id of the member
	 * @param crit	the criterias
	 * @return	the list of Groups
	 */
	public static List<Group> findFavoriteGroups(Context ctx, String memberId, Criteria... crit) {
		// Stays empty when the member has no active membership. It becomes null if the group
		// request fails.
		List<Group> groups= new ArrayList<Group> ();
		
		try {
			ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(FidelityMember.class, ctx);
			
			// Only this member's active memberships are read.
			api.addParam("idAlpha", memberId);
			api.addParam("actif", "1");
			
			for(Criteria c: crit){
				// Caller criteria are passed through as given, with no operator suffix added,
				// unlike filteredFind.
				api.addParam(c.getKey(), c.getValue());
			}
			
			List<FidelityMember> fms = api.proceed();
			
			if (fms != null  && fms.size()>0) {
				// The stored favorites are cleared row by row: storeGivenGroups would keep their flag.
				List<Group> local = DAOFactory.getGroupsDAO(ctx).findByCrit(new Criteria("favorite","1"));
				for(Group g: local){
					g.setFavorite(0);
					DAOFactory.getGroupsDAO(ctx).update(g);
				}
				
				// Joins the group id of every membership with commas, so memberships in groups 12
				// and 40 give "12,40" for the id_IN filter.
				StringBuilder ids = new StringBuilder();
				for(FidelityMember fm: fms){
					if(!"".equals(ids.toString()))
						ids.append(",");
					ids.append(fm.getGroup().getId());
				}
				
				groups= filteredFind(ctx, new Criteria("id_IN",ids.toString()));
				if(groups!=null){
					for(Group g: groups){
						g.setFavorite(1);
						fillGroupDocInfo(ctx, g);
						
						Group myG = DAOFactory.getGroupsDAO(ctx).find(g.getId());
						if(myG!=null){
							g.setUid(myG.getUid());
							// Keeps the stored shop-of-the-day flag when the server sent none.
							if(g.getOfTheDay()==null){
								g.setOfTheDay(myG.getOfTheDay());
							}
							DAOFactory.getGroupsDAO(ctx).update(g);
						}
						else{
							long groupId = DAOFactory.getGroupsDAO(ctx).create(g);
							// The row id is narrowed through a string parse. An id beyond the int
							// range throws NumberFormatException.
							g.setUid(Integer.parseInt(Long.toString(groupId)));
							if(g.getAddress()!=null){
								g.getAddress().setIdParent(groupId);
								DAOFactory.getAddressDAO(ctx).create(g.getAddress());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("SMART_LIB","findFavoriteGroups : "+e.getMessage());
		}
		return groups;
	}
	
	/**
	 * Find the group on the webservice
	 * @param ctx	the context
	 * @param id	the id of the group to find
	 * @return	the Group found
	 */
	public static Group findOnServer(Context ctx, Integer id) {
		List<Group> found = null;
		
		try {
			
			// A plain lookup without the default filters. When it finds nothing, the group is
			// searched again through the connected member's memberships.
			found = find(ctx, new Criteria("id", id.toString()));
			if(found!=null && found.size()>0){
				Group g = found.get(0);
				g.setFavorite(0);
				fillGroupDocInfo(ctx, g);
				return g;
			}
			else{
				
				String member = ObrorixUtil.getPreferences(ctx, "member_connected");
				JSONObject obj = new JSONObject(member);
				ObjectMapper mapper = new ObjectMapper();
				AlphaMember alpha = mapper.readValue(obj.toString(), AlphaMember.class);
				
				JSONObject groupObj = new JSONObject();
				groupObj.put("id", id);
				
				// The id and the default criteria go into a nested JSON object sent as the "group"
				// criterion. Only the LIKE, NOT_EQ and CONTAINS suffixes are applied here.
				for(Criteria c: buildDefaultCrits(ctx)){
					String key = c.getKey();
					if(Criteria.OP_LIKE.equals(c.getOp())){
						if(!key.endsWith("_like"))
							key += "_like";
					}
					else if(Criteria.OP_NOT_EQ.equals(c.getOp())){
						if(!key.endsWith("_NOT_EQUAL"))
							key += "_NOT_EQUAL";
					}
					else if(Criteria.OP_CONTAINS.equals(c.getOp())){
						if(!key.endsWith("_CONTAINS"))
							key += "_CONTAINS";
					}
					groupObj.put(key, c.getValue());
				}
				
				found = findFavoriteGroups(ctx, alpha.getId(), new Criteria("group", groupObj.toString()));
				if(found!=null && found.size()>0){
					Group g = found.get(0);
					g.setFavorite(1);
					fillGroupDocInfo(ctx, g);
					return g;
				}
				
			}
		} catch (JSONException e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération du groupe - " + e.getMessage());
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération du groupe - " + e.getMessage());
		}
		
		return null;
		
	}
	
	/**
	 * Store the Groups on device
	 * @param ctx	the context
	 * @param groups	the list of Groups to store
	 */
	public static void storeGivenGroups(Context ctx, List<Group> groups){
		// A null list is a no-op.
		if(groups!=null)
		for(Group g: groups){
			// Upsert keyed by server id. An existing row keeps its uid and favorite flag, and
			// takes its ofTheDay value only when the incoming one is null. An address is created
			// only for newly inserted rows.
			Group localGroup = DAOFactory.getGroupsDAO(ctx).find(g.getId());
			if(localGroup!=null){
				g.setUid(localGroup.getUid());
				g.setFavorite(localGroup.getFavorite());
				if(g.getOfTheDay()==null)
					g.setOfTheDay(localGroup.getOfTheDay());
				DAOFactory.getGroupsDAO(ctx).update(g);
			}
			else{
				long groupId = DAOFactory.getGroupsDAO(ctx).create(g);
				g.setUid(Integer.parseInt(Long.toString(groupId)));
				if(g.getAddress()!=null){
					g.getAddress().setIdParent(groupId);
					DAOFactory.getAddressDAO(ctx).create(g.getAddress());
				}
			}
		}
	}
	
	/**
	 * Delete all Groups from the device
	 * @param ctx	the context
	 */
	public static void removeAllGroups(Context ctx) {

		List<Group> walletLocal = DAOFactory.getGroupsDAO(ctx).filteredFind("'1'", "1");
		for(Group g: walletLocal){
			DAOFactory.getGroupsDAO(ctx).delete(g);
		}
	}
	
	/**
	 * Get the Group from the device
	 * @param ctx	the context
	 * @param id	the id of the group to find
	 * @return	the Group found
	 */
	public static Group getGroup(Context ctx, Integer id){
		
		// Local first, then the server. A group found on the server is inserted locally.
		Group g = DAOFactory.getGroupsDAO(ctx).find(id);
		if(g == null){
			g = findOnServer(ctx, id);
			if(g==null)
				return null;
			long groupId = DAOFactory.getGroupsDAO(ctx).create(g);
			if(g.getAddress()!=null){
				g.getAddress().setIdParent(groupId);
				DAOFactory.getAddressDAO(ctx).create(g.getAddress());
			}
		}
		else{
			// The address is loaded by the parent uid of the local row, when one was stored.
			List<Address> addresses = DAOFactory.getAddressDAO(ctx).filteredFind("idParent", g.getUid());
			if(addresses.size() > 0)
				g.setAddress(addresses.get(0));
		}
		return g;
	}
	
	/**
	 * Check is the given group is favorite for the member
	 * @param ctx	the context
	 * @param idGroup	the id of the group to check
	 * @return	true if the group is favorite and false otherwise
	 */
	public static Boolean isFavorite(Context ctx, Integer idGroup){
		Group g = DAOFactory.getGroupsDAO(ctx).find(idGroup);
		// A group that is not stored counts as not favorite.
		if(g==null)
			return false;
		if(g.getFavorite() == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * Set a group to favorite one
	 * @param ctx	the context
	 * @param idGroup	the id of the group to set in favorite
	 * @return	true if everything is ok and false otherwise
	 */
	public static Boolean setFavorite(Context ctx, Integer idGroup){
		return setFavorite(ctx, idGroup, 1);
	}
	
	/**
	 * Set a group to favorite one
	 * @param ctx	the context
	 * @param idGroup	the id of the group to set in favorite
	 * @param favorite	the favorite flag
	 * @return	true if everything is ok and false otherwise
	 */
	public static Boolean setFavorite(Context ctx, Integer idGroup, Integer favorite){
		Group g = DAOFactory.getGroupsDAO(ctx).find(idGroup);
		// Returns null, not false, when the group is not stored. Only the local row changes.
		if(g==null)
			return null;
		g.setFavorite(favorite);
		return DAOFactory.getGroupsDAO(ctx).update(g);
	}
	
	/**
	 * Load groups with a start and a limit
	 * @param ctx	the context
	 * @param start	the start position
	 * @param rowCount	the row to retrieve
	 * @return	the list of groups
	 */
	public static List<Group> loadLimitedGroups(Context ctx, Integer start, Integer rowCount) {
		return loadLimitedGroups(ctx, start, rowCount, true);
	}
	
	/**
	 * Load groups with a start and a limit
	 * @param ctx	the context
	 * @param start	the start position
	 * @param rowCount	the row to retrieve
	 * @param includeAssoGroup	flag for inluding groups with managementType ASSOCIATION
	 * @return	the list of groups
	 */
	public static List<Group> loadLimitedGroups(Context ctx, Integer start, Integer rowCount, boolean includeAssoGroup) {
		return loadLimitedGroups(ctx, start, rowCount, null, null, includeAssoGroup);
	}
	
	/**
	 * Load groups with a start and a limit
	 * @param ctx	the context
	 * @param start	the start position
	 * @param rowCount	the row to retrieve
	 * @param clat	the latitude from where we want the distance allover groups
	 * @param clong	the longitude from where we want the distance allover groups
	 * @return	the list of groups
	 */
	public static List<Group> loadLimitedGroups(Context ctx, Integer start, Integer rowCount, Double clat, Double clong){
		return loadLimitedGroups(ctx, start, rowCount, clat, clong, true);
	}
	
	/**
	 * Load groups with a start and a limit
	 * @param ctx	the context
	 * @param start	the start position
	 * @param rowCount	the row to retrieve
	 * @param clat	the latitude from where we want the distance allover groups
	 * @param clong	the longitude from where we want the distance allover groups
	 * @param includeAssoGroup	flag for inluding groups with managementType ASSOCIATION
	 * @return	the list of groups
	 */
	public static List<Group> loadLimitedGroups(Context ctx, Integer start, Integer rowCount, Double clat, Double clong, boolean includeAssoGroup){
		List<Group> groups= null;
		ObrorixApiBuilder<Group> api = new ObrorixApiBuilder<Group>(Group.class, ctx);
		
		try {
			for(Criteria c: buildDefaultCrits(ctx)){
				String key = c.getKey();
				if(Criteria.OP_LIKE.equals(c.getOp())){
					if(!key.endsWith("_like"))
						key += "_like";
				}
				else if(Criteria.OP_NOT_EQ.equals(c.getOp())){
					if(!key.endsWith("_NOT_EQUAL"))
						key += "_NOT_EQUAL";
				}
				else if(Criteria.OP_CONTAINS.equals(c.getOp())){
					if(!key.endsWith("_CONTAINS"))
						key += "_CONTAINS";
				}
				else if(Criteria.OP_IN.equals(c.getOp())){
					if(!key.endsWith("_IN"))
						key += "_IN";
				}
				api.addParam(key, c.getValue());
			}
			
			api.setLimit(start, rowCount);
			
			// Both coordinates are needed for distance ordering. Otherwise results are ordered by
			// salesDescr.
			if(!ObrorixUtil.isEmpty(clat) && !ObrorixUtil.isEmpty(clong)){
				// order by distance to the given position
				String order = "sqrt((pow(address1_.clong-"+clong+",2))%2B(pow(address1_.clat-"+clat+",2))) asc";
				api.setOrderBy(order.replaceAll(" ", "%20"));
			}
			else{
				api.setOrderBy("salesDescr");
			}
			
			// Exclusion is done with a not-like filter on managementType.
			if(!includeAssoGroup)
				api.addParam("managementType_not_like", "ASSOCIATION");
			
			groups=api.proceed();
			
			for(Group g: groups){
				fillGroupDocInfo(ctx, g);
			}
			
			// Each page loaded is also upserted into the local store.
			storeGivenGroups(ctx, groups);
			
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - " + e.getMessage());
		}
		return groups;
	}
	
	/**
	 * Rechecher de la boutique du jour
	 * @param ctx	the application context
	 */
	public static List<Group> findShopOfTheDay(Context ctx) {
		
		List<Group> groups=null;
		List<Group> local=null;
		String custo = ObrorixUtil.getPreferences(ctx, "GROUP_CUSTO");
		boolean isCustoEmpty = ObrorixUtil.isEmpty(custo);
		
		try {
			if(!isCustoEmpty){
				
				Properties p = new Properties();
				p.load(new StringReader(custo));
				// GROUP_CUSTO holds properties text. Without the LA.ShopOfTheDay key the method
				// returns null.
				String codeGroup = p.getProperty("LA.ShopOfTheDay");
				if(!ObrorixUtil.isEmpty(codeGroup)){
					
					// The IN operator makes the key codeGroup_IN. The shops are asked first: when
					// the call fails, null is returned and the stored flags stay.
					groups = filteredFind(ctx, new Criteria("codeGroup",codeGroup, Criteria.OP_IN));
					if(groups == null)
						return null;
					
					// The flag is cleared on every stored shop of the day before the new ones are
					// marked. storeGivenGroups keeps this 0 because it is not null.
					local = DAOFactory.getGroupsDAO(ctx).findByCrit(new Criteria("ofTheDay","1"));
					for(Group g: local){
						g.setOfTheDay(0);
					}
					storeGivenGroups(ctx, local);
					
					for(Group g: groups){
						g.setOfTheDay(1);
						fillGroupDocInfo(ctx, g);
					}
					
					storeGivenGroups(ctx, groups);
					
					return groups;
				}
			}
		} 
		catch (IOException e) {
			Log.e("SMART_LIB","GroupController - findShopOfTheDay",e);
		} 
		
		return null;
	}
	
	/**
	 * Countint all the groups (contrary to find, we do not want to parse the json that may take a long time for certain groups)
	 * @param ctx	the context
	 * @return	the number of groups found with the filters
	 */
	public static Integer countAllGroups(Context ctx){
		// Applies the same filters as loadLimitedGroups, without paging, so the count matches the
		// pages loaded.
		return countAllGroups(ctx, true);
	}
	
	/**
	 * Countint all the groups (contrary to find, we do not want to parse the json that may take a long time for certain groups)
	 * @param ctx	the context
	 * @param includeAssoGroup	flag for inluding groups with managementType ASSOCIATION
	 * @return	the number of groups found with the filters
	 */
	public static Integer countAllGroups(Context ctx, boolean includeAssoGroup){
		ObrorixApiBuilder<Group> api = new ObrorixApiBuilder<Group>(Group.class, ctx);
		Integer toReturn = null;
		
		try {
			for(Criteria c: buildDefaultCrits(ctx)){
				String key = c.getKey();
				if(Criteria.OP_LIKE.equals(c.getOp())){
					if(!key.endsWith("_like"))
						key += "_like";
				}
				else if(Criteria.OP_NOT_EQ.equals(c.getOp())){
					if(!key.endsWith("_NOT_EQUAL"))
						key += "_NOT_EQUAL";
				}
				else if(Criteria.OP_CONTAINS.equals(c.getOp())){
					if(!key.endsWith("_CONTAINS"))
						key += "_CONTAINS";
				}
				else if(Criteria.OP_IN.equals(c.getOp())){
					if(!key.endsWith("_IN"))
						key += "_IN";
				}
				api.addParam(key, c.getValue());
			}
			
			api.setOrderBy("salesDescr");
			
			if(!includeAssoGroup)
				api.addParam("managementType_not_like", "ASSOCIATION");
			
			toReturn = api.count();
			
		} catch (Exception e) {
			Log.e(GroupController.class.getSimpleName(), "Erreur de récupération des groupes - " + e.getMessage());
		}
		return toReturn;
	}
	
	/**
	 * Build the default filters we add onto Groups
	 * @param ctx	the application context
	 */
	private static Criteria[] buildDefaultCrits(Context ctx) {
		List<Criteria> crits = new ArrayList<Criteria>();
		
		// Only groups with walletLevel of at least 1.
		crits.add(new Criteria("walletLevel_op_ge", "1"));
		
		// An absent WALLETS preference is sent as an empty string.
		String wallets = ObrorixUtil.getPreferences(ctx, "WALLETS", "");
		try {
			crits.add(new Criteria("wallets_CONTAINS", wallets));
			
			// Valid groups are those with no end date or with one on or after today, formatted
			// yyyy-MM-dd.
			JSONObject groupUntil = new JSONObject();
			groupUntil.put("dateValidUntil_is_null", "true");
			groupUntil.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd"));
			crits.add(new Criteria("or", groupUntil));
			
			// Only groups whose address has both coordinates.
			JSONObject address = new JSONObject();
			address.put("clong_is_not_null", "true");
			address.put("clat_is_not_null", "true");
			crits.add(new Criteria("address", address));
			
		} catch (JSONException e) {
			Log.e("SMART_LIB", "Error while building the defaultCrits");
		}
		
		return crits.toArray(new Criteria[0]);
	}
	
	/**
	 * find a given group on server with the full informations
	 * @param ctx	the application context
	 * @param id	the id of the group we want
	 * @return	the group found or null
	 */
	public static Group getFullGroup(Context ctx, Integer id) {
		
		ObrorixApiBuilder<Group> api = new ObrorixApiBuilder<Group>(Group.class, ctx);
		
		List<Group> groups=null;
		Group found=null;
		
		try {
			// Applies the wallet and validity filters of buildDefaultCrits, without the
			// walletLevel and address filters.
			JSONObject obj = new JSONObject();
			
			String wallets = ObrorixUtil.getPreferences(ctx, "WALLETS", "");
			obj.put("wallets_CONTAINS", wallets);
			
			JSONObject groupUntil = new JSONObject();
			groupUntil.put("dateValidUntil_is_null", "true");
			groupUntil.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd"));
			obj.put("or", groupUntil);
			obj.put("id", id.toString());
			
			JSONObject grpObj = new JSONObject();
			grpObj.put("com.obrorix.secu.Group", obj);
			
			api.setObject(grpObj);
			groups = api.proceed();
			
			found = ObrorixUtil.isEmpty(groups)?null:groups.get(0);
		} catch (Exception e) {
			Log.e("SMART_LIB","getGroup : "+e.getMessage());
		}
		return found;
	}

    public static void deleteAll(Context ctx, Criteria... crit){
        // Deletes matching rows from the local store only.
        List<Group> groups = DAOFactory.getGroupsDAO(ctx).findByCrit(crit);
        for(Group g: groups){
            DAOFactory.getGroupsDAO(ctx).delete(g);
        }
    }

    public static List<Group> sort(List<Group> groups){
        // Sorts the given list in place and returns the same list. A null salesDescr on the
        // left-hand group throws NullPointerException.
        Collections.sort(groups, new Comparator<Group>() {
            @Override
            public int compare(Group lhs, Group rhs) {
                return lhs.getSalesDescr().compareTo(rhs.getSalesDescr());
            }
        });
        return groups;
    }
	
}

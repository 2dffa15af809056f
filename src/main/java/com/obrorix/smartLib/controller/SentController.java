/*
 * Queries coupon sent records from the API with filter parameters, then fills each result with its
 * campaign and group from DealsController and GroupController. getMySents clears the local sent
 * store with deleteAll before refetching, then stores each result. checkSent reads that store when
 * offline, and checkLocalSent always reads it. save posts a new coupon record and mirrors it
 * locally only when the server's code is not ERROR. The getCoupons overloads share one query and
 * differ only in the fidelOnly and publishable values they pass.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Sent;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sent management class
 */
public class SentController {

	/**
	 * Deals are the fidelOnly = 0 variant of the coupon query and coupons the fidelOnly = 1
	 * variant, and both reach the full overload with publishable = 1.
	 */
	public static List<Sent> getDeals(Context context, FidelityMember fm) {
		return getCoupons(context, fm, 0);
	}
	
	public static List<Sent> getCoupons(Context context, FidelityMember fm) {
		return getCoupons(context, fm, 1);
	}
	
	public static List<Sent> getCoupons(Context context, FidelityMember fm, int fidelOnly) {
		return getCoupons(context, fm, fidelOnly, 1);
	}
	
	/**
	 * One timestamp bounds both ends: the start date must be on or before it, and the end date on
	 * or after it or unset, grouped under an "or" parameter. A null publishable leaves that
	 * campaign filter out. Any failure, including a null fm, is logged and returns null.
	 */
	public static List<Sent> getCoupons(Context context, FidelityMember fm, int fidelOnly, Integer publishable) {
		String now =  ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
		ObrorixApiBuilder<Sent> api = new ObrorixApiBuilder<Sent>(Sent.class, context);
		
		try {
			api.addParam("type", "COUPON")
			.addParam("startDate_le", now);
			
			JSONObject campaign = new JSONObject();
			if(publishable != null) {
				campaign.put("publishable", publishable);
			}
			campaign.put("fidelOnly", Integer.toString(fidelOnly));
			api.addParam("campaign", campaign);
	        
			JSONObject endDate = new JSONObject();
			endDate.put("endDate_ge", now);
			endDate.put("endDate_IS_NULL", "true");
			api.addParam("or", endDate);
			
			JSONObject id = new JSONObject();
			id.put("id", fm.getId());
			api.addParam("member", id);
			api.addParam("status1_is_null", "1")
			.addParam("status2_is_null", "1");
	        return api.proceed();
		} catch (JSONException e) {
			Log.e("SMART_LIB", "JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB", "Exception : " + e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * The member filter uses id_IN with a comma-joined list, so idMember "12" and idAssoMember 7
	 * give "12,7", and a null idAssoMember queries idMember alone.
	 */
	public static List<Sent> getLOCoupons(Context context, String idMember, Integer idAssoMember) {
		try {
			ObrorixApiBuilder<Sent> api = new ObrorixApiBuilder<Sent>(Sent.class, context);
			JSONObject member = new JSONObject();
			
			String id = idMember;
			if(idAssoMember != null) {
				id += "," + idAssoMember;
			}
			
			member.put("id_IN", id);
			api.addParam("member", member);
			JSONObject or = new JSONObject();
			or.put("status2_IS_NULL", "true");
			or.put("status2", "0");
			api.addParam("or", or);
	
			api.addParam("type", "COUPON");
			
			List<Sent> toReturn = api.proceed();
			for(Sent s : toReturn) {
				// Prefers the id of a nested campaign object, falling back to the flat campaign id
				// field.
				Integer idCampaign = s.getCampaign() != null ? s.getCampaign().getId() : s.getIdCampaign();
				try {
					Campaign c = DealsController.getDeal(context, idCampaign, true);
					if(c != null) {
						s.setCampaign(c);
					}
					Group g = GroupController.getGroup(context, s.getIdGroup());
					if(g != null) {
						s.setGroup(g);
					}
				} catch (Exception e) {
					// A failed lookup for one sent is logged at debug level and leaves that sent
					// as returned, so the rest of the list still comes back.
					Log.d("SMART_LIB", "Campain/sent: " + e.getMessage());
				}
			}
			return toReturn;
		} catch (Exception e) {
			Log.e("SMART_LIB", "SentController - getMemberSent", e);
		}
		return null;
	}
	
	/**
	 * Same status and type filters and the same enrichment as getLOCoupons, but matches one member
	 * id exactly.
	 */
	public static List<Sent> getMemberSent(Context context, FidelityMember fm) {
		try {
			ObrorixApiBuilder<Sent> api = new ObrorixApiBuilder<Sent>(Sent.class, context);
			JSONObject member = new JSONObject();
			member.put("id", fm.getId());
			api.addParam("member", member);
			JSONObject or = new JSONObject();
			or.put("status2_is_null", "true");
			or.put("status2", "0");
			api.addParam("or", or);
	
			api.addParam("type", "COUPON");
			
			List<Sent> toReturn = api.proceed();
			for(Sent s : toReturn) {
				Integer idCampaign = s.getCampaign() != null ? s.getCampaign().getId() : s.getIdCampaign();
				try {
					Campaign c = DealsController.getDeal(context, idCampaign, true);
					if(c != null) {
						s.setCampaign(c);
					}
					Group g = GroupController.getGroup(context, s.getIdGroup());
					if(g != null) {
						s.setGroup(g);
					}
				} catch (Exception e) {
					Log.d("SMART_LIB", "Campain/sent: " + e.getMessage());
				}
			}
			return toReturn;
		} catch (Exception e) {
			Log.e("SMART_LIB", "SentController - getMemberSent", e);
		}
		return null;
	}
	
	public static List<Sent> getMySents(Context context, String idAlpha, List<Group> groups) {
		return getMySents(context, idAlpha, groups, null, null);
	}
	
	/**
	 * The local store is wiped first, so after a failure it is empty or only partly refilled. With
	 * no groups given, the favourite groups of idAlpha are used. If the id list stays empty, null
	 * is returned without calling the API.
	 */
	public static List<Sent> getMySents(Context context, String idAlpha, List<Group> groups, Double clat, Double clong) {
		deleteAll(context);
		List<Sent> toReturn = null;
		try {
			if(groups == null || groups.isEmpty()) {
				groups = GroupController.findFavoriteGroups(context, idAlpha);
			}
			String availableGroup = "";
			// Builds a comma-separated id list, so groups 3 and 8 give "3,8", with the comma added
			// only once the string is non-empty.
			for(Group g : groups) {
				if(!"".equals(availableGroup)) {
					availableGroup += ",";
				}
				availableGroup += g.getId();
			}
			
			if(ObrorixUtil.isEmpty(availableGroup)) {
				return toReturn;
			}
			
			ObrorixApiBuilder<Sent> api = new ObrorixApiBuilder<Sent>(Sent.class, context);
			JSONObject group = new JSONObject();
			group.put("id_in", availableGroup);
	
			JSONObject member = new JSONObject();
			member.put("idAlpha", idAlpha);
			member.put("actif", "1");
			JSONObject campaign = new JSONObject();
			campaign.put("publishable", "1");
			
			JSONObject groupStatus2 = new JSONObject();
			groupStatus2.put("status2_is_null", "true");
			groupStatus2.put("status2", "0");
			Criteria criteriaStatus2 = new Criteria("or", groupStatus2);
			
			api.addParam("campaign", campaign);
			api.addParam(criteriaStatus2.getKey(), criteriaStatus2.getValue());
			api.addParam("group", group);
			api.addParam("member", member);
			api.addParam("type", "COUPON");
			Calendar minDate = Calendar.getInstance();
			// Only sents whose end date is no earlier than one year before today are requested.
			minDate.add(Calendar.YEAR, -1);
			api.addParam("endDate_ge", ObrorixUtil.formatDate(minDate.getTime(), "yyyy-MM-dd"));
			
			if(clat != null && clong != null) {
				// order by distance from the given position
				StringBuilder consSql = new StringBuilder();
				consSql.append("sqrt((pow(group_addr2_.clong-")
				.append(clong)
				.append(",2))%2B(pow(group_addr2_.clat-")
				.append(clat)
				.append(",2))) asc");
				
				// The plus sign is written already encoded as %2B and spaces become %20, so the
				// expression travels as a URL-encoded order clause ranking groups by the Euclidean
				// distance of their address coordinates from clat and clong.
				api.setOrderBy(consSql.toString().replaceAll(" ", "%20"));
			}
			
			toReturn = api.proceed();
			// Reorders by end date, latest first, after the API returns; the distance order
			// survives only among sents with equal end dates because the list sort is stable.
			sortSents(toReturn);
			for(Sent s : toReturn) {
				Integer idCampaign;
				if(s.getCampaign() != null) {
					idCampaign = s.getCampaign().getId();
				} else {
					idCampaign = s.getIdCampaign();
				}
				
				try {
					Campaign c = DealsController.getDeal(context, idCampaign, true);
					if(c != null) {
						s.setCampaign(c);
					}
					// The group id falls back to the nested group's id and then to -1 when neither
					// is set.
					Integer idGroup = s.getIdGroup() != null ? 
							s.getIdGroup() : 
							(s.getGroup() != null ? s.getGroup().getId() : -1);
					Group g = GroupController.getGroup(context, idGroup);
					if(g != null) {
						s.setGroup(g);
					}
				} catch (Exception e) {
					Log.d("SMART_LIB", "SentController - getMySents ", e);
				}
				// Each sent is stored locally even when its enrichment failed.
				DAOFactory.getSentDAO(context).create(s);
			}
			
		} catch (JSONException e) {
			Log.e("SMART_LIB", "JSONException : " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e("SMART_LIB", "Exception : " + e.getMessage(), e);
		}
		
		return toReturn;
	}
	
	/**
	 * Online, this asks the API whether the member saved in the member_connected preference has an
	 * active, publishable coupon for c, narrowed to c's group when it has one, and any failure
	 * yields false. Offline, it only checks the local store by campaign id, which holds what the
	 * last getMySents or save wrote.
	 */
	public static Boolean checkSent(Context context, Campaign c) {
		Boolean b = false;
		List<Sent> s = new ArrayList<Sent>();
		if(NetworkUtil.isNetworkAvailable(context)) {
			try {
				JSONObject obj = new JSONObject(ObrorixUtil.getPreferences(context, "member_connected"));
				ObjectMapper mapper = new ObjectMapper();
				
				AlphaMember alpha = mapper.readValue(obj.toString(), AlphaMember.class);
				
				ObrorixApiBuilder<Sent> api = new ObrorixApiBuilder<Sent>(Sent.class, context);
				
				if(c.getGroup() != null) {
					JSONObject group = new JSONObject();
					group.put("id", c.getGroup().getId());
					api.addParam("group", group);
				}
		
				JSONObject member = new JSONObject();
				member.put("idAlpha", alpha.getId());
				member.put("actif", "1");
				JSONObject campaign = new JSONObject();
				campaign.put("id", c.getId());
				campaign.put("publishable", "1");
				
				JSONObject groupStatus2 = new JSONObject();
				groupStatus2.put("status2_is_null", "true");
				groupStatus2.put("status2", "0");
				Criteria criteriaStatus2 = new Criteria("or", groupStatus2);
				
				api.addParam("campaign", campaign);
				api.addParam(criteriaStatus2.getKey(), criteriaStatus2.getValue());
				api.addParam("member", member);
				api.addParam("type", "COUPON");
				s = api.proceed();
				b = ObrorixUtil.isEmpty(s) ? false : true;
			} catch (Exception e) {
				Log.e("SMART_LIB", e.getMessage(), e);
			}
		} else {
			s = DAOFactory.getSentDAO(context).findByCrit(new Criteria("idCampaign", c.getId().toString()));
			b = ObrorixUtil.isEmpty(s) ? false : true;
		}
		return b;
	}
	
	/**
	 * The Sent bean is built for the local store, while a separate JSON body carries only ids for
	 * the server. Any exception, including a null argument, returns null.
	 */
	public static ObrorixApiReturn save(Context context, FidelityMember fm, Group g, Campaign c) {
		try {
			Sent sent = new Sent();
			sent.setCampaign(c);
			sent.setMember(fm);
			sent.setGroup(g);
			sent.setMessage(c.getDescr());
			sent.setType("COUPON");
			sent.setDate(new Date());
			sent.setEndDate(c.getDateValidUntil());
	
			JSONObject obj = new JSONObject();
			JSONObject jSent = new JSONObject();
			
			JSONObject jCampaign = new JSONObject();
			jCampaign.put("id", c.getId());
			jSent.put("campaign", jCampaign);
			jSent.put("message", c.getDescr());
			
			JSONObject jGroup = new JSONObject();
			jGroup.put("id", g.getId());
			jSent.put("group", jGroup);
			
			JSONObject jFm = new JSONObject();
			jFm.put("id", fm.getId());
			jSent.put("member", jFm);
			
			jSent.put("type", "COUPON");
			// endDate is omitted when the campaign has no validity limit, and both dates use the
			// same pattern as the coupon query.
			if(!ObrorixUtil.isEmpty(c.getDateValidUntil())) {
				jSent.put("endDate", ObrorixUtil.formatDate(c.getDateValidUntil(), "yyyy-MM-dd HH:mm:ss"));
			}
			jSent.put("date", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			
			// The body is wrapped under the simple class name of Sent.
			obj.put(Sent.class.getSimpleName(), jSent);
			ObrorixApiReturn aar = save(context, obj, fm.getPseudo(), fm.getPass());
			if(aar != null && !"ERROR".equalsIgnoreCase(aar.getCode())) {
				//update local sent
				DAOFactory.getSentDAO(context).create(sent);
			}
			return aar;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * The builder's own URL is kept when the URL from ObrorixUtil.loadUrlWithPref is empty. Returns
	 * null when persist throws.
	 */
	public static ObrorixApiReturn save(Context context, JSONObject obj, String login, String password) {
        ObrorixApiReturn apiReturn = null;
		String url = ObrorixUtil.loadUrlWithPref(context, "https://api.example/apiv1/webapi.do");
        ObrorixApiBuilder<Sent> api = new ObrorixApiBuilder<Sent>(Sent.class, context);
        api.setObject(obj);
        
        try {
        	if(!ObrorixUtil.isEmpty(url)) {
        		api.setUrl(url);
        	}
        	apiReturn = api.persist();
			// A response with code ERROR is logged but still returned, so callers must inspect the
			// code themselves.
			if("ERROR".equalsIgnoreCase(apiReturn.getCode())) {
				Log.e(AdEventController.class.getSimpleName(), apiReturn.getMessage());
			}
		} catch (Exception e) {
			Log.e("SMART_LIB", "Exception AdEventController save : " + e.getMessage(), e);
		}
        return apiReturn;
	}
	
	public static void deleteAll(Context context) {
		List<Sent> sents = DAOFactory.getSentDAO(context).findAll();
		for(Sent s : sents) {
			DAOFactory.getSentDAO(context).delete(s);
		}
	}
	
	/**
	 * Reads the stored sents without any API query of its own and enriches them like the online
	 * queries, leaving a sent unchanged when its lookup fails.
	 */
	public static List<Sent> checkLocalSent(Context context) {
		List<Sent> sents = DAOFactory.getSentDAO(context).findAll();
		for(Sent s : sents) {
			Integer idCampaign = s.getCampaign() != null ? s.getCampaign().getId() : s.getIdCampaign();
			try {
				Campaign c = DealsController.getDeal(context, idCampaign, true);
				if(c != null) {
					s.setCampaign(c);
				}
				Group g = GroupController.getGroup(context, s.getIdGroup());
				if(g != null) {
					s.setGroup(g);
				}
			} catch (Exception e) {
				Log.d("SMART_LIB", "Campain/sent: " + e.getMessage());
			}
		}
		return sents;
	}
	
	/**
	 * Sorts in place by end date, latest first, by comparing b to a, so every sent in the list
	 * needs a non-null end date.
	 */
	public static void sortSents(List<Sent> sents) {
		Collections.sort(sents, new Comparator<Sent>() {
			public int compare(final Sent a, final Sent b) {
                return b.getEndDate().compareTo(a.getEndDate());
            }
		});
	}
}

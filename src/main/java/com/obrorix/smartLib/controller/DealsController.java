package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.Campaign;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.common.Criteria;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.dao.DealsDAO;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class DealsController
{
	public static void checkGroupsUpdate(Context mContext)
	{
		GroupController.checkGroupsUpdate(mContext);
	}

	/**
	 * Fetches only the groups that deals reference but the local database lacks, all in one id_in
	 * request, and stores them.
	 */
	public static void checkGroupsForDeals(Context mContext, List<Campaign> deals)
	{
		List<Integer> groupIds = new ArrayList<Integer>();
		for (Campaign camp : deals)
		{
			Group g = camp.getGroup();
			if(g !=null)
			{
				Group localGroup = DAOFactory.getGroupsDAO(mContext).find(g.getId());
				
				if(localGroup ==null )
				{
					groupIds.add(g.getId());
				}
			}
		}
		
		StringBuilder idList = new StringBuilder();
		if(!groupIds.isEmpty())
		{
			Iterator<Integer> it = groupIds.iterator();
			// The first id is written before the loop, so commas fall only between ids: [3,7,9]
			// gives "3,7,9". The isEmpty guard keeps next() from being called on an empty list.
			idList.append(it.next());
			while(it.hasNext())
			{
				idList.append(",").append(it.next());
			}
			
			Log.d("SMART_LIB", "idList to get:"+ idList.toString() );
			
			List<Group> groups = GroupController.filteredFind(mContext, new Criteria("id_in", idList.toString()));
			GroupController.storeGivenGroups(mContext, groups);
		}
	}
	
	/**
	 * Send in param a list of Deals and save them.
	 * @param mContext
	 * @param deals
	 */
	private static void storeGivenDeals(Context mContext, List<Campaign> deals)
	{
		// Enregistre les Bons Plans en BD
		if (deals != null)
		{
			// Makes sure each deal's group is stored locally, then inserts the deal or updates it,
			// matched by its server id.
			for (Campaign c : deals)
			{
				// On enregistre ou pas les groupes en BD
				Integer idGroup = c.getGroup()==null ? c.getIdGroup() : c.getGroup().getId();
				Group g = DAOFactory.getGroupsDAO(mContext).find(idGroup);
				if (g == null)
				{
					Log.w("SMART_LIB","No group:"+idGroup);
					g = GroupController.findOnServer(mContext, idGroup);
					Group temp = DAOFactory.getGroupsDAO(mContext).find(g.getId());
					if (temp == null)
					{
						long groupId = DAOFactory.getGroupsDAO(mContext).create(g);
						if (g.getAddress() != null) {
							g.getAddress().setIdParent(groupId);
							DAOFactory.getAddressDAO(mContext).create(g.getAddress());
						}
					}
				} else{
					// On rajoute une sécu si on a perdu l'adresse
					List<Address> addresses = DAOFactory.getAddressDAO(mContext).filteredFind("idParent", g.getUid());
					if (addresses.size() > 0)
						g.setAddress(addresses.get(0));
				}
				c.setGroup(g);
				c.setIdGroup(g.getId());

				// On enregistre ou pas les bons plans
				Campaign temp = DAOFactory.getDealsDAO(mContext).find(c.getId());
				if (temp != null)
				{
					// The local uid is reused so that the update hits the existing row. A missing
					// ofTheDay keeps the stored value, so a server refresh does not wipe the
					// deal-of-the-day mark.
					c.setUid(temp.getUid());
					if(c.getOfTheDay() ==null ){
						c.setOfTheDay(temp.getOfTheDay());
					}
					DAOFactory.getDealsDAO(mContext).update(c);
				} else
				{
					long uid = DAOFactory.getDealsDAO(mContext).create(c);
					c.setUid((int) uid);
				}
			}
		}
	}
	
	public static List<Campaign> getAllDeals(Context mContext)
	{
		return getAllDeals(mContext, true);
	}

	// Récupère tout les bons plans en BD
	public static List<Campaign> getAllDeals(Context mContext, boolean online){
		// On regarde d'abord en BD
		List<Campaign> deals = ((DealsDAO) DAOFactory.getDealsDAO(mContext)).findByCrit(" OR ", 
				new Criteria("dateValidUntil", "true", Criteria.OP_IS_NULL),
				new Criteria("dateValidUntil", ObrorixUtil.formatDate(new Date(), DealsDAO.pattern), Criteria.OP_GE)
		);
		
		// The local query keeps deals that have no end date or end today or later. The server is
		// asked only when nothing is found locally and online is true.
		try {
			// Si y'a pas ou c'est pas en BD, on regarde en online
			if (ObrorixUtil.isEmpty(deals) && online){
				// On cherche que les groupes de wallet level = 1
				JSONObject group = new JSONObject();
				// Only groups with a wallet level of at least 1, limited to the saved wallets when
				// that preference is set.
				group.put("walletLevel_ge",  "1");
				String wallets = ObrorixUtil.getPreferences(mContext, "WALLETS", "");
				if (!ObrorixUtil.isEmpty(wallets))
					group.put("wallets_CONTAINS", wallets);
				
				deals = getDeals(mContext, new Criteria("type","SMS"), new Criteria("publishable", "true")
						,new Criteria("group", group ));
			}else{
				// On récupère les groupes associés
				for(Campaign c : deals){
					Group g = DAOFactory.getGroupsDAO(mContext).find(c.getIdGroup());
					// On rajoute une sécu si on a perdu l'adresse
					List<Address> addresses = DAOFactory.getAddressDAO(mContext).filteredFind("idParent", g.getUid());
					if (addresses.size() > 0)
						g.setAddress(addresses.get(0));
					c.setGroup(g);
				}
			}
		}
		catch (Exception e) {
			
			Log.e(DealsController.class.getSimpleName(), "Error - getAllDeals - " + e.getMessage());
		}
		
		// If the server call fails, the local result loaded above is returned.
		return deals;
	}
	
	/**
	 * Queries the server only and stores nothing. Returns null when the call fails.
	 */
	public static List<Campaign> getDealsOnServer(Context context, Criteria... crit){
		List<Campaign> deals = null;
		try {
			// On fait un appel au serveur
			ObrorixApiBuilder<Campaign> api = new ObrorixApiBuilder<Campaign>(Campaign.class, context);
			for(Criteria c : crit){
				String key =c.getKey(); 
				// An idGroup criterion becomes a group filter object, limited to the saved wallets
				// if any are set. An OP_IN criterion gets the "_IN" suffix once, so "idExternal"
				// is sent as "idExternal_IN".
				if ("idGroup".equals(key)){
					JSONObject group = new JSONObject();
					group.put("id", c.getValue());
					String wallets = ObrorixUtil.getPreferences(context, "WALLETS", "");
					if (!ObrorixUtil.isEmpty(wallets))
						group.put("wallets_CONTAINS", wallets);
					
					c = new Criteria("group", group);
					key = c.getKey();
				}
				else if (Criteria.OP_IN.equals(c.getOp()) && !key.endsWith("_IN")){
					key+="_IN";
				}
				api.addParam(key, c.getValue());
				
			}
			deals = api.proceed();
			
		} catch (Exception e) {
			
			Log.e(DealsController.class.getSimpleName(), "Error - getDealsOnServer - " + e.getMessage());
		}
		
		return deals;
	}

	// Appelle le WS pour récupérer les bons plans correspondant aux critères et les retourne
	public static List<Campaign> getDeals(Context mContext, Criteria... crit){
		// On regarde d'abord en BD
		List<Campaign> deals = ((DealsDAO) DAOFactory.getDealsDAO(mContext)).findByCrit("OR", crit);
		// The server is asked only when the local lookup finds nothing. Its results are stored, so
		// the next call is answered locally.
		if (deals.size() == 0){
			try {
				// On met à jour les groupes et si besoin les récupère
				checkGroupsUpdate(mContext);
				
				// On fait un appel au serveur
				ObrorixApiBuilder<Campaign> api = new ObrorixApiBuilder<Campaign>(Campaign.class, mContext);
				for(Criteria c : crit){
					if (c.getKey().equals("idGroup")){
						JSONObject group = new JSONObject();
						group.put("id", c.getValue());
						String wallets = ObrorixUtil.getPreferences(mContext, "WALLETS", "");
						if (!ObrorixUtil.isEmpty(wallets))
							group.put("wallets_CONTAINS", wallets);
						
						c = new Criteria("group", group);
					}
					// ofTheDay filters the local query only and is never sent to the server. A LIKE
					// criterion gets the "_like" suffix, as in GroupController.
					if (!"ofTheDay".equals((c.getKey())))
						api.addParam(Criteria.OP_LIKE.equals(c.getOp()) ? c.getKey() + "_like" : c.getKey(), c.getValue());
				}
				
				api.addParam("type","SMS");
				api.addParam("publishable", "true");

				// A deal is valid when it has no end date or ends on or after today, and starts on
				// or before today. Dates use yyyy-MM-dd.
				JSONObject groupUntil = new JSONObject();
				groupUntil.put("dateValidUntil_is_null", "true");
				groupUntil.put("dateValidUntil_ge", ObrorixUtil.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd"));
				Criteria dateValidUntil = new Criteria("or", groupUntil);

				Criteria dateValidFrom = new Criteria("dateValidFrom_le", ObrorixUtil.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd"));

				api.addParam(dateValidUntil.getKey(), dateValidUntil.getValue());
				api.addParam(dateValidFrom.getKey(), dateValidFrom.getValue());
				
				deals = api.proceed();
				
				// On enregistre les bons plans et les groupes récupérés 
				storeGivenDeals(mContext, deals);
			}
			catch (Exception e) {
				
				Log.e(DealsController.class.getSimpleName(), "Error - getDeals - " + e.getMessage());
			}
		}
		else
			// Si on a trouvé localement on récupère les groupes associés
			for(Campaign c : deals){
				Group g = GroupController.getGroup(mContext, c.getIdGroup());
				c.setGroup(g);
			}
		return deals;
	}
    /*
     * recuperation de vrais bons plans independamment des groupes.
     */
    public static List<Campaign> getRealDeals(Context mContext, Criteria... crit){
        List<Campaign> deals = new ArrayList<Campaign>();
        // With network, the server result is stored and returned, and an empty list comes back if
        // the call fails. Without network, the same criteria are run against the local database.
        if(NetworkUtil.isNetworkAvailable(mContext))
        {
            try {
                // On fait un appel au serveur
                ObrorixApiBuilder<Campaign> api = buildApiCampaign(mContext, crit);
                deals = api.proceed();
                checkGroupsForDeals(mContext, deals);
                // On enregistre les bons plans et les groupes
                // récupérés
                storeGivenDeals(mContext, deals);
            } catch (Exception e) {
                Log.e(DealsController.class.getSimpleName(),
                        "Error - getDeals - " + e.getMessage(), e);
            }
        }
        else
        {
            // Sans réseau on cherche en local
            deals = DAOFactory.getDealsDAO(mContext).findByCrit(crit);
        }
        return deals;
    }
    
    public static List<Campaign> loadLimitedDeals(Context mContext,Integer startingPostion,Integer defaultPageSize,Criteria...crit){
    	return loadLimitedDeals(mContext, startingPostion,defaultPageSize,null,null, crit);
    }
    
    /*
	 *  méthode qui retourne les vrais Bons plans  par Page
	 */
    public static List<Campaign> loadLimitedDeals(Context mContext,Integer startingPostion,Integer defaultPageSize,Double clat, Double clong,Criteria...crit){
    	List<Campaign> deals = new ArrayList<Campaign>();
    	boolean networkAvailable =NetworkUtil.isNetworkAvailable(mContext);
        try {
        	 // Without network this returns an empty list and does not read local data.
        	 if(networkAvailable)
        	 {
                 // On fait un appel au serveur
                 ObrorixApiBuilder<Campaign> api = buildApiCampaign(mContext, crit);
                 // Pages the result, starting at startingPostion with up to defaultPageSize items.
                 api.setLimit(startingPostion, defaultPageSize);
                 if(clat !=null && clong !=null)
                 {
                	 // Sorts by straight-line distance from the given point to the group address,
                	 // worked out by the server. "%2B" is the URL-encoded plus, and spaces become
                	 // "%20" so the expression fits in the query string. For example, clong=2.5
                	 // yields "pow(group_addr2_.clong-2.5,2)".
                	 api.setOrderBy("sqrt((pow(group_addr2_.clong-"+clong+",2))%2B(pow(group_addr2_.clat-"+clat+",2))) asc".replaceAll(" ", "%20"));
                 }else
                 {
                	 api.setOrderBy("this_.descr");
                 }
                 deals = api.proceed();
                 checkGroupsForDeals(mContext, deals);
                 // On enregistre les bons plans et les groupes
                 // récupérés
                 storeGivenDeals(mContext, deals);
        	 }
             
             
         } catch (Exception e) {
             Log.e(DealsController.class.getSimpleName(),
                     "Error - getDeals - " + e.getMessage(), e);
         }
    	
        return deals;
    }
	// Supprime tout les bons plans récupérés 
	public static void deleteAll(Context mContext){
		((DealsDAO) DAOFactory.getDealsDAO(mContext)).deleteAll();	
	}
	public static void deleteAll(Context mContext,Criteria...criteria){
		List<Campaign> deals= ((DealsDAO) DAOFactory.getDealsDAO(mContext)).findByCrit(criteria);	
		for(Campaign c:deals)DAOFactory.getDealsDAO(mContext).delete(c);
	}
	public static int countAllDeals(Context mContext){
		 // Returns 0 when offline or when the server call fails.
		 int count = 0;
	        if(NetworkUtil.isNetworkAvailable(mContext))
	        {
				try
				{
					// On fait un appel au serveur
					ObrorixApiBuilder<Campaign> api = buildApiCampaign(mContext);
			            count = api.count();
				}
				catch (Exception e)
				{
					Log.e(DealsController.class.getSimpleName(), "Error - getDeals - " + e.getMessage(), e);
				}
	        }
		return count;
	}


	// Récupère un bon plan et elle propriétaire
	public static Campaign getDeal(Context mContext, Integer id, boolean lookOnServer){
		// Looks locally first. The server is asked only if lookOnServer is set, and a deal found
		// there is saved locally.
		Campaign c = DAOFactory.getDealsDAO(mContext).find(id);
		if (ObrorixUtil.isEmpty(c)){
			if(lookOnServer)
			{
				try {
					List<Campaign> deals = getDealsOnServer(mContext, new Criteria("id", id.toString()));
					if (deals.size() > 0){
						c = deals.get(0);
						
						saveDeal(mContext, c);
					}
				} catch (Exception e) {
					Log.e("SMART_LIB","Exception : "+e.getMessage(), e);
					c =null;
				}
			}
			else
			{
				c =null;
			}
		}else{
			// On récupère le groupe
			Group g = GroupController.getGroup(mContext, c.getIdGroup());
			c.setGroup(g);
		}
		return c;
		
	}
	
	public static void saveDeal( Context mContext, Campaign c){
		Group g;
		if(c.getGroup()!=null)
		{
			g = c.getGroup();
		}else
		{
			g = GroupController.getGroup(mContext, c.getIdGroup());
		}
		c.setGroup(g);
		// The group is resolved first so that idGroup always matches the attached group.
		c.setIdGroup(g.getId());
		
		// A null uid means the deal is not stored yet, so it is inserted. Otherwise the row is
		// updated.
		if (c.getUid() == null){
			// On enregistre le bon plan en base si on l'a pas et on cherche le groupe qui
			// lui est associé
			long uid = DAOFactory.getDealsDAO(mContext).create(c);
			c.setUid((int) uid);
		}
		else
			DAOFactory.getDealsDAO(mContext).update(c);
	}
	
	
	// Compte le nombre de bon plan par rapport à un groupe
	public static Integer count(Context context, Group g){
		Integer nb;
		// On regarde s'il n'y a pas internet, soit on compte en local soit en ligne
		if(NetworkUtil.isNetworkAvailable(context)){
			ObrorixApiBuilder<Campaign> api = buildApiCampaign(context, new Criteria("idGroup", g.getId().toString()));
			try {
				nb = api.count();
			} catch (Exception e) {
				Log.e("SMART_LIB","Erreur de count sur Bons Plans", e);
				nb = 0;
			}
		}else{		
			nb = DAOFactory.getDealsDAO(context).count(new Criteria("idGroup", g.getId().toString()),
					new Criteria("dateValidUntil",ObrorixUtil.formatDate(new Date(), DealsDAO.pattern), Criteria.OP_GE),
					new Criteria("dateValidFrom",ObrorixUtil.formatDate(new Date(), DealsDAO.pattern), Criteria.OP_LE));
		}
		return nb;
	}
	
	public static Boolean checkDeal(Context context, Campaign deal) { 
		try{
			// The "member_connected" preference holds the connected member as JSON. Any parsing or
			// server failure makes this return false.
			JSONObject obj = new JSONObject(ObrorixUtil.getPreferences(context, "member_connected"));
			ObjectMapper mapper = new ObjectMapper();
			AlphaMember member = mapper.readValue(obj.toString(), AlphaMember.class);
			
			ObrorixApiBuilder<FidelityMember> api = new ObrorixApiBuilder<FidelityMember>(FidelityMember.class, context);
			JSONObject group = new JSONObject();
			group.put("id", deal.getIdGroup());
			api.addParam("group", group).addParam("idAlpha", member.getId());
			Integer nb = api.count();

			// True only when exactly one membership links this member to the deal's group.
			return (nb == 1) ? true:false;
		}catch (JSONException e) {
			Log.e("SMART_LIB","JSONException : "+e.getMessage(), e);
			
		} catch (JsonParseException e) {
			Log.e("SMART_LIB","JsonParseException : "+e.getMessage(), e);
			
		} catch (JsonMappingException e) {
			Log.e("SMART_LIB","JsonMappingException : "+e.getMessage(), e);
			
		} catch (IOException e) {
			Log.e("SMART_LIB","IOException : "+e.getMessage(), e);
			
		}catch (Exception e) {
			Log.e("SMART_LIB","Exception : "+e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Returns Deals Of The Day
	 */
	public static List<Campaign> getDealsOfTheDay(Context context, boolean online){
		// GROUP_CUSTO holds properties-format text. Its LA.DealOfTheDay entry lists external ids
		// that are sent as idExternal_IN.
		String custo = ObrorixUtil.getPreferences(context, "GROUP_CUSTO");
		if(!ObrorixUtil.isEmpty(custo)){
			if(!online || !NetworkUtil.isNetworkAvailable(context)){
			 // Stored deals come back without their group, which is attached as getDeals does.
			 List<Campaign> local = ((DealsDAO) DAOFactory.getDealsDAO(context)).findByCrit("OR", new Criteria("ofTheDay", "1"));
			 for(Campaign c : local)
				 c.setGroup(GroupController.getGroup(context, c.getIdGroup()));
			 return local;
			}else{
				Properties p = new Properties();
				try {
					p.load(new StringReader(custo));
					String idExternal = p.getProperty("LA.DealOfTheDay");

					if(!ObrorixUtil.isEmpty(idExternal)){
						// Today's deals are asked first: when the call fails, null is returned
						// and yesterday's flags stay.
						List<Campaign> dealsOnServer = getDealsOnServer(context, new Criteria("idExternal", idExternal,Criteria.OP_IN));
						if(dealsOnServer == null)
							return null;
						// Report de l'ofTheDay d'hier, sur la liste d'Aujourd'hui
						List<Campaign> local = DAOFactory.getDealsDAO(context).findByCrit(new Criteria("ofTheDay", "1"));
						// Yesterday's flag is cleared and stored before today's deals are set to
						// 1. A deal that is in both lists therefore ends up flagged, and a deal
						// that is no longer picked loses the flag.
						for(Campaign c : local){
							c.setOfTheDay(0);
						}
						storeGivenDeals(context, local);
						for(Campaign c : dealsOnServer){
							c.setOfTheDay(1);
						}
						storeGivenDeals(context, dealsOnServer);
						return dealsOnServer;
					}
				} catch (IOException e) {
					Log.e("SMART_LIB","DealsController - getDealsOfTheDay",e);
				}
			}
		}

		// null is returned when there is no custo, no LA.DealOfTheDay entry, or the text cannot be
		// read.
		return null;
	}
	
	/** Trie les campagnes selon la date de création, la plus récente en premier
	 * @param deals la liste des campagnes à trier
	 */
	public static void sortDeals(List<Campaign> deals){
		Collections.sort(deals, new Comparator<Campaign>() {

			@Override
			public int compare(Campaign a, Campaign b) {
				// Comparing b to a puts the most recent creation date first.
				return b.getDateCreate().compareTo(a.getDateCreate());
			}
		});
	}
	private static ObrorixApiBuilder<Campaign> buildApiCampaign(Context mContext, Criteria... crit) {
		ObrorixApiBuilder<Campaign> api = new ObrorixApiBuilder<Campaign>(Campaign.class, mContext);
        JSONObject group = new JSONObject();
        try
        {
            group.put("walletLevel_ge", "1");

            JSONObject address = new JSONObject();
            JSONObject or = new JSONObject();
            // One of these two branches is true for any clat, so this condition never excludes a
            // group by its coordinates.
            or.put("clat_is_not_null", "true");
            or.put("clat_is_null", "true");
            address.put("or", or);
            group.put("address", address);

            String wallets = ObrorixUtil.getPreferences(mContext, "WALLETS", "");
            if(!ObrorixUtil.isEmpty(wallets))
            {
                group.put("wallets_CONTAINS", wallets);
            }
            for(Criteria c : crit)
            {
                // idGroup goes inside the group filter object instead of being a separate
                // parameter, so it combines with the wallet-level and wallets filters.
                if(c.getKey().equals("idGroup"))
                {
                    group.put("id", c.getValue());
                }
                else
                {
                    api.addParam(c.getKey(), c.getValue());
                }
            }
            api.addParam("type", "SMS");
            api.addParam("publishable", "1");
            api.addParam("fidelOnly", "0");
            api.addParam("group", group);

            JSONObject groupUntil = new JSONObject();
            groupUntil.put("dateValidUntil_is_null", "1");
            groupUntil.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd"));
            Criteria dateValidUntil = new Criteria("or", groupUntil);
            // The start date includes the time, so a deal starting later today is left out. The
            // end date compares by day only.
            Criteria dateValidFrom = new Criteria("dateValidFrom_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            api.addParam(dateValidUntil.getKey(), dateValidUntil.getValue());
            api.addParam(dateValidFrom.getKey(), dateValidFrom.getValue());
            
            // Earliest expiry comes first; "%20" encodes the space.
            api.setOrderBy("this_.dateValidUntil%20asc");
        }
        catch (JSONException e)
        {
            // On a JSON error the builder is returned with only the parameters added so far.
            Log.e("SMART_LIB", "Erreur de construction API pour les bons plans", e);
        }
		return api;
	}
	

}

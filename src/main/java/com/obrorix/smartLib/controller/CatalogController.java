/*
 * Reads gift and catalog items and reservation records. Each query builds a nested JSON filter and
 * hands it to an ObrorixApiBuilder, whose proceed, count or persist call does the remote work. The
 * filters share one shape: an outer key naming the remote class, field keys with suffixes such as
 * _le, _ge, _is_null or _contains, and "or" objects that group two alternatives. Dates in the
 * filters are formatted as yyyy-MM-dd HH:mm:ss at call time. The gift list and the alpha-member
 * reservation lookup fall back to local DAO data when offline, and after a remote fetch they write
 * results and unknown groups back through DAOFactory. The methods that do the work catch
 * exceptions and log them, returning null, -1 or an empty list instead of throwing.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixApiReturn;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.bean.FidResa;
import com.obrorix.smartLib.bean.FidelityMember;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.bean.Item;
import com.obrorix.smartLib.bean.User;
import com.obrorix.smartLib.dao.DAOFactory;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.NetworkUtil;
import com.obrorix.smartLib.util.UrlUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogController {

    /**
     * Passes online as false, so local data is preferred and the network is only queried when the
     * local store is empty.
     */
    public static List<Item> getAllGifts(Context context, String codeGroup) {
        return getAllGifts(context, codeGroup, false);
    }

    /**
     * use this to get all available gifts
     */
    public static List<Item> getAllGifts(Context context, String codeGroup, boolean online) {
        // Null start and count leave the remote request without a limit.
        return getAllGifts(context, codeGroup, online, null, null);
    }

    /**
     * Offline, or when online is false, returns the locally stored items with their groups
     * attached if there are any. Otherwise it queries the remote API for gifts valid now, ordered
     * by point, stores each returned item and any group not yet stored, and returns them. Any
     * exception yields null.
     */
    public static List<Item> getAllGifts(Context context, String codeGroup, boolean online, Integer start, Integer count) {
        List<Item> toReturn = null;
        //try to return items based on local data
        if(!online || !NetworkUtil.isNetworkAvailable(context)) {
            toReturn = DAOFactory.getItemDAO(context).findAll();
            for(Item i: toReturn) {
                i.setGroup(GroupController.getGroup(context, i.getIdGroup()));
            }
            if(toReturn != null && !ObrorixUtil.isEmpty(toReturn)){
                return toReturn;
            }
            //no local data and no connection
            if(!NetworkUtil.isNetworkAvailable(context)) {
                return toReturn;
            }
        }

        //request obrorix, save info in local storage and return data
        ObrorixApiBuilder<Item> aab = new ObrorixApiBuilder<Item>(Item.class, context);
        try {
            // The nesting follows the object graph: item conditions at the top level, with catalog
            // and group as child objects. Each "or" object pairs a date comparison with its
            // _is_null alternative, so an unset end date still matches.
            JSONObject item = new JSONObject();
            JSONObject cat = new JSONObject();
            cat.put("type", "CAT");
            cat.put("subtype", "GIFT");
            cat.put("dateValidFrom_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            JSONObject or_cat = new JSONObject();
            or_cat.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_cat.put("dateValidUntil_is_null", "1");
            cat.put("or", or_cat);
            JSONObject group = new JSONObject();
            group.put("walletLevel_ge", "1");
            // Without a codeGroup the wallets_contains key is left out, and the group filter
            // carries only walletLevel_ge.
            if(!ObrorixUtil.isEmpty(codeGroup)) {
                group.put("wallets_contains", codeGroup);
            }
            item.put("catalog", cat);
            item.put("startDate_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            item.put("group", group);
            JSONObject or_item = new JSONObject();
            or_item.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_item.put("endDate_is_null", "1");
            item.put("or", or_item);

            JSONObject obj = new JSONObject();
            // The outer key names the remote class being queried. countAllGifts builds an
            // identical filter, so its count matches the unpaged result of this query.
            obj.put("com.obrorix.cat.Item", item);
            aab.setObject(obj);
            aab.setOrderBy("point");
            // Paging needs both values; if either is null the request is sent without a limit.
            if (start != null && count != null) {
                aab.setLimit(start, count);
            }
            toReturn = aab.proceed();

            //update data in local storage
            for (Item i : toReturn) {
                DAOFactory.getItemDAO(context).create(i);

                //check group exist in db
                Group g = GroupController.getGroup(context, i.getGroup().getId());
                if (g == null) {
                    DAOFactory.getGroupsDAO(context).create(i.getGroup());
                }
            }
            return toReturn;
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - getAllGifts", e);
            return null;
        }
    }

    /**
     * Counts the remote gifts matching the same filter as getAllGifts, without reading or writing
     * local storage. A failure returns -1, so callers must tell -1 apart from a real count of 0.
     */
    public static int countAllGifts(Context context, String codeGroup) {
        ObrorixApiBuilder<Item> aab = new ObrorixApiBuilder<Item>(Item.class, context);
        try {
            JSONObject item = new JSONObject();
            JSONObject cat = new JSONObject();
            cat.put("type", "CAT");
            cat.put("subtype", "GIFT");
            cat.put("dateValidFrom_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            JSONObject or_cat = new JSONObject();
            or_cat.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_cat.put("dateValidUntil_is_null", "1");
            cat.put("or", or_cat);
            JSONObject group = new JSONObject();
            group.put("walletLevel_ge", "1");
            if(!ObrorixUtil.isEmpty(codeGroup)) {
                group.put("wallets_contains", codeGroup);
            }
            item.put("catalog", cat);
            item.put("startDate_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            item.put("group", group);
            JSONObject or_item = new JSONObject();
            or_item.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_item.put("endDate_is_null", "1");
            item.put("or", or_item);

            JSONObject obj = new JSONObject();
            obj.put("com.obrorix.cat.Item", item);
            aab.setObject(obj);
            aab.setOrderBy("point");
            return aab.count();
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - getAllGifts", e);
            return -1;
        }
    }

    /**
     * Count all catalog items (not only gifts).
     */
    public static int countAllItems(Context context, String fidProgramCode) {
        // This filter has no subtype, dateValidFrom_le, startDate_le or group condition, so items
        // of any subtype that have not reached their end dates are counted. The program code
        // narrows the catalog only when it is non-empty.
        ObrorixApiBuilder<Item> aab = new ObrorixApiBuilder<Item>(Item.class, context);
        try {
            JSONObject item = new JSONObject();
            JSONObject cat = new JSONObject();
            cat.put("type", "CAT");

            if (!ObrorixUtil.isEmpty(fidProgramCode)) {
                cat.put("campaignGroupCode", fidProgramCode);
            }

            JSONObject or_cat = new JSONObject();
            or_cat.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_cat.put("dateValidUntil_is_null", "1");
            cat.put("or", or_cat);
            item.put("catalog", cat);

            JSONObject or_item = new JSONObject();
            or_item.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_item.put("endDate_is_null", "1");
            item.put("or", or_item);

            JSONObject obj = new JSONObject();
            obj.put("com.obrorix.cat.Item", item);
            aab.setObject(obj);

            return aab.count();
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - countAllGifts", e);
            return -1;
        }
    }

    /**
     * An offset and row count of 0 fetch every matching item in one request.
     */
    public static List<Item> getAllItems(Context context, Group g, String fidProgramCode) {
        return getAllItems(context, g, fidProgramCode, 0, 0);
    }

    /**
     * Lists the non-expired items of one group from the remote API only, optionally restricted to
     * a catalog campaignGroupCode. The builder takes an extra true argument here, unlike the other
     * queries in this class. A null group makes group.getId() throw inside the try, so the method
     * returns null.
     */
    public static List<Item> getAllItems(Context context, Group group, String fidProgramCode, int offset, int rowCount) {
        ObrorixApiBuilder<Item> aab = new ObrorixApiBuilder<Item>(Item.class, context, true);
        try {
            JSONObject item = new JSONObject();
            JSONObject cat = new JSONObject();
            cat.put("type", "CAT");

            if (!ObrorixUtil.isEmpty(fidProgramCode)) {
                cat.put("campaignGroupCode", fidProgramCode);
            }

            JSONObject or_cat = new JSONObject();
            or_cat.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_cat.put("dateValidUntil_is_null", "1");
            cat.put("or", or_cat);
            item.put("catalog", cat);

            JSONObject or_item = new JSONObject();
            or_item.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_item.put("endDate_is_null", "1");
            item.put("or", or_item);

            JSONObject json_group = new JSONObject();
            json_group.put("id", group.getId());
            item.put("group", json_group);


            JSONObject obj = new JSONObject();
            obj.put("com.obrorix.cat.Item", item);
            aab.setObject(obj);
            // A rowCount of 0 turns paging off; offset 0 is the first page.
            if(rowCount > 0) {
                aab.setLimit(offset, rowCount);
            }
            List<Item> toReturn = aab.proceed();
            // Replaces each item's embedded group with the locally stored Group of the same id, as
            // returned by GroupController.
            for(Item i: toReturn) {
                Group grp = GroupController.getGroup(context, i.getGroup().getId());
                i.setGroup(grp);
            }

            return toReturn;
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - getAllGifts", e);
            return null;
        }
    }

    /**
     * call servlet to get gift items
     */
    public static List<Item> getAllItemsByServlet(Context context, User u, FidelityMember fm) {
        // onlyMe defaults to true.
        return getAllItemsByServlet(context, u, fm, true);
    }

    /**
     * Calls a servlet directly instead of going through the builder, then parses the reply with
     * org.json and Jackson. An ERROR reply whose message starts with "No object found" gives an
     * empty list. Any other error, an empty reply or a parse failure is logged and also gives an
     * empty list. Every path that reaches the return has assigned a list, so the result is never
     * null.
     */
    public static List<Item> getAllItemsByServlet(Context context, User u, FidelityMember fm, boolean onlyMe) {
        String apikey = ObrorixUtil.getPreferences(context, "default_apikey");
        String login = u.getLogin();
        String password = u.getPassword();
        // The credential takes the form apikey;login:password. For example, key K, login L and
        // password P give K;L:P, which UrlUtil receives as its basic-auth value.
        String basicAuth = apikey + ";" + login + ":" + password;

        // The template passes through loadUrlWithPref. Its GGG, MMM and OOO placeholders are then
        // replaced with the user's group id, the member id, and onlyMe as the text true or false.
        String url = ObrorixUtil.loadUrlWithPref(context, "https://asp.vendor.example/loyaltyoperator/test/GetItems.jsp?idGroup=GGG&idMember=MMM&onlyMe=OOO")
                .replace("GGG", u.getGroup().getId().toString())
                .replace("MMM", fm.getId())
                .replace("OOO", onlyMe ? "true" : "false");

        List<Item> toReturn = null;
        try {
            String content = UrlUtil.getUrlContentWithBasicAuth(basicAuth, url);
            if(ObrorixUtil.isEmpty(content)) {
                throw new Exception("Returned message is empty...");
            }

            JSONObject obj = new JSONObject(content);
            // optString with a "" default keeps a missing code or message from throwing; only the
            // code ERROR is treated as a reply error.
            if("ERROR".equals(obj.optString("code", ""))) {
                String msg = obj.optString("message", "");
                // An empty result comes back as an error with this message prefix, so it becomes
                // an empty list instead of being thrown.
                if(msg.startsWith("No object found")) {
                    toReturn = new ArrayList<Item>();
                }
                else {
                    throw new Exception(msg);
                }
            }
            else {
                toReturn = new ArrayList<Item>();

                // The list value is either an array of items or an object holding a single item;
                // optJSONArray returns null in the object case.
                JSONArray objList = obj.optJSONArray("list");
                ObjectMapper mapper = new ObjectMapper();

                if(objList != null) {
                    for(int i=0; i<objList.length(); i++) {
                        // Each element's JSON text is mapped onto Item. A mapping failure on any
                        // one element discards the whole list and leads to the empty-list path.
                        toReturn.add(mapper.readValue(objList.getString(i), Item.class));
                    }
                }
                else {
                    // The object is keyed by a class name. Item's simple name is tried first, and
                    // otherwise the first key is used whatever it is. For example,
                    // {"list":{"X":{...}}} reads the value under X, while an object with no keys
                    // makes iter.next() throw and ends in the empty-list path.
                    JSONObject objMaster = obj.getJSONObject("list");
                    //check name of class
                    String classType = Item.class.getSimpleName();
                    if (objMaster.optJSONObject(classType) == null) {
                        Iterator<?> iter = objMaster.keys();
                        classType = iter.next().toString();
                    }
                    Item i = mapper.readValue(objMaster.optJSONObject(classType).toString(), Item.class);
                    toReturn.add(i);
                }
            }
        }
        catch (Exception e) {
            Log.e("SMART_LIB", e.getMessage(), e);
            toReturn = new ArrayList<Item>();
        }
        return toReturn;
    }

    /**
     * Returns an alpha member's reservations. With no network it answers from the local FidResa
     * store, attaching each record's group and item. There is no online flag here, so any
     * available connection leads to a remote query on idAlpha, codeGroup and currently valid gift
     * items, restricted to status2_IS_NULL.
     */
    public static List<FidResa> getMyGifts(Context context, AlphaMember alpha, String codeGroup) {
        List<FidResa> toReturn = null;
        //try to return items based on local data
        if(!NetworkUtil.isNetworkAvailable(context)) {
            toReturn = DAOFactory.getFidResaDAO(context).findAll();
            for(FidResa r: toReturn) {
                r.setGroup(GroupController.getGroup(context, r.getIdGroup()));
                r.setItem(ItemController.get(context, r.getIdItem()));
            }
            if(toReturn != null && !ObrorixUtil.isEmpty(toReturn)){
                return toReturn;
            }
            //no local data and no connection
            if(!NetworkUtil.isNetworkAvailable(context)) {
                return toReturn;
            }
        }

        //request obrorix, save info in local storage and return data
        ObrorixApiBuilder<FidResa> aab = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
        try {
            JSONObject fidResa = new JSONObject();

            JSONObject member = new JSONObject();
            member.put("idAlpha", alpha.getId());
            fidResa.put("member", member);

            JSONObject group = new JSONObject();
            group.put("walletLevel_ge", "1");
            // codeGroup is put unconditionally; org.json's put with a null value removes the key
            // instead of storing it, so a null code drops this condition.
            group.put("codeGroup", codeGroup);
            fidResa.put("group", group);

            JSONObject item = new JSONObject();
            JSONObject catalog = new JSONObject();
            catalog.put("type", "CAT");
            catalog.put("subtype", "GIFT");
            catalog.put("dateValidFrom_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            JSONObject or_cat = new JSONObject();
            or_cat.put("dateValidUntil_is_null", "1");
            or_cat.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            catalog.put("or", or_cat);
            item.put("catalog", catalog);
            item.put("startDate_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            JSONObject or_item = new JSONObject();
            or_item.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_item.put("endDate_is_null", "1");
            item.put("or", or_item);
            fidResa.put("item", item);
            fidResa.put("type", "RESA");
            // Only records with status2 unset are requested here, while the FidelityMember
            // overload also accepts a status2 of 0.
            fidResa.put("status2_IS_NULL", "true");

            JSONObject obj = new JSONObject();
            obj.put("com.obrorix.cat.FidResa", fidResa);
            aab.setObject(obj);
            toReturn = aab.proceed();

            //update data in local storage
            DAOFactory.getFidResaDAO(context).deleteAll();
            for (FidResa f : toReturn) {
                DAOFactory.getFidResaDAO(context).create(f);

                //check group exist in db
                Group g = GroupController.getGroup(context, f.getGroup().getId());
                if (g == null) {
                    DAOFactory.getGroupsDAO(context).create(f.getGroup());
                }
            }

            return toReturn;
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - getMyGifts", e);
            return null;
        }
    }

    /**
     * Filters by the id of the given group.
     */
    public static List<FidResa> getMyGifts(Context context, Group g, FidelityMember fm) {
        return getMyGifts(context, g.getId(), fm);
    }

    /**
     * Remote-only lookup of a FidelityMember's reservations by member id, with no local caching. A
     * null idGroup leaves out the group condition, so reservations from every group come back.
     * status2 may be unset or 0 through the "or" object, and the item's catalog must be a
     * currently valid gift.
     */
    public static List<FidResa> getMyGifts(Context context, Integer idGroup, FidelityMember fm) {
        ObrorixApiBuilder<FidResa> aab = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
        try {
            JSONObject fidResa = new JSONObject();

            JSONObject member = new JSONObject();
            member.put("id", fm.getId());
            fidResa.put("member", member);

            if(idGroup != null) {
                JSONObject group = new JSONObject();
                group.put("id", idGroup.toString());
                fidResa.put("group", group);
            }

            JSONObject item = new JSONObject();
            JSONObject catalog = new JSONObject();
            catalog.put("type", "CAT");
            catalog.put("subtype", "GIFT");
            catalog.put("dateValidFrom_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            JSONObject or_cat = new JSONObject();
            or_cat.put("dateValidUntil_is_null", "1");
            or_cat.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            catalog.put("or", or_cat);
            item.put("catalog", catalog);
            item.put("startDate_le", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            JSONObject or_item = new JSONObject();
            or_item.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_item.put("endDate_is_null", "1");
            item.put("or", or_item);
            fidResa.put("item", item);
            fidResa.put("type", "RESA");

            JSONObject or_status2 = new JSONObject();
            or_status2.put("status2_IS_NULL", "true");
            or_status2.put("status2", "0");
            fidResa.put("or", or_status2);

            JSONObject obj = new JSONObject();
            obj.put("com.obrorix.cat.FidResa", fidResa);
            aab.setObject(obj);
            return aab.proceed();
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - getMyGifts", e);
            return null;
        }
    }

    /**
     * With no reservation group and no item group, every reservation of the member on any catalog
     * subtype is requested.
     */
    public static List<FidResa> getAllMyGifts(Context context, FidelityMember fm) {
        return getAllMyGifts(context, null, fm);
    }

    public static List<FidResa> getAllMyGifts(Context context, Group g, FidelityMember fm) {
        return getAllMyGifts(context, g, fm, null);
    }

    /**
     * Lists a member's reservations on any non-expired catalog item, not only gifts and with no
     * start-date conditions. g filters the reservation's own group and itemGroup filters the
     * item's group; a null value leaves that condition out. Status is tested on status1, unset or
     * 0, not on status2.
     */
    public static List<FidResa> getAllMyGifts(Context context, Group g, FidelityMember fm, Group itemGroup) {
        ObrorixApiBuilder<FidResa> aab = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
        try {
            JSONObject fidResa = new JSONObject();

            JSONObject member = new JSONObject();
            // When the member also has an idAlpha, records are matched on either id or idAlpha, so
            // records keyed under either one are returned.
            if(fm.getIdAlpha() != null) {
                JSONObject or_memberid = new JSONObject();
                or_memberid.put("id", fm.getId());
                or_memberid.put("idAlpha", fm.getIdAlpha());
                member.put("or", or_memberid);
            }
            else {
                member.put("id", fm.getId());
            }
            fidResa.put("member", member);

            JSONObject item = new JSONObject();
            JSONObject catalog = new JSONObject();
            catalog.put("type", "CAT");
            JSONObject or_cat = new JSONObject();
            or_cat.put("dateValidUntil_is_null", "1");
            or_cat.put("dateValidUntil_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            catalog.put("or", or_cat);
            item.put("catalog", catalog);
            JSONObject or_item = new JSONObject();
            or_item.put("endDate_ge", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            or_item.put("endDate_is_null", "1");
            item.put("or", or_item);

            if(itemGroup != null) {
                JSONObject grp = new JSONObject();
                grp.put("id", itemGroup.getId());
                item.put("group", grp);
            }

            fidResa.put("item", item);
            fidResa.put("type", "RESA");

            if(g != null) {
                JSONObject gp = new JSONObject();
                gp.put("id", g.getId());
                fidResa.put("group", gp);
            }

            JSONObject or_status1 = new JSONObject();
            or_status1.put("status1_IS_NULL", "true");
            or_status1.put("status1", "0");
            fidResa.put("or", or_status1);

            JSONObject obj = new JSONObject();
            obj.put("com.obrorix.cat.FidResa", fidResa);
            aab.setObject(obj);
            return aab.proceed();
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - getMyGifts", e);
            return null;
        }
    }

    /**
     * Sends the reservation id, status2 true and the current time as dateUpdateStatus2 through
     * persist. status2 is the field that the getMyGifts filters test, so this update changes which
     * reservations they select. Returns the API result, or null if anything throws, including a
     * null id.
     */
    public static ObrorixApiReturn validFidResa(Context context, FidResa resa) {
        ObrorixApiBuilder<FidResa> aab = new ObrorixApiBuilder<FidResa>(FidResa.class, context);
        try {
            aab.addParam("id", resa.getId().toString());
            aab.addParam("status2", "true");
            aab.addParam("dateUpdateStatus2", ObrorixUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
            return aab.persist();
        }
        catch (Exception e) {
            Log.e("SMART_LIB", "CatalogController - validFidResa", e);
            return null;
        }
    }

}

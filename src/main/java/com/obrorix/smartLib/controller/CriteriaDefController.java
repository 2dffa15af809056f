/*
 * Fetches a group's criteria definitions, caches them in shared preferences and reads them back.
 * initCriteriaDef queries the group's visible definitions and falls back to the inherited ones of
 * its global group when none exist. It then calls LovController.load for each lovId that has no
 * preference entry yet, and saves the list as a JSON array under GROUP_CRITERIA_DEF_ followed by
 * the group id. loadCriteriaDef only reads that key, so it must run after initCriteriaDef for the
 * same group. Both methods log caught failures and return null.
 */
package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.api.ObrorixException;
import com.obrorix.smartLib.bean.CriteriaDef;
import com.obrorix.smartLib.bean.Group;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CriteriaDefController {


    /**
     * The same builder is reused for the fallback query by swapping its filter with setObject.
     * Only JSONException and ObrorixException are caught here; any other exception reaches the
     * caller.
     */
    public static List<CriteriaDef> initCriteriaDef(Context context, Group g) {
        ObrorixApiBuilder<CriteriaDef> aab = new ObrorixApiBuilder<CriteriaDef>(CriteriaDef.class, context);
        try {
            JSONObject root = new JSONObject();

            JSONObject def = new JSONObject();
            JSONObject group_json_1 = new JSONObject();
            group_json_1.put("id", g.getId());
            def.put("group", group_json_1);
            def.put("visible", "true");
            root.put("com.obrorix.common.CriteriaDef", def);
            aab.setObject(root);

            List<CriteriaDef> list = aab.proceed();
            // nothing for this group: fall back to the inherited defs of the global group
            if(ObrorixUtil.isEmpty(list)) {
                JSONObject root_1 = new JSONObject();
                JSONObject def_1 = new JSONObject();
                JSONObject group_json_2 = new JSONObject();
                // The fallback differs from the first query in more than the id: it targets the
                // global group and adds inherit set to 1.
                group_json_2.put("id", g.getGlobalGroup());
                def_1.put("group", group_json_2);
                def_1.put("visible", "true");
                def_1.put("inherit", "1");
                root_1.put("com.obrorix.common.CriteriaDef", def_1);
                aab.setObject(root_1);
                list = aab.proceed();
            }
            
            //get lov
            JSONArray toSaveInPref = new JSONArray();
            // Each definition is serialized with toJSON for the cache. LovController.load runs
            // only when the lovId is non-empty and no preference is stored under that id, so
            // values already cached are not fetched again.
            for(CriteriaDef def_2 : list) {
                toSaveInPref.put(def_2.toJSON());
                if(!ObrorixUtil.isEmpty(def_2.getLovId())) {
                	if(ObrorixUtil.isEmpty(ObrorixUtil.getPreferences(context, def_2.getLovId()))) {
                		LovController.load(context, def_2.getLovId());
                	}
                }
            }
            // The key is per group id: for example, group 12 is stored under
            // GROUP_CRITERIA_DEF_12, which loadCriteriaDef reads back.
            ObrorixUtil.setPreferences(context, "GROUP_CRITERIA_DEF_" + g.getId(), toSaveInPref.toString());
            return list;
        }
        catch (JSONException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        catch (ObrorixException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        return null;
    }

    /**
     * Rebuilds the definitions from the cached JSON array without a network call. A missing entry
     * raises an ObrorixException that is caught here, so the caller gets null instead of an
     * exception; parse and mapping failures also give null.
     */
    public static List<CriteriaDef> loadCriteriaDef(Context context, Group g) {
        try {
            // first get the criteria def in preferences
            String strDef = ObrorixUtil.getPreferences(context, "GROUP_CRITERIA_DEF_" + g.getId());
            if(ObrorixUtil.isEmpty(strDef)) {
                throw new ObrorixException("No CriteriaDef in SharedPref ! Why ?! Call initCriteriaDef before calling loadCriteriaDef.");
            }

            ObjectMapper mapper = new ObjectMapper();
            JSONArray savedDefs = new JSONArray(strDef);
            List<CriteriaDef> res = new ArrayList<CriteriaDef>();
            for(int i=0; i<savedDefs.length(); i++) {
                // getString yields each element's JSON text, which is mapped onto CriteriaDef. The
                // fields written by toJSON must therefore be ones that CriteriaDef can read back.
                CriteriaDef def = mapper.readValue(savedDefs.getString(i), CriteriaDef.class);
                res.add(def);
            }
            return res;
        }
        catch (JSONException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        catch (JsonParseException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        catch (JsonMappingException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        catch (IOException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        catch (ObrorixException e) {
            Log.e("SMART_LIB", "CriteriaDefController - getCriteriaDef", e);
        }
        return null;
    }

}

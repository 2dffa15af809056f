package com.obrorix.smartLib.controller;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.api.ObrorixApiBuilder;
import com.obrorix.smartLib.bean.FidProgram;
import com.obrorix.smartLib.util.ObrorixUtil;

import java.util.List;

import org.json.JSONObject;

public class FidProgramController {

	/**
	 * Looks up the program by campaignGroupCode, wrapping the filter under the
	 * "com.obrorix.fidelity.FidProgram" key. Returns the first match, or null when there is none or
	 * the call fails.
	 */
	public static FidProgram getFidProgram( Context mContext, String campaignGroupCode) {
		
		FidProgram fidProgram =null;
		try {
			ObrorixApiBuilder<FidProgram> apiCallDetail = new ObrorixApiBuilder<FidProgram>(FidProgram.class, mContext, false);
			JSONObject obj = new JSONObject();
			obj.put("campaignGroupCode", campaignGroupCode);

			JSONObject fidProgramObj = new JSONObject();
			fidProgramObj.put("com.obrorix.fidelity.FidProgram", obj);

			apiCallDetail.setObject(fidProgramObj);
			
			List<FidProgram> programs = apiCallDetail.proceed();
			fidProgram = ObrorixUtil.isEmpty(programs)? null:programs.get(0); 
		} catch (Exception e) {
			Log.e("SMART_LIB", "FidProgramController - getFidProgram", e);
		}
		return fidProgram;
	}

}

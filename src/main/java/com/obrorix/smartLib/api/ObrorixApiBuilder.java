/*
 * Collects query filters for one entity type in a shared JSON body and sends it through the
 * singleton ObrorixApiHandler to read a list of T, count rows, persist, or open a session. The
 * constructor picks credentials from preferences and sets the starting endpoint. The limit, order
 * and action setters only shape the query string that getJSONObject builds. Each network method
 * retries on a timeout or a refused connection by moving url to the next entry of
 * Constants.AVAILABLE_SERVER_NAME, and that switch stays for later calls on the same instance.
 * Filters accumulate across addParam calls until clear or setObject replaces the body.
 */
package com.obrorix.smartLib.api;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.util.ObrorixUtil;
import com.obrorix.smartLib.util.Constants;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a filter object keyed by entity name, sends it to the web API and maps the JSON answer
 * into instances of T with Jackson. The url field is rewritten in place on server failover; the
 * query parameters go on a copy of it for each request.
 */
public class ObrorixApiBuilder<T> {

	private ObrorixApiHandler apiHandler;
	/**
	 * Request body shared by proceed, count and persist; addParam nests each filter under an
	 * entity key, e.g. {"com.obrorix.secu.User":{"status":"1"}}.
	 */
	private JSONObject object = new JSONObject();
	private String basicAuth;
	private Class<T> type;
	private String url = "";
	/**
	 * LIMITOFFSET and LIMITROWCOUNT are sent only when both limit fields are non-null; count never
	 * sends them.
	 */
	private Integer limitOffset;
	private Integer limitRowCount;
	private String orderBy;
	private String action;
	
	public ObrorixApiBuilder(Class<T> type, Context context, Boolean useDefaultLogin) {
		this.type = type;
		apiHandler = ObrorixApiHandler.getInstance(context);

		// The default_* entries are read first and passed as the fallback argument to the per-user
		// lookups below.
		String apikey = ObrorixUtil.getPreferences(context, "default_apikey");
		String login = ObrorixUtil.getPreferences(context, "default_login");
		String password = ObrorixUtil.getPreferences(context, "default_password");

		// With useDefaultLogin true the default credentials go out unchanged; a null Boolean here
		// throws on unboxing.
		if(!useDefaultLogin) {
			apikey = ObrorixUtil.getPreferences(context, "apikey", apikey);
			login = ObrorixUtil.getPreferences(context, "login", login);
			password = ObrorixUtil.getPreferences(context, "password", password);
		} 

		// Basic Authentication value is "APIKEY;LOGIN:PASSWORD"
		setBasicAuth(apikey + ";" + login + ":" + password);

		// Other methods write the same default address into url whenever it is the empty string.
		setUrl(ObrorixUtil.loadUrlWithPref(context, "https://asp.api.example/apiv1/webapi.do"));
	}

	public ObrorixApiBuilder(Class<T> type, Context context) {
		this(type, context, false);
	}

	/**
	 * Setter for the info to call API.
	 * 
	 * @param basicAuth Basic Authentication header value (with APIKEY, LOGIN:PASSWORD)
	 */
	public ObrorixApiBuilder<T> setBasicAuth(String basicAuth) {
		this.basicAuth = basicAuth;

		return this;
	}

	public ObrorixApiBuilder<T> addParam(String key, String value) throws JSONException {
		// The entity key is the simple class name, except Group and User, which map to qualified
		// names; the Object overload repeats this mapping, so both must change together.
		String name = type.getSimpleName();
		// Special case the type is Group
		if("Group".equals(name)) {
			name = "com.obrorix.secu.RestrictedGroup";
		}
		else if("User".equals(name)) {
			name = "com.obrorix.secu.User";
		}
		
		// An existing filter is reused, so repeated calls add fields to one entity, and putting
		// the same key again replaces its value.
		JSONObject filter = object.optJSONObject(name);
		if(filter == null) {
			object.put(name, new JSONObject());
			filter = object.getJSONObject(name);
		}

		filter.put(key, value);

		return this;
	}
	
	public void setLimit(Integer offset, Integer limit) {
		this.limitOffset = offset;
		this.limitRowCount = limit;
	}
	
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * Same as the String overload, but it stores any value org.json accepts, such as numbers,
	 * booleans or nested JSON.
	 */
	public ObrorixApiBuilder<T> addParam(String key, Object value) throws JSONException {
		String name = type.getSimpleName();
		// Special case the type is Group
		if("Group".equals(name)) {
			name = "com.obrorix.secu.RestrictedGroup";
		}
		else if("User".equals(name)) {
			name = "com.obrorix.secu.User";
		}
		
		JSONObject filter = object.optJSONObject(name);
		if(filter == null) {
			object.put(name, new JSONObject());
			filter = object.getJSONObject(name);
		}

		filter.put(key, value);

		return this;
	}
	
	/**
	 * Replaces the whole body, dropping filters added so far; the given object is held by
	 * reference, so later changes to it affect the next request.
	 */
	public void setObject(JSONObject object) {
		this.object = object;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Clear the current JSON object for future use.
	 */
	public void clear() {
		object = new JSONObject();
	}
	
	/**
	 * Returns an empty list when no response arrives or the server answers "No object found". An
	 * ERROR answer is thrown as ObrorixException. Any JSON or mapping failure is logged and yields
	 * null, so callers must handle both empty and null.
	 */
	public List<T> proceed() throws ObrorixException {
		// The constructor always sets basicAuth, so this only triggers after setBasicAuth with a
		// value ObrorixUtil.isEmpty rejects.
		if(ObrorixUtil.isEmpty(basicAuth)) {
			throw new ObrorixException("Please set the Basic Authentication before proceed...");
		}
		
		List<T> toReturn = new ArrayList<>();
		
		try {
			JSONObject obj = getJSONObject();
			
			if(obj == null) {
				return toReturn;
			}
			
			// Check if it's a api return error
			if(obj.optJSONObject("ApiReturn") != null) {
				JSONObject error = obj.getJSONObject("ApiReturn");
				// Object does not exist
				if(error.getString("message").startsWith("No object found")) {
					return toReturn;
				}

				if("ERROR".equals(error.getString("code"))) {
					throw new ObrorixException(error);
				}
			}
			
			// Each list element is turned back into JSON text and mapped by Jackson to T, so the
			// entries must match T's properties.
			JSONArray objList = obj.optJSONArray("list");

			ObjectMapper mapper = new ObjectMapper();

			if(objList != null) {
				for(int i = 0; i < objList.length(); i++) {
					toReturn.add(mapper.readValue(objList.getString(i), this.type));
				}
			}
			else {
				// Without a list, the single object is looked up under the simple class name, or
				// else under the first key of the response. An empty response or a non-object
				// value throws here, and the generic catch below turns that into null.
				String classType = type.getSimpleName();
				if(obj.optJSONObject(classType) == null) {
					classType = obj.keys().next().toString();
				}

				T t = mapper.readValue(obj.optJSONObject(classType).toString(), this.type);
				toReturn.add(t);
			}

			return toReturn;
		} catch(ObrorixException e) {
			// Rethrown so server ERROR answers reach the caller instead of being logged into a
			// null result.
			throw e;
		} catch(JSONException e) {
			Log.e(type.getSimpleName(), "JSONException - " + e.getMessage());
		} catch (JsonParseException e) {
			Log.e(type.getSimpleName(), "JsonParseException - " + e.getMessage());
		} catch (JsonMappingException e) {
			Log.e(type.getSimpleName(), "JsonMappingException - " + e.getMessage());
		} catch (IOException e) {
			Log.e(type.getSimpleName(), "IOException - " + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(type.getSimpleName(), "IOException - " + e.getMessage(), e);
		}
		
		return null;
	}
	
	public JSONObject getJSONObject() {
		JSONObject obj = null;
		
		// cpt counts failovers, and -1 means still on the current url. With two servers: a failure
		// on url sets cpt to 0 and tries server[0]; another sets 1 and tries server[1]; a third
		// sets 2, the loop ends and obj stays null. That makes at most N+1 attempts.
		int cpt = -1;
		do {
			try {
				// The fallback is written into the field, so later calls also use it.
				if("".equals(url)) {
					url = "https://asp.api.example/apiv1/webapi.do";
				}
				// The query is a fresh copy, so parameters never pile up in url across retries.
				// Example: offset 0, limit 20 and orderBy "name" give
				// "...webapi.do?LIMITOFFSET=0&LIMITROWCOUNT=20&ORDERBY=name". Values are appended
				// without URL-encoding.
				String query = url;
				if(!query.contains("?")) {
					query += "?";
				}

				if(limitOffset != null && limitRowCount != null) {
					if(!query.endsWith("?")) {
						query += "&";
					}
					query += "LIMITOFFSET=" + limitOffset;
					query += "&LIMITROWCOUNT=" + limitRowCount;
				}
				if(!ObrorixUtil.isEmpty(orderBy)) {
					if(!query.endsWith("?")) {
						query += "&";
					}
					query += "ORDERBY=" + orderBy;
				}
				if(!ObrorixUtil.isEmpty(action)) {
					if(!query.endsWith("?")) {
						query += "&";
					}
					query += "action=" + action;
				}
				// With no parameters, the lone "?" added above is removed so the bare url is sent.
				if(query.endsWith("?")) {
					query = query.substring(0, query.length() - 1);
				}

				// The three-argument get sends a POST with the filter body as the json_data form
				// field.
				String theReturn = apiHandler.get(basicAuth, query, object);

				if(ObrorixUtil.isEmpty(theReturn)) {
					// An empty body becomes an exception so the generic catch ends the loop
					// without trying another server.
					throw new Exception("Returned message is empty...");
				}

				obj = new JSONObject(theReturn);
				
				break;
			} catch(SocketTimeoutException e) {
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					Log.w("SMART_LIB", "Time Out on this server getJsonObject() : " + url + ", trying " + Constants.AVAILABLE_SERVER_NAME[cpt]);
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch(ConnectException e) {
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					Log.w("SMART_LIB", "Connect Exception getJsonObject() : " + url + ", trying " + Constants.AVAILABLE_SERVER_NAME[cpt]);
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch (Exception e) {
				// Any other failure, such as an HTTP error status, bad JSON or an empty body,
				// stops retries at once.
				Log.e("SMART_LIB", "Error getJsonObject() : " + e.getMessage());
				cpt = Constants.AVAILABLE_SERVER_NAME.length;
			}
		} while(cpt < Constants.AVAILABLE_SERVER_NAME.length);
		
		return obj;
	}
	
	public int count() throws ObrorixException {
		if(ObrorixUtil.isEmpty(basicAuth)) {
			throw new ObrorixException("Please set the Basic Authentication before proceed...");
		}
		int count = 0;
		
		int cpt = -1;
		do {
			try {
				if("".equals(url)) {
					url = "https://asp.api.example/apiv1/webapi.do";
				}
				String query = url;
				if(!query.contains("?")) {
					query += "?";
				}
				// orderBy is still applied here, and action is always forced to count, whatever
				// setAction stored.
				if(!ObrorixUtil.isEmpty(orderBy)) {
					if(!query.endsWith("?")) {
						query += "&";
					}
					query += "ORDERBY=" + orderBy;
				}

				if(!query.endsWith("?")) {
					query += "&";
				}
				query += "action=count";

				String theReturn = apiHandler.get(basicAuth, query, object);

				if(ObrorixUtil.isEmpty(theReturn)) {
					throw new Exception("Returned message is empty...");
				}

				JSONObject obj = new JSONObject(theReturn);
				
				// Results: no ApiReturn gives 0, "No object found" gives 0, code ERROR gives -1,
				// and otherwise the message is parsed, e.g. "42" gives 42. A non-numeric message
				// throws into the generic catch, and the method then returns 0.
				if(obj.optJSONObject("ApiReturn") != null) {
					JSONObject theValue = obj.getJSONObject("ApiReturn");
					// Object does not exist
					if(theValue.getString("message").startsWith("No object found")) {
						count = 0;
					}
					else {
						if("ERROR".equals(theValue.getString("code"))) {
							count = -1;
						}
						else {
							count = Integer.parseInt(theValue.optString("message", "0"));
						}
					}
				}
				
				break;
			} catch(SocketTimeoutException e) {
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					Log.w("SMART_LIB", "Time Out on this server getJsonObject() : " + url + ", trying " + Constants.AVAILABLE_SERVER_NAME[cpt]);
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch(ConnectException e) {
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					Log.w("SMART_LIB", "Connect Exception getJsonObject() : " + url + ", trying " + Constants.AVAILABLE_SERVER_NAME[cpt]);
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch (Exception e) {
				Log.e("SMART_LIB", "Error count() : " + e.getMessage());
				cpt = Constants.AVAILABLE_SERVER_NAME.length;
			}
		} while(cpt < Constants.AVAILABLE_SERVER_NAME.length);

		return count;
	}

	public ObrorixApiReturn persist() throws ObrorixException {
		if(ObrorixUtil.isEmpty(basicAuth)) {
			throw new ObrorixException("Please set the Basic Authentication before persist...");
		}
		
		// The default is applied once before the loop because this method sends url as is, with no
		// query string.
		if("".equals(url)) {
			url = "https://asp.api.example/apiv1/webapi.do";
		}

		ObrorixApiReturn theReturn = null;
		int cpt = -1;
		do {
			try {
				// put reports network and JSON failures as an ObrorixApiReturn with code ERROR, so
				// callers must check its code. null comes back when put throws into the generic
				// catch below.
				theReturn = apiHandler.put(basicAuth, url, object);
				break;
			} catch(SocketTimeoutException e) {
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					Log.w("SMART_LIB", "Time Out on this server during persist() : " + url + ", trying " + Constants.AVAILABLE_SERVER_NAME[cpt]);
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch(ConnectException e) {
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					Log.w("SMART_LIB", "Connect Exception getJsonObject() : " + url + ", trying " + Constants.AVAILABLE_SERVER_NAME[cpt]);
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch (Exception e) {
				Log.e("SMART_LIB", "Error persist() : " + e.getMessage());
				cpt = Constants.AVAILABLE_SERVER_NAME.length;
			}
		} while(cpt < Constants.AVAILABLE_SERVER_NAME.length);

		return theReturn;
	}
	
	public ObrorixApiReturn connect() throws ObrorixException {
		if(ObrorixUtil.isEmpty(basicAuth)) {
			throw new ObrorixException("Please set the Basic Authentication before connect...");
		}
		
		if("".equals(url)) {
			url = "https://asp.api.example/apiv1/webapi.do";
		}

		ObrorixApiReturn theReturn = null;
		int cpt = -1;
		do {
			try {
				theReturn = apiHandler.connect(basicAuth, url);
				break;
			} catch(SocketTimeoutException e) {
				// Unlike the other loops, the warning names the server that just failed, not the
				// one tried next.
				Log.w("SMART_LIB", "Time Out on this server during connect() : " + url);
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch(ConnectException e) {
				Log.w("SMART_LIB", "Connect Exception getJsonObject() : " + url);
				cpt++;
				if(cpt < Constants.AVAILABLE_SERVER_NAME.length) {
					url = "https://" + Constants.AVAILABLE_SERVER_NAME[cpt] + "/apiv1/webapi.do";
				}
			} catch (Exception e) {
				Log.e("SMART_LIB", "Error connect() : " + e.getMessage());
				cpt = Constants.AVAILABLE_SERVER_NAME.length;
			}
		} while(cpt < Constants.AVAILABLE_SERVER_NAME.length);

		return theReturn;
	}
}

package com.obrorix.android.afscm;

import android.util.Log;

import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.util.UrlUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that run the AFSCM install steps as HTTPS form POSTs. Each step returns the
 * updated AlphaMember, or null when the call or the parsing of its answer fails.
 */
public class AfscmProcesses {
	private static final String LOG_TAG = "AfscmProcesses";
	
    /** Server used by the CITYZI AFSCM service, unless the system property afscm.server is set */
    private static final String AFSCM_SERVER = (!"asp.server.example".equals("asp.server.example") && !"asp.server.example".equals("asp2.server.example"))?"asp.server.example":"asp2.server.example";
    /** Scheme of the URL used when sending data on AFSCM service, unless afscm.scheme is set */
    private static final String AFSCM_SERVER_SCHEME = "https";
    /** URL used when installing the MMI Application */
    private static final String INSTALLATION_URL = "/mnofrhub/afscmv2/installv2.jsp";
    /** URL used when notifying an installation of the MMI Application */
    private static final String NOTIFICATION_MIDLET_URL = "/mnofrhub/afscmv2/notifyMmiInstalled.jsp";
    /** URL used when notifying an installation of the CITYZI Cardlet */
    private static final String NOTIFICATION_CARDLET_URL = "/mnofrhub/afscmv2/notifyCardletInstalled.jsp";

    /** Cardlet state of a Cardlet installed with the V1 process */
    private static final int CARDLET_STATE_CONSTANT_V1 = 81034;

    /** CITYZI Module and Cardlet are in error. */
	public static final int CITYZI_STATE_ERROR = -1;
	/** CITYZI Module and Cardlet are not yet installed. */
	public static final int CITYZI_STATE_NOT_INSTALL = 0;
	/** CITYZI Module and Cardlet are in installation process. */
	public static final int CITYZI_STATE_IN_PROGRESS = 1;
	/** CITYZI Module and Cardlet are fully installed. */
	public static final int CITYZI_STATE_INSTALLED = 2;
	/** CITYZI Module and Cardlet were installed with the V1 process */
	public static final int CITYZI_STATE_INSTALLV1 = 3;

	/** CITYZI Module and Cardlet can be use in this device */
	public static final int CITYZI_ELIGIBILITY_OK = 1;
	/** CITYZI Module and Cardlet are not eligible to this device */
	public static final int CITYZI_ELIGIBILITY_KO = 0;

    /**
     * Maps the member's cardlet state: null gives NOT_INSTALL, 0 gives INSTALLED, the V1 constant
     * gives INSTALLV1, any other positive value gives IN_PROGRESS, and a negative value gives
     * ERROR. The V1 test must stay before the positive test, because the V1 constant is itself
     * positive. alpha must not be null.
     */
    public static int getCityziState(AlphaMember alpha) {
        int result;
        // First time
        if (alpha.getCardletState() == null) {
            result = CITYZI_STATE_NOT_INSTALL;
        } else {
            // Full installation
            if (alpha.getCardletState() == 0) {
                result = CITYZI_STATE_INSTALLED;
            } else {
                // Installed with the V1 process
                if (alpha.getCardletState() == CARDLET_STATE_CONSTANT_V1) {
                    result = CITYZI_STATE_INSTALLV1;
                } else {
                    // In progress
                    if (alpha.getCardletState() > 0) {
                        result = CITYZI_STATE_IN_PROGRESS;
                    } else {
                        result = CITYZI_STATE_ERROR;
                    }
                }
            }
        }
        return result;
	}
	
	/**
	 * Installation process of the AFSCMv2.
	 * 
	 * @param alpha - Alpha Member object of the Application
	 * @param appliVersion - Current MIDlet version code application
	 * @param appliVersionName - Current MIDlet version name application
	 * @return AlphaMember if installation succeed (i.e. cardletStatus update), null otherwise
	 */
	public static AlphaMember installService(AlphaMember alpha, int appliVersion, String appliVersionName){
		AlphaMember result = null;
		String url = System.getProperty("afscm.scheme", AFSCM_SERVER_SCHEME) + "://" + System.getProperty("afscm.server", AFSCM_SERVER);
		url += INSTALLATION_URL;
		
		// Set midlet state to the current midlet version
		alpha.setMidletState(appliVersion);
		
		// The midlet state has already been set on the caller's object here, so it keeps
		// appliVersion even when this method returns null.
		try {
			JSONObject json = new JSONObject();
			JSONObject jsonAm = new JSONObject(alpha.toJSON());
			// The request key comes from the class's simple name, but the response is read with
			// the literal "AlphaMember". Renaming the class would change only the request side.
			json.put(AlphaMember.class.getSimpleName(), jsonAm);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			// Every value goes through URLEncoder.encode, which fails on null, so appliVersionName
			// and the mobile number must be non-null. Only JSON and I/O errors are caught on the
			// way.
			parameters.put("alpha", json.toString());
			parameters.put("midletVersion", appliVersionName);
			parameters.put("mobile", alpha.getMobile());
			
			String theReturn = sendToServer(url, parameters);
			Log.d(LOG_TAG, "AFSCMv2 installation return: " + theReturn);
			
			if (theReturn == null) {
				Log.w(LOG_TAG, "installService - null returned");
			} else {
				// getJSONObject and getInt throw JSONException when the key is missing or has
				// another type. A reply without AlphaMember or cardletState therefore ends in the
				// catch, and null is returned.
				json = new JSONObject(theReturn);
				// coded object return by server
				if (json != null && json.getJSONObject("AlphaMember") != null) {
					int cardletStatus = json.getJSONObject("AlphaMember").getInt("cardletState");
					alpha.setCardletState(cardletStatus);
					result = alpha;
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSONException - " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Returns true when no midlet state was ever stored, or when the app's version code is higher.
	 * For example, stored 12 with app 13 gives true, and stored 12 with app 12 gives false.
	 */
	public static boolean isNotificationToServerNeeded(final AlphaMember alpha, int appliVersion) {
		return alpha.getMidletState() == null || appliVersion > alpha.getMidletState();
	}

	/**
	 * Set midletState to the new MIDlet version installed
	 * 
	 * @param alpha - Alpha Member object of the Application
	 * @param appliVersion - Current MIDlet version code application
	 * @param appliVersionName - Current MIDlet version name application
	 * @return AlphaMember if call server succeed (i.e. MidletState update), null otherwise
	 */
	public static AlphaMember notifyServerInstallation(AlphaMember alpha, int appliVersion, String appliVersionName){
		// Same flow as installService, but without the mobile field. The stored midlet state ends
		// up as the server's value, which may differ from appliVersion.
		AlphaMember result = null;
		String url = System.getProperty("afscm.scheme", AFSCM_SERVER_SCHEME) + "://" + System.getProperty("afscm.server", AFSCM_SERVER);
		url += NOTIFICATION_MIDLET_URL;
		
		// Set midlet state to the current midlet version
		alpha.setMidletState(appliVersion);
		
		try {
			JSONObject json = new JSONObject();
			JSONObject jsonAm = new JSONObject(alpha.toJSON());
			json.put(AlphaMember.class.getSimpleName(), jsonAm);
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("alpha", json.toString());
			parameters.put("midletVersion", appliVersionName);
			
			String theReturn = sendToServer(url, parameters);
			Log.d(LOG_TAG, "AFSCMv2 notifyServerInstallation return: " + theReturn);
			
			if (theReturn == null) {
				Log.w(LOG_TAG, "notifyServerInstallation - null returned");
			} else {
				json = new JSONObject(theReturn);
				// coded object return by server
				if (json != null && json.getJSONObject("AlphaMember") != null) {
					int midletState = json.getJSONObject("AlphaMember").getInt("midletState");
					alpha.setMidletState(midletState);
					result = alpha;
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSONException - " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Notify the server of the Cardlet installation and set the Cardlet state returned by the server.
     * Nothing is sent if {@link AfscmProcesses#getCityziState(AlphaMember)} returns {@link AfscmProcesses#CITYZI_STATE_INSTALLED}
     * or {@link AfscmProcesses#CITYZI_STATE_INSTALLV1}
	 * 
	 * @param alphaSource - Alpha Member object of the Application
	 * @return AlphaMember if nothing was sent or call server succeed (i.e. cardletStatus update), null otherwise
	 */
    public static AlphaMember notifyCardletInstalled(final AlphaMember alphaSource) {
        // Starts from the input, so an already installed member (INSTALLED or INSTALLV1) is
        // returned unchanged and no request is sent. Otherwise alphaSource is updated in place,
        // and the result is null on any failure.
        AlphaMember alphaDest = alphaSource;
        AlphaMember result = null;
        String url = System.getProperty("afscm.scheme", AFSCM_SERVER_SCHEME) + "://" + System.getProperty("afscm.server", AFSCM_SERVER);
        url += NOTIFICATION_CARDLET_URL;

        int state = getCityziState(alphaSource);

        if (state != CITYZI_STATE_INSTALLED && state != CITYZI_STATE_INSTALLV1) {
            try {
                JSONObject json = new JSONObject();
                JSONObject jsonAm = new JSONObject(alphaSource.toJSON());
                json.put(AlphaMember.class.getSimpleName(), jsonAm);

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("alpha", json.toString());

                String serverResult = sendToServer(url, parameters);
                Log.d(LOG_TAG, "AFSCMv2 notifyServerInstallation return: " + serverResult);

                if (serverResult == null) {
                    Log.w(LOG_TAG, "notifyCardletInstalled - null returned");
                } else {
                    json = new JSONObject(serverResult);
                    // coded object return by server
                    if (json != null && json.getJSONObject("AlphaMember") != null) {
                        int cardletState = json.getJSONObject("AlphaMember").getInt("cardletState");
                        alphaSource.setCardletState(cardletState);
                        result = alphaSource;
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSONException - " + e.getMessage());
            }
            alphaDest = result;
        }
        return alphaDest;
    }
	
	/**
	 * Posts the parameters form-encoded and returns the response body. It returns null on a
	 * malformed URL or an I/O error.
	 */
	private static String sendToServer(String url, Map<String, String> parameters){
        String result = null;

        try {
            final URL _url = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) _url.openConnection();
            // Request properties and setDoOutput must be set before connect(); HttpURLConnection
            // rejects such changes once connected.
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // 30 s read timeout. No connect timeout is set, so the connect phase uses the platform
            // default.
            connection.setReadTimeout(30000);
            connection.connect();

            // With null or empty parameters, no body is written. Pairs are joined with "&" in
            // HashMap order, and only the values are encoded: {midletVersion="1 2"} becomes
            // "midletVersion=1+2".
            if (parameters != null && parameters.size() > 0) {
                // Values are already percent-encoded ASCII, so the writer's default charset does
                // not alter them.
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                boolean isFirst = true;

                for (String key : parameters.keySet()) {
                    if (!isFirst) {
                        out.write("&");
                    } else {
                        isFirst = false;
                    }

                    out.write(key + "="
                            + URLEncoder.encode(parameters.get(key), "UTF-8"));
                }
                out.close();
            }

            result = UrlUtil.getStringFromConnection(connection);
        } catch (MalformedURLException e) {
            Log.e("SMART_LIB", "MalformedURLException", e);
        } catch (IOException e) {
            Log.e("SMART_LIB", "IOException", e);
        }

        return result;
	}

}

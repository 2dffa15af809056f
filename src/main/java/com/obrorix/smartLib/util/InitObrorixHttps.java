/*
 * Installs a process-wide default SSL socket factory for HttpsURLConnection. It accepts a
 * certificate chain if either the platform's trust store or a BKS trust store bundled as a raw
 * resource accepts it. initHttps does this once per process, guarded by a static flag.
 * trustAllCertificates instead swaps both the default socket factory and the default host name
 * verifier for wrappers around the platform checks. Both write the same global setting, so
 * whichever runs last decides the factory used by later connections.
 */
package com.obrorix.smartLib.util;

import android.content.Context;
import android.util.Log;

import com.obrorix.smartLib.R;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class InitObrorixHttps {
	/**
	 * Set in the finally block, so a failed first attempt is not retried on later calls; the check
	 * and the set are not synchronized.
	 */
	private static boolean initialized = false;
	
	public static void initHttps(Context context) {
		if(!initialized) {
			try {
				/** Load local TrustStore */
				KeyStore trusted = KeyStore.getInstance("BKS");
				// The stream is closed in the finally below even when load throws.
				InputStream in = context.getResources().openRawResource(R.raw.trustedservers);
				try {
				    trusted.load(in, "TRUSTSTORE_PASSWORD_PLACEHOLDER".toCharArray());
				} finally {
				    in.close();
				}
				
				try {
					/** Loading custom TrustManager */
					TrustManagerFactory defaulttmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());  
					// A null KeyStore makes this factory use the platform's installed CA
					// certificates.
					defaulttmf.init((KeyStore)null);  
					  
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());  
					// This second factory trusts only the certificates read from the bundled
					// store.
					tmf.init(trusted);
					
					/** Init TrustManager for HTTPS SSL */
					TrustManager tm = new CustomTrustManager(defaulttmf.getTrustManagers(), tmf.getTrustManagers());
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, new TrustManager[] {tm}, new SecureRandom());
					// Applies to every HttpsURLConnection opened afterwards in the process that
					// does not set its own factory.
					HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				} catch (Exception e) {
					Log.e("SMART_LIB", "Error in InitObrorixHttps", e);
				}
			} catch (Exception e) {
				Log.e("SMART_LIB", "Error in InitObrorixHttps", e);
			} finally {
				initialized = true;
			}
		}
	}
	
	/**
	 * Despite its name, certificates and host names are still checked: the trust manager below asks
	 * the platform's trust store, and the host name verifier the one that was the default.
	 */
	public static void trustAllCertificates() {
		// Captured before being replaced, so the new verifier delegates to the previous default
		// rather than to itself.
		final HostnameVerifier defaultHv = HttpsURLConnection.getDefaultHostnameVerifier();
		TrustManager[] trustAllCerts = new TrustManager[] { 
				new X509TrustManager() {
					// Builds a fresh platform trust manager on every check and takes the first one
					// returned. Setup failures are rethrown as CertificateException, so the chain
					// is rejected.
					private X509TrustManager platform() throws CertificateException {
						try {
							TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
							tmf.init((KeyStore) null);
							return (X509TrustManager) tmf.getTrustManagers()[0];
						} catch (GeneralSecurityException e) {
							throw new CertificateException(e);
						}
					}
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {  
						platform().checkClientTrusted(certs, authType);
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {  
						platform().checkServerTrusted(certs, authType);
					}
				} 
			}; 

		try {
			SSLContext sc = SSLContext.getInstance("SSL"); 
			sc.init(null, trustAllCerts, new java.security.SecureRandom()); 
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		HostnameVerifier myHv = new HostnameVerifier() { 
			public boolean verify(String hostName, SSLSession session) {  
				return defaultHv.verify(hostName, session);  
			}  
		}; 
		HttpsURLConnection.setDefaultHostnameVerifier(myHv);
	}
	
	/**
	 * Checks a chain against the platform manager first and asks the bundled one only when the
	 * platform rejects it. On failure the caller sees the bundled manager's exception.
	 */
	private static class CustomTrustManager implements X509TrustManager {
		
		private X509TrustManager defaultManager;
		private X509TrustManager obrorixManager;
		private X509Certificate[] certificates = null;
		
		public CustomTrustManager(TrustManager[] defaultManagers, TrustManager[] obrorixManagers) { 
			super(); 
			// If several X509 managers are returned, the last one is kept.
			for (TrustManager tm : defaultManagers) { 
				if (tm instanceof X509TrustManager) {  
					defaultManager = (X509TrustManager) tm;  
				}  
			}  
			for (TrustManager tm : obrorixManagers) { 
				if (tm instanceof X509TrustManager) {  
					obrorixManager = (X509TrustManager) tm;  
				}  
			}
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				defaultManager.checkClientTrusted(chain, authType);
			} catch (CertificateException ce) {
				obrorixManager.checkClientTrusted(chain, authType);
			}
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				defaultManager.checkServerTrusted(chain, authType);
			} catch (CertificateException ce) {
				obrorixManager.checkServerTrusted(chain, authType);
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() { 
			// Computed on the first call and cached. For example, 150 platform issuers and 2
			// bundled ones give a 152-entry array, with the bundled ones at indices 150 and 151.
			if(certificates == null) {
				X509Certificate[] defaultTM = defaultManager.getAcceptedIssuers();
				X509Certificate[] obrorixTM = obrorixManager.getAcceptedIssuers();
				
				certificates = new X509Certificate[defaultTM.length + obrorixTM.length];
				
				System.arraycopy(defaultTM, 0, certificates, 0, defaultTM.length);
				System.arraycopy(obrorixTM, 0, certificates, defaultTM.length, obrorixTM.length);
			}
			return certificates;  
		}  
	}

}

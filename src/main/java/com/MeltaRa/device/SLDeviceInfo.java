/*
 * Builds one process-wide map of string device attributes, such as build fields, screen size,
 * locale, SIM and network operator, Wi-Fi state, time zone, an account e-mail and the Android ID.
 * The map is filled once, when getInstance first receives a non-null Context, by init running each
 * collector in turn. Every collector writes into the shared values map and mostly skips a key when
 * its value is null or empty. Callers read a copy through getInfoTable, and onUpdatedAdvertisingId
 * adds two more keys whenever the listener is called.
 */
package com.MeltaRa.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class SLDeviceInfo implements PlayServicesManager.SLPlayServicesListener
{
	public static final String SL_CURRENT_CARRIER_NAME		= "sl_current_carrier_name";
	
	/**
	 * Created lazily by the first getInstance call, whether or not that call passes a Context.
	 */
	private static SLDeviceInfo INSTANCE			= null;
    /**
     * Keyed by the SL_* constants; a key is present only when its collector produced a value, so
     * callers must treat every key as optional.
     */
    private HashMap<String, String> values 			= null;
	/**
	 * Stays null until a non-null Context arrives; while it is null, init has not run and the map
	 * holds no device data.
	 */
	private Context mContext						= null;

	private static final String SL_OS_VERSION = "sl_os_version";
	private static final String SL_MANUFACTURER = "sl_manufacturer";
	private static final String SL_USER_AGENT = "User-Agent";
	private static final String SL_BUILD_TYPE = "sl_build_type";
	private static final String SL_SCREEN_WIDTH = "sl_screen_width";
	private static final String SL_SCREEN_HEIGHT = "sl_screen_height";
	private static final String SL_MODEL = "sl_model";
	private static final String SL_DEVICE_NAME = "sl_device_name";
	private static final String SL_CURRENT_IMSI_MNC = "sl_current_imsi_mnc";
	private static final String SL_CURRENT_IMSI_MCC = "sl_current_imsi_mcc";
	private static final String SL_STATIC_IMSI_MNC = "sl_static_imsi_mnc";
	private static final String SL_STATIC_IMSI_MCC = "sl_static_imsi_mcc";
	private static final String SL_NETWORK_TYPE = "sl_network_type";
	private static final String SL_WIFI_ENABLE = "sl_wifi_enable";
	private static final String SL_TIME_ZONE = "sl_time_zone";
	private static final String SL_EMAIL_ADDRESS = "sl_email_address";
	private static final String SL_ANDROID_ID = "sl_android_id";
	private static final String SL_GOOGLE_ADVERTISING_ID = "sl_google_advertising_id";
	private static final String SL_GOOGLE_ADVERTISING_ID_OPT_OUT = "sl_google_advertising_id_opt_out";
	private static final String SL_SYSTEM_LOCALE_COUNTRY = "sl_system_locale_country";
	private static final String SL_SYSTEM_LOCALE_LANGUAGE = "sl_system_locale_language";


	private SLDeviceInfo() 
	{
		values = new HashMap<String, String>();
	}

	/**
	 * A call with a null context still returns the instance but leaves the table empty; a later
	 * call with a real context then fills it. For example, getInstance(null) followed by
	 * getInstance(ctx) collects data on the second call only.
	 */
	public static SLDeviceInfo getInstance(Context context) 
	{
		if (INSTANCE == null) 
		{
			INSTANCE = new SLDeviceInfo();
		}

		if (INSTANCE.mContext == null && context != null)
		{
			// The application context, so the process-wide instance keeps no activity alive.
			INSTANCE.mContext = context.getApplicationContext();
			// Runs only once per process, because mContext stays set afterwards and the check
			// above then fails.
			INSTANCE.init();
		}

		return INSTANCE;
	}

	public Map<String, String> getInfoTable() 
	{
		// Returns a snapshot copy, so callers cannot change the shared map, and keys added later
		// by onUpdatedAdvertisingId do not appear in a copy taken earlier.
		return new HashMap<String, String>(values);
	}

	private void init() 
	{
		// Every collector except initLocale catches its own exceptions, so a failing one leaves
		// out only its own keys and the later collectors still run.
		initUserAgentString();
		initScreenParameter();
		initOSInfo();
		initLocale();
		initSIMInfo();
		initWifiStatus();
		initTimeZone();
		initEmailAccount();
		initAndroidID();
	}

	private void initUserAgentString() 
	{
		String uaStr = "";

		try  
		{
	        // A WebView is created only to read the default user agent; if creation fails, uaStr
	        // stays empty and the check below skips the put.
	        uaStr = new WebView(mContext).getSettings().getUserAgentString();
	    } catch(Exception aExecpt) {
	        // Header is empty
	    }

		if (uaStr != null && uaStr.length() > 0)
		{
			values.put(SL_USER_AGENT, uaStr);
		}
	}

	private void initScreenParameter() 
	{
		try 
		{
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        // Sizes come from the default display in pixels and are stored as decimal strings.
	        values.put(SL_SCREEN_WIDTH, Integer.toString(display.getWidth()));
	        values.put(SL_SCREEN_HEIGHT, Integer.toString(display.getHeight()));
		} catch (Exception e) {
		}

	}

	private void initOSInfo() 
	{		
		try 
		{
			if (Build.DEVICE != null && Build.DEVICE.length() > 0)
			{
				values.put(SL_DEVICE_NAME, Build.DEVICE);
			}

			if (Build.MODEL != null && Build.MODEL.length() > 0)
			{
				values.put(SL_MODEL, Build.MODEL);
			}

			if (Build.TYPE != null && Build.TYPE.length() > 0)
			{
				values.put(SL_BUILD_TYPE, Build.TYPE);
			}

			if (Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.length() > 0)
			{
				values.put(SL_OS_VERSION, Build.VERSION.RELEASE);
			}

			{
				 // MANUFACTURER is read by reflection; if the lookup throws, the catch ends the
				 // method, but the keys stored above are kept because this step runs last.
				 String manufacturer = (String) Build.class.getField("MANUFACTURER").get(null);

				 if (manufacturer != null && manufacturer.length() > 0)
				 {
					 values.put(SL_MANUFACTURER, manufacturer);
				 }
			}
		} catch (Exception e) {
		}
	}

	private void initLocale()
	{
        // The values come from the JVM default Locale, not from the context; the mContext check
        // only gates the step, and this method has no catch of its own.
        if (mContext != null)
        {
        	{
	    		String loc = java.util.Locale.getDefault().getCountry();
	    		if (loc != null && loc.length() > 0)
	    		{
	    			values.put(SL_SYSTEM_LOCALE_COUNTRY, loc);
	    		}
        	}

        	{
	    		String langStr = java.util.Locale.getDefault().getLanguage();
	    		if (langStr != null && langStr.length() > 0)
	    		{
	    			values.put(SL_SYSTEM_LOCALE_LANGUAGE, langStr);
	    		}
        	}
        }
    }	

	private void initSIMInfo() 
	{
		// get info from sim card
		try 
		{
			TelephonyManager mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			{
				String carrier = mTelMgr.getNetworkOperatorName();

				if (carrier != null && carrier.length() > 0)
				{
					values.put(SL_CURRENT_CARRIER_NAME, carrier);
				}
			}

			{
			    String mcc_mnc = mTelMgr.getNetworkOperator();

			    // The operator string is the 3-digit MCC followed by the MNC, so "12345" gives MCC
			    // "123" and MNC "45", while a 6-digit string gives a 3-digit MNC; strings shorter
			    // than 5 characters are skipped.
			    if (mcc_mnc != null && mcc_mnc.length() >= 5)
			    {
					String mcc = mcc_mnc.substring(0, 3);
					String mnc = mcc_mnc.substring(3);
		
					values.put(SL_CURRENT_IMSI_MCC, mcc);
					values.put(SL_CURRENT_IMSI_MNC, mnc);
		    	}
			}

			{
		    	// The same split is applied to the SIM's operator and stored under the STATIC
		    	// keys, while the serving network above goes under the CURRENT keys.
		    	String sim_mcc_mnc = mTelMgr.getSimOperator();

		    	if (sim_mcc_mnc != null && sim_mcc_mnc.length() >= 5)
				{
					String sim_mcc = sim_mcc_mnc.substring(0, 3);
					String sim_mnc = sim_mcc_mnc.substring(3);

					values.put(SL_STATIC_IMSI_MCC, sim_mcc);
					values.put(SL_STATIC_IMSI_MNC, sim_mnc);
				}
			}

			{	
				// Only GPRS, EDGE and UMTS map to names; any other type becomes "", so no network
				// type key is stored.
				String netType = convertNetTypeToStr(mTelMgr.getNetworkType());
		
				if (netType != null && netType.length() > 0)
				{
					values.put(SL_NETWORK_TYPE, netType);
				}
			}
		} 
		catch (Exception e) 
		{
		}
	}

	private String convertNetTypeToStr(int id)
	{
		String type = "";

		switch (id) 
		{
		    case TelephonyManager.NETWORK_TYPE_GPRS:
		        type = "GPRS";
		        break;	
		    case TelephonyManager.NETWORK_TYPE_EDGE:
		        type = "EDGE";
		        break;
		    case TelephonyManager.NETWORK_TYPE_UMTS:
		        type = "UMTS";
		        break;
		    default:
		            type = "";
		            break;
		}	
	
		return type;
	} 

	private void initWifiStatus() 
	{
		try 
		{
		    ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // If there is no Wi-Fi NetworkInfo, the call on mWifi throws and the catch leaves the
		    // key out; otherwise "true" or "false" is stored.
		    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    
			values.put(SL_WIFI_ENABLE, Boolean.toString(mWifi.isConnected()));
		}
		catch (Exception e) 
		{
		}
	}

	private void initTimeZone() 
	{
		try 
		{
		    TimeZone tz = TimeZone.getDefault();
			values.put(SL_TIME_ZONE, tz.getID());
		}
		catch (Exception e) 
		{
		}
	}

	// looks up the accounts through reflection and keeps the first name that looks like an e-mail address
	@SuppressWarnings("unchecked")
	private void initEmailAccount() 
	{
		try 
		{
		    Class accmgr =Class.forName("android.accounts.AccountManager");
		    Class acc =Class.forName("android.accounts.Account");

		    if (accmgr != null)
		    {
			    Method acm_get = accmgr.getMethod("get", Context.class);
			    Method acm_getaccounts = accmgr.getMethod("getAccounts");
		    
			    if (acm_get != null && acm_getaccounts != null)
			    {
				    // The static get(Context) is invoked with the class as an ignored receiver to
				    // obtain the AccountManager, and then getAccounts is called on it with no
				    // arguments.
				    Object [] accountObject = (Object [])acm_getaccounts.invoke(acm_get.invoke(accmgr,mContext), (Object[]) null);
			    
				    if (accountObject != null)
				    {
				    	// Accounts are scanned in the order returned, and the return below keeps
				    	// only the first name that contains "@".
				    	for (int i = 0; i < Array.getLength(accountObject); i++)
				    	{
				    		// An account with a null name makes contains throw, which ends the
				    		// scan through the outer catch.
				    		String email = (String) acc.getField("name").get(accountObject[i]);
				    		if (email.contains("@"))
				    		{
				    	        values.put(SL_EMAIL_ADDRESS, email);
				    	        return;
				    		}
						}
				    }
			    }
		    }
		}
		catch (Exception e) 
		{
		}
	}

	private void initAndroidID() 
	{
		try 
		{
	        String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	        
	        // Only null is skipped here, so an empty ID string would still be stored.
	        if (android_id != null)
	        {
	        	values.put(SL_ANDROID_ID, android_id);
	        }
		}
		catch (Exception e) 
		{
		}
	}

	@Override
	public void onUpdatedAdvertisingId(String advertisingId, boolean isLimitAdTrackingEnabled)
	{
		// Can be called at any time after registration and overwrites earlier values; the ""
		// concatenation stores a null advertisingId as the text "null".
		Log.i("PLAY", "onUpdatedAdvertisingId");
		
		values.put(SL_GOOGLE_ADVERTISING_ID, "" + advertisingId);
		values.put(SL_GOOGLE_ADVERTISING_ID_OPT_OUT, "" + isLimitAdTrackingEnabled);
		
		Log.i("PLAY", "advertisingId: " + advertisingId);
		Log.i("PLAY", "isLimitAdTrackingEnabled: " + isLimitAdTrackingEnabled);
	}

} // class

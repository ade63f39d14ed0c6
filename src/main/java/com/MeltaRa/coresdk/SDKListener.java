/*
 * Callback for license activation updates, reporting one of three result codes with a message.
 */
package com.MeltaRa.coresdk;

public interface SDKListener {
		
		public static final int SB_CORE_SUCCESS = 0;
		public static final int SB_CORE_EFAILED= 1;
		public static final int SB_CORE_ACTIVATE_SENT= 2;
		
		
		public void licenseAcvationUpdate(int result, String msg);
}

/*
 * Discovers Wi-Fi Direct printers and reports them to an LWPrintDiscoverPrinter. startDiscover
 * registers a broadcast receiver and starts peer discovery. The receiver answers peer-list changes
 * with requestPeers, which leads to onPeersAvailable, and connection changes with
 * requestConnectionInfo, which leads to onConnectionInfoAvailable. Those two callbacks share
 * mConnectedDevice and mGroupOwnerIP. A peer is passed to addPeersDevice only when it is
 * connected, is classed as a printer and the group owner IP is known, so whichever callback
 * arrives second makes the report. stopDiscover unregisters the receiver and cancels a
 * registration still pending.
 */
package com.epson.lwprint.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@TargetApi(14)
public class LWPrintDiscoverPrinterWifiDirect implements PeerListListener, ConnectionInfoListener {

	private Context mContext;
	private LWPrintDiscoverPrinter mDiscoverPrinter;

	private WifiP2pManager p2pManager;
	private Channel channel;

	/**
	 * Written only from the this-device broadcast: true while this device reports CONNECTED.
	 */
	private boolean mConnected;
	/** Set by stopDiscover, so a registration task that runs after it registers nothing. */
	private boolean mStopped;
	/**
	 * Last connected printer peer seen in a peer list; cleared when this device leaves the
	 * connected state.
	 */
	private WifiP2pDevice mConnectedDevice;
	/**
	 * Host address of the P2P group owner; the empty string means not yet known and keeps
	 * onPeersAvailable from reporting anything.
	 */
	private String mGroupOwnerIP;
	
	private final String TAG = getClass().getSimpleName();
	/**
	 * Serializes the addPeersDevice calls made from separate background tasks.
	 */
	private Object lockObject = new Object();

	/**
	 * Compared as decimal strings with the first and third dash-separated fields of a peer's
	 * primaryDeviceType in isSearchModelForWifiDirect.
	 */
	private static final int WIFIDIRECT_CATEGORY_PRINTERS = 3;
	private static final int WIFIDIRECT_SUB_CATEGORY_PRINTER = 1;

	public LWPrintDiscoverPrinterWifiDirect(Context context, LWPrintDiscoverPrinter discoverPrinter) {
		mContext = context;
		mDiscoverPrinter = discoverPrinter;

		p2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
		// The main looper is passed so listener callbacks such as onPeersAvailable run on the main
		// thread, the same thread that runs the receiver.
		channel = p2pManager.initialize(context, context.getMainLooper(), null);
		LWPrintLogger.d(TAG, "Wi-Fi P2P: initialize success");
	}

	/**
	 * Clears state from any earlier session, then registers and starts discovery on a background
	 * task, so the call returns at once.
	 */
	public void startDiscover(){
		mConnected = false;
		mConnectedDevice = null;
		mGroupOwnerIP = "";
		// Reset before the task is created, so a stopDiscover that comes after this call, even
		// before the task runs, still cancels registration.
		mStopped = false;

		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... params) {
				/** Register BroadcastReciever **/
				IntentFilter filter = new IntentFilter();
				/**
				 * Broadcast intent action indicating that Wi-Fi p2p has been
				 * enabled or disabled.
				 */
				filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

				/**
				 * Broadcast intent action indicating that the available peer list
				 * has changed.
				 */
				filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

				/**
				 * Broadcast intent action indicating that the state of Wi-Fi p2p
				 * connectivity has changed.
				 */
				filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

				/**
				 * Broadcast intent action indicating that this device details
				 * have changed.
				 */
				filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
				// Stays registered until stopDiscover unregisters it. This and stopDiscover hold the
				// same lock, so a stop that came first leaves it unregistered and discovery unstarted.
				synchronized (LWPrintDiscoverPrinterWifiDirect.this) {
					if (mStopped) {
						return null;
					}
					mContext.registerReceiver(wifiDirectReceiver, filter);
				}
				LWPrintLogger.d(TAG, "Wi-Fi P2P: registerReceiver success");
				
				/** Initiate Peer Discovery **/
				p2pManager.discoverPeers(channel, new ActionListener() {
					@Override
					public void onSuccess() {
						LWPrintLogger.d(TAG, "Wi-Fi P2P: discovery initiated");
					}

					@Override
					public void onFailure(int reason) {
						LWPrintLogger.d(TAG, "Wi-Fi P2P: discovery failed - " + reason);
					}
				});
				
				return null;
			}
		}.execute();
	}

	/**
	 * Any exception from unregisterReceiver, as when the receiver was never registered or was
	 * already removed, is swallowed, so this may be called at any time and more than once.
	 */
	public synchronized void stopDiscover(){
		mStopped = true;
		try {
			/** Unregister BroadcastReciever **/
			mContext.unregisterReceiver(wifiDirectReceiver);
			LWPrintLogger.d(TAG, "Wi-Fi P2P: unregisterReceiver success");

		} catch(Exception e){
		}
	}
	
	
	/**
	 * Leaves the current P2P group through removeGroup; success or failure is only logged.
	 */
	private void disConnectDevice(){
		if(p2pManager != null){
			p2pManager.removeGroup(channel, new ActionListener() {
                @Override
                public void onSuccess() {
                    LWPrintLogger.d(TAG, "Wi-Fi P2P: disconnect success");
                }

                @Override
                public void onFailure(int reason) {
                    LWPrintLogger.d(TAG, "Wi-Fi P2P: disconnect failed - " + reason);
                }
            });
		}
	}

	private final BroadcastReceiver wifiDirectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				// A missing extra reads as -1 and, like any state other than enabled, is logged as
				// disabled.
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					LWPrintLogger.d(TAG, "Wi-Fi P2P: state changed - enabled");
				} else {
					LWPrintLogger.d(TAG, "Wi-Fi P2P: state changed - disabled");
				}
			}

			/**
			 *  Get peer list
			 */
			else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				// Ask for an updated list of peers.
				if(p2pManager != null){
					// This object is the PeerListListener, so the answer arrives in
					// onPeersAvailable.
					p2pManager.requestPeers(channel, LWPrintDiscoverPrinterWifiDirect.this);
					LWPrintLogger.d(TAG, "Wi-Fi P2P: peers changed");
				}
			}

			/**
			 * Get group IP
			 */
			else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				// Check to see if the device has any Wi-Fi direct connections.
				if(p2pManager != null){
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
					if (networkInfo.isConnected()) {// Is Wi-Fi Direct connected.
						LWPrintLogger.d(TAG, "Wi-Fi P2P: connection changed - connected");
						// Connection info is requested only while connected; the answer arrives in
						// onConnectionInfoAvailable, which supplies the group owner IP.
						p2pManager.requestConnectionInfo(channel, LWPrintDiscoverPrinterWifiDirect.this);
					} else {
						LWPrintLogger.d(TAG, "Wi-Fi P2P: connection changed - disconnected");
					}
				}
			}

			/**
			 *  Track this device's connection state
			 */
			else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				String status = getDeviceStatus(device.status);
				LWPrintLogger.d(TAG, "Wi-Fi P2P: this device changed - " + status);
				// Leaving CONNECTED clears the device and the IP, so nothing is reported again
				// until new connection info arrives.
				if(device.status == WifiP2pDevice.CONNECTED){
					mConnected = true;
				}
				else {
					mConnected = false;
					mConnectedDevice = null;
					mGroupOwnerIP = "";
				}
			}
		}
	};


	/**
	 * Get peer list
	 */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		// Copies the platform's device collection into a local list for indexed iteration.
		List<WifiP2pDevice> peerList = new ArrayList<WifiP2pDevice>();
		peerList.clear();
		peerList.addAll(peers.getDeviceList());
		LWPrintLogger.d(TAG, "Wi-Fi P2P: found devices=" + peerList.size());

		for (int i = 0; i < peerList.size(); i++) {
			final WifiP2pDevice device = peerList.get(i);
			LWPrintLogger.d(TAG, "Wi-Fi P2P: found device[" + i + "]"
					+ " - Device=" + device.deviceName
					+ ", deviceAddress=" + device.deviceAddress
					+ ", primary type=" + device.primaryDeviceType
					+ ", status=" + getDeviceStatus(device.status));

			// Check peer if connected
			if(device.status == WifiP2pDevice.CONNECTED
					&&!"".equals(mGroupOwnerIP)
					&&isSearchModelForWifiDirect(device)){
				
				// Reached only for a connected printer peer once the group owner IP is known; the
				// device is kept so a later onConnectionInfoAvailable can report it again.
				mConnectedDevice = device;
				if (mDiscoverPrinter != null) {
					new AsyncTask<Object, Object, Object>() {
						@Override
						protected Object doInBackground(Object... params) {
							// device is a final copy, but mGroupOwnerIP is read when the task
							// runs, not when it was created.
							synchronized (lockObject) {
								mDiscoverPrinter.addPeersDevice(
										device.deviceName, 
										mGroupOwnerIP, 
										device.deviceAddress,
										device.primaryDeviceType,
										device.status);
							}
							return null;
						}
					}.execute();
				}
			}
		}
	}

	/**
	 * For example, "3-abc-1" splits into "3", "abc" and "1" and matches. "3-abc-2" fails on the
	 * third field, and "3-abc" has too few fields. The second field is never checked, and a null
	 * or empty type yields an empty array and false.
	 */
	private boolean isSearchModelForWifiDirect(WifiP2pDevice device){
		boolean ret = false;

		String primaryDeviceType = device.primaryDeviceType;
		String[] arrayData = split(primaryDeviceType, "-");
		if(arrayData != null && arrayData.length >= 3){
			String category = arrayData[0];
			String subCategory = arrayData[2];
			
			String categoryId = String.valueOf(WIFIDIRECT_CATEGORY_PRINTERS);
			String subCategoryId = String.valueOf(WIFIDIRECT_SUB_CATEGORY_PRINTER);
			
			if(categoryId.equals(category) && subCategoryId.equals(subCategory)){
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * The separator is a regular expression; "-" has no special meaning there, so the split is on
	 * literal dashes. An empty value or separator gives an empty array, not null.
	 */
	private String[] split(String value,String regex){
		String[] values = new String[]{};

		if(!TextUtils.isEmpty(value) && !TextUtils.isEmpty(regex)){
			values = value.split(regex);
		}
		return values;
	}

	/**
	 * Get group IP
	 */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		InetAddress groupOwnerAddress = info.groupOwnerAddress;
		// Stored before the check below, so a later onPeersAvailable can report a connected
		// printer even when none has been seen yet.
		mGroupOwnerIP = groupOwnerAddress.getHostAddress();
		LWPrintLogger.d(TAG, "Wi-Fi P2P: Group Owner IP=" + mGroupOwnerIP + ", Group Owner=" + info.isGroupOwner);

		// Reports at once only if a printer peer was already kept from a peer list; otherwise the
		// report waits for the next onPeersAvailable.
		if(mConnectedDevice != null
				&& isSearchModelForWifiDirect(mConnectedDevice)
				&& mDiscoverPrinter != null){
			// Captured here: the receiver may clear mConnectedDevice on the main thread before the
			// task runs.
			final WifiP2pDevice device = mConnectedDevice;
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					synchronized (lockObject) {
						mDiscoverPrinter.addPeersDevice(
								device.deviceName, 
								mGroupOwnerIP, 
								device.deviceAddress,
								device.primaryDeviceType,
								device.status);
					}
					return null;
				}
			}.execute();
		}
	}

	/**
	 * Maps a WifiP2pDevice status code to a log label; any other code gives "Unknown".
	 */
	private String getDeviceStatus(int deviceStatus) {
		String ret = "";
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			ret = "Available";
			break;
		case WifiP2pDevice.INVITED:
			ret = "Invited";
			break;
		case WifiP2pDevice.CONNECTED:
			ret = "Connected";
			break;
		case WifiP2pDevice.FAILED:
			ret = "Failed";
			break;
		case WifiP2pDevice.UNAVAILABLE:
			ret = "Unavailable";
			break;
		default:
			ret = "Unknown";
			break;
		}

		return ret;
	}
}

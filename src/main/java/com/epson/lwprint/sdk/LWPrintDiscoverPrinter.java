/*
 * Finds printers over Wi-Fi (DNS-SD), Wi-Fi Direct and Bluetooth, and reports each one to a single
 * LWPrintDiscoverPrinterCallback as a map of PRINTER_INFO_* keys to strings. startDiscover first
 * acquires a Wi-Fi multicast lock. It then uses background AsyncTasks to register DNS-SD listeners
 * for the configured service types, start Wi-Fi Direct peer discovery, and list bonded Bluetooth
 * devices before running a Bluetooth scan. Candidates are checked against the model list before
 * onFindPrinter is called, and every callback runs under lockObject. A timer restarts only the
 * DNS-SD side every ten seconds while no resolved service has been reported. stopDiscover sets a
 * shared stop flag that the timer and tasks check, waits for any running restart, and tears
 * everything down.
 */
package com.epson.lwprint.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.epson.lwprint.sdk.nsd.NsdManager;
import com.epson.lwprint.sdk.nsd.service.ServiceEvent;
import com.epson.lwprint.sdk.nsd.service.ServiceListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State is touched from the caller's thread, AsyncTask threads, the timer thread, the broadcast
 * receiver and DNS-SD listener callbacks; of the instance fields only mRestarting and
 * mStopDiscover are volatile.
 */
public class LWPrintDiscoverPrinter {

	/** product=product name */
	public static final String PRINTER_INFO_PRODUCT		= "product";

	/** name=Bonjour Service Name of printer */
	public static final String PRINTER_INFO_NAME		= "name";

	/** usbmdl=product model name */
	public static final String PRINTER_INFO_USBMDL		= "usbmdl";

	/** host=ip address, "" for Bluetooth */
	public static final String PRINTER_INFO_HOST		= "host";

	/** port=port number, "" for Bluetooth */
	public static final String PRINTER_INFO_PORT		= "port";

	/** type=service type */
	public static final String PRINTER_INFO_TYPE		= "type";

	/** domain=local domain of printer */
	public static final String PRINTER_INFO_DOMAIN		= "domain";

	/** serial number: if Bluetooth, the address of Bluetooth */
	public static final String PRINTER_INFO_SERIAL_NUMBER= "Serial Number";

	/** Bluetooth device class */
	public static final String PRINTER_INFO_DEVICE_CLASS = "Device Class";

	/**
	 * Device status holds the Wi-Fi Direct peer status number as a decimal string; it is left ""
	 * for Bluetooth and DNS-SD results.
	 */
	public static final String PRINTER_INFO_DEVICE_STATUS= "Device Status";

	/////////////////////////////////////////////////////////////////////////////////////////////////

	private Context _context;
	/**
	 * Model names a printer must report to be passed to the callback; a null array would let
	 * isSearchModel accept any name. Both constructors fill it, falling back to the
	 * product-information list when no models are given.
	 */
	private String _models[] = null;
	/**
	 * Transports to search. startDiscover and startDiscoverWifi call contains on it, so it must be
	 * non-null before startDiscover; ConnectionTypeAll enables both the network and Bluetooth
	 * paths.
	 */
	private EnumSet<LWPrintDiscoverConnectionType> _connectionType = null;

	public LWPrintDiscoverPrinter() {
		LWPrintProductInformation prodInfo = new LWPrintProductInformation();
		_models = prodInfo.getBonjourSupportModels();
		_connectionType = EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeAll);
	}

	/**
	 * A null or empty types list leaves types null, and then no DNS-SD service listener is ever
	 * registered. A null or empty models list falls back to the built-in supported-model list.
	 */
	public LWPrintDiscoverPrinter(List<String> types, List<String> models, EnumSet<LWPrintDiscoverConnectionType> connectionType) {
		if (types != null && types.size() > 0) {
			this.types = types.toArray(new String[types.size()]);
		}
		if (models != null && models.size() >0) {
			_models = models.toArray(new String[models.size()]);
		} else {
			LWPrintProductInformation prodInfo = new LWPrintProductInformation();
			_models = prodInfo.getBonjourSupportModels();
		}
		_connectionType = connectionType;
	}

	/**
	 * Uses the same defaults as the no-argument constructor (all connection types, built-in
	 * models). The service types are replaced only when the list is non-empty.
	 */
	public LWPrintDiscoverPrinter(List<String> types) {
		this();

		if (types != null && types.size() > 0) {
			this.types = types.toArray(new String[types.size()]);
		}
	}

	/**
	 * The callback is read at each discovery event and nulled by stopDiscover, so it must be set
	 * again after a stop and before the next startDiscover.
	 */
	public void setCallback(LWPrintDiscoverPrinterCallback callback) {
		listener = callback;
	}

	private final String TAG = getClass().getSimpleName();
	private LWPrintDiscoverPrinterCallback listener = null;
	/**
	 * Serializes callback delivery. Notifications come from the Bluetooth receiver, background
	 * tasks and the DNS-SD listener, and each onFindPrinter or onRemovePrinter call, with its
	 * bookkeeping, happens under this lock.
	 */
	private Object lockObject = new Object();
	private WifiManager wifi = null;

	/**
	 * Acquires a multicast lock only when none is held yet. The lock is static, so one lock is
	 * shared by every instance, and a call while it is held does nothing. wifi is assigned only
	 * when this call creates the lock.
	 */
	public void enableMulticastOnWifi(Context context) {
		if (context != null && lock == null) {
			wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				lock = wifi.createMulticastLock("Print SDK");
				lock.setReferenceCounted(true);
				lock.acquire();
			}
		}
	}

	/**
	 * Releases once and clears the static field, so the next enableMulticastOnWifi creates a fresh
	 * lock. Calling it with no lock held is a no-op.
	 */
	public void disableMulticastOnWifi() {
		if (lock != null) {
			lock.release();
			lock = null;
		}
	}

	public void startDiscover(Context context) {
		LWPrintLogger.d(TAG, "startDiscover: starting...");

		// Context
    	_context = context;

    	// Both flags are reset so that an earlier stopDiscover does not block the new run; the
    	// timer and tasks read them from other threads.
    	mRestarting = false;
    	mStopDiscover = false;

		///////////////////////////////////////////////////////////////////////////////////////////
		// Wi-Fi, Wi-Fi Direct
		///////////////////////////////////////////////////////////////////////////////////////////
    	startDiscoverWifi(true);

		///////////////////////////////////////////////////////////////////////////////////////////
		// Bluetooth
		///////////////////////////////////////////////////////////////////////////////////////////
		boolean modeBluetooth =
				_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll) ||
				_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth);
		// createAdapter runs on the caller's thread, and its result reaches the Bluetooth task
		// through isBluetoothSupported.
		if (modeBluetooth) {
			isBluetoothSupported = createAdapter();
			new DiscoverBluetoothTask().execute();
		}

		LWPrintLogger.d(TAG, "startDiscover: started");
	}

	private static final int RETRY_COUNT = 3;
	private static WifiManager.MulticastLock lock = null;
	private Timer timer = null;
	/**
	 * The restart timer first fires 10 s after start and then every 10 s. RESTART_TIMEOUT caps how
	 * long stopDiscover waits for a running restart, also 10 s.
	 */
	private static final int TIMER_DELAY  = 10000;
	private static final int TIMER_PERIOD = 10000;
	private static final int RESTART_TIMEOUT = 10000;
	private volatile boolean mRestarting;
	private volatile boolean mStopDiscover;

	private void startDiscoverWifi(boolean monitoring) {
		// Makes up to three attempts to get the lock; the loop exits as soon as both wifi and lock
		// are set.
		for(int i=0; i<RETRY_COUNT; i++) {
			enableMulticastOnWifi(_context);
			if (wifi != null && lock != null) {
				LWPrintLogger.d(TAG, "startDiscoverWifi: MulticastLock acquire success");
				break;
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////////
		// Wi-Fi, Wi-Fi Direct
		///////////////////////////////////////////////////////////////////////////////////////////
		boolean modeNetwork =
				_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll) ||
				_connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeNetwork);
		// mNotifyCount goes back to zero on every start and every restart, so the timer keeps
		// restarting until a service resolves after the latest restart.
		if (modeNetwork) {
			// start Wi-Fi, Wi-Fi Direct discover
			mNotifyCount = 0;
			// monitoring is true only when called from startDiscover. That path also starts Wi-Fi
			// Direct (through DiscoverWifiTask) and the restart timer; restarts pass false and
			// only relaunch DNS-SD.
			if (monitoring) {
				LWPrintLogger.d(TAG, "startDiscoverWifi: start discover Wi-Fi and Wi-Fi Direct");
				new DiscoverWifiTask().execute();

				// Cancelling the old timer keeps repeated startDiscover calls from stacking
				// timers.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				timer = new Timer();
				// Restart discovery while no printer has been found yet
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer's thread. mRestarting is raised before the restart so
						// stopDiscover can wait for it; it is lowered by DiscoverBonjourTask or by
						// one of the stop checks.
						if (!mStopDiscover && mNotifyCount == 0) {
							mRestarting = true;
							restartDiscoverWifi();
						}
					}
				};
				// Example: started at t=0 with nothing resolved, restarts happen at t=10 s, 20 s,
				// 30 s and so on. Once serviceResolved raises mNotifyCount, later ticks do
				// nothing, but the timer keeps running until stopDiscover cancels it.
				timer.schedule(task, TIMER_DELAY, TIMER_PERIOD);
			} else {
				// A stop arrived while the restart was in progress, so mRestarting is cleared here
				// because no DiscoverBonjourTask will run to clear it.
				if (mStopDiscover) {
					mRestarting = false;
				} else {
					LWPrintLogger.d(TAG, "startDiscoverWifi: start discover Bonjour");
					new DiscoverBonjourTask().execute();
				}
			}
		}
	}

	/**
	 * Runs on the timer thread. closeNsdManager drops the listeners and the multicast lock, then
	 * startDiscoverWifi(false) reacquires the lock and launches a new DiscoverBonjourTask.
	 */
	private void restartDiscoverWifi() {
		LWPrintLogger.d(TAG, "restartDiscoverWifi: restarting...");

		closeNsdManager();

		// A stop that landed during the close ends the restart here, so stopDiscover's wait loop
		// can exit.
		if (mStopDiscover) {
			mRestarting = false;
		} else {
			startDiscoverWifi(false);
			LWPrintLogger.d(TAG, "restartDiscoverWifi: restarted");
		}
	}

	/**
	 * Counts resolved, model-matching DNS-SD services since the last start or restart. It is
	 * incremented under lockObject and read by the timer without it.
	 */
	private int mNotifyCount;

	/**
	 * Starts the Bluetooth work after a 1 s pause. Receiver registration, the bonded-device report
	 * and the scan run on the AsyncTask thread, and any exception is logged and swallowed.
	 */
	public class DiscoverBluetoothTask extends AsyncTask<Object , Object , Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(1000);
			} catch(Exception e) {}

			try {
				if (!isBluetoothSupported) {
					LWPrintLogger.d("LWPrintDiscoverPrinter", "Bluetooth is not available");
				} else if (btAdapter != null && btAdapter.isEnabled()) {
					// Register for broadcasts when a device is discovered
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					// The same receiver is registered twice, once per action; the single
					// unregisterReceiver in stopDiscover removes both registrations.
					_context.registerReceiver(receiver, filter);

					// Register for broadcasts when discovery has finished
					IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					_context.registerReceiver(receiver, finishedFilter);

					// Bonded devices are reported first, from the adapter's list. The receiver
					// skips bonded devices, so a paired printer is not reported a second time when
					// the scan also finds it.
					getPairedDevices();
					doDiscovery();

					// start Bluetooth discover
					LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Bluetooth");
				} else {
					LWPrintLogger.d("LWPrintDiscoverPrinter", "Bluetooth is not enabled");
				}
			} catch(Exception e) {
				LWPrintLogger.w("LWPrintDiscoverPrinter", "", e);
			}

			return null;
		}
	}

	/**
	 * Builds the NsdManager on the phone's Wi-Fi address and registers serviceListener for each
	 * service type. An existing NsdManager is reused; closeNsdManager nulls it, so each restart
	 * gets a new one.
	 */
	public class DiscoverBonjourTask extends AsyncTask<Object , Object , Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
		    	WifiInfo wifiinfo = wifi.getConnectionInfo();
	    		int intaddr = wifiinfo.getIpAddress();
	    		// getIpAddress packs the IPv4 address with its first octet in the low byte, so the
	    		// shifts emit the octets in network order: 0x0100A8C0 gives C0,A8,00,01, that is
	    		// 192.168.0.1.
	    		byte[] byteaddr = new byte[] {
	    			(byte) (intaddr & 0xff),
	    			(byte) (intaddr >> 8 & 0xff),
	    			(byte) (intaddr >> 16 & 0xff),
	    			(byte) (intaddr >> 24 & 0xff)
	    		};
				InetAddress addr = InetAddress.getByAddress(byteaddr);

				// Checked after the address lookup so that a stop issued meanwhile prevents a new
				// NsdManager; mRestarting is cleared so stopDiscover's wait ends.
				if (mStopDiscover) {
					mRestarting = false;
					return null;
				}

				if (dns == null) {
					dns = new NsdManager(addr);
				}

				// start Wi-Fi discover
				LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Wi-Fi: IP address=" + Formatter.formatIpAddress(intaddr));
			} catch (Exception e) {
				LWPrintLogger.w("LWPrintDiscoverPrinter", "", e);
			}

			// If the setup above threw before an NsdManager existed, dns is null and no listeners
			// are added, but mRestarting is still cleared below.
			if (types != null) {
				for (int i=0; i<types.length; i++) {
					if (dns != null) {
						dns.addServiceListener(types[i], serviceListener);
					}
				}
			}

			LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Wi-Fi: Bonjour started");

			mRestarting = false;

			return null;
		}
	}

	/**
	 * Waits 1 s, then on API 14 and later starts peer discovery through
	 * LWPrintDiscoverPrinterWifiDirect, which is given this instance. addPeersDevice and
	 * removePeersDevice rely on the lwprint instance and the mListCache prepared here.
	 */
	public class DiscoverWifiDirectTask extends AsyncTask<Object , Object , Object> {
		@Override
		protected Object doInBackground(Object... params) {
			try {
				Thread.sleep(1000);
			} catch(Exception e) {}

			// A stop during the wait above leaves Wi-Fi Direct discovery unstarted.
			if (mStopDiscover) {
				return null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (lwprint == null) {
					lwprint = new LWPrint(_context);
				}
				// A fresh address cache per start means printers seen in an earlier session are
				// reported again.
				if (mListCache != null) {
					mListCache.clear();
					mListCache = null;
				}
				mListCache = new ArrayList<String>();

				// The manager is kept across starts until stopDiscover nulls it. If its
				// constructor throws, Wi-Fi Direct discovery is skipped for this run.
				if (mWifiDirectManager == null) {
					try {
						mWifiDirectManager = new LWPrintDiscoverPrinterWifiDirect(_context, LWPrintDiscoverPrinter.this);
					} catch(Exception e) {
						LWPrintLogger.w("LWPrintDiscoverPrinter", "", e);
						return null;
					}
				}
				mWifiDirectManager.startDiscover();

				// start Wi-Fi Direct discover
				LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Wi-Fi Direct");
			}

			return null;
		}
	}

	/**
	 * Runs the DNS-SD setup of DiscoverBonjourTask, then onPostExecute, on the main thread, chains
	 * DiscoverWifiDirectTask. Wi-Fi Direct therefore starts only after the DNS-SD listeners are in
	 * place, and only on the initial start.
	 */
	public class DiscoverWifiTask extends DiscoverBonjourTask {
		@Override
		protected void onPostExecute(Object result) {
			new DiscoverWifiDirectTask().execute();
		}
	}

	private String types[];

	/**
	 * Runs the task on the shared thread-pool executor on API 11 and later, so it can run
	 * alongside other tasks; it falls back to plain execute on older versions.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
 	private <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask) {
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

 	/**
 	 * Same as the no-argument form, passing params through to doInBackground.
 	 */
 	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
 	private <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
		if (Build.VERSION.SDK_INT >= 11) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			asyncTask.execute(params);
		}
	}

	// Bluetooth
	public static final int BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING = 0x0600;
	/**
	 * Together with the major class 0x0600, this is the pair of values isSearchModelForBluetooth
	 * requires before a device counts as a printer.
	 */
	public static final int BLUETOOTHCLASS_DEVICE_PRINTER = 0x0680;
	private BluetoothAdapter btAdapter;
	private boolean isBluetoothSupported;

	/**
	 * Returns false and leaves btAdapter null when the device has no Bluetooth adapter or the
	 * lookup throws.
	 */
	private boolean createAdapter() {
		boolean retval = false;
		try {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				retval = true;
			}
		}
		catch (Exception e2) {
			LWPrintLogger.w(TAG, "Can not get default bluetooth adapter", e2);
		}
		return retval;
	}

	/**
	 * Passes this instance to the callback. Nothing is reported when the listener is null or the
	 * device fails isSearchModelForBluetooth.
	 */
	private void getPairedDevices() {
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		if (pairedDevices.size() > 0 ) {
			for (BluetoothDevice device : pairedDevices) {
				LWPrintLogger.d(TAG, "Bluetooth Bonded Devices: Device name="+device.getName()+", MAC address="+device.getAddress() +
						", Device Class="+getBTDeviceClass(device.getBluetoothClass().getDeviceClass()));
				if (listener != null) {
					if (isSearchModelForBluetooth(device)) {
						Map<String, String> printerConfig = makePrinterInfoFromBluetoothDevice(device);
						synchronized (lockObject) {
							listener.onFindPrinter(this, printerConfig);
						}
					}
				}
			}
		}
	}

	/**
	 * Both class checks must pass, and the device name must equal one of the models exactly,
	 * through isSearchModel.
	 */
	private boolean isSearchModelForBluetooth(BluetoothDevice device) {
		boolean ret = false;
		int majorDeviceClassBt = device.getBluetoothClass().getMajorDeviceClass();
		int deviceClassBt = device.getBluetoothClass().getDeviceClass();
		String modelName = device.getName(); 
		if (majorDeviceClassBt == BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING &&
			deviceClassBt == BLUETOOTHCLASS_DEVICE_PRINTER) {
			if (isSearchModel(modelName)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The Bluetooth address is used as the serial number, and host and port are empty. The device
	 * name fills both name and product; name falls back to "Unknown" when it is null, while
	 * product stays null.
	 */
	private Map<String, String> makePrinterInfoFromBluetoothDevice(BluetoothDevice device) {
		Map<String, String> printerInfo = new HashMap<String, String>();
		printerInfo.put(PRINTER_INFO_NAME, device.getName() == null ? "Unknown" : device.getName());
		printerInfo.put(PRINTER_INFO_DOMAIN, "local.");
		printerInfo.put(PRINTER_INFO_TYPE, "_pdl-datastream._bluetooth.");
		printerInfo.put(PRINTER_INFO_USBMDL, "LW-600P"); // FIXME
		printerInfo.put(PRINTER_INFO_PRODUCT, device.getName());
		printerInfo.put(PRINTER_INFO_HOST, "");
		printerInfo.put(PRINTER_INFO_PORT, "");
		printerInfo.put(PRINTER_INFO_SERIAL_NUMBER, device.getAddress());
		printerInfo.put(PRINTER_INFO_DEVICE_CLASS, getBTDeviceClass(device.getBluetoothClass().getDeviceClass()));
		printerInfo.put(PRINTER_INFO_DEVICE_STATUS, "");
		return printerInfo;
	}

	/**
	 * Maps a BluetoothClass device code to its constant name for logs and the DEVICE_CLASS field;
	 * 0x0680 yields "PRINTER" and any unlisted code yields "UNKNOWN".
	 */
	private String getBTDeviceClass(int device) {
		String retValue;
		switch (device) {
		case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
			retValue = "COMPUTER_UNCATEGORIZED";
			break;
		case BluetoothClass.Device.COMPUTER_DESKTOP:
			retValue = "COMPUTER_DESKTOP";
			break;
		case BluetoothClass.Device.COMPUTER_SERVER:
			retValue = "COMPUTER_SERVER";
			break;
		case BluetoothClass.Device.COMPUTER_LAPTOP:
			retValue = "COMPUTER_LAPTOP";
			break;
		case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
			retValue = "COMPUTER_HANDHELD_PC_PDA";
			break;
		case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
			retValue = "COMPUTER_PALM_SIZE_PC_PDA";
			break;
		case BluetoothClass.Device.COMPUTER_WEARABLE:
			retValue = "COMPUTER_WEARABLE";
			break;
		case BluetoothClass.Device.PHONE_UNCATEGORIZED:
			retValue = "PHONE_UNCATEGORIZED";
			break;
		case BluetoothClass.Device.PHONE_CELLULAR:
			retValue = "PHONE_CELLULAR";
			break;
		case BluetoothClass.Device.PHONE_CORDLESS:
			retValue = "PHONE_CORDLESS";
			break;
		case BluetoothClass.Device.PHONE_SMART:
			retValue = "PHONE_SMART";
			break;
		case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
			retValue = "PHONE_MODEM_OR_GATEWAY";
			break;
		case BluetoothClass.Device.PHONE_ISDN:
			retValue = "PHONE_ISDN";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
			retValue = "AUDIO_VIDEO_UNCATEGORIZED";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
			retValue = "AUDIO_VIDEO_WEARABLE_HEADSET";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
			retValue = "AUDIO_VIDEO_HANDSFREE";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
			retValue = "AUDIO_VIDEO_MICROPHONE";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
			retValue = "AUDIO_VIDEO_LOUDSPEAKER";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
			retValue = "AUDIO_VIDEO_HEADPHONES";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
			retValue = "AUDIO_VIDEO_PORTABLE_AUDIO";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
			retValue = "AUDIO_VIDEO_CAR_AUDIO";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
			retValue = "AUDIO_VIDEO_SET_TOP_BOX";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
			retValue = "AUDIO_VIDEO_HIFI_AUDIO";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VCR:
			retValue = "AUDIO_VIDEO_VCR";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
			retValue = "AUDIO_VIDEO_VIDEO_CAMERA";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
			retValue = "AUDIO_VIDEO_CAMCORDER";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
			retValue = "AUDIO_VIDEO_VIDEO_MONITOR";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
			retValue = "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
			retValue = "AUDIO_VIDEO_VIDEO_CONFERENCING";
			break;
		case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
			retValue = "AUDIO_VIDEO_VIDEO_GAMING_TOY";
			break;
		case BLUETOOTHCLASS_DEVICE_PRINTER:
			retValue = "PRINTER";
			break;
		case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
		    retValue = "WEARABLE_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
		    retValue = "WEARABLE_WRIST_WATCH";
		    break;
		case BluetoothClass.Device.WEARABLE_PAGER:
		    retValue = "WEARABLE_PAGER";
		    break;
		case BluetoothClass.Device.WEARABLE_JACKET:
		    retValue = "WEARABLE_JACKET";
		    break;
		case BluetoothClass.Device.WEARABLE_HELMET:
		    retValue = "WEARABLE_HELMET";
		    break;
		case BluetoothClass.Device.WEARABLE_GLASSES:
		    retValue = "WEARABLE_GLASSES";
		    break;
		case BluetoothClass.Device.TOY_UNCATEGORIZED:
		    retValue = "TOY_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.TOY_ROBOT:
		    retValue = "TOY_ROBOT";
		    break;
		case BluetoothClass.Device.TOY_VEHICLE:
		    retValue = "TOY_VEHICLE";
		    break;
		case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
		    retValue = "TOY_DOLL_ACTION_FIGURE";
		    break;
		case BluetoothClass.Device.TOY_CONTROLLER:
		    retValue = "TOY_CONTROLLER";
		    break;
		case BluetoothClass.Device.TOY_GAME:
		    retValue = "TOY_GAME";
		    break;
		case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
		    retValue = "HEALTH_UNCATEGORIZED";
		    break;
		case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
		    retValue = "HEALTH_BLOOD_PRESSURE";
		    break;
		case BluetoothClass.Device.HEALTH_THERMOMETER:
		    retValue = "HEALTH_THERMOMETER";
		    break;
		case BluetoothClass.Device.HEALTH_WEIGHING:
		    retValue = "HEALTH_WEIGHING";
		    break;
		case BluetoothClass.Device.HEALTH_GLUCOSE:
		    retValue = "HEALTH_GLUCOSE";
		    break;
		case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
		    retValue = "HEALTH_PULSE_OXIMETER";
		    break;
		case BluetoothClass.Device.HEALTH_PULSE_RATE:
		    retValue = "HEALTH_PULSE_RATE";
		    break;
		case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
		    retValue = "HEALTH_DATA_DISPLAY";
		    break;
		default:
			retValue = "UNKNOWN";
			break;
		}
		return retValue;
	}

	/**
	 * A running scan is cancelled first so that startDiscovery begins a new inquiry; results
	 * arrive as ACTION_FOUND broadcasts at the receiver.
	 */
	private void doDiscovery() {
	    // If we're already discovering, stop it
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}

        // Request discover from BluetoothAdapter
		btAdapter.startDiscovery();
	}

	/**
	 * This is a substring match, not equality: a model name matches when it occurs inside any
	 * entry. With an entry "AB-100", both "AB-100" and "AB" match. Null or empty names never
	 * match.
	 */
	private boolean isSearchModelForWifiDirect(String modelName) {
		boolean ret = false;
		if (!TextUtils.isEmpty(modelName)) {
			for (int i=0; i<_models.length; i++) {
				if ((_models[i].indexOf(modelName) != -1)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Synchronized on this so concurrent peer reports don't interleave setPrinterInformation and
	 * getDeviceInformation on the shared lwprint. Returns null until DiscoverWifiDirectTask has
	 * created lwprint.
	 */
	private synchronized Map<String, String> getDeviceInformation(Map<String, String> printerInfo) {
		Map<String, String> deviceInfo = null;
		if (lwprint != null) {
			lwprint.setPrinterInformation(printerInfo);
			deviceInfo = lwprint.getDeviceInformation();
		}
		return deviceInfo;
	}

	/**
	 * Wi-Fi Direct peer device found
	 */
	protected void addPeersDevice(String deviceName, String ipAddr, String deviceAddr, String deviceType, int status) {
		LWPrintLogger.d(TAG, "Wi-Fi Direct: add peers device - Device name=" + deviceName + ", IP address=" + ipAddr + ", MAC address=" + deviceAddr + ", Device Type=" + deviceType + ", Device Status=" + status);
		// Only addresses not yet reported are queried. An address joins mListCache only after the
		// callback, so a peer whose model does not match is queried again on each report.
		if (!mListCache.contains(deviceAddr)) {
			Map<String, String> printerInfo = makePrinterInfoFromWifiP2pDevice(deviceName, ipAddr, deviceAddr, deviceType, status);
			Map<String, String> deviceInfo = getDeviceInformation(printerInfo);
			if (deviceInfo != null) {
				String modelName   = deviceInfo.get("usbmdl");
				String displayName = deviceInfo.get("name");
				if (listener != null) {
					if (isSearchModelForWifiDirect(modelName)) {
						if (!TextUtils.isEmpty(modelName)) {
							// The model reported by the device overwrites the default usbmdl
							// value.
							printerInfo.put(PRINTER_INFO_USBMDL, modelName);
						}
						synchronized (lockObject) {
							LWPrintLogger.d(TAG, "Wi-Fi Direct: notify found printer - " +deviceName +"/" +deviceAddr);
							listener.onFindPrinter(this, printerInfo);
							mListCache.add(deviceAddr);
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors addPeersDevice: only previously reported addresses trigger onRemovePrinter, and the
	 * address leaves the cache only after that callback.
	 */
	protected void removePeersDevice(String deviceName, String ipAddr, String deviceAddr, String deviceType, int status) {
		LWPrintLogger.d(TAG, "Wi-Fi Direct: remove peers device - Device name=" + deviceName + ", IP address=" + ipAddr + ", MAC address=" + deviceAddr + ", Device Type=" + deviceType + ", Device Status=" + status);
		if (mListCache.contains(deviceAddr)) {
			Map<String, String> printerInfo = makePrinterInfoFromWifiP2pDevice(deviceName, ipAddr, deviceAddr, deviceType, status);
			Map<String, String> deviceInfo = getDeviceInformation(printerInfo);
			if (deviceInfo != null) {
				String modelName   = deviceInfo.get("usbmdl");
				String displayName = deviceInfo.get("name");
				if (listener != null) {
					if (isSearchModelForWifiDirect(modelName)) {
						if (!TextUtils.isEmpty(modelName)) {
							printerInfo.put(PRINTER_INFO_USBMDL, modelName);
						}
						synchronized (lockObject) {
							LWPrintLogger.d(TAG, "Wi-Fi Direct: notify remove printer - " +deviceName +"/" +deviceAddr);
							listener.onRemovePrinter(this, printerInfo);
							mListCache.remove(deviceAddr);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses the same key set as the Bluetooth map, with the peer IP as host, the MAC as serial
	 * number, the device type as class and the status number as text.
	 */
	private Map<String, String> makePrinterInfoFromWifiP2pDevice(String deviceName, String ipAddr, String deviceAddr, String deviceType, int status) {
		Map<String, String> printerInfo = new HashMap<String, String>();
		printerInfo.put(PRINTER_INFO_NAME, deviceName == null ? "Unknown" : deviceName);
		printerInfo.put(PRINTER_INFO_DOMAIN, "local.");
		printerInfo.put(PRINTER_INFO_TYPE, "_pdl-datastream._wifidirect.");
		printerInfo.put(PRINTER_INFO_USBMDL, "LW-1000P"); // FIXME
		printerInfo.put(PRINTER_INFO_PRODUCT, deviceName);
		printerInfo.put(PRINTER_INFO_HOST, ipAddr);
		printerInfo.put(PRINTER_INFO_PORT, "");
		printerInfo.put(PRINTER_INFO_SERIAL_NUMBER, deviceAddr);
		printerInfo.put(PRINTER_INFO_DEVICE_CLASS, deviceType);
		printerInfo.put(PRINTER_INFO_DEVICE_STATUS, String.valueOf(status));
		return printerInfo;
	}

	/**
	 * Blocks the caller for up to RESTART_TIMEOUT while a timer-driven restart finishes, polling
	 * every 100 ms. The stop flag is set before the timer is cancelled, so a tick that is already
	 * running sees it.
	 */
	public void stopDiscover() {
		LWPrintLogger.d(TAG, "stopDiscover is called - restarting=" +mRestarting);

		// Flag discover stop
		mStopDiscover = true;

		// Timer stop
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Waiting for end of restart
		long start = System.currentTimeMillis();
		while (mRestarting) {
			if ((System.currentTimeMillis() - start) > RESTART_TIMEOUT) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch(Exception e1) {}
		}

		LWPrintLogger.d(TAG, "stopDiscover: stopping...");

		// Nulling the listener here makes any late DNS-SD, Bluetooth or Wi-Fi Direct event drop
		// its notification instead of reaching the caller.
		listener = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (mWifiDirectManager != null) {
				mWifiDirectManager.stopDiscover();
				mWifiDirectManager = null;
			}
		}

		// unregisterReceiver throws if the receiver was never registered, for example when
		// Bluetooth was off or not requested; the empty catch swallows that.
		try {
			// Cancel Bluetooth discovery
			if (btAdapter != null) {
				if (btAdapter.isDiscovering()) {
					btAdapter.cancelDiscovery();
				}
				btAdapter = null;
			}

			// Unregister broadcasts
			_context.unregisterReceiver(receiver);
		} catch(Exception e1) {}

		(new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				closeNsdManager();
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				LWPrintLogger.d("LWPrintDiscoverPrinter", "stopDiscover: NsdManager closed");
			}
		}).execute();

		LWPrintLogger.d(TAG, "stopDiscover: stopped");
	}

	/**
	 * Releases the multicast lock, removes serviceListener for each type, then unregisters and
	 * closes the NsdManager. Nulling dns makes the next DiscoverBonjourTask create a new one. It
	 * is called both by the restart path and by stopDiscover's background task.
	 */
	private void closeNsdManager() {
		disableMulticastOnWifi();

		if (dns != null) {
			if (types != null) {
				for(int i=0;i<types.length;i++) {
					dns.removeServiceListener(types[i], serviceListener);
				}
			}
			dns.unregisterAllServices();
			dns.close();
			dns = null;
		}
	}

	// Wi-Fi Direct
	private LWPrint lwprint = null;
	/**
	 * Holds the addresses of Wi-Fi Direct peers already passed to onFindPrinter; each
	 * DiscoverWifiDirectTask recreates it.
	 */
	private List<String> mListCache = null;
	private LWPrintDiscoverPrinterWifiDirect mWifiDirectManager = null;

	// Wi-Fi
	private NsdManager dns;

	/**
	 * Handles found-device broadcasts only for devices that are not bonded;
	 * ACTION_DISCOVERY_FINISHED is only logged.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        		// Get the BluetoothDevice object from the Intent
        		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        		// Bonded devices were already reported by getPairedDevices.
        		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					LWPrintLogger.d(TAG, "BluetoothDevice.ACTION_FOUND: Device name="+device.getName()+", MAC address="+device.getAddress()+
							", Device Class="+getBTDeviceClass(device.getBluetoothClass().getDeviceClass()));
					if (listener != null) {
						if (isSearchModelForBluetooth(device)) {
							Map<String, String> printerConfig = makePrinterInfoFromBluetoothDevice(device);
							synchronized (lockObject) {
								listener.onFindPrinter(LWPrintDiscoverPrinter.this, printerConfig);
							}
						}
					}
				}
        	}
        	else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        		LWPrintLogger.d(TAG, "BluetoothDevice.ACTION_DISCOVERY_FINISHED");
        	}
        }
	};

	/**
	 * Resolution takes two steps: serviceAdded asks the NsdManager to resolve the service, then
	 * serviceResolved builds the printer map and notifies. serviceRemoved reports without checking
	 * the model list.
	 */
	private ServiceListener serviceListener = new ServiceListener() {
		@Override
		public void serviceAdded(ServiceEvent ev) {
			LWPrintLogger.d("LWPrintDiscoverPrinter", "Service Added: name:"+ev.getName()+" type:"+ev.getType());
			// dns is null after closeNsdManager, so events that arrive during a restart or after a
			// stop trigger no resolve request.
			if (dns != null) {
				dns.requestServiceInfo(ev.getType(), ev.getName(), 1L);
			}
		}

		@Override
		public void serviceRemoved(ServiceEvent ev) {
			String addrStr = null;

			// Only the first address is used; host stays null when none is known.
			InetAddress[] inetAddresses = ev.getInfo().getInetAddresses();
			if(inetAddresses != null && 0 < inetAddresses.length) {
				addrStr = inetAddresses[0].getHostAddress();
			}

			String serviceProduct = "";
			String modelId = "";
			try {
				serviceProduct  = parseServiceInfo(ev.getInfo().getTextBytes(), "product");
				modelId = parseServiceInfo(ev.getInfo().getTextBytes(), "usb_MDL");
			} catch(Exception e) {
			}

			LWPrintLogger.d("LWPrintDiscoverPrinter", "Service Removed: name:"	+ ev.getInfo().getName() +
					" host:" + addrStr + " port:" + ev.getInfo().getPort() + " type:" + ev.getInfo().getType() +
					" domain:" + ev.getInfo().getDomain() + " product:" + serviceProduct + " usb_MDL:" + modelId);

			// Unlike serviceResolved, no model filter is applied here, so the callback may see
			// removals of services it was never told about.
			if (listener != null) {
				Map<String, String> printerInfo = new HashMap<String, String>();
				printerInfo.put(PRINTER_INFO_NAME, ev.getInfo().getName());
				printerInfo.put(PRINTER_INFO_PRODUCT, serviceProduct);
				printerInfo.put(PRINTER_INFO_USBMDL, modelId);
				printerInfo.put(PRINTER_INFO_HOST, addrStr);
				printerInfo.put(PRINTER_INFO_PORT, String.valueOf(ev.getInfo().getPort()));
				printerInfo.put(PRINTER_INFO_TYPE, ev.getInfo().getType());
				printerInfo.put(PRINTER_INFO_DOMAIN, ev.getInfo().getDomain());
				printerInfo.put(PRINTER_INFO_SERIAL_NUMBER, "");
				printerInfo.put(PRINTER_INFO_DEVICE_CLASS, "");
				printerInfo.put(PRINTER_INFO_DEVICE_STATUS, "");
				printerInfo.put(ev.getName(), null);
				synchronized (lockObject) {
					listener.onRemovePrinter(LWPrintDiscoverPrinter.this, printerInfo);
				}
			}
		}

		@Override
		public void serviceResolved(ServiceEvent ev) {
			String addrStr = null;

			InetAddress[] inetAddresses = ev.getInfo().getInetAddresses();
			if(inetAddresses != null && 0 < inetAddresses.length) {
				addrStr = inetAddresses[0].getHostAddress();
			}

			String serviceProduct = "";
			String modelId = "";
			try {
				serviceProduct = parseServiceInfo(ev.getInfo().getTextBytes(), "product");
				modelId = parseServiceInfo(ev.getInfo().getTextBytes(), "usb_MDL");
			} catch(Exception e) {
			}

			LWPrintLogger.d("LWPrintDiscoverPrinter", "Service Resolved: name:"	+ ev.getInfo().getName() +
					" host:" + addrStr + " port:" + ev.getInfo().getPort() + " type:" + ev.getInfo().getType() +
					" domain:" + ev.getInfo().getDomain() + " product:" + serviceProduct + " usb_MDL:" + modelId);

			if (listener != null) {
				// Filters on the TXT "product" value, matched exactly against _models. When
				// parsing fails, the value is "" and matches only if "" is in the list.
				if (isSearchModel(serviceProduct)) {
					Map<String, String> printerInfo = new HashMap<String, String>();
					printerInfo.put(PRINTER_INFO_NAME, ev.getInfo().getName());
					printerInfo.put(PRINTER_INFO_PRODUCT, serviceProduct);
					printerInfo.put(PRINTER_INFO_USBMDL, modelId);
					printerInfo.put(PRINTER_INFO_HOST, addrStr);
					printerInfo.put(PRINTER_INFO_PORT, String.valueOf(ev.getInfo().getPort()));
					printerInfo.put(PRINTER_INFO_TYPE, ev.getInfo().getType());
					printerInfo.put(PRINTER_INFO_DOMAIN, ev.getInfo().getDomain());
					printerInfo.put(PRINTER_INFO_SERIAL_NUMBER, "");
					printerInfo.put(PRINTER_INFO_DEVICE_CLASS, "");
					printerInfo.put(PRINTER_INFO_DEVICE_STATUS, "");
					synchronized (lockObject) {
						listener.onFindPrinter(LWPrintDiscoverPrinter.this, printerInfo);
						// Counting here is what stops the restart timer from restarting DNS-SD.
						mNotifyCount++;
					}
				}
			}
		}

		// Parses length-prefixed "key=value" TXT record entries
		private String parseServiceInfo(byte[] textBytes, String key) {
			String value = "";

			Map<String, String> map = new HashMap<String, String>();
			int i = 0;

			// Example: the bytes {5,'a','=','1','2','3',3,'b','=','x'} give a=123 (i moves from 0
			// to 6) and b=x (i moves from 6 to 10). An entry with no '=' is skipped, and a
			// repeated key keeps its last value.
			while(i<textBytes.length) {
				int len = textBytes[i]&0xff;
				// Each entry is decoded from its own bytes, since lengths count bytes, not characters.
				// A length byte that runs past the end throws StringIndexOutOfBoundsException. The
				// callers catch it and keep their "" defaults.
				String tmp = new String(textBytes, i+1, len);
				int index = tmp.indexOf("=");
				if(index!=-1) {
					String paramKey = tmp.substring(0, index);
					String paramVal = tmp.substring(index+1);
					map.put(paramKey, paramVal);
				}

				i=i+len+1;
			}

			// A missing key returns "", as does an empty byte array.
			if(map.containsKey(key)) {
				value = map.get(key);
			}

			return value;
		}
	};

	/**
	 * Exact match against _models; when _models is null, any name is accepted.
	 */
	private boolean isSearchModel(String name) {
		boolean ret = false;
		if (_models != null) {
			if(Arrays.asList(_models).contains(name)) {
				ret = true;
			}
		} else {
			ret = true;
		}
		return ret;
	}

};

package com.epson.lwprint.sdk.android.androidcore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import com.epson.lwprint.sdk.LWPrint;
import com.epson.lwprint.sdk.LWPrintCallback;
import com.epson.lwprint.sdk.LWPrintConnectionStatus;
import com.epson.lwprint.sdk.LWPrintDraw;
import com.epson.lwprint.sdk.LWPrintLogger;
import com.epson.lwprint.sdk.LWPrintModelNumber;
import com.epson.lwprint.sdk.LWPrintParameterKey;
import com.epson.lwprint.sdk.LWPrintPrintingPhase;
import com.epson.lwprint.sdk.LWPrintProductCommand;
import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintStatusError;
import com.epson.lwprint.sdk.LWPrintTapeCut;
import com.epson.lwprint.sdk.LWPrintTapeOperation;
import com.epson.lwprint.sdk.LWPrintTapeWidth;
import com.epson.lwprint.sdk.core.command.CommandFilter;
import com.epson.lwprint.sdk.core.command.DemandOperation;
import com.epson.lwprint.sdk.core.command.DevicePhase;
import com.epson.lwprint.sdk.core.command.OperationMode;
import com.epson.lwprint.sdk.core.command.PrintCoreDeviceStatus;
import com.epson.lwprint.sdk.core.command.PrintCoreErrorStatus;
import com.epson.lwprint.sdk.core.command.PrintCoreModelNumber;
import com.epson.lwprint.sdk.core.command.PrintCoreStatus;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintController {
	/**
	 * Upper bound on raster lines rendered and sent per band; it is also the byte size of the
	 * buffers handed to the job and page environment command builders. A page 700 lines long goes
	 * out as one band of 700.
	 */
	public static final int PRINT_CONTROLLER_BANDING_SIZE = 1024;

	/**
	 * Keys of the status maps kept in _LWStatus; the short keys come from the maps the access
	 * manager returns, while "Operation" is written by this class with the OperationMode value
	 * derived from them. ER2 is read in place of ER once checkStatusForAfterPrint has seen the job
	 * move or has reset the printer.
	 */
	public static final String LabelWriterStatusKeyTapeWidth = "TW";
	public static final String LabelWriterStatusKeyTapeKind = "TR";
	public static final String LabelWriterStatusKeyInkRibbon = "IR";
	public static final String LabelWriterStatusKeyTapeOption = "TO";
	public static final String LabelWriterStatusKeyOperationStatus = "Operation";
	public static final String LabelWriterStatusKeyStatus = "ST";
	public static final String LabelWriterStatusKeyPrintPage = "PP";
	public static final String LabelWriterStatusKeyError = "ER";
    public static final String LabelWriterStatusKeyErrorRemain = "ER2";
	public static final String LabelWriterStatusKeyErrorDetail = "EI";
    public static final String LabelWriterStatusKeyErrorDetailRemain = "EI2";
    public static final String LabelWriterStatusKeyErrorDetail2 = "EJ";
    public static final String LabelWriterStatusKeyErrorDetail2Remain = "EJ2";
	public static final String LabelWriterStatusKeyRibbonRest = "RR";

	private final String TAG = getClass().getSimpleName();
	/**
	 * Wait limits in milliseconds: 10 s for fetchPrinterStatus waiting on a job's first snapshot
	 * and for idleWait, 30 s for waitForStatusProcess, and 10 s for resetPrinterWait.
	 */
	private static final int STATUS_WAIT_TIMEOUT = 10000;
	private static final int WAIT_FOR_STATUS_PROCESS_TIMEOUT = 30000;
	private static final int RESET_PRINTER_TIMEOUT = 10000;

	DeviceConnection _connectionDatagram = null;

	/**
	 * Sent unchanged: PRINT_END after the last page of a run that was not canceled, SEND for a
	 * tape feed, and SEND_AND_CUT for any other tape operation.
	 */
	private static final byte[] OPERATION_SEND_PRINT_END = {0x1b, 0x7b, 0x03, 0x40, 0x40, 0x7d};
	private static final byte[] OPERATION_SEND_AND_CUT = {0x1b, 0x7b, 0x04, 0x2B, 0x01, 0x2C, 0x7d};
	private static final byte[] OPERATION_SEND = {0x1b, 0x7b, 0x04, 0x2B, 0x00, 0x2B, 0x7d};

	/**
	 * _printing and _feeding block a second doPrint or doTapeFeed; _cancelRequest is volatile
	 * because cancelPrint sets it from another thread while the job thread polls it.
	 */
	private boolean _printing = false;
	private boolean _feeding = false;
	private volatile boolean _cancelRequest = false;
    private boolean _resumeRequest = false;
    private boolean _resumeJob = false;
	/**
	 * While the print loops run, _pageNumber is 1-based and _copies 0-based;
	 * getPageNumberOfPrinting combines them for command levels other than 3.
	 */
	private int _pageNumber;
    /**
     * Count of 0-based pages already done before a resumed run, added to the printer's own count
     * so reported page numbers keep counting across runs.
     */
    private int _printingPageOffset;
	private int _copies;
    /**
     * The 0-based page the printer last reported under the PP key; it starts again at 0 with each
     * run.
     */
    private int _printingPage;
	/**
	 * Validated copy count, 1 to 99.
	 */
	private int _copiesParam;
    /**
     * True only once a run has passed its status checks and called beginJob, so a run that fails
     * earlier keeps the resume point already stored.
     */
    boolean _printStart;
	/**
	 * Resume point: _resumePageNumber is the 1-based first page and _resumeCopiesNumber the
	 * 0-based first copy of the next run; a fresh job starts at page 1 of copy 0.
	 */
	private int _resumePageNumber;
	private int _resumeCopiesNumber;
	Map<String, Object> _printParam;

	/**
	 * Last phases handed to the delegate; _feedJobPhase starts at 4, the value every tape-feed run
	 * ends with, and cancelPrint reads it.
	 */
	private int _printJobPhase = LWPrintPrintingPhase.Complete;
	private int _feedJobPhase = 4;
	/**
	 * Progress within the current page, 0 to 1, volatile so getProgressOfPrint sees the job
	 * thread's updates.
	 */
	private volatile float _jobProgress = 0.0f;
    /**
     * Defaults until setPrinterInformation or fetchPrinterStatus finds product information for the
     * device's usbmdl value; a value that fails to parse leaves the previous one in place.
     */
    private int _commandLevel = LWPrintProductCommand.ProductCommandLevel1;
    private boolean _resumeJobSupport = false;
	/**
	 * ER value stored when the last suspension happened; a resumed print run that finds the same
	 * nonzero ER treats it as a device-error reprint.
	 */
	private int _lastSuspendJobStatusError;

	/**
	 * Information of the current device as held by its connection; setPrinterInformation compares
	 * against it to decide whether to build a new connection.
	 */
	Map<String, String> _printerInfo = null;

	private int _modelNumber = LWPrintModelNumber.ModelNumberLW1000P;

	/**
	 * _LWStatus is the latest status snapshot and is replaced by every status check;
	 * _statusFetching is true while fetchPrinterStatus queries the printer, and a starting print
	 * run waits for it to clear.
	 */
	Map<String, Integer> _LWStatus = null;
	boolean _statusFetching = false;

	CommandFilter _commandFilter = new CommandFilter();

    /**
     * One thread runs the delegate callbacks one at a time, in the order the notify methods queue
     * them, off the job thread.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

	LWPrint lwPrint;
	LWPrintCallback delegate;
	LWPrintDraw _drawCallback;
	public LWPrintDraw getDrawCallback() {
		return _drawCallback;
	}
	/**
	 * Must be set before each doPrint, because the job's onPostExecute sets it to null.
	 */
	public void setDrawCallback(LWPrintDraw _drawCallback) {
		this._drawCallback = _drawCallback;
	}
	public LWPrint getCaller() {
		return lwPrint;
	}
	/**
	 * setPrinterInformation uses this caller's context to reach the Wi-Fi service, so it must be
	 * set first for any non-Bluetooth device.
	 */
	public void setCaller(LWPrint lwPrint) {
		this.lwPrint = lwPrint;
	}
	public LWPrintCallback getDelegate() {
		return delegate;
	}
	public void setDelegate(LWPrintCallback delegate) {
		this.delegate = delegate;
	}

	/**
	 * Both are replaced together in setPrinterInformation, which must run before doPrint,
	 * doTapeFeed, fetchPrinterStatus or getDeviceInformation; every job and status query goes
	 * through them.
	 */
	AccessManager _accessManager;
	DeviceConnection _connection;

	public boolean isPrinting() {
		return _printing;
	}
	public Map<String, String> getPrinterInformation() {
		return _printerInfo;
	}
	/**
	 * Keeps the current connection when the same device is given again, otherwise builds a
	 * connection for the service type and reloads product settings. When a device is already set,
	 * printerInfo needs "name" plus "Serial Number" for Bluetooth and Wi-Fi Direct types or
	 * "domain" otherwise, or equals throws a NullPointerException.
	 */
	public void setPrinterInformation(Map<String, String> printerInfo) {
		String type = printerInfo.get("type");

		// A different device drops the current printer information.
		if (_printerInfo != null){
			// Bluetooth and Wi-Fi Direct devices match on name and serial number; any other type
			// also needs the same domain and a non-null type ending with the stored type. Type
			// checks are case-insensitive substring searches.
			if (type != null && type.toLowerCase().indexOf("_pdl-datastream._bluetooth.") != -1) {
				if (!printerInfo.get("name").equals(_printerInfo.get("name")) ||
						!printerInfo.get("Serial Number").equals(_printerInfo.get("Serial Number"))) {
					_printerInfo = null;
				}
			}
			else if (type != null && type.toLowerCase().indexOf("_pdl-datastream._wifidirect.") != -1) {
				if (!printerInfo.get("name").equals(_printerInfo.get("name")) ||
						!printerInfo.get("Serial Number").equals(_printerInfo.get("Serial Number"))) {
					_printerInfo = null;
				}
			}
			else if (!printerInfo.get("name").equals(_printerInfo.get("name")) ||
					!printerInfo.get("domain").equals(_printerInfo.get("domain")) ||
					type == null || !type.endsWith(_printerInfo.get("type"))) {
				_printerInfo = null;
			}
		}
		// Reached for the first device and after a mismatch; a matching device skips everything
		// below, so its product settings stay as loaded before.
		if (_printerInfo == null){
            WifiManager wifi = null;
            WifiInfo wifiinfo = null;
			String strAddress = printerInfo.get("Serial Number");
			boolean isNeedIPAddress = true;

			// The service type picks the transport; a null or unrecognized type gets the plain
			// DeviceConnection.
			if (type != null && type.toLowerCase().indexOf("_pdl-datastream._tcp.") != -1) {
				LWPrintLogger.d(TAG, "setPrinterInformation: TCP Port9100");
				_connection = new DeviceConnectionPort9100TCP(printerInfo);
			}
			else if (type != null && type.toLowerCase().indexOf("_pdl-datastream._bluetooth.") != -1) {
				LWPrintLogger.d(TAG, "setPrinterInformation: Bluetooth");
                isNeedIPAddress = false;
				_connection = new DeviceConnectionBluetooth(printerInfo);
			}
			else if (type != null && type.toLowerCase().indexOf("_pdl-datastream._wifidirect.") != -1) {
				LWPrintLogger.d(TAG, "setPrinterInformation: Wi-Fi Direct");
				_connection = new DeviceConnectionWifiDirect(printerInfo);
				LWPrintLogger.d(TAG, "setPrinterInformation: Wi-Fi Direct Group Owner IP=" + printerInfo.get("host") + ", MAC address=" + strAddress);
			}
			else {
				LWPrintLogger.d(TAG, "setPrinterInformation: offline");
				_connection = new DeviceConnection(printerInfo);
			}

			_accessManager = _connection.accessManager;
			// A fresh access manager starts with processing off; doPrint and doTapeFeed turn it on
			// while they run.
			_accessManager.processing = false;

			// The connection's map is stored rather than the argument, so later comparisons use
			// what the connection holds.
			_printerInfo = _connection.printerInfo;

			// Only the Bluetooth path skips the Wi-Fi lookup; every other type stores the Android
			// device's own Wi-Fi IPv4 address, as an int, in the access manager.
			if (isNeedIPAddress == false) {
				LWPrintLogger.d(TAG, "setPrinterInformation: MAC address=" + strAddress);
			}
			else {
		        wifi = (WifiManager)lwPrint.getContext().getSystemService("wifi");
	            wifiinfo = wifi.getConnectionInfo();
	            _accessManager.ipaddress = wifiinfo.getIpAddress();
	            LWPrintLogger.d(TAG, "setPrinterInformation: IP address=" + Formatter.formatIpAddress(wifiinfo.getIpAddress()));
			}

			// Product settings are looked up by the usbmdl value; a null or empty result keeps the
			// current settings.
			String mdl = _printerInfo.get("usbmdl");
            LWPrintProductInformation productInformation = new LWPrintProductInformation();
            Map<String, String> productInfo = productInformation.getInformation(mdl);
			if(productInfo != null && productInfo.size() != 0)
			{
				String productCommandLevel = productInfo.get("Command Level");
				if (productCommandLevel != null) {
					try	{
						_commandLevel = Integer.parseInt(productCommandLevel);
					} catch (NumberFormatException e) {
					}
				}
				String productResumeJob = productInfo.get("Resume Job");
				if (productResumeJob != null) {
					// Any value other than YES turns resume support off; a missing key leaves it
					// unchanged.
					if ("YES".equals(productResumeJob)) {
						_resumeJobSupport = true;
					} else {
						_resumeJobSupport = false;
					}
				}
				String productModelNumber = productInfo.get("Model Number");
				LWPrintLogger.d(TAG, "setPrinterInformation: productModelNumber=" + productModelNumber);
				if (productModelNumber != null) {
					try	{
						_modelNumber = Integer.parseInt(productModelNumber);
					} catch (NumberFormatException e) {
					}
				}
			}
		}
	}
	/**
	 * Returns the Operation value, except that the reprint operation mode is replaced by the raw
	 * ER code so callers see the device error behind it; a null map gives 0, and a missing ER
	 * keeps the reprint value.
	 */
	public int getDeviceErrorFromStatus(Map<String, Integer> status) {
		int error = 0;
		if (null == status) {
			return 0;
		}
		if((status.containsKey(LabelWriterStatusKeyOperationStatus)) && (status.get(LabelWriterStatusKeyOperationStatus) != null)) {
			error = status.get(LabelWriterStatusKeyOperationStatus);
		}
		if(error == OperationMode.OperationModeReprint.getValue()) {
			if((status.containsKey(LabelWriterStatusKeyError)) && (status.get(LabelWriterStatusKeyError) != null)){
				error = status.get(LabelWriterStatusKeyError);
			}
		}
		return error;
	}
	/**
	 * Validates parameters on the caller's thread, writing defaults back into printParam, so the
	 * map must be mutable, then runs the job on an AsyncTask. Returns without any callback while a
	 * print or tape feed is running.
	 */
	public void doPrint(final Map<String, Object> printParam) {
		if (_printing || _feeding) {
			return;
		}
		_printing = true;
		_accessManager.processing = true;
		_cancelRequest = false;
        _resumeRequest = false;
        _resumeJob = false;
		_printParam = printParam;

		// Any boxed numeric type is accepted and truncated; a missing value, zero, a negative
		// count or one above 99 becomes 1 and is written back as an Integer. A Double of 2.9 gives
		// 2 copies but stays a Double in the map.
		_copiesParam = -1;
		if (_printParam.containsKey(LWPrintParameterKey.Copies)) {
			Object value = _printParam.get(LWPrintParameterKey.Copies);
			if (value instanceof Integer) {
				_copiesParam = ((Integer)value).intValue();
			} else if (value instanceof Byte) {
				_copiesParam = ((Byte)value).intValue();
			} else if (value instanceof Long) {
				_copiesParam = ((Long)value).intValue();
			} else if (value instanceof Short) {
				_copiesParam = ((Short)value).intValue();
			} else if (value instanceof Float) {
				_copiesParam = ((Float)value).intValue();
			} else if (value instanceof Double) {
				_copiesParam = ((Double)value).intValue();
			}
		}
		if ((_copiesParam <= 0) || (_copiesParam > 99)) {
			_copiesParam = 1;
			_printParam.put(LWPrintParameterKey.Copies, _copiesParam);
		}

		// -100 marks a missing or non-numeric value, so such values, like anything outside -5 to
		// 5, are replaced by 0.
		int density = -100;
		if (_printParam.containsKey(LWPrintParameterKey.Density)) {
			Object value = _printParam.get(LWPrintParameterKey.Density);
			if (value instanceof Integer) {
				density = ((Integer)value).intValue();
			} else if (value instanceof Byte) {
				density = ((Byte)value).intValue();
			} else if (value instanceof Long) {
				density = ((Long)value).intValue();
			} else if (value instanceof Short) {
				density = ((Short)value).intValue();
			} else if (value instanceof Float) {
				density = ((Float)value).intValue();
			} else if (value instanceof Double) {
				density = ((Double)value).intValue();
			}
		}
		if ((density < -5) || (density > 5)) {
			_printParam.put(LWPrintParameterKey.Density, 0);
		}
		// A missing or non-numeric tape cut, or one outside EachLabel through CutNotCut, becomes
		// EachLabel.
		int tapeCut = -1;
		if (_printParam.containsKey(LWPrintParameterKey.TapeCut)) {
			Object value = _printParam.get(LWPrintParameterKey.TapeCut);
			if (value instanceof Integer) {
				tapeCut = ((Integer)value).intValue();
			} else if (value instanceof Byte) {
				tapeCut = ((Byte)value).intValue();
			} else if (value instanceof Long) {
				tapeCut = ((Long)value).intValue();
			} else if (value instanceof Short) {
				tapeCut = ((Short)value).intValue();
			} else if (value instanceof Float) {
				tapeCut = ((Float)value).intValue();
			} else if (value instanceof Double) {
				tapeCut = ((Double)value).intValue();
			}
		}
		if ((tapeCut < LWPrintTapeCut.EachLabel) || (tapeCut > LWPrintTapeCut.CutNotCut)) {
			_printParam.put(LWPrintParameterKey.TapeCut, LWPrintTapeCut.EachLabel);
		}
		// An Integer of 0 or 1 and any Boolean are kept; anything else, including a missing key,
		// becomes true.
		int halfCut = -1;
		if (_printParam.containsKey(LWPrintParameterKey.HalfCut)) {
			Object value = _printParam.get(LWPrintParameterKey.HalfCut);
			if (value instanceof Integer) {
				halfCut = ((Integer)value).intValue();
			} else if (value instanceof Boolean) {
				halfCut = (((Boolean)value)?1:0);
			}
		}
		if ((halfCut < 0) || (halfCut > 1)) {
			_printParam.put(LWPrintParameterKey.HalfCut, true);
		}
		// Same rule as half cut, but the default is false.
		int printSpeed = -1;
		if (_printParam.containsKey(LWPrintParameterKey.PrintSpeed)) {
			Object value = _printParam.get(LWPrintParameterKey.PrintSpeed);
			if (value instanceof Integer) {
				printSpeed = ((Integer)value).intValue();
			} else if (value instanceof Boolean) {
				printSpeed = (((Boolean)value)?1:0);
			}
		}
		if ((printSpeed < 0) || (printSpeed > 1)) {
			_printParam.put(LWPrintParameterKey.PrintSpeed, false);
		}
        // Only an Integer from Normal_6mm through Normal_36mm is kept; anything else becomes
        // Normal_18mm.
        int tapeWidth = -1;
        if (_printParam.containsKey(LWPrintParameterKey.TapeWidth)) {
            Object value = _printParam.get(LWPrintParameterKey.TapeWidth);
            if (value instanceof Integer) {
                tapeWidth = ((Integer) value).intValue();
            }
        }
        if ((tapeWidth < LWPrintTapeWidth.Normal_6mm) || (tapeWidth > LWPrintTapeWidth.Normal_36mm)) {
            _printParam.put(LWPrintParameterKey.TapeWidth, LWPrintTapeWidth.Normal_18mm);
        }

		// Runs executePrint until a run ends in a state that cannot be resumed or the user cancels
		// a suspension. A fresh job starts at copy 0, page 1, with no offset and zero progress.
		new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object... p) {
				_printing = true;
				_cancelRequest = false;
                _resumeRequest = false;
                _resumeJob = false;
				_jobProgress = 0.0f;
				_pageNumber = 0;

                _resumePageNumber = 1;
                _resumeCopiesNumber = 0;
                _printingPageOffset = 0;
                _printingPage = 0;
                _printStart = false;
                // Each pass is one run; isResumeJobStatus decides whether the run's result
                // suspends the job, and waitForUserRequest returns true when a resume request
                // ended the wait.
                while(true) {
                    int connectionStatus = executePrint();
                    LWPrintLogger.d("PrintController.doPrint", "connectionStatus: " + connectionStatus);
                    if (!isResumeJobStatus(connectionStatus)) {
                        LWPrintLogger.d("PrintController.doPrint", "isResumeJobStatus: false");
                        break;
                    }
                    _resumeJob = true;
                    LWPrintLogger.d("PrintController.doPrint", "isResumeJobStatus: true");
                    if (!waitForUserRequest(connectionStatus)) {
                        LWPrintLogger.d("PrintController.doPrint", "waitForUserRequest: false");
                        break;
                    }
                    LWPrintLogger.d("PrintController.doPrint", "waitForUserRequest: true");
                    // Resume from the page the printer reported last
                    if ((_drawCallback.getNumberOfPages() != 0) && (_printStart == true)) {
                        // Worked example with 3 pages: printer at 0-based page 7 gives copy 7/3 =
                        // 2, page 7%3+1 = 2 and offset 1+2*3 = 7, so the next run begins with page
                        // 2 of copy index 2. A run that never reached printing keeps the previous
                        // resume point.
                        _resumeCopiesNumber = (0 + _printingPage) / _drawCallback.getNumberOfPages();
                        _resumePageNumber = (_printingPage % _drawCallback.getNumberOfPages()) + 1;
                        _printingPageOffset = (_resumePageNumber - 1) + (_resumeCopiesNumber * _drawCallback.getNumberOfPages());
                    }
                    // The next run counts printer pages from 0 again; _printingPageOffset carries
                    // the pages already done.
                    _printingPage = 0;
                    _printStart = false;
                }
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				// onPostExecute runs on the main thread after the loop ends; the draw callback is
				// dropped, so setDrawCallback must be called again before the next doPrint, and
				// Complete is the last phase sent for the job.
				_drawCallback = null;
				_printing = false;
				_accessManager.processing = false;
				notifyChangePrintJobPhase(LWPrintPrintingPhase.Complete);
			}
		}.execute(printParam);
	}
	/**
	 * Feeds or cuts the tape on an AsyncTask, with the same single-job guard as doPrint. The
	 * tape-feed phase goes to 1 at the start, 2 once the device is open, and 4 on every exit path.
	 */
	public void doTapeFeed(final int mode) {
		if (_printing || _feeding) {
			return;
		}

		_feeding = true;
		_accessManager.processing = true;
		_cancelRequest = false;

		new AsyncTask<Integer, Object, Object>() {
			@Override
			protected Object doInBackground(Integer... p) {
				int operationMode;
				int nErrorStatus;

				_feeding = true;
				_cancelRequest = false;
				operationMode = p[0].intValue();	// 0:TapeFeed, otherwise TapeCut

				notifyChangeTapeFeedJobPhase(1);

				// Set before the first status check; closeDevice clears it.
				_connection.printProcessing = true;
				// A nonzero result stops the feed before access is requested; with an ST value the
				// printer answered and a device error is reported, otherwise the failure is
				// reported as OtherUsing or as a communication error.
				nErrorStatus = checkStatusForBeforePrint(DemandOperation.DemandOperationTapeFeed);
    			LWPrintLogger.d("PrintController.doTapeFeed", "device status: " + nErrorStatus);
				if (nErrorStatus != 0) {
					_feeding = false;
					_accessManager.processing = false;
					if (_LWStatus != null && _LWStatus.get(LabelWriterStatusKeyStatus) != null) {
						_connection.compulsionClose();
						notifyAbortTapeFeedJob(LWPrintConnectionStatus.DeviceError, nErrorStatus);
					} else {
						_connection.compulsionClose();
						if (nErrorStatus == LWPrintStatusError.OtherUsing) {
							notifyAbortTapeFeedJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), LWPrintStatusError.OtherUsing);
						} else {
							notifyAbortTapeFeedJob(LWPrintConnectionStatus.CommunicationError, 0);
						}
					}
					notifyChangeTapeFeedJobPhase(4);
					return null;
				}

				if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
					_connection.compulsionClose();
					notifyChangeTapeFeedJobPhase(4);
					_feeding = false;
					_accessManager.processing = false;
					return null;
				}

				// _LWStatus is non-null here, since checkStatusForBeforePrint returns 0 only after
				// filling it. On refusal the current ST and ER are mapped to an OperationMode for
				// the occupation phase, and that value is both stored and reported.
				DeviceAccessStatus accessStatus = _accessManager.requestAccess();
				if (accessStatus != DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
					DemandOperation oper = DemandOperation.DemandOperationTapeFeed;
					DevicePhase dp = DevicePhase.DevicePhaseOccupation;
					int status = 0, error = 0;
					LWPrintLogger.d("PrintController.doTapeFeed", "DeviceAccessStatusConnectionFailure");
					if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
						status = _LWStatus.get(LabelWriterStatusKeyStatus);
					}
					if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
						error = _LWStatus.get(LabelWriterStatusKeyError);
					}

					PrintCoreModelNumber modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
					if(PrintCoreModelNumber.valueOf(_modelNumber) != null) {
						modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
					}
					OperationMode opMode = _commandFilter.getOperationFromStatus(oper, dp, PrintCoreStatus.valueOf(status), PrintCoreDeviceStatus.valueOf(error), modelNumber);
					_LWStatus.put(LabelWriterStatusKeyOperationStatus, opMode.getValue());
					notifyAbortTapeFeedJob(0, opMode.getValue());
					_feeding = false;
					_accessManager.processing = false;
					_connection.compulsionClose();
					notifyChangeTapeFeedJobPhase(4);
					return null;
				}

				// An open failure releases the access that was just granted before reporting.
				if (!_connection.open()) {
					LWPrintLogger.d("PrintController.doTapeFeed", "Device Connection open error");
					notifyAbortTapeFeedJob(LWPrintConnectionStatus.ConnectionFailed, nErrorStatus);
					_connection.compulsionClose();
					_accessManager.releaseAccess();
					notifyChangeTapeFeedJobPhase(4);
					_feeding = false;
					_accessManager.processing = false;
					return null;
				}

				if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
					notifyChangeTapeFeedJobPhase(4);
					closeDevice(nErrorStatus);
					return null;
				}

				// The printer is reset and setRequestStatus must succeed before
				// checkStatusForPrinting reads status; closeDevice undoes it with
				// resetRequestStatus.
				notifyChangeTapeFeedJobPhase(2);
				resetPrinterWait();
				if (!_accessManager.setRequestStatus()) {
					LWPrintLogger.d("PrintController.doTapeFeed", "Request status command error" );
					notifyAbortTapeFeedJob(LWPrintConnectionStatus.CommunicationError, nErrorStatus);
					closeDevice(nErrorStatus);
					return null;
				}

				// Check Printer
				nErrorStatus = checkStatusForPrinting(DevicePhase.DevicePhaseTapeFeeding);
				LWPrintLogger.d("PrintController.doTapeFeed", "device status: " + nErrorStatus);
				if (nErrorStatus != 0) {
					if (_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null) {
						LWPrintLogger.d("PrintController.doTapeFeed", "checkStatusForFeeding Communication error");
						notifyAbortTapeFeedJob(LWPrintConnectionStatus.CommunicationError, 0);
						_feeding = false;
						_accessManager.processing = false;
						_connection.compulsionClose();
						notifyChangeTapeFeedJobPhase(4);
						return null;
					}
					LWPrintLogger.d("PrintController.doTapeFeed", "checkStatusForFeeding error");
					notifyAbortTapeFeedJob(LWPrintConnectionStatus.DeviceError, nErrorStatus);
					closeDevice(nErrorStatus);
					return null;
				}

				// Send Operation
				boolean result = false;
				// A mode equal to LWPrintTapeOperation.Feed sends OPERATION_SEND; every other
				// value sends OPERATION_SEND_AND_CUT.
				if (operationMode == LWPrintTapeOperation.Feed) {
					LWPrintLogger.d("PrintController.doTapeFeed", "Execute tape feed");
					result = _connection.send(OPERATION_SEND, OPERATION_SEND.length);
				} else {
					LWPrintLogger.d("PrintController.doTapeFeed", "Execute tape cut");
					result = _connection.send(OPERATION_SEND_AND_CUT, OPERATION_SEND_AND_CUT.length);
				}
				if (!result) {
					LWPrintLogger.d("PrintController.doTapeFeed", "send communication error error" );
					notifyAbortTapeFeedJob(LWPrintConnectionStatus.CommunicationError, nErrorStatus);
					notifyChangeTapeFeedJobPhase(4);
					_feeding = false;
					_accessManager.processing = false;
					_connection.compulsionClose();
					return null;
				}

				// Check Printer 2
				if(nErrorStatus == 0) {
					nErrorStatus = checkStatusForAfterPrint(DevicePhase.DevicePhaseTapeFeeding);
					if(nErrorStatus != 0) {
						if (_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null) {
							notifyAbortTapeFeedJob(LWPrintConnectionStatus.CommunicationError, 0);
							_feeding = false;
							_accessManager.processing = false;
							_connection.compulsionClose();
							notifyChangeTapeFeedJobPhase(4);
							return null;
						}
						LWPrintLogger.d("PrintController.doTapeFeed", "checkStatusForAfterPrint error");
						// A device error found after the send is reported, but closeDevice still
						// runs and waits for idle before releasing the device.
						notifyAbortTapeFeedJob(LWPrintConnectionStatus.DeviceError, nErrorStatus);
					}
				}
				closeDevice(nErrorStatus);
				return null;
			}
			// Shared teardown: reset, wait for idle only after an error, reset status requests,
			// close, release access, and only then clear the flags, so a new job can start only
			// after the device is released.
			protected void closeDevice(int nErrorStatus) {
				resetPrinterWait();
				if(nErrorStatus != 0) {
					idleWait();
				}
				if (!_accessManager.resetRequestStatus() ) {
					LWPrintLogger.d("PrintController.doTapeFeed", "Request status command error" );
					notifyAbortTapeFeedJob(LWPrintConnectionStatus.CommunicationError, nErrorStatus);
				}
				_connection.printProcessing = false;
				_connection.close();
				_accessManager.releaseAccess();

				LWPrintLogger.d("PrintController.doTapeFeed", "DeviceAccessStatusDisconnectionSuccess");
				notifyChangeTapeFeedJobPhase(4);
				_accessManager.processing = false;
				_feeding = false;
			}
		}.execute(mode);
	}
	public float getProgressOfPrint() {
		return _jobProgress;
	}
	/**
	 * Level 3 products report the printer's own page count: (_printingPage+1)+offset, capped at
	 * copies*pages. With 2 copies of 3 pages and no offset, printer page 2 gives 3 and page 5
	 * gives 6. Other levels use the loop position: page 2 of copy index 1 gives 2+1*3 = 5. Outside
	 * a job the result is 0.
	 */
	public int getPageNumberOfPrinting() {
		int pageNumber = 0;
		if (_printing) {
			if (_commandLevel == LWPrintProductCommand.ProductCommandLevel3) {
				LWPrintLogger.d(TAG, "getPageNumberOfPrinting(ProductCommandLevel3): return " + (_printingPage + 1 < _copiesParam *_drawCallback.getNumberOfPages() ? (_printingPage + 1) + _printingPageOffset : _copiesParam *_drawCallback.getNumberOfPages()) + ", _printingPage=" + _printingPage + ", _copiesParam=" + _copiesParam  + ", _printingPageOffset=" + _printingPageOffset);
				pageNumber = _printingPage + 1 < _copiesParam *_drawCallback.getNumberOfPages() ? (_printingPage + 1) + _printingPageOffset : _copiesParam * _drawCallback.getNumberOfPages();
			} else {
				LWPrintLogger.d(TAG, "getPageNumberOfPrinting(Other): return " + (_pageNumber + (_copies * _drawCallback.getNumberOfPages())));
				pageNumber = _pageNumber + (_copies * _drawCallback.getNumberOfPages());
			}
		} else {
			pageNumber = 0;
		}

		return pageNumber;
	}
	/**
	 * During a tape feed a cancel counts only while the phase is still 1, before the device is
	 * opened; otherwise it sets a flag the running job polls between steps.
	 */
	public void cancelPrint() {
		if (_feeding && _feedJobPhase != 1) {
			return;
		}
		_cancelRequest = true;
	}
	/**
	 * Ends a suspension; waitForUserRequest and the OtherUsing waits in executePrint poll this
	 * flag every 200 ms.
	 */
	public void resumeOfPrint() {
		_resumeRequest = true;
	}
	/**
	 * While a job runs the printer is not queried: this waits up to 10 s, polling every 200 ms,
	 * for the job to have a snapshot and returns the job's latest _LWStatus, which may still be
	 * null. Otherwise it queries the printer, reloads product settings and derives Operation for a
	 * tape-width demand in the idle phase.
	 */
	public Map<String, Integer> fetchPrinterStatus() {
		_statusFetching = true;
		if (_printing || _feeding) {
			long start = System.currentTimeMillis();
			while (_LWStatus == null) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				long now = System.currentTimeMillis();
				if (now - start > STATUS_WAIT_TIMEOUT) {
					break;
				}
			}
			_statusFetching = false;
			return _LWStatus;
		}

		// Only a map holding both ST and ER gets an Operation value from the filter; a refused
		// access leaves the -6 or -16 set by printerStatusAccess.
		_LWStatus = printerStatusAccess();
		if (_LWStatus.containsKey(LabelWriterStatusKeyStatus) && _LWStatus.containsKey(LabelWriterStatusKeyError)) {
			int statusCode = _LWStatus.get(LabelWriterStatusKeyStatus);
			int errorCode = _LWStatus.get(LabelWriterStatusKeyError);

            String mdl = _connection.printerInfo.get("usbmdl");
            LWPrintProductInformation productInformation = new LWPrintProductInformation();
            Map<String, String> productInfo = productInformation.getInformation(mdl);
			if (productInfo != null && productInfo.size() != 0) {
				String productCommandLevel = productInfo.get("Command Level");
				if (productCommandLevel != null) {
					try {
						_commandLevel = Integer.parseInt(productCommandLevel);
					} catch(NumberFormatException e) {
					}
				}
				String productResumeJob = productInfo.get("Resume Job");
				if (productResumeJob != null) {
					if ("YES".equals(productResumeJob)) {
						_resumeJobSupport = true;
					} else {
						_resumeJobSupport = false;
					}
				}
				String productModelNumber = productInfo.get("Model Number");
				if (productModelNumber != null) {
					try	{
						_modelNumber = Integer.parseInt(productModelNumber);
					} catch (NumberFormatException e) {
					}
				}
			}
			PrintCoreModelNumber modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
			if (PrintCoreModelNumber.valueOf(_modelNumber) != null) {
				modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
			}

			OperationMode op = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationTapeWidth, DevicePhase.DevicePhaseIdle,
					PrintCoreStatus.valueOf(statusCode), PrintCoreDeviceStatus.valueOf(errorCode), modelNumber);
			_LWStatus.put(LabelWriterStatusKeyOperationStatus, op.getValue());
		}
		_statusFetching = false;
		return _LWStatus;
	}
	public Map<String, String> getDeviceInformation() {
		return _accessManager.getDeviceInformation();
	}

	/** Check Printer Status */
	private Map<String, Integer> printerStatusAccess() {
		boolean isTimeout = false;
		Map<String, Integer> LWStatus = null;
		DeviceAccessStatus stat = _accessManager.requestAccessForStatus();
		if(DeviceAccessStatus.DeviceAccessStatusConnectionSuccess == stat) {
			LWStatus =  _accessManager.getPrinterStatus();
			_accessManager.releaseAccessForStatus();
		} else {
			if(!isTimeout) {
				LWStatus = new HashMap<String, Integer>();
			}
			if(stat == DeviceAccessStatus.DeviceAccessStatusConnectionFailure) {
				LWStatus.put(LabelWriterStatusKeyOperationStatus, -6);
			} else {
				LWStatus.put(LabelWriterStatusKeyOperationStatus, -16);
			}
		}
		return LWStatus;
	}
	/** Reset Printer */
	private void resetPrinter() {
		DeviceAccessStatus stat = _accessManager.requestAccessForStatus();
		if(stat == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
			_accessManager.resetPrinter();
			_accessManager.releaseAccessForStatus();
		}
	}

	// The page is printed rotated, so the image width is the content height.
	private int getImageWidth(int nPageNumber) {
		return _drawCallback.getContentHeightForPage(nPageNumber);
	}

	/**
	 * Raster line count along the tape, taken from the content width.
	 */
	private int getImageHeight(int nPageNumber) {
		return _drawCallback.getContentWidthForPage(nPageNumber);
	}
	private int getContentMargin(int nPageNumber) {
		return _drawCallback.getContentMarginForPage(nPageNumber);
	}

	/**
	 * Renders lines startRow to startRow+rowCount-1 of the rotated page into a bitmap as wide as
	 * the content height, then converts it to one grayscale byte per pixel, row after row; returns
	 * null for an empty page or band.
	 */
	private byte[] getImageData(int pageNumber, int startRow, int rowCount) {
		byte[] imageData = null;
		int imageWidth = getImageWidth(pageNumber);
		int imageHeight = rowCount;
		if (imageWidth <= 0 || imageHeight <= 0) {
			return null;
		}

		// Draw the page rotated by 90 degrees, shifted to the band that starts at startRow
		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Matrix matrix = new Matrix();
		// Rotating by 90 degrees maps content (x, y) to (-y, x); the translation then gives
		// (imageWidth - y, x - startRow), so each bitmap row is one content column starting at
		// column startRow, with content y running right to left.
		matrix.postRotate(90.0f);
		matrix.postTranslate(imageWidth, -startRow);
		canvas.concat(matrix);
		// The white fill comes before the page so undrawn areas come out white; transparent pixels
		// would otherwise convert to 0.
		canvas.drawColor(Color.WHITE);
		_drawCallback.drawContent(canvas, pageNumber);

		// Pixels are read row-major, so byte i*imageWidth + j is dot j of band line i, and
		// executePrint copies one line at a time.
		imageData = new byte[imageWidth * imageHeight];
		int[] pixels = new int[imageWidth * imageHeight];
		bitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		for (int index = 0 ; index < imageData.length ; index++) {
			// The shifts take bits 16, 8 and 0 of the ARGB int, which hold red, green and blue.
			// The weights are the usual 0.299/0.587/0.114 luma factors.
			int r = (pixels[index] >> 16) & 0xFF;
			int g = (pixels[index] >> 8) & 0xFF;
			int b = pixels[index] & 0xFF;
			// Black gives 0; the cast drops any fraction, and bright values above 127 wrap to
			// negative Java bytes.
			imageData[index] = (byte)(((r * 0.299f) + (g * 0.587f) + (b * 0.114f)));
		}

		return imageData;
	}

	/** Change Job Phase Notification */
	private void notifyChangePrintJobPhase(int phase) {
		_printJobPhase = phase;
		if (delegate != null) {
			executorService.execute(new ChangePrintJobPhaseTask(phase));
		}
	}
	private void notifySuspendPrintJob(int error, int status) {
		if (delegate != null) {
			executorService.execute(new SuspendPrintJobTask(error, status));
		}
	}
	private void notifyAbortPrintJob(int error, int status) {
		if (delegate != null) {
			executorService.execute(new AbortPrintJobTask(error, status));
		}
	}
	private void notifyChangeTapeFeedJobPhase(int phase) {
		_feedJobPhase = phase;
		if (delegate != null) {
			executorService.execute(new ChangeTapeFeedJobPhaseTask(phase));
		}
	}
	private void notifyAbortTapeFeedJob(int error, int status) {
		if (delegate != null) {
            executorService.execute(new AbortTapeFeedJobPhaseTask(error, status));
		}
	}

	/** Thread : Print Job */
	private int executePrint() {
		int nErrorStatus;
		int nStatus;

		// A status query started by fetchPrinterStatus gets up to 30 s to finish before this run
		// polls the printer itself.
		waitForStatusProcess();

		// Only Integer and Boolean parameters reach the command filter.
		Map<String, Integer> printParameters = convertToIntegerMap(_printParam);
		_commandFilter.setPrintParameters(printParameters);

		nErrorStatus = 0;

		notifyChangePrintJobPhase(LWPrintPrintingPhase.Prepare);
		_connection.printProcessing = true;

		_resumeRequest = false;
		boolean otherUsingWaitingRequired = false;
		// If present, the value must be a Boolean or the cast throws.
		if (_printParam.containsKey(LWPrintParameterKey.OtherUsingWaitingRequired)) {
			otherUsingWaitingRequired = ((Boolean)_printParam.get(LWPrintParameterKey.OtherUsingWaitingRequired)).booleanValue();
		}
		// With waiting enabled, an OtherUsing result suspends the job and checks again after each
		// resume; any other result, or OtherUsing without waiting, leaves the loop.
		while (true) {

			// Check Printer 1
			nStatus = checkStatusForBeforePrint(DemandOperation.DemandOperationPrint);
			_printingPage = 0;

			if (!(nStatus == LWPrintStatusError.OtherUsing && otherUsingWaitingRequired)) {
				break;
			}
			//Other Using wait
			notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), LWPrintStatusError.OtherUsing);

			// Polls every 200 ms until resumeOfPrint or cancelPrint.
			while (_cancelRequest == false && _resumeRequest == false) {
				try {
					Thread.sleep(200);
				} catch (Exception ex) {
					// nothing to do
				}
			}
			// A cancel ends the run with 0, which doPrint does not resume because
			// isResumeJobStatus returns false once a cancel is requested.
			if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
				_connection.compulsionClose();
				nErrorStatus = 0;
				return nErrorStatus;
			}
			_resumeRequest = false;

			try {
				Thread.sleep(200);
			} catch(Exception ex) {
				// nothing to do
			}
		}

		LWPrintLogger.d("PrintController.executePrint", "device status: " + nStatus);
		// Without an ST value the printer did not answer and the run counts as a communication
		// error, which is suspended rather than aborted when resuming is possible. With ST present
		// nErrorStatus is still 0, so a reprint Operation returns 0 with the connection closed for
		// doPrint to suspend, and other states are aborted as DeviceError.
		if (nStatus != 0) {
			if (_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null) {
				nErrorStatus = LWPrintConnectionStatus.CommunicationError;
			}
			if(isResumeJobStatus(nErrorStatus)) {
				_connection.compulsionClose();
			}
			else if (nErrorStatus == LWPrintConnectionStatus.CommunicationError) {
				notifyAbortPrintJob(LWPrintConnectionStatus.CommunicationError, 0);
				_connection.compulsionClose();
			} else {
				notifyAbortPrintJob(LWPrintConnectionStatus.DeviceError, nStatus);
				_connection.compulsionClose();
				nErrorStatus = LWPrintConnectionStatus.DeviceError;
			}
			return nErrorStatus;
		}

		if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
			_connection.compulsionClose();
			nErrorStatus = 0;
			return nErrorStatus;
		}

		// _LWStatus is non-null here. With waiting enabled, a refused access suspends with the
		// mode derived for the occupation phase and asks again after each resume; without it, a
		// refusal aborts the job and the run returns 0.
		if (otherUsingWaitingRequired) {
			_resumeRequest = false;
			while (true) {
				DeviceAccessStatus accessStatus = _accessManager.requestAccess();
				if (accessStatus == DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
					break;
				}
				LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionFailure");
				int statusCode = 0, errorCode = 0;
				if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
					statusCode = _LWStatus.get(LabelWriterStatusKeyStatus);
				}
				if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
					errorCode = _LWStatus.get(LabelWriterStatusKeyError);
				}
				PrintCoreModelNumber modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
				if (PrintCoreModelNumber.valueOf(_modelNumber) != null) {
					modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
				}
				OperationMode opMode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationPrint, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(statusCode), PrintCoreDeviceStatus.valueOf(errorCode), modelNumber);
				_LWStatus.put(LabelWriterStatusKeyOperationStatus, opMode.getValue());
				notifySuspendPrintJob(PrintCoreErrorStatus.PrintCoreErrorStatusOtherUsing.getIntValue(), opMode.getValue());

				while (_cancelRequest == false && _resumeRequest == false) {
					try {
						Thread.sleep(200);
					} catch (Exception ex) {
						// nothing to do
					}
				}
				if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
					_connection.compulsionClose();
					return 0;
				}
				_resumeRequest = false;

				try {
					Thread.sleep(200);
				} catch(Exception ex) {
					// nothing to do
				}
			}
		} else if (_accessManager.requestAccess() != DeviceAccessStatus.DeviceAccessStatusConnectionSuccess) {
			LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionFailure");
			int statusCode = 0, errorCode = 0;
			if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
				statusCode = _LWStatus.get(LabelWriterStatusKeyStatus);
			}
			if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
				errorCode = _LWStatus.get(LabelWriterStatusKeyError);
			}
			PrintCoreModelNumber modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
			if (PrintCoreModelNumber.valueOf(_modelNumber) != null) {
				modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
			}
			OperationMode opMode = _commandFilter.getOperationFromStatus(DemandOperation.DemandOperationPrint, DevicePhase.DevicePhaseOccupation, PrintCoreStatus.valueOf(statusCode), PrintCoreDeviceStatus.valueOf(errorCode), modelNumber);
			_LWStatus.put(LabelWriterStatusKeyOperationStatus, opMode.getValue());
			notifyAbortPrintJob(0, opMode.getValue());
			_connection.compulsionClose();
			return 0;
		}

		if (!_connection.open()) {
			LWPrintLogger.d("PrintController.executePrint", "Device Connection open error");
			notifyAbortPrintJob(LWPrintConnectionStatus.ConnectionFailed, nStatus);
			_connection.compulsionClose();
			_accessManager.releaseAccess();
			nErrorStatus = LWPrintConnectionStatus.ConnectionFailed;
			return nErrorStatus;
		}
		notifyChangePrintJobPhase(LWPrintPrintingPhase.Processing);

		LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusConnectionSuccess");
		// From here access is held; every later exit goes through done(), which closes the
		// connection and releases it.
		resetPrinterWait();

		boolean printdata = false;

		// setRequestStatus is called before the first in-job status check and again after the job
		// environment command is sent.
		if (!_accessManager.setRequestStatus()) {
			nErrorStatus = LWPrintConnectionStatus.CommunicationError;
			LWPrintLogger.d("PrintController.executePrint", "Request status command error" );
			if (!isResumeJobStatus(nErrorStatus)) {
				notifyAbortPrintJob(nErrorStatus, nStatus);
			}
			done(nErrorStatus, nStatus);
			return nErrorStatus;
		}

		// Check Printer
		nStatus = checkStatusForPrinting(DevicePhase.DevicePhasePrinting);
		// With ST present the device error is only logged and passed to done(), which waits for
		// idle; no abort is sent and the run returns 0.
		if (nStatus != 0) {
			if (_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null) {
				nErrorStatus = LWPrintConnectionStatus.CommunicationError;
				if (!isResumeJobStatus(nErrorStatus)) {
				notifyAbortPrintJob(nErrorStatus, 0);
				}
			} else {
				LWPrintLogger.d("PrintController.executePrint", "checkStatusForPrinting error: " + nStatus);
			}
			done(nErrorStatus, nStatus);
			return nErrorStatus;
		}

		// Print Start
        _printingPage = 0;
        _printStart = true;
		_drawCallback.beginJob();

		// With no pages nothing is sent: done() ends the job and the run returns 0.
		int pages = this._drawCallback.getNumberOfPages();
		if (pages == 0) {
			LWPrintLogger.w("PrintController.executePrint", "pages=" + Integer.toString(pages));
			done(nErrorStatus, nStatus);
			return nErrorStatus;
		}
		// Job Environment
		if (!sendJobEnvironmentCommand()) {
			LWPrintLogger.d("PrintController.executePrint", "send(Environment) communication error error" );
			nErrorStatus = LWPrintConnectionStatus.CommunicationError;
			if (!isResumeJobStatus(nErrorStatus)) {
				notifyAbortPrintJob(nErrorStatus, nStatus);
			}
			done(nErrorStatus, nStatus);
			return nErrorStatus;
		}

		// Request Status
		if(!_accessManager.setRequestStatus()) {
			nErrorStatus = LWPrintConnectionStatus.CommunicationError;
			LWPrintLogger.d("PrintController.executePrint", "Request status command error");
			if (!isResumeJobStatus(nErrorStatus)) {
				notifyAbortPrintJob(nErrorStatus, nStatus);
			}
			done(nErrorStatus, nStatus);
			return nErrorStatus;
		}

		// Copies
		for (_copies = _resumeCopiesNumber; _copies < _copiesParam; _copies++) {
			LWPrintLogger.d("PrintController.executePrint", "Print loop copies: " + Integer.toString(_copies));

            for (_pageNumber = _resumePageNumber; _pageNumber <= pages; _pageNumber++) {
				LWPrintLogger.d("PrintController.executePrint", "Print loop page No. " + Integer.toString(_pageNumber));
				_jobProgress = 0.0f;
				// A beginPage exception ends the job through done() and returns 0 with no abort
				// notification.
				try {
					_drawCallback.beginPage(_pageNumber);
				} catch (Exception e) {
					LWPrintLogger.e("PrintController.executePrint", "Print SDK error! Illegal form data.", e);
					done(nErrorStatus, nStatus);
					return nErrorStatus;
				}

			// Page Environment
				int bandingSize = PRINT_CONTROLLER_BANDING_SIZE;
				int imageWidth = getImageHeight(_pageNumber);
				int imageHeight = getImageWidth(_pageNumber);
				if(imageWidth < bandingSize) {
					bandingSize = imageWidth;
				}
				if (imageWidth <= 0 || imageHeight <= 0) {
					LWPrintLogger.d("PrintController.executePrint", "Print SDK error! Illegal form data." );
					done(nErrorStatus, nStatus);
					return nErrorStatus;
				}

                int contentMargin = getContentMargin(_pageNumber);
				if (!sendPageEnvironmentCommand(imageWidth, imageHeight, contentMargin)) {
					LWPrintLogger.d("PrintController.executePrint", "send(Environment) communication error error" );
					nErrorStatus = LWPrintConnectionStatus.CommunicationError;
					if (!isResumeJobStatus(nErrorStatus)) {
						notifyAbortPrintJob(nErrorStatus, nStatus);
					}
					done(nErrorStatus, nStatus);
					return nErrorStatus;
				}

			// Image Data Generate / Send
				float step = (float)bandingSize / (float)imageWidth;
				int currentLine = 0;
				int convert = 0;
				while(currentLine < imageWidth) {
					if(currentLine + bandingSize > imageWidth) {
						bandingSize = imageWidth - currentLine;
					}

					LWPrintLogger.d("PrintController.executePrint", "banding loop row: " + Integer.toString(currentLine) + ", rowCount: " + Integer.toString(bandingSize) + ", width: " + Integer.toString(imageWidth) + ", step: " + Float.toString(step) + ", _jobProgress: " + Float.toString(_jobProgress));
					byte[] bandingData = getImageData(_pageNumber, currentLine, bandingSize);
					if (bandingData == null) {
						done(nErrorStatus, nStatus);
						return nErrorStatus;
					}

					// Each line packs imageHeight dots into rasterWidth bytes, rounded up, behind
					// an 8-byte line command. 100 dots give 13 bytes, 21 per line, so a 1024-line
					// band needs 21504 bytes.
					int rasterWidth = ((imageHeight + 7) / 8);
					ByteBuffer raster = ByteBuffer.allocate((rasterWidth + 8) * bandingSize);
					byte[] srcTmp = new byte[imageHeight];
					byte[] dstTmp = new byte[rasterWidth];

					for (int i = 0; i < bandingSize; i++) {
						// Line i of the band starts at byte i*imageHeight, because getImageData
						// used the content height as bitmap width.
						System.arraycopy(bandingData, (i * imageHeight), srcTmp, 0, imageHeight);
						convert = _commandFilter.convertBitmapToRaster(imageHeight, 1, srcTmp, dstTmp);
						// A nonzero result aborts the job as OutOfMemory and is never treated as
						// resumable.
						if (convert != 0) {
							nErrorStatus = LWPrintConnectionStatus.OutOfMemory;
							LWPrintLogger.d("PrintController.executePrint", "banding loop rasterData bitmapToRaster error." );
							notifyAbortPrintJob(nErrorStatus, nStatus);
							done(nErrorStatus, nStatus);
							return nErrorStatus;
						}

						raster.put(makeRasterCommand(imageHeight));
						raster.put(dstTmp);													//rasterWidth
					}

					// Only the filled part of the buffer is sent, which is all of it, since each
					// line adds exactly 8 plus rasterWidth bytes.
					if (!_connection.send(raster.array(), raster.position())) {				//((rasterWidth + 8) * bandingSize)
						nErrorStatus = LWPrintConnectionStatus.CommunicationError;
						if (!isResumeJobStatus(nErrorStatus)) {
							LWPrintLogger.d("PrintController.executePrint", "send(raster) communication error error" );
							notifyAbortPrintJob(nErrorStatus, nStatus);
						}

						done(nErrorStatus, nStatus);
						return nErrorStatus;
					}

					printdata = true;

					// Check Printer
					nStatus = checkStatusForPrinting(DevicePhase.DevicePhasePrintProcessing);
					if (nStatus != 0) {
						if (_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null) {
							nErrorStatus = LWPrintConnectionStatus.CommunicationError;
							if (!isResumeJobStatus(nErrorStatus)) {
								notifyAbortPrintJob(nErrorStatus, 0);
							}
							done(nErrorStatus, nStatus);
							return nErrorStatus;
						}
						LWPrintLogger.d("PrintController.executePrint", "checkStatusForPrinting error: " + nStatus);
						break;
					}

					currentLine = currentLine + bandingSize;
					_jobProgress = Math.min(_jobProgress + step, 1.0f);
					LWPrintLogger.d("PrintController.executePrint", "_jobProgress="+_jobProgress+", step="+step);

					// A cancel stops after the current band, leaving the page without endPage or a
					// form feed.
					if (_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
						break;
					}
				}
				if (nStatus != 0 || _accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
					break;
				}

				// endPage and the form feed byte follow only a page whose bands were all sent.
				_drawCallback.endPage();

				LWPrintLogger.d("PrintController.executePrint", "Form Feed" );
				byte[] ff = new byte[1];
				ff[0] = 0x0C;
				if (!_connection.send(ff, ff.length)) {
					nErrorStatus = LWPrintConnectionStatus.CommunicationError;
					LWPrintLogger.d("PrintController.executePrint", "send(FF) communication error error" );
					if (!isResumeJobStatus(nErrorStatus)) {
						notifyAbortPrintJob(LWPrintConnectionStatus.CommunicationError, nStatus);
					}
					done(nErrorStatus, nStatus);
					return nErrorStatus;
				}
			}
			// A device error that ended the page loop ends the copy loop too.
			if (nStatus != 0 || nErrorStatus != 0 || _accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
				break;
			}
            _resumePageNumber = 1;
		}
        // The counters are set to the last copy and page so the non-level-3 page number reads
        // copies*pages, 3+1*3 = 6 for 2 copies of 3 pages, even after a cancel or break.
        _copies = _copiesParam - 1;
        _pageNumber = pages;

		// If no band was sent, the job ends without WaitingForPrint or the after-print check.
		if (!(printdata)) {
			done(nErrorStatus, nStatus);
			return nErrorStatus;
		}
		LWPrintLogger.d("PrintController.executePrint", "Print End check" );
		notifyChangePrintJobPhase(LWPrintPrintingPhase.WaitingForPrint);

		// nErrorStatus is 0 on every path that gets here, including a device error from the band
		// loop; print end is skipped after a cancel, but the after-print check still runs and, on
		// cancel, resets the printer and waits for idle.
		if (nErrorStatus == 0) {
			if (!_accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
				// Print End
				if (!_connection.send(OPERATION_SEND_PRINT_END, OPERATION_SEND_PRINT_END.length)) {
					nErrorStatus = LWPrintConnectionStatus.CommunicationError;
					LWPrintLogger.d("PrintController.executePrint", "send(Print End) communication error error" );
					if (!isResumeJobStatus(nErrorStatus)) {
						notifyAbortPrintJob(nErrorStatus, nStatus);
					}
					done(nErrorStatus, nStatus);
					return nErrorStatus;
				}
			}
			// Check Printer 2
			nStatus = checkStatusForAfterPrint(DevicePhase.DevicePhasePrinting);
			if (nStatus != 0) {
				// isResumeJobStatus(0) is true only for a reprint Operation, in which case no
				// abort is sent and doPrint suspends the job instead.
				if(!isResumeJobStatus(nErrorStatus)) {
					if (_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null) {
						nErrorStatus = LWPrintConnectionStatus.CommunicationError;
						if (!isResumeJobStatus(nErrorStatus)) {
							notifyAbortPrintJob(LWPrintConnectionStatus.CommunicationError, 0);
						}
					} else {
						LWPrintLogger.d("PrintController.executePrint", "checkStatusForAfterPrint error");
						notifyAbortPrintJob(LWPrintConnectionStatus.DeviceError, nStatus);
					}
				}
			}
		}
		done(nErrorStatus, nStatus);
		return nErrorStatus;
	}
	/**
	 * Ends the job in a fixed order: endJob on the callback, a reset and idle wait when the
	 * printer reported a device error, the status-request reset unless communication already
	 * failed, then close, release access and zero progress.
	 */
	private void done(int nErrorStatus, int nStatus) {
		_drawCallback.endJob();
		LWPrintLogger.d("PrintController.executePrint", "Print Done" );
		if((nStatus != 0) && (nErrorStatus == 0)) {
			resetPrinterWait();
			idleWait();
		}
		if ((nErrorStatus != LWPrintConnectionStatus.CommunicationError) && !_accessManager.resetRequestStatus()) {
			LWPrintLogger.d("PrintController.executePrint", "Request status command error" );
			notifyAbortPrintJob(LWPrintConnectionStatus.CommunicationError, nStatus);
		}
		_connection.printProcessing = false;
		_connection.close();
		_accessManager.releaseAccess();
		_jobProgress = 0.0f;
		LWPrintLogger.d("PrintController.executePrint", "DeviceAccessStatusDisconnectionSuccess");
	}
	// Check before Printer Job Start
	private int checkStatusForBeforePrint(DemandOperation printMode) {
		int operationValue = 0;
		while(true) {
			_LWStatus = printerStatusAccess();
			if(_LWStatus == null || _LWStatus.get(LabelWriterStatusKeyStatus) == null) {
				operationValue = -1;
				break;
			}
			if((_LWStatus.containsKey(LabelWriterStatusKeyOperationStatus)) && (_LWStatus.get(LabelWriterStatusKeyOperationStatus).intValue() == -6)) {
				operationValue = -6;
				break;
			}

			// Missing tape and ribbon keys default to 0 so the filter's copy below holds all four.
			if(!_LWStatus.containsKey(LabelWriterStatusKeyTapeWidth)) {
				_LWStatus.put(LabelWriterStatusKeyTapeWidth, 0);
			}
			if(!_LWStatus.containsKey(LabelWriterStatusKeyTapeKind)) {
				_LWStatus.put(LabelWriterStatusKeyTapeKind, 0);
			}
			if(!_LWStatus.containsKey(LabelWriterStatusKeyInkRibbon)) {
				_LWStatus.put(LabelWriterStatusKeyInkRibbon, 0);
			}
			if(!_LWStatus.containsKey(LabelWriterStatusKeyTapeOption)) {
				_LWStatus.put(LabelWriterStatusKeyTapeOption, 0);
			}
			if(!_LWStatus.containsKey(LabelWriterStatusKeyOperationStatus)) {
				_LWStatus.put(LabelWriterStatusKeyOperationStatus, 0);
			}

			int statusCode = 0, errorCode = 0;
			if(_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
				statusCode = _LWStatus.get(LabelWriterStatusKeyStatus);
			}
			if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
				errorCode = _LWStatus.get(LabelWriterStatusKeyError);
			}

			Map<String, Integer> lwstatus = new HashMap<String, Integer>();
			lwstatus.put(LabelWriterStatusKeyTapeWidth, _LWStatus.get(LabelWriterStatusKeyTapeWidth));
			lwstatus.put(LabelWriterStatusKeyTapeKind, _LWStatus.get(LabelWriterStatusKeyTapeKind));
			lwstatus.put(LabelWriterStatusKeyInkRibbon, _LWStatus.get(LabelWriterStatusKeyInkRibbon));
			lwstatus.put(LabelWriterStatusKeyTapeOption, _LWStatus.get(LabelWriterStatusKeyTapeOption));
			_commandFilter.setLwStatus(lwstatus);

			// A resumed print run that meets the same nonzero ER as at suspension gets
			// DeviceErrorReprint directly instead of asking the filter.
			OperationMode opMode = OperationMode.valueOf(0);
			// The same device error as at the last suspension is reprinted
			if(_resumeJob && _lastSuspendJobStatusError==errorCode && _lastSuspendJobStatusError != 0 && printMode==DemandOperation.DemandOperationPrint) {
				opMode = OperationMode.OperationModeDeviceErrorReprint;
			}
			else {
				PrintCoreModelNumber modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
				if (PrintCoreModelNumber.valueOf(_modelNumber) != null) {
					modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
				}
				opMode = _commandFilter.getOperationFromStatus(printMode, DevicePhase.DevicePhaseIdle, PrintCoreStatus.valueOf(statusCode), PrintCoreDeviceStatus.valueOf(errorCode), modelNumber);
			}

			_LWStatus.put(LabelWriterStatusKeyOperationStatus, opMode.getValue());
			operationValue = opMode.getValue();
			break;
		}

		return operationValue;
	}
	/**
	 * Runs once and returns -1 if no ST came back, otherwise the OperationMode value for the
	 * phase, also stored under Operation. PrintProcessing reads status with the previous snapshot
	 * but is checked as the Printing phase.
	 */
	private int checkStatusForPrinting(DevicePhase phase) {
		int operationValue = 0;

		while(true) {
			DevicePhase ph = phase;
			if (phase == DevicePhase.DevicePhasePrintProcessing) {
				ph = DevicePhase.DevicePhasePrinting;	// Convert
				_LWStatus = _accessManager.getPrinterStatusProcessing(_LWStatus);
			} else {
				_LWStatus = _accessManager.getPrinterStatus();
			}
			if(_LWStatus == null || !_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
				operationValue = -1;
				break;
			}

			int statusCode = 0, errorCode = 0;
			if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
				statusCode = _LWStatus.get(LabelWriterStatusKeyStatus);
			}
			if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
				errorCode = _LWStatus.get(LabelWriterStatusKeyError);
			}

			DemandOperation op = DemandOperation.DemandOperationPrint;
			if (ph == DevicePhase.DevicePhaseTapeFeeding) {
				op = DemandOperation.DemandOperationTapeFeed;
			}

			// PP must be present whenever ST is. A page more than one ahead of the known page is
			// logged and ignored, and any other value, even a smaller one, is taken: with known
			// page 2, a report of 4 is ignored while 3 or 1 is taken.
			int printingPage = _LWStatus.get(LabelWriterStatusKeyPrintPage).intValue();

            if (printingPage > _printingPage + 1) {
                LWPrintLogger.w("Print SDK", "Got old print page: " + printingPage);
            }
            else {
                _printingPage = printingPage;
            }

			LWPrintLogger.d(TAG, "checkStatusForPrinting: ST:" + statusCode + " ER:" + errorCode + " _printingPage:" + _printingPage);

			PrintCoreModelNumber modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
			if (PrintCoreModelNumber.valueOf(_modelNumber) != null) {
				modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
			}
			OperationMode opMode = _commandFilter.getOperationFromStatus(op, ph, PrintCoreStatus.valueOf(statusCode), PrintCoreDeviceStatus.valueOf(errorCode), modelNumber);
			_LWStatus.put(LabelWriterStatusKeyOperationStatus, opMode.getValue());
			operationValue = opMode.getValue();
			break;
		}

		return operationValue;
	}
	// Check after Printer Job Finish
	private int checkStatusForAfterPrint(DevicePhase phase) {
		int operationValue = 0;
		int statusCode = 0;
		int errorCode = 0;

		LWPrintLogger.d(TAG, "checkStatusForAfterPrint: " + phase.getIntValue());

        boolean changeStatus = false;
		boolean cancel = false;

		try {
			Thread.sleep(1000/2);
		} catch(InterruptedException e) {
		}

		while(true) {
			_LWStatus = _accessManager.getPrinterStatusForAfterPrint();

			// The first time a cancel is seen during a print, the printer is reset once and
			// changeStatus is forced, so the loop waits for idle instead of for the job to start
			// moving.
			if (_printing && _accessManager.isCancelRequest(_cancelRequest, _LWStatus)) {
				LWPrintLogger.d(TAG, "checkStatusForAfterPrint: [[[CANCEL]]]");
				if(!cancel) {
					LWPrintLogger.d(TAG, "checkStatusForAfterPrint: ResetPrinter");
					resetPrinterWait();
					cancel = true;
                    changeStatus=true;
					if (!_accessManager.setRequestStatus()) {
						LWPrintLogger.d(TAG, "Request status command error" );
						operationValue = -1;
						break;
					}
				}
			}

			if(_LWStatus == null || !_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
				operationValue = -1;
				break;
			}

			// Unlike checkStatusForPrinting, PP is taken without the skip-ahead check.
			_printingPage = _LWStatus.get(LabelWriterStatusKeyPrintPage).intValue();
              if (_LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
                  statusCode = _LWStatus.get(LabelWriterStatusKeyStatus);
              } else {
                  statusCode = 0;
              }
              // After a reset the remaining error is read
              if (!changeStatus){
                  if (_LWStatus.containsKey(LabelWriterStatusKeyError)) {
                      errorCode = _LWStatus.get(LabelWriterStatusKeyError);
                  } else {
                      errorCode = 0;
                  }
              }else{
                  if (_LWStatus.containsKey(LabelWriterStatusKeyErrorRemain)) {
                      errorCode = _LWStatus.get(LabelWriterStatusKeyErrorRemain);
                  } else {
                      errorCode = 0;
                  }
              }
			LWPrintLogger.d(TAG, "checkStatusForAfterPrint: ST:" + statusCode + " ER:" + errorCode + " Printing:" + _printingPage);

			// Seeing the printer feed or print marks the job as started; before that, an idle,
			// error-free status counts as not yet begun and is polled again.
			if ((statusCode == PrintCoreStatus.PrintCoreStatusFeeding.getIntValue()) || (statusCode == PrintCoreStatus.PrintCoreStatusPrinting.getIntValue())) {
                changeStatus = true;
			}
			LWPrintLogger.d(TAG, "checkStatusForAfterPrint: _printing=" + _printing + ", _cancelRequest=" + _cancelRequest + ", changeStatus=" + changeStatus);
			if (changeStatus) {
				if ((statusCode == PrintCoreStatus.PrintCoreStatusIdle.getIntValue()) && (errorCode == PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError.getIntValue())) {
					LWPrintLogger.d(TAG, "checkStatusForAfterPrint: return LWPrintStatusError.NoError");
					break;
				}
				if (_cancelRequest) {
					if (statusCode == PrintCoreStatus.PrintCoreStatusIdle.getIntValue()) {
						LWPrintLogger.d(TAG, "checkStatusForAfterPrint: return LWPrintStatusError.NoError");
						break;
					}
				}
			}
			// No error, or any error while canceling, keeps polling; only an error without a
			// cancel is returned.
			if ((errorCode == PrintCoreDeviceStatus.PrintCoreDeviceStatusNoError.getIntValue()) || _cancelRequest) {
				try {
					Thread.sleep(1000/20);
				} catch(InterruptedException e) {
				}
				continue;
			}

			DemandOperation op = DemandOperation.DemandOperationPrint;
			if (phase == DevicePhase.DevicePhaseTapeFeeding) {
				op = DemandOperation.DemandOperationTapeFeed;
			}

			PrintCoreModelNumber modelNumber = PrintCoreModelNumber.PrintCoreModelNumberLW1000P;
			if (PrintCoreModelNumber.valueOf(_modelNumber) != null) {
				modelNumber = PrintCoreModelNumber.valueOf(_modelNumber);
			}
			OperationMode opMode = _commandFilter.getOperationFromStatus(op, phase, PrintCoreStatus.valueOf(statusCode), PrintCoreDeviceStatus.valueOf(errorCode), modelNumber);
			_LWStatus.put(LabelWriterStatusKeyOperationStatus, opMode.getValue());
			LWPrintLogger.d(TAG, "checkStatusForAfterPrint: return " + opMode.getValue());
			// A tape eject error during a print counts the job as printed to its last 0-based
			// page: 2 copies of 3 pages set _printingPage to 5.
			if (errorCode == PrintCoreDeviceStatus.PrintCoreDeviceStatusTapeEjectError.getIntValue() && _printing && _drawCallback != null) {
				_printingPage = (_copiesParam*_drawCallback.getNumberOfPages()) -1;  // final page No (0-scale)
			}
			operationValue = opMode.getValue();
			break;
		}

		return operationValue;
	}
	/**
	 * Resets the printer, then spins without sleeping until the port reports ready or 10 s pass;
	 * nothing is returned, so callers go on either way.
	 */
	private void resetPrinterWait() {
		LWPrintLogger.d(TAG, "resetPrinterWait...");
		_accessManager.resetPrinter();
		long start = System.currentTimeMillis();
		while (!_accessManager.getPortStatus()) {
			long now = System.currentTimeMillis();
			if (now - start > RESET_PRINTER_TIMEOUT) {
				break;
			}
		}
		LWPrintLogger.d(TAG, "resetPrinterWait done");
	}
	/**
	 * Waits for ST to reach idle, polling every 200 ms for up to 10 s; returns at once if the
	 * status request cannot be sent.
	 */
	private void idleWait() {
		LWPrintLogger.d(TAG, "idleWait");
		if (!_accessManager.setRequestStatus()) {
			LWPrintLogger.d(TAG, "idleWait command error");
			return;
		}
		long start = System.currentTimeMillis();
		while (true) {
			Map<String, Integer> LWStatus = _accessManager.getPrinterStatus();
			int statusCode = 0;
			if (LWStatus.containsKey(LabelWriterStatusKeyStatus)) {
				statusCode = LWStatus.get(LabelWriterStatusKeyStatus);
			}
			if (statusCode == PrintCoreStatus.PrintCoreStatusIdle.getIntValue()) {
				return;
			}

			try {
	            Thread.sleep(200);
	        } catch(Exception ex) {
	        }

			long now = System.currentTimeMillis();
			if (now - start > STATUS_WAIT_TIMEOUT) {
				break;
			}
		}
		LWPrintLogger.d(TAG, "idleWait done");
	}

	/**
	 * Lets fetchPrinterStatus finish, polling every 100 ms for at most 30 s.
	 */
	private void waitForStatusProcess() {
		long start = System.currentTimeMillis();
		while (_statusFetching) {
			long now = System.currentTimeMillis();
			if (now - start > WAIT_FOR_STATUS_PROCESS_TIMEOUT) {
				break;
			}
			try {
	            Thread.sleep(100);
	        } catch(Exception ex) {
	        }
		}
	}

	/**
	 * Stores the current ER as the suspension error, reports the suspension with it, then blocks
	 * the job thread until resumeOfPrint or cancelPrint. Returns true when a resume request is set
	 * at the end of the wait, and clears it either way.
	 */
	private boolean waitForUserRequest(int connectionStatus) {
		_resumeRequest = false;
		boolean ret = false;
		int statusCode = 0;
		if (_LWStatus != null && _LWStatus.containsKey(LabelWriterStatusKeyError)) {
			statusCode = _LWStatus.get(LabelWriterStatusKeyError);
		}
		_lastSuspendJobStatusError = statusCode;
        LWPrintLogger.d(TAG, "waitForUserRequest: StatusErrorTapeEnd error. Page : [" + _printingPage + "]");
        notifySuspendPrintJob(connectionStatus, statusCode);
		while (_cancelRequest == false && _resumeRequest == false) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}

        if (_resumeRequest == true) {
            ret = true;
        } else {
            ret = false;
        }

		_resumeRequest = false;
		return ret;
	}

	/**
	 * False once a cancel is requested or for products without resume support; otherwise true for
	 * a reprint Operation in _LWStatus or for a communication error.
	 */
	private boolean isResumeJobStatus(int nErrorStatus) {
		boolean ret = false;
		if (_cancelRequest) {
			ret = false;
		}
		else if (!_resumeJobSupport) {
			ret = false;
		}
		else {
			// Check Reprint
			if (_LWStatus != null && _LWStatus.containsKey(LabelWriterStatusKeyOperationStatus) && _LWStatus.get(LabelWriterStatusKeyOperationStatus) != null &&
					_LWStatus.get(LabelWriterStatusKeyOperationStatus) == OperationMode.OperationModeReprint.getValue()) {
				ret = true;
			}
			// Check Communication Error
			if (nErrorStatus == LWPrintConnectionStatus.CommunicationError) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * The filter writes the command into a 1024-byte buffer and returns its length; only that many
	 * bytes are sent.
	 */
	private boolean sendJobEnvironmentCommand() {
		byte[] com = new byte[PRINT_CONTROLLER_BANDING_SIZE];
		int comSize = _commandFilter.createJobEnvironmentCommand(com);
		return _connection.send(com, comSize);
	}
	/**
	 * cmdLen is the raster line count and dotLen the dots per line, as executePrint passes them,
	 * sent with the current command level.
	 */
	private boolean sendPageEnvironmentCommand(int cmdLen, int dotLen, int contentMargin) {
		byte[] com = new byte[PRINT_CONTROLLER_BANDING_SIZE];
		int comSize = _commandFilter.createPageEnvironmentCommand(com, cmdLen, dotLen, contentMargin, _commandLevel);
		return _connection.send(com, comSize);
	}
	/**
	 * Fixed six-byte prefix followed by the dot count as two bytes, low byte first: 100 dots give
	 * 0x64, 0x00 and 300 give 0x2C, 0x01. Counts above 65535 lose their high bits.
	 */
	private byte[] makeRasterCommand(int width) {
		int index = 0;
	    byte[] cmd = new byte[8];
	    cmd[index++] = 0x1b;
	    cmd[index++] = 0x2e;
	    cmd[index++] = 0x00;
	    cmd[index++] = 0x00;
	    cmd[index++] = 0x00;
	    cmd[index++] = 0x01;
	    cmd[index++] = (byte) (width & 0xff);
	    cmd[index++] = (byte) ((width >> 8) & 0xff);
	    return cmd;
	}

	/**
	 * Integers are copied, Booleans become 1 or 0, and entries of any other type are left out.
	 */
	private Map<String, Integer> convertToIntegerMap(Map<String, Object> dict) {
		Map<String, Integer> res = new HashMap<String, Integer>();
		for (Map.Entry<String, Object> e : dict.entrySet()) {
			Object obj = e.getValue();
			if (obj instanceof Integer) {
				res.put(e.getKey(), (Integer)obj);
			} else if (obj instanceof Boolean) {
				res.put(e.getKey(), (((Boolean)obj).booleanValue()?1:0));
			}
		}
		return res;
	}

	// Runnable for notification
	class ChangePrintJobPhaseTask implements Runnable {
		private int phase;
		public ChangePrintJobPhaseTask(int phase) {
			this.phase = phase;
		}

		@Override
		public void run() {
			delegate.onChangePrintOperationPhase(lwPrint, phase);
		}
	}

	/**
	 * Carries the error and device status handed to onSuspendPrintOperation.
	 */
	class SuspendPrintJobTask implements Runnable {
		private int errorStatus;
		private int deviceStatus;
		public SuspendPrintJobTask(int errorStatus, int deviceStatus) {
			this.errorStatus = errorStatus;
			this.deviceStatus = deviceStatus;
		}
		@Override
		public void run() {
			delegate.onSuspendPrintOperation(lwPrint, this.errorStatus, this.deviceStatus);
		}
	}

	/**
	 * Carries the error and device status handed to onAbortPrintOperation.
	 */
	class AbortPrintJobTask implements Runnable {
		private int errorStatus;
		private int deviceStatus;
		public AbortPrintJobTask(int errorStatus, int deviceStatus) {
			this.errorStatus = errorStatus;
			this.deviceStatus = deviceStatus;
		}
		@Override
		public void run() {
			delegate.onAbortPrintOperation(lwPrint, this.errorStatus, this.deviceStatus);
		}
	}

	/**
	 * Carries the tape-feed phase handed to onChangeTapeFeedOperationPhase.
	 */
	class ChangeTapeFeedJobPhaseTask implements Runnable {
		private int phase;
		public ChangeTapeFeedJobPhaseTask(int phase) {
			this.phase = phase;
		}

		@Override
		public void run() {
			delegate.onChangeTapeFeedOperationPhase(lwPrint, phase);
		}
	}

	/**
	 * Carries the error and device status handed to onAbortTapeFeedOperation.
	 */
	class AbortTapeFeedJobPhaseTask implements Runnable {
		private int errorStatus;
		private int deviceStatus;
		public AbortTapeFeedJobPhaseTask(int errorStatus, int deviceStatus) {
			this.errorStatus = errorStatus;
			this.deviceStatus = deviceStatus;
		}
		@Override
		public void run() {
			delegate.onAbortTapeFeedOperation(lwPrint, this.errorStatus, this.deviceStatus);
		}
	}
}

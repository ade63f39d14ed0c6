package com.MeltaRa.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.InputStream;

/**
 * <p>
 * 
 * The NetworkClient is an abstracted interface for sending an asynchronous HTTP request.
 * Once the request has been sent by the network module, the caller is notified via the
 * NetworkResponseHandler interface.
 * 
 * The NetworkClient also provides the capability of showing a progress dialog on behalf 
 * of its caller until the request is processed by the network module (the progress dialog is 
 * automatically hidden upon notification of network response). 
 * The progress dialog is shown by sendRequest(url) and can be suppressed with
 * sendRequest(url, false). In addition, if the caller needs to abort the 
 * network session and hide the progress dialog at any point, it can invoke the 
 * cancelCurrentRequest() function.
 * 
 */
public class NetworkClient {

	/**
	 * This interface is used to notify the NetworkClient caller of a response from network server.
	 * On failure, handleNetworkFailure() is called instead of handleNetworkSuccess().
	 */
	public interface NetworkResponseHandler {
			
		/**
		 * Called at most once per request, on the thread that delivers the module's response; the
		 * stream is closed after this returns, so it must be read here.
		 */
		public void handleNetworkSuccess(InputStream in);
		public void handleNetworkFailure();
		
	}
	
	/**
	 * This interface monitors the progress dialog cancel (dismiss) action and 
	 * notifies the caller upon occurrence of the action.
	 */
	public interface OnProgressDialogCancelListener {
		public void onCancel();
	}
	
	/* The context that created the network client */
	private Context mContext = null;
	
	/* The progress dialog that informed user of the network activity */
	private static ProgressDialog mProgressDialog = null;
	
	/* The alert dialog that informed user of the network error */
	private static SLAlertDialog mNetworkErrorDialog = null;
	
	/* The alert dialog that informed user of the failure in the retrieval of the content
	 * from the server. This would be an error related to an URL or main content for a QR
	 * code, and the problem is not the server connection.
	 */
	private static SLAlertDialog mContentRetrievalFailureDialog = null;
	
	/* The alert dialog that informed user of the generic. This would be an error related to an 
	 * issue connecting to the SL server.
	 */
	private static SLAlertDialog mSLServerFailureDialog = null;
	
	/* Network layer that will send request and notify us on response */
	private NetworkModule mNetworkModule;
	
	/* A flag indicating whether or not a request is currently in progress.
	 * We will only allow one request at a time.
	 */
	private boolean mNetWorkInProgress = false;
	
	/* A flag indicating whether or not the client is in paused state. */
	private boolean mIsPaused = true;
	
	/* The implementation to handle the network response */
    private NetworkResponseHandler mNetworkResponseHandler;
	
	/* A listener for bridging the difference between the 
	 * network notification and network response 
	 */
    private NetworkClientListener mNetworkListener;
    
    /* The handler that be used for handling network messages in UI thread context */
    NetworkHandler mNetworkHandler = new NetworkHandler();
    
    /* Language manager */
    private LanguageManager mLanguageManager;
    
    // the message to NetworkHandler
    private static final int MSG_SHOW_PROGRESS_DIALOG 			= 101;
    private static final int MSG_HIDE_PROGRESS_DIALOG 			= 102;
    private static final int MSG_SHOW_NET_ERROR_TOAST			= 103;
    private static final int MSG_SHOW_NET_ERROR_DIALOG 			= 104;
    private static final int MSG_SHOW_RETRIEVAL_FAILURE_DIALOG	= 105;
    private static final int MSG_SHOW_SLSERVER_ERROR_DIALOG		= 106;
    private static final int MSG_SHOW_SLSERVER_ERROR_TOAST		= 107;
    
    /* The listener for handling the cancel (dismiss) action on the progress dialog. */
    private OnProgressDialogCancelListener mOnCancelListener;
    
    /* The listener for monitoring the dismiss action on any alset dialog shown 
     * by the network client
     */
    private DialogInterface.OnDismissListener mOnDialogDismissListener;
	
    /* The message that will be displayed on the alert box for failure to retrieve content */
    private String mContentRetrievalFailureMessage;
    
    /* The message that will be displayed on the alery box for failure to do connect to SL Server */
    private String mSLServerFailureMessage;
    
    /* Indicates the client is currently used by the SDK */
    private boolean mIsSDKMode = false;
    
	
	/**
	 * Network Client Constructor. Only the Context parameter needs to be specified,
	 * and the rest of settings will be set to default.
	 * 
	 * @param context		A non-null Context object
	 * @param handler		The interface with a network response handler
	 * 
	 * @throws NullPointerException If context is null
	 */
	public NetworkClient(Context context, NetworkResponseHandler handler) {
		// The one-argument-flag form leaves SDK mode off, so strings come from the language
		// manager.
		init(context, handler);		
	}
	
	/**
	 * Network Client Constructor. Only the Context parameter needs to be specified,
	 * and the rest of settings will be set to default.
	 * 
	 * @param context		A non-null Context object
	 * @param isSDKMode		Whether or not the client is currently used by the SDK
	 * @param handler		The interface with a network response handler
	 * 
	 * @throws NullPointerException If context is null
	 */
	public NetworkClient(Context context, boolean isSDKMode, NetworkResponseHandler handler) {
		// Set before init so the default failure messages are read in the right mode.
		mIsSDKMode = isSDKMode;
		init(context, handler);		
	}
	
	/* Standard initialization */
	private void init(Context context, NetworkResponseHandler handler) {
		
		// Checked first so no field is set up for a client that cannot show dialogs or toasts.
		if (context == null) {
			throw new NullPointerException();
		}
		
		// get the network module instance
		mNetworkModule = NetworkModule.getInstance();		

		// set up network client
		mNetworkListener = new NetworkClientListener();
		// May be null; then every response just hides the spinner and clears the in-progress
		// flag, and nothing is notified.
		mNetworkResponseHandler = handler;
		
		// set context
		mContext = context;
		
		// get the language manager
		mLanguageManager = LanguageManager.getInstance(context);
		
		// reset the listners
		mOnCancelListener = null;
		mOnDialogDismissListener = null;
		
		// set the default failure messages
		mContentRetrievalFailureMessage = 
			getStringResource(R.string.msg_no_connection, 
							  "Sorry, you need an internet connection to view this content.");
		// Setters may replace these later; a dialog already created keeps the message it was built
		// with.
		mSLServerFailureMessage = 
			getStringResource(R.string.msg_bad_sl_connection, 
							  "Connection error, please try again.");
	}
	
	/**
	 * Register the listener for progress dialog dismiss action
	 * 
	 * @param listener	The cancel listener
	 */
	public void setOnCancelListener(OnProgressDialogCancelListener listener) {
		mOnCancelListener = listener;
	}
	 
	/**
	 * Register the listener for any alert dialog dismiss action
	 * 
	 * @param listener	The dismiss listener
	 */
	public void setOnDialogDismissListener(DialogInterface.OnDismissListener listener) {
		mOnDialogDismissListener = listener;
	}
	
	/**
	 * Set the message that will be displayed in the alert notification for the failure of a 
	 * content retrieval from the server.
	 * 
	 * @param message	the string that responds to the failure of retrieval of main content 
	 */
	public void setContentRetrievalFailureMessage(String message) {
		mContentRetrievalFailureMessage = message;
	}
	
	/**
	 * Set the message that will be displayed in the alert notification for any errors related to
	 * connection to sl server.
	 * 
	 * @param message	The string that will be displayed in the alert notificaion for any
	 * 					errors related to connection to sl server
	 */
	public void setSLErrorMessage(String message) {
		mSLServerFailureMessage = message;
	}
	
	/**
	 * Put the client into resume state. 
	 */
	public void resume() {
		// Clients start paused, so nothing is sent or shown until resume() is called.
		mIsPaused = false;
	} 
	
	/**
	 * Put the client into paused state. We will clean up all the messages, dialogs that
	 * are still maintained by us.
	 */
	public void pause() {
		// Set first so any show call made while tearing down is ignored.
		mIsPaused = true;
		
		// stop all UI messages that is still maintained by the client
		mNetworkHandler.removePendingMessages();
		
		// stop any current request
		cancelCurrentRequest();
		
		// Clean up all the dialog these are still maintained by us
		if (mProgressDialog != null) {
			// The dialog fields are static, so this also dismisses a dialog created by another
			// client instance.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		// Nulled after dismissing so the next show builds a fresh dialog for the current context.
		if (mNetworkErrorDialog != null) {
			mNetworkErrorDialog.dismiss();
			mNetworkErrorDialog = null;
		}
		
		if (mContentRetrievalFailureDialog != null) {
			mContentRetrievalFailureDialog.dismiss();
			mContentRetrievalFailureDialog = null;
		}
		
		if (mSLServerFailureDialog != null) {
			mSLServerFailureDialog.dismiss();
			mSLServerFailureDialog = null;
		}
	} 
	
	/**
	 * Return whether or not the client has a network request in progress
	 * 
	 * @return True if network request is in progress; False otherwise
	 */
	public boolean isNetWorkInProgress() {
		return mNetWorkInProgress;
	}
	
	/**
	 * Send a HTTP request out to the network server.
	 * The network progress dialog will be shown.
	 * 
	 * @param url	The url to be sent
	 */
	public void sendRequest(String url) {
		sendRequest(url, true);
	}

	/**
	 * Send a HTTP request out to the network server
	 * 
	 * @param url	The url to be sent
	 */
	public void sendRequest(String url, boolean showSpinner) {
		
		// only when the client is in running state
		if (!mIsPaused) {
			if(showSpinner)
				showProgressDialog();
			
			// Set before the module is started, so a failure reported at once by the module still
			// clears it.
			mNetWorkInProgress = true;

			// The module is a shared singleton; registering here replaces any other client's
			// listener, which then gets no response.
			mNetworkModule.setListener(mNetworkListener);
			// When paused nothing happens: no dialog, no flag, and the handler is never called.
			mNetworkModule.sendRequest(url);
		}
	}
	
	/**
	 * Cancels the current network session and hide the progress dialog if it is on screen
	 */
	public void cancelCurrentRequest() {
		// dismiss any progress dialog if it exists
		hideProgressDialog();
		
		// Only aborts when this client started the request, since the module's current request may
		// belong to another client.
		if (mNetWorkInProgress) {
			mNetworkModule.cancelCurrent();
		}
		
		// remove the listener since we are not handling the response of current session
		mNetworkModule.unregListener(mNetworkListener);
		
		// reset the flag 
		mNetWorkInProgress = false;
	}
	
	/**
	 * Checks for network availability using the active network of the device.
	 *
	 * @param host The activity used to query the connectivity service; if null, the
	 *   client context is used when it is an activity.
	 * @return True if the active network is connected, or if no activity is available
	 *   to query; False otherwise
	 */
	public boolean isDeviceConnected(Activity host) {
		// fall back to the client context if no activity was given
		Activity activity = host;
		// An explicit host wins; the client context is used only when it is an activity.
		if (activity == null && mContext instanceof Activity) {
			activity = (Activity) mContext;
		}
		
		// without an activity to query, assume the device is connected
		if (activity == null) {
			// Returning true here means callers go ahead and send without a real connectivity
			// check.
			return true;
		}
		
	    final ConnectivityManager connMgr = 
	        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // No active network (for example airplane mode) reads as not connected.
	    NetworkInfo netInfo = connMgr != null? connMgr.getActiveNetworkInfo() : null;
	    return(netInfo != null && netInfo.isConnected());
	}
	
	/* Network done, reset flag */
	private void finishRequest() {
		mNetWorkInProgress = false;
	}
	
	/* Create the progress dialog */
	private void createProgressDialog() {
		
		// still in running state and the progress dialog is not created yet
		if (!mIsPaused && (mProgressDialog == null) && (mContext != null)) {
			// Built only on the handler thread, from MSG_SHOW_PROGRESS_DIALOG, and kept static for
			// reuse.
			mProgressDialog = new ProgressDialog(mContext);
			// Touching outside does not dismiss, but the back key still can, which fires the
			// dismiss listener below.
			mProgressDialog.setCanceledOnTouchOutside(false);
			
			mProgressDialog.setMessage(getStringResource(R.string.text_contacting, ""));
			
			// Any dismiss, by back key or by pause(), cancels the request; hide() in the handler
			// does not fire this, so the normal finish path does not cancel.
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					cancelCurrentRequest();	
					
					if (mOnCancelListener != null) {
						mOnCancelListener.onCancel();
					}
				}
			});
		}
	}
	
	/* Creat the network error dialog */
	private void createNetworkErrorDialog() {
		if (!mIsPaused) {
			// Created only when running; if paused, the handler falls back to calling the dismiss
			// listener with null.
			mNetworkErrorDialog = new SLAlertDialog(mContext);
			mNetworkErrorDialog.setMessage(getStringResource(R.string.msg_network_error_resp, 
					                                         "Error getting server response"));
			mNetworkErrorDialog.setPositiveButton(getStringResource(R.string.cmd_ok, "OK"), null);
			
			if (mOnDialogDismissListener != null) {
				mNetworkErrorDialog.setOnDismissListener(mOnDialogDismissListener);
			}
		}
	}
	
	/* Create the alert dialog that notify user of the failure to get content corresponding to 
	 * the QR code from the server.
	 */
	private void createContentRetrievalFailureDialog() {
		if (!mIsPaused) {
			mContentRetrievalFailureDialog = new SLAlertDialog(mContext);
			
			mContentRetrievalFailureDialog.setTitle(
					getStringResource(R.string.title_no_connection, "No Data Connection"));
			
			// Uses the message current at creation; the dialog is cached, so later setter calls do
			// not reach it until pause() drops it.
			mContentRetrievalFailureDialog.setMessage(mContentRetrievalFailureMessage);
			
			mContentRetrievalFailureDialog.setPositiveButton(
					getStringResource(R.string.cmd_ok, "OK"), null);
			
			if (mOnDialogDismissListener != null) {
				mContentRetrievalFailureDialog.setOnDismissListener(mOnDialogDismissListener);
			}
		}
	}
	
	/* Create the alert dialog that notify user of failure to send request to the SL server */
	private void createSLServerFailureDialog() {
		if (!mIsPaused) {
			mSLServerFailureDialog = new SLAlertDialog(mContext);
			
			mSLServerFailureDialog.setTitle(
					getStringResource(R.string.title_bad_sl_connection, "Connection Error"));
			
			// Same caching as the retrieval dialog: a later setSLErrorMessage only shows after
			// pause() clears the field.
			mSLServerFailureDialog.setMessage(mSLServerFailureMessage);
			
			mSLServerFailureDialog.setPositiveButton(
					getStringResource(R.string.cmd_ok, "OK"), null);
			
			if (mOnDialogDismissListener != null) {
				mSLServerFailureDialog.setOnDismissListener(mOnDialogDismissListener);
			}
		}
	}
	
	/**
	 * Show a progress dialog to inform the user that a network request is being processed.
	 */
	public void showProgressDialog() {
		if (!mIsPaused) {
			// Posted rather than shown here so the dialog is touched only on the handler's thread.
			mNetworkHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG);
		}
	}
	

	/**
	 * Hides and removes any progress dialog that is currently shown
	 */
	public void hideProgressDialog() {
		// clean up anything pending and force a dismiss
		mNetworkHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
		// Removing a queued show first stops a show-then-hide pair from leaving the dialog up
		// after the hide.
		mNetworkHandler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);
	}
	
	/**
	 * Shows a network error dialog to notify the user that there is an error
	 * in getting server response
	 */
	public void showNetworkErrorDialog() {
		if (!mIsPaused) {
			mNetworkHandler.sendEmptyMessage(MSG_SHOW_NET_ERROR_DIALOG);
		}
	}
	
	/**
	 * Shows a network error toast to notify the user that there is an error
	 * in getting http server response
	 */
	public void showNetworkErrorToast() {
		if (!mIsPaused) {
			mNetworkHandler.sendEmptyMessage(MSG_SHOW_NET_ERROR_TOAST);
		}
	}
	
	/**
	 * Shows a connectivity error toast to notify the user that there is an error
	 * in getting getting sl server response
	 */
	public void showSLServerErrorToast() {
		if (!mIsPaused) {
			mNetworkHandler.sendEmptyMessage(MSG_SHOW_SLSERVER_ERROR_TOAST);
		}
	}
	
	/**
	 * Shows an alert dialog to notify the user that there was a failure in retrieving 
	 * main content corresponding to the QR code.
	 */
	public void showContentRetrievalFailureDialog() {
		// Hidden even when paused, so a spinner cannot stay up behind the error.
		hideProgressDialog();
		
		if (!mIsPaused) {
			mNetworkHandler.sendEmptyMessage(MSG_SHOW_RETRIEVAL_FAILURE_DIALOG);
		}
	}   
	
	/**
	 * Shows an alert dialog to notify the user that there was a failure in 
	 * connecting to the SL server.
	 */
	public void showSLServerErrorDialog() {
		hideProgressDialog();
		
		if (!mIsPaused) {
			mNetworkHandler.sendEmptyMessage(MSG_SHOW_SLSERVER_ERROR_DIALOG);
		}
	}    
	
	/**
	 * NetworkHandler is used to show and hide the progress dialog, and to show the
	 * error dialogs and toasts in the UI thread.
	 */
	private class NetworkHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_PROGRESS_DIALOG:
					// create the progress dialog if it does not exist yet
					if (mProgressDialog == null) {
						createProgressDialog();
					}
					
					// show the dialog if it could be created
					if (mProgressDialog != null) {
						mProgressDialog.show();
					}
					
					break;
				case MSG_HIDE_PROGRESS_DIALOG:
					if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
						// hide() keeps the dialog for reuse and does not trigger the dismiss
						// listener, so the request is not cancelled.
						mProgressDialog.hide();
					}
					
					break;
				case MSG_SHOW_NET_ERROR_DIALOG:
					if (mNetworkErrorDialog == null) {
						createNetworkErrorDialog();
					}
					
					if (mNetworkErrorDialog != null) {
						mNetworkErrorDialog.show();
					} else if (mOnDialogDismissListener != null) {
						// When the dialog could not be made (paused), the listener still runs with
						// a null dialog so callers waiting on the dismiss can go on.
						mOnDialogDismissListener.onDismiss(null);
					}
					
					break;
				case MSG_SHOW_NET_ERROR_TOAST:
					// Both toasts default to the same words.
					Toast.makeText(
							mContext, // the context 
							getStringResource(R.string.msg_network_error_resp, 
											  "Error getting server response"), // the main content 
							Toast.LENGTH_SHORT) // toast time format
					.show(); // display toast
					
					break;
				case MSG_SHOW_SLSERVER_ERROR_TOAST:
					Toast.makeText(
							mContext, // the context 
							getStringResource(R.string.msg_bad_sl_connection, 
											  "Error getting server response"), // the main content 
							Toast.LENGTH_SHORT) // toast time format
					.show(); // display toast
					
					break;
				case MSG_SHOW_RETRIEVAL_FAILURE_DIALOG:
					if (mContentRetrievalFailureDialog == null) {
						createContentRetrievalFailureDialog();
					}
					
					if (mContentRetrievalFailureDialog != null) {
						mContentRetrievalFailureDialog.show();
					} else if (mOnDialogDismissListener != null) {
						mOnDialogDismissListener.onDismiss(null);
					}
					
					break;
				case MSG_SHOW_SLSERVER_ERROR_DIALOG:
					if (mSLServerFailureDialog == null) {
						createSLServerFailureDialog();
					}
					
					if (mSLServerFailureDialog != null) {
						mSLServerFailureDialog.show();
					} else if (mOnDialogDismissListener != null) {
						mOnDialogDismissListener.onDismiss(null);
					}
					
					break;
			}// end switch
		}// end handleMessage
		
		/**
		 * Removing the pending messages
		 */
		public void removePendingMessages() {
			removeMessages(MSG_SHOW_PROGRESS_DIALOG);
			removeMessages(MSG_HIDE_PROGRESS_DIALOG);
			removeMessages(MSG_SHOW_NET_ERROR_TOAST);
			removeMessages(MSG_SHOW_NET_ERROR_DIALOG);
			removeMessages(MSG_SHOW_RETRIEVAL_FAILURE_DIALOG);
			removeMessages(MSG_SHOW_SLSERVER_ERROR_DIALOG);
			removeMessages(MSG_SHOW_SLSERVER_ERROR_TOAST);
		}
		
	}// end network handler
	
	/**
	 * This is the interface between us and the network module.
	 * We will get asynchronous notification back from the network modules.
	 */
	private class NetworkClientListener implements NetworkModuleListener {
		/**
		 * Runs on the module's worker thread, not the UI thread; dialog work is handed to the
		 * handler.
		 */
		public void receiveResponse(InputStream in, Exception ex, int status) {
			
			// if we have nothing that handles the response
			if (mNetworkResponseHandler == null) {
				hideProgressDialog();
				finishRequest();
			// the response we got was a failure,exception occurrs or status code is outrange
			} else if ((ex != null) || ((status < 200) || (status >= 300))) { 
				hideProgressDialog();
				mNetworkResponseHandler.handleNetworkFailure();
				finishRequest();
			// we got some response
			} else {
				// The success handler runs before the spinner is hidden and the flag cleared, so
				// it sees the request still in progress.
				mNetworkResponseHandler.handleNetworkSuccess(in);
				hideProgressDialog();
				finishRequest();
			}
		}
	};

	/* Convert the string resource based on the client mode */
    private String getStringResource(int resid, String defaultStr) {
        // In SDK mode the built-in default text is always used and resource ids are ignored.
        return (!mIsSDKMode? mLanguageManager.getString(resid, defaultStr) : defaultStr);
    }
}

/*
 * Runs the actions decoded from a barcode by posting messages to an internal handler, which later
 * shows toasts, starts activities or opens dialogs, and then tells the registered listener the
 * action has finished. One shared instance keeps its context, listener and SDK flag in static
 * fields that each getInstance call overwrites, and per-action state in instance fields that the
 * handler reads when a message runs. doActions sends the leading system actions one by one, then
 * either runs the single remaining action or hands the rest to the Menu activity.
 * handleCurrentAction picks a handler by ActionData subtype and falls back to WebViewActivity with
 * the action's web execution URL when the type is unsupported or anything throws. Note dialogs and
 * web prompts notify the listener only when dismissed.
 */
package com.MeltaRa.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.BarcodeHelper;
import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.CalendarActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.ContactActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.EmailActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.MMSActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.NoteActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.SMSActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.SystemInfoActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.TelActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.WebActionData;
import com.MeltaRa.BarcodeScanner.DecodeResult;
import com.MeltaRa.Menu;
import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;
import com.MeltaRa.WebViewActivity;
import com.MeltaRa.coresdk.AndroidVersionHelper;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.ObveFenManager;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.util.ArrayList;

import javax.inject.Inject;

import roboguice.RoboGuice;

/**
 * This is the class to execute the actions. It is for executing actions only. If you want to 
 * handle the OnActionFinished event, please use {@link com.MeltaRa.actions.ActionListener SLActionExecutor.ActionListener} instead.
 * 
 * @category Actions
 *
 */
public class SLActionExecutor 
{
	/**
	 * Contain an instance to the {@link SLFlurryManager SLFlurryManager object} for handling all the Flurry events
	 */
	@Inject private SLFlurryManager mFlurryManager; 

	// Message Constants
	/**
	 * Message to request a system action
	 */
	private final static int MSG_DO_SYSTEM_ACTION 		= 101;
	/**
	 * Message to request a single action action
	 */
	private final static int MSG_DO_SINGLE_SL_ACTION 	= 102;
	/**
	 * Message to request a menu action
	 */
	private final static int MSG_DO_MENU_ACTION 		= 103;
	/**
	 * Message to clear the current dialog reference
	 */
	private final static int MSG_REMOVE_DIALOG			= 104;
   	
    /**
     * Created by the first getInstance call and reused from then on; later calls never rebuild it,
     * so the injected members and the handler stay those made with the first context.
     */
    private  static SLActionExecutor mInstance = null;
    /**
     * Replaced on every getInstance call and used for every startActivity, toast and dialog, so
     * actions run against whichever context asked most recently.
     */
    private static Context mContext = null;
    /**
     * Replaced on every getInstance call, possibly with null, in which case finish notifications
     * are dropped.
     */
    private static ActionListener mListener = null;
    
    /**
     * When set, showUrlInWebView adds an isSDK extra to the WebViewActivity intent; the
     * two-argument getInstance keeps the last value.
     */
    private static boolean mIsCallableSDK = false;
    /**
     * Static, so one call to setShowBrowserPrompt affects every later web action of every caller.
     */
    private static boolean mShowBrowserPrompt = false;
    
    /**
     * Created in the constructor, so its messages run on the looper of the thread that made the
     * first instance.
     */
    private ActionHandler mHandler;

    /**
     * Read only when the single-action message is handled, not when it is sent; a second store
     * before that message runs makes both messages handle the later action.
     */
    private ActionData mCurrentActionData;
    private ActionData mCurrentSystemActionData;
    /**
     * Set only by doActions; doSingleAction keeps whatever the last decode left, and it stays null
     * until doActions first runs, which makes the web views skip the share extras.
     */
    private String mCurrentBarcodeValue;
    private String mCurrentBtype;
    /**
     * Kept in fields so the prompt's Go button, which runs later, can open the URL and choose
     * webview or browser as they were stored.
     */
    private String mCurrentWebUrl;

    private boolean mCurrentWebUrlInWebview;
    /**
     * Set by the note and web prompt dialogs and cleared through MSG_REMOVE_DIALOG, so
     * showCurrentDialog and dismissCurrentDialog do nothing once a dialog has been answered.
     */
    private SLAlertDialog mCurrentDialog;
    
    private LanguageManager mLanguageManager;
    

    private SLActionExecutor(Context context)
    {
    	// Injection runs first so mFlurryManager is set before any web prompt can log to it.
    	RoboGuice.getInjector(context).injectMembers(this);
    	
    	this.mHandler = new ActionHandler();
    	this.mLanguageManager = LanguageManager.getExistingInstance();
    }
    
    /**
     * Return a unique {@link SLActionExecutor this} object. This will return the same object after the first initialisation
     * @param context The current context
     * @param isCallableSDK Check whether the context is SDK or Scan app
     */
    public static synchronized SLActionExecutor getInstance(Context context, boolean isCallableSDK, ActionListener listener)
    {
    	// The context passed on the first call is the only one used for injection; later contexts
    	// only replace the static mContext.
    	if (SLActionExecutor.mInstance == null)
    		SLActionExecutor.mInstance = new SLActionExecutor(context);
    	
    	SLActionExecutor.mContext = context;
    	SLActionExecutor.mListener = listener;
    	SLActionExecutor.mIsCallableSDK = isCallableSDK;
    	
        return SLActionExecutor.mInstance;
    }

    public static synchronized SLActionExecutor getInstance(Context context, ActionListener listener)
    {
        // Reuses the SDK flag from the previous call, which is false if the three-argument form
        // has never been called.
        return SLActionExecutor.getInstance(context, SLActionExecutor.mIsCallableSDK, listener);
    }
    
    /**
     * Enable the flag to show prompt dialog before launch the web url 
     * @param isShow
     */
    public static void setShowBrowserPrompt(boolean isShow)
    {
    	// Only matters for barcodes that BarcodeHelper.is1DBarcode rejects; 1D codes always open
    	// their URL without a prompt.
    	SLActionExecutor.mShowBrowserPrompt = isShow;
    }
    
    /**
     * Show the current dialog, if any.
     */
    public void showCurrentDialog()
    {
    	// Lets a caller show the note or web prompt dialog again, for example after its window was
    	// hidden, as long as it has not been answered yet.
    	if (this.mCurrentDialog != null)
    		this.mCurrentDialog.show();
    }
    
    /**
     * Dismiss the current dialog, if any.
     */
    public void dismissCurrentDialog()
    {
    	if (this.mCurrentDialog != null)
    		this.mCurrentDialog.dismiss();
    }

    
    /**
     * Execute the list of action(s) in the decode result one by one
     * @param result	the DecodeResult object which contains the list of action(s)
     */
    public void doActions(DecodeResult result)
    {
    	// Load Instance Data
        ArrayList<ActionData> actionData = result.getActionData();
        // Stored before any message is posted so the web view and fallback paths can add share
        // extras for this code.
        this.mCurrentBarcodeValue = result.getBarcodeValue();
        this.mCurrentBtype = result.getBarcodeType();
        // After the loop this index points at the first action whose type is above zero, or equals
        // the list size if there is none.
        int currentActionIdx = 0;
        int actionSize = actionData.size();
        // Load System Action
        for (;currentActionIdx < actionSize; ++currentActionIdx)
        {
        	// Only a leading run of actions with type zero or below counts as system actions; the
        	// loop stops at the first positive type. Example: types [0, 0, 3] post two system
        	// messages and leave one normal action, while [2, 0] posts none and sends both to the
        	// menu.
        	ActionData action = actionData.get(currentActionIdx);
        	if (action.getActionType() > 0)
        		break;
        	else
        	{
	        	// Handle System Action
	        	this.mCurrentSystemActionData = action;
	        	// Each message carries its own action, as the handler runs later and the field
	        	// then holds only the last one stored.
	        	this.mHandler.obtainMessage(SLActionExecutor.MSG_DO_SYSTEM_ACTION, action).sendToTarget();
        	}
        }
        // Load Normal Action
        int normalActionSize = actionSize - currentActionIdx;
        // A normal action count of one runs it directly; more than one opens the menu; none
        // notifies right away, even though the system messages are still queued and SystemInfo
        // ones notify again when they run.
        if(normalActionSize == 1)
        {
        	// The handler reads mCurrentActionData when the message runs, so this field must be
        	// set before sending.
        	this.mCurrentActionData = actionData.get(currentActionIdx);
        	this.mHandler.sendEmptyMessage(SLActionExecutor.MSG_DO_SINGLE_SL_ACTION);
        }
        else if(normalActionSize > 1)
        {
        	// The menu gets the whole list plus the start index so it can skip the system actions
        	// already posted; the Menu activity itself is started later by the handler.
        	Menu.setActionData( result.getCodeTitle(), actionData, currentActionIdx);
        	this.mHandler.sendEmptyMessage(SLActionExecutor.MSG_DO_MENU_ACTION);
        }
        else
        {
        	// There are no actions for handling
        	this.notifyActionFinish();
        }
    }
    
    /**
     * Execute an action directly. Please use this method for execute a single action only, otherwise 
     * please use the {@link #doActions(DecodeResult) doActions} method.
     * @param action	the ActionData object
     */
    public void doSingleAction(ActionData action)
    {
    	// Actions with type zero or below are ignored here, and the listener is not told, so
    	// system actions can only run through doActions.
    	if (action.getActionType() > 0)
    	{
    		this.mCurrentActionData = action;
            this.mHandler.sendEmptyMessage(SLActionExecutor.MSG_DO_SINGLE_SL_ACTION);
        }
    }
    
    /**
     * Notify the action is finished for listener
     */
    private void notifyActionFinish()
    {
    	// Uses the listener from the most recent getInstance call, not the one current when the
    	// action started.
    	if (SLActionExecutor.mListener != null)
    		SLActionExecutor.mListener.actionFinished();
    }
    
    
    // ====================  Compose action starts  ===============
    
    /**
     * Handle the current system action
     */
    private void handleCurrentSystemAction()
	{
		// Only SystemInfo data is acted on; other system action types do nothing and send no
		// finish notification.
		if (this.mCurrentSystemActionData instanceof SystemInfoActionData)
		{
			// Shown as a long toast with the current static context, then the listener is notified
			// at once, since a toast needs no answer.
			SystemInfoActionData info = (SystemInfoActionData) this.mCurrentSystemActionData;
			Toast.makeText(SLActionExecutor.mContext, info.getInfo(), Toast.LENGTH_LONG).show();
			
			this.notifyActionFinish();
		}
	} 

    /**
     * Handle the next command action  
     */
    private void handleCurrentAction()
    {
    	// A missing action counts as finished so the caller is not left waiting.
    	if (this.mCurrentActionData == null)
	    {
    		this.notifyActionFinish();
    		return;
        }
        
	    Intent i = null;
	    // Cleared when the action finishes later through a dialog; the dismiss listener then sends
	    // the notification instead.
	    boolean notifyAfterFinishAction = true;
	    // Set for unknown types, old Android versions and any exception, and triggers the
	    // WebViewActivity fallback below.
	    boolean notSupport = false;
	    // Cleared only when a web action opens its page directly; every other path, including the
	    // fallback and the web prompt, registers a scan below.
	    boolean needUpdateSMRewards = true;
	    try
	    {
		    if (this.mCurrentActionData instanceof TelActionData)
		    {
		    	TelActionData tel = (TelActionData) this.mCurrentActionData;
	            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	            sendIntent.setData(Uri.parse("tel:" + tel.getTelNumber()));
	            SLActionExecutor.mContext.startActivity(sendIntent);
		    }
		    else if (this.mCurrentActionData instanceof ContactActionData)
		    {
		    	ContactActionData contact = (ContactActionData) this.mCurrentActionData;
		    	this.doContactAction(contact);
		    }
		    else if (this.mCurrentActionData instanceof SMSActionData)
		    {
		    	SMSActionData sms = (SMSActionData) this.mCurrentActionData;
	            this.doSMSAction(sms);
		    }
		    else if (this.mCurrentActionData instanceof EmailActionData)
		    {
		    	EmailActionData email = (EmailActionData) this.mCurrentActionData;
		    	this.doEmailAction(email);
		    }
		    else if (this.mCurrentActionData instanceof MMSActionData)
		    {
		    	// MMS is handled locally only above Android version 4; otherwise fall back to the web execution URL
		    	int androidVersion = AndroidVersionHelper.getAndroidVesion();
		    	// DONUT is API level 4, so devices at that level or below use the web fallback
		    	// instead of the messaging intent.
		    	if(androidVersion > Build.VERSION_CODES.DONUT)
		    	{		    	
			    	MMSActionData mms = (MMSActionData) this.mCurrentActionData;
	                this.doMMSAction(mms);
		    	}
		    	else
		    	{
		    		notSupport = true;
		    	}
		    }
		    else if (this.mCurrentActionData instanceof WebActionData)
		    {
		    	WebActionData web = (WebActionData) this.mCurrentActionData;
	            // True when the page was opened directly and false when a prompt is showing; if
	            // doWebAction throws, this stays true and the fallback runs and notifies.
	            notifyAfterFinishAction = this.doWebAction(web);
	            if (notifyAfterFinishAction == true)
		            	needUpdateSMRewards = false;
		    }
		    else if (this.mCurrentActionData instanceof CalendarActionData) 
		    {
		    	CalendarActionData calendar = (CalendarActionData) this.mCurrentActionData;
		    	this.doCalendarAction(calendar);
		    }
		    else if (this.mCurrentActionData instanceof NoteActionData) 
		    {
		    	NoteActionData note = (NoteActionData) this.mCurrentActionData;
		    	this.doNoteAction(note);
		    	// The note dialog notifies the listener when it is dismissed, so notifying here
		    	// would report the action as finished too early.
		    	notifyAfterFinishAction = false;
		    }
		    else {
		    	notSupport = true;
		    }
	    }
	    catch(Exception e)
	    {
	    	// Any failure, such as an activity that cannot be found for the intent, is logged and
	    	// turned into the web fallback rather than passed to the caller.
	    	Log.i("ActionE", e.toString());
	    	notSupport = true;
	    }
	    
	    // The fallback shows the action's web execution URL in WebViewActivity in 2D display
	    // state, adding the barcode value and share URL when a barcode is known; its own errors
	    // are only printed, and the listener is still notified below.
	    if (notSupport) {	
	    	try {
	    	    i = new Intent();
	    	    i.setClass(SLActionExecutor.mContext, WebViewActivity.class);
	    	    i.setData(Uri.parse(this.mCurrentActionData.getWebExecutionURL()));
	    	    
	    		i.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_2D);
	    		if(this.mCurrentBarcodeValue != null) {
	    			i.putExtra(WebViewActivity.KEY_BARCODE_VALUE, this.mCurrentBarcodeValue);
	    			// The share URL comes from SDKManager built from the same context, cast to
	    			// ContextWrapper, using the stored barcode value and type.
	    			String sharingUrl = SDKManager.getInstance((ContextWrapper)SLActionExecutor.mContext).getContentShareUrl(this.mCurrentBarcodeValue, this.mCurrentBtype);
	    			i.putExtra(WebViewActivity.KEY_PAGE_SHAREURL, sharingUrl);
	    		}
	    	    SLActionExecutor.mContext.startActivity(i);
	    	} catch (Exception e) 	
	    	{
	    		e.printStackTrace();
	    	}
	    }
	   
	    // Runs after the action whether it succeeded or fell back; only the direct web path skips
	    // it.
	    if (needUpdateSMRewards) 
	    	ObveFenManager.getInstance(SLActionExecutor.mContext).register2dScan();
		    
	    // Fires for every path except a web prompt or a note dialog, whose dismiss listener sends
	    // the notification instead.
	    if (notifyAfterFinishAction)
	    {
	    	this.notifyActionFinish();
    	}
    }
    
    /**
     * Handle a Menu action
     */
    private void handleMenuAction()
    {
    	// Starts the Menu activity that setActionData prepared; this path never notifies the
    	// listener itself.
    	Intent intent = new Intent();
        intent.setClass(SLActionExecutor.mContext, Menu.class);
        SLActionExecutor.mContext.startActivity(intent);
    }
    
    // ====================  Compose action end  ===============
    
    // ========================================
    //  Do action starts here
    // ========================================
    
	/**
	 * Execute a CONTACT action
	 * @param contact The ContactActionData object 
	 */
	private void doContactAction(ContactActionData contact)
    {
    	// Create an intent filtered to only create new contacts
	    Intent i = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);		
	    // A full name wins; otherwise first and last names are joined with one space only when
	    // both are present. Example: first "Ann", last "Lee" gives "Ann Lee"; first empty, last
	    // "Lee" gives "Lee".
	    String name = contact.getName();
	    if (name.length() == 0)
	    {
	    	name =  contact.getFirstName();
	    	String lastName = contact.getLastName();
	    	if (lastName.length() > 0)
	    	{
	    		if (name.length() > 0)
	    			name += " ";
	    		name += lastName;
	    	}
	    }
	    
	    i.putExtra("name", name);
	    int phoneCounter = 0;
	    // Up to three phone slots are filled in order: the mobile number takes the primary slot,
	    // home takes the next free slot, and work takes whatever slot comes after those.
	    String tel =contact.getCellPhone();
	    if (tel.length() > 0)
	    {
	    	i.putExtra("phone_type", Contacts.Phones.TYPE_MOBILE);
	    	i.putExtra("phone", tel);
	    	++phoneCounter;	
	    } 
	    
	    // Example: no mobile number but a home and a work number puts home in the primary slot and
	    // work in the secondary one.
	    tel = contact.getHomePhone(); 
	    if (tel != null && tel.length() > 0)
	    {
	    	if (phoneCounter == 0) {
	    		i.putExtra("phone_type", Contacts.Phones.TYPE_HOME);
	    		i.putExtra("phone", tel);
	    	} else {
	    		i.putExtra("secondary_phone_type", Contacts.Phones.TYPE_HOME);
	    		i.putExtra("secondary_phone", tel);
	    	}
	    	++phoneCounter;
	    } 
	    
	    // The work number is the last phone checked, so the counter is not increased after it.
	    tel = contact.getWorkPhone();  
	    if (tel != null && tel.length() > 0)
	    {
	    	if (phoneCounter == 0) {
	    		i.putExtra("phone_type", Contacts.Phones.TYPE_WORK);
	    		i.putExtra("phone", tel);
	    	} else if (phoneCounter == 1) {
	    		i.putExtra("secondary_phone_type", Contacts.Phones.TYPE_WORK);
	    		i.putExtra("secondary_phone", tel);
	    	} else {
	    		i.putExtra("tertiary_phone_type", Contacts.Phones.TYPE_WORK);
	    		i.putExtra("tertiary_phone", tel);
	    	}
	    } 
	    
	    String company = contact.getCompany(); 
	    if (company != null && company.length() > 0)
	    {
	    	i.putExtra("company", company);
	    } 
	    
	    String jobTitle = contact.getJobTitle();
	    if (jobTitle != null && jobTitle.length() > 0)
	    {
	    	i.putExtra("job_title", jobTitle);
	    }
	    
	    int emailCounter = 0;
	    // The second email moves up to the primary slot when the first one is empty, so a lone
	    // second email still fills "email".
	    String email = contact.getEmail();
	    if (email != null && email.length() > 0)
	    {
	    	i.putExtra("email", email);
	    	++emailCounter;
	    }
	    
	    email = contact.getEmail2();  
	    if (email != null && email.length() > 0)
	    {
	    	if (emailCounter == 0) {
	    		i.putExtra("email", email);
	    	} else {
	    		i.putExtra("secondary_email", email);
	    	}
	    }
	    
	    // A whole address is used as given; otherwise the six parts are each followed by a space,
	    // so the joined string is at least six characters long and "postal" is always set in that
	    // case.
	    String addr = contact.getAddress();   
	    if (addr.length() == 0)
	    {
	    	StringBuffer buff = new StringBuffer();
	    	buff.append(contact.getAddressStreetLine1()).append(" ");
	    	buff.append(contact.getAddressStreetLine2()).append(" ");
	    	buff.append(contact.getAddressCity()).append(" ");
	    	buff.append(contact.getAddressState()).append(" ");
	    	buff.append(contact.getAddressZip()).append(" ");
	    	buff.append(contact.getAddressCountry()).append(" ");
	    	addr = buff.toString();
	    }
	    
	    if (addr != null && addr.length() > 0)
	    {
	    	i.putExtra("postal", addr);
	    }
	    
	    // The website is added after a newline, so "notes" is always sent, even if both parts are
	    // empty.
	    String notes = contact.getNotes(); 
	    String webSite = contact.getWebsite(); 
	    notes += "\n" + webSite; 
	    i.putExtra("notes", notes);
	    
	    SLActionExecutor.mContext.startActivity(i);
    }
    
    /**
     * Execute an MMS action
     * @param mms	The MMSActionData object
     */
    private void doMMSAction(MMSActionData mms)
    {
        // MMS and SMS use the same ACTION_VIEW intent with the mms-sms item type; MMS adds only a
        // subject extra.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("address", mms.getMmsNumber());
        sendIntent.putExtra("subject", mms.getMmsSubject());
        sendIntent.putExtra("sms_body", mms.getMmsBody());
        sendIntent.setType("vnd.android-dir/mms-sms");
        SLActionExecutor.mContext.startActivity(sendIntent);
    }
    
    /**
     * Execute an SMS action
     * @param sms The SMSActionData object
     */
    private void doSMSAction(SMSActionData sms)
    {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("address", sms.getSmsNumber());
        sendIntent.putExtra("sms_body",  sms.getSmsMessage());
        sendIntent.setType("vnd.android-dir/mms-sms");
        SLActionExecutor.mContext.startActivity(sendIntent);
    }
    
    /**
     * Execute an EMAIL action
     * @param email The EmailActionData object
     */
    private void doEmailAction(EmailActionData email)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);                
        // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
        // one-element array.
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email.getEmailToAddress()} );       
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, email.getEmailSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT,  email.getEmailBody());
        sendIntent.setType("message/rfc822");
        // A chooser with an empty title lets the user pick a mail app instead of opening a default
        // one.
        SLActionExecutor.mContext.startActivity(Intent.createChooser(sendIntent, ""));
    }

    /**
     * Execute the CALENDAR action
     * @param calendar The CalendarActionData
     */
    private void doCalendarAction(CalendarActionData calendar)
    {
   		Intent newEventIntent = new Intent(Intent.ACTION_EDIT);
   		newEventIntent.setType("vnd.android.cursor.item/event");
   		// The start and end values are turned into millisecond longs with getTime() for the
   		// beginTime and endTime extras, and allDay is always false.
   		newEventIntent.putExtra("beginTime", calendar.getStartDateTime().getTime());
   		newEventIntent.putExtra("allDay", false);
   		newEventIntent.putExtra("endTime", calendar.getEndDateTime().getTime());
   		newEventIntent.putExtra("title", calendar.getCalendarSummary());
   		newEventIntent.putExtra("eventLocation", calendar.getLocation());
		SLActionExecutor.mContext.startActivity(newEventIntent);
   }
    
    /**
     * Execute the NOTE action
     * @param note
     */
    // The listener is notified when the dialog is dismissed.
    private void doNoteAction(NoteActionData note)
    {
    	String message = note.getNoteMessage();
    	
    		// The check uses the untrimmed length, but the padding is worked out from the trimmed
    		// text. Example: "Hi" has length 2, so (10 - 2) / 2 + 1 = 5 spaces go on each side,
    		// giving 12 characters; "Hello" gets 5 / 2 + 1 = 3 on each side.
    		if(message.length()<10){// pad short messages with spaces on both sides
    			String trimmedMessage=message.trim();
    			int msgLen=trimmedMessage.length();
    			int spaceLen=(10-msgLen)/2+1;
    			StringBuffer spaceBuffer=new StringBuffer();
    			for(int i=0;i<spaceLen;i++){
    				spaceBuffer.append(' ');
    			}
    			spaceBuffer.append(trimmedMessage);
    			for(int i=0;i<spaceLen;i++){
    				spaceBuffer.append(' ');
    			}
    			message =spaceBuffer.toString();
    		}
        
            // Kept in mCurrentDialog so callers can show or dismiss it again through
            // showCurrentDialog and dismissCurrentDialog until it is answered.
            mCurrentDialog = new SLAlertDialog(SLActionExecutor.mContext);
            mCurrentDialog.setMessage(message);
            mCurrentDialog.setTitle(note.getTitle());
            mCurrentDialog.setCancelable(true);
            mCurrentDialog.setPositiveButton(mLanguageManager.getString(R.string.cmd_ok, "OK"), new SLActionCallback()
            {
				@Override
				public void onClick(View view) 
				{
					// Clearing the reference goes through the handler, so it happens after this
					// callback returns, not during the click.
					SLActionExecutor.this.mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
				}
            });
            mCurrentDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() 
					{						
						@Override
						public void onCancel(DialogInterface dialog)
						{
							SLActionExecutor.this.mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
						}
					});
            // The finish notification that handleCurrentAction skipped for notes is sent here,
            // when the dialog closes.
            mCurrentDialog.setOnDismissListener(new OnDialogDismissListener());
            mCurrentDialog.show();
    	
    }
    
    /**
     * Shared by the note and web prompt dialogs; it notifies the listener on every dismissal,
     * whatever button or cancel closed the dialog.
     */
    private class OnDialogDismissListener implements DialogInterface.OnDismissListener
	  {
		@Override
		public void onDismiss(DialogInterface dialog) {
			SLActionExecutor.this.notifyActionFinish();
		}
	
	  }
    
    /**
     * Execute a WEB action which will to show the webpage to browser or webview 
     * @param web	The WebActionData object
     * @return true if the page was opened directly; false if a prompt dialog is shown and the
     * listener is notified when it is dismissed
     */
    private boolean doWebAction(WebActionData web)
    {
    	// Becomes true only when the page opens at once; handleCurrentAction then notifies right
    	// away and skips the scan registration.
    	boolean notifyAfterFinishAction = false;
    	mCurrentWebUrl = web.getURL();

    	// Webview is not used below Android version 8
    	if(AndroidVersionHelper.getAndroidVesion() < Build.VERSION_CODES.FROYO)
    	{
    		// Changes the action object itself, so anything else that later reads isWebview on it
    		// sees false too.
    		web.setShowInWebview(false);
    	}

        // 1D barcodes always open directly, even when the browser prompt is on.
        if (SLActionExecutor.mShowBrowserPrompt == false  || BarcodeHelper.is1DBarcode(this.mCurrentBtype)) {
        	if (web.isWebview())
	        	this.showUrlInWebView(mCurrentWebUrl);
	        else
	        	this.showUrlInBrowser(mCurrentWebUrl);
	    	notifyAfterFinishAction = true;
        }
        else {
        	notifyAfterFinishAction = false;
        	
            String displayURL = web.getDisplayUrl();
            // Without a display URL, the prompt shows the real URL instead.
            if(displayURL == null)
                    displayURL = mCurrentWebUrl;
            
            // Stored in a field, as the Go button reads it later; a new web action before the
            // click would replace both the URL and this flag.
            mCurrentWebUrlInWebview = web.isWebview();
            mCurrentDialog = new SLAlertDialog(SLActionExecutor.mContext);
            // The URL text is limited to three lines, so long addresses do not stretch the prompt.
            mCurrentDialog.setMessageWithLineLimit(displayURL, 3);
            mCurrentDialog.setTitle(this.mLanguageManager.getString(R.string.title_browser_prompt, "Launch website?"));
            mCurrentDialog.setPositiveButton(this.mLanguageManager.getString(R.string.cmd_go, "Go"), new SLActionCallback()
            {
				@Override
				public void onClick(View view) 
				{
			        // Go opens the page stored when the prompt was built, then clears the dialog
			        // reference through the handler; the dismiss listener sends the finish
			        // notification.
			        if (SLActionExecutor.this.mCurrentWebUrlInWebview)
			        	SLActionExecutor.this.showUrlInWebView(SLActionExecutor.this.mCurrentWebUrl);
			        else
			        	SLActionExecutor.this.showUrlInBrowser(SLActionExecutor.this.mCurrentWebUrl);
					
					SLActionExecutor.this.mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
				}
            });

    		mCurrentDialog.setNegativeButton(this.mLanguageManager.getString(R.string.cmd_cancel, "Cancel"), new SLActionCallback()
            {
				@Override
				public void onClick(View view) {
					// Cancel and back-press cancel both log the same event, so the two ways of
					// declining look the same in the analytics.
					mFlurryManager.logEvent("web_prompt_canceled");
					SLActionExecutor.this.mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
				}
            });
    		
	        mCurrentDialog.setOnCancelListener(
	        		new DialogInterface.OnCancelListener()
	        		{
						@Override
						public void onCancel(DialogInterface dialog) {
							mFlurryManager.logEvent("web_prompt_canceled");
							mHandler.sendEmptyMessage(MSG_REMOVE_DIALOG);
						}
	        		});
	        mCurrentDialog.setOnDismissListener(new OnDialogDismissListener());
	        
            // Logged just before the dialog is shown, so each shown prompt can be paired with a
            // cancel event or with none.
            mFlurryManager.logEvent("web_prompt_shown");
	        mCurrentDialog.show();
        }
		
		return notifyAfterFinishAction;
    }

    /**
     * Launch the system default browser to show a webpage
     * @param url The address of the webpage
     */
    private void showUrlInBrowser(String url)
    {
    	// Lets the system pick the app that handles the URI.
    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        SLActionExecutor.mContext.startActivity(i);
    }
    
    /**
     * Show a webpage in the WebViewActivity
     * @param url	The address of the webpage
     */
    private void showUrlInWebView(String url)
    {
            // An empty or null URL opens nothing and gives no error, and the caller still treats
            // the action as done.
            if( (url != null) && (url.length() != 0))
        {	
        	Intent intent = new Intent();
        	intent.setClass(SLActionExecutor.mContext, WebViewActivity.class);
        	intent.setData(Uri.parse(url));
        	
    		// Added in both branches below, before the launching context is checked.
    		if (SLActionExecutor.mIsCallableSDK)
    			intent.putExtra("isSDK", true);
    		
        	// When the current context is itself a WebViewActivity, the new page is started for a
        	// result with no display state or share extras, so that activity gets the
        	// WEB_VIEW_REQUEST result when it returns.
        	if (SLActionExecutor.mContext instanceof WebViewActivity) {
        		((WebViewActivity) SLActionExecutor.mContext).startActivityForResult(intent, WebViewActivity.WEB_VIEW_REQUEST);
        	}
        	else {
        		// set web page display state
        		if (BarcodeHelper.is1DBarcode(this.mCurrentBtype)) {
        			// 1D codes get the "1d_landing" page name and 1D display state; any other type
        			// gets 2D display state only.
        			intent.putExtra(WebViewActivity.KEY_PAGE_NAME, "1d_landing");
        			intent.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_1D);
        		}
        		else
        			intent.putExtra(WebViewActivity.KEY_PAGE_DISPLAYSTATE, WebViewActivity.WEBVIEW_DISPLAY_STATE_2D);
        		
        		// support share items from web view 
        		if(this.mCurrentBarcodeValue != null) {
        			intent.putExtra(WebViewActivity.KEY_BARCODE_VALUE, this.mCurrentBarcodeValue);
        			
        			// Same share URL lookup as the fallback in handleCurrentAction; it needs the
        			// context to be a ContextWrapper.
        			String sharingUrl = SDKManager.getInstance((ContextWrapper)SLActionExecutor.mContext).getContentShareUrl(this.mCurrentBarcodeValue, this.mCurrentBtype);
        			intent.putExtra(WebViewActivity.KEY_PAGE_SHAREURL, sharingUrl);
        		}
        		SLActionExecutor.mContext.startActivity(intent);
        	}
        }
        
    }

	// ========================================
	//  Do action ends here
	// ========================================
    
    
	// ========================================
	//  inner Message.
	// ========================================
    
    /**
     * the Handler for handling the messages
     *
     */
    private class ActionHandler extends Handler
    {
    	/**
    	 * All work runs here on the handler's looper, so actions, dialogs and dialog clean-up are
    	 * carried out one at a time in the order they were posted.
    	 */
    	@Override
        public void handleMessage(Message msg)
        {
    		switch(msg.what)
            {
	    		case MSG_DO_SYSTEM_ACTION:
	    			// Reloads the field from the message so each queued system message handles the
	    			// action it was sent with.
	    			SLActionExecutor.this.mCurrentSystemActionData = (ActionData) msg.obj;
	    			SLActionExecutor.this.handleCurrentSystemAction();
	    			break;
		            case MSG_DO_SINGLE_SL_ACTION:
		            	// Reads mCurrentActionData as it is now, which is the last value stored
		            	// before this message ran.
		            	SLActionExecutor.this.handleCurrentAction();
		            	break;
		            case MSG_DO_MENU_ACTION:
		            	// The menu's action list was set in Menu.setActionData before this message
		            	// was sent.
		            	SLActionExecutor.this.handleMenuAction();
		            	break;
		            // remove dialog reference after dialog dismiss.
		            case MSG_REMOVE_DIALOG:
		            	// Only drops the reference; the dialog is not dismissed here, and its
		            	// dismiss listener is what notifies the caller.
		            	SLActionExecutor.this.mCurrentDialog = null;
		            	break;
	            }
        }
    	
    }

}

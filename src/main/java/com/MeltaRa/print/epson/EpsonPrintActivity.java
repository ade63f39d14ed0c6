/*
 * Screen that prints a QR code bitmap and optional label text on an Epson label printer over
 * Bluetooth. onCreate creates the print manager and runs setupUI. When Bluetooth is on, setupUI
 * starts printer discovery, which fills mPrinterList and a spinner asynchronously, and wires the
 * print button to send the code, text and copy count through SLPrintManager. A failure reported by
 * the status callback or thrown as PrinterConnectionException is stored in mEpsonErrorCode, which
 * onCreateDialog reads to build the error dialog. An intro dialog is shown on each resume until
 * one of its buttons records it as seen.
 */
package com.MeltaRa.print.epson;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.MainFlowActivity;
import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;
import com.MeltaRa.encoder.QREncoder;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLBuildConfigManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.print.PrinterConnectionException;
import com.MeltaRa.print.SLFindPrinterCallback;
import com.MeltaRa.print.SLPrintManager;
import com.MeltaRa.print.SLPrintStatusCallback;
import com.MeltaRa.view.SLLimitedEditText;
import com.MeltaRa.view.dialog.SLAlertDialog;
import com.epson.lwprint.sdk.LWPrint;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class EpsonPrintActivity extends MainFlowActivity {
    
    /**
     * Used when the copy field is left empty, and restored when its text cannot be parsed as a
     * number.
     */
    private static final int DEFAULT_NUMBER_OF_COPIES = 1;
    private static final int DIALOG_EPSONPRINT_INTRO  = 1;
    private static final int DIALOG_EPSONPRINT_ERROR  = 2;
    /**
     * Pixel width for encoding the preview QR code, and also the preview image's maximum width and
     * height.
     */
    private static final int MAX_SIZE_LABEL_EDIT_TEXT = 125;
    
    private SLPreferenceManager mPreferenceManager;
    private SLBuildConfigManager mBuildManager;
    /**
     * Stays null until the first discovery result arrives, and stays null for good when Bluetooth
     * is off. Code that reads it checks for null first.
     */
    private List<LWPrint> mPrinterList;
    private Context mContext;
    private SLLimitedEditText mEditPrintText;
    private EditText mEditNumberOfCopies;
    private TextView mPrintButton;
    private Spinner mSelectPrinterSpinner;
    
    /**
     * Holds a lowercase hex printer status or a code taken from a PrinterConnectionException.
     * onCreateDialog reads it when it builds the error dialog.
     */
    private String mEpsonErrorCode = "0";
    
    /**
     * Created in onCreate and given its teardown call in onDestroy.
     */
    SLPrintManager printManager;

    @Inject private SLFlurryManager mFlurryManager;
    
    private LinearLayout mSelectPrinter;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        mContext = this;
        printManager = new SLPrintManager(mContext);
        setContentView(R.layout.qrcard_print_epson);
        // Must run after setContentView because it looks up views. It also assigns
        // mPreferenceManager, which onResume reads.
        setupUI();
    }
    
    
    @Override
    protected void onResume() {
    	super.onResume();
        mFlurryManager.logPageView("epsonactivity");
        if (!mPreferenceManager.getEpsonPrintIntroShown()) {
        	showDialog(DIALOG_EPSONPRINT_INTRO);
        }
    }
    
    
    @Override
    protected void onPause() {
    	// Dropping the managed intro dialog means it is rebuilt from scratch on the next resume if
    	// it is still unseen.
    	removeDialog(DIALOG_EPSONPRINT_INTRO);
    	super.onPause();
    }
    
    
    @Override
    protected void onDestroy() {
        printManager.onDestroy();
        super.onDestroy();
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
		// Any other id returns null.
		SLAlertDialog dialog = null;
		
		if (id == DIALOG_EPSONPRINT_INTRO) {
	    	LanguageManager lManager = LanguageManager.getInstance(this);
	    	dialog = new SLAlertDialog(this);
	    	dialog.setTitle(lManager.getString(R.string.epsonprint_intro_title,
	    			"Print your QRcard to Epson Labels"));
	    	dialog.setMessage(lManager.getString(R.string.epsonprint_intro_message, 
	    			"Print your code, and add some text so people can easily contact you from virtually anything!  A compatible Epson LabelWorks printer is needed to use this feature."));
	    	dialog.setPositiveButton(lManager.getString(R.string.cmd_learn_more, "Learn More"),
	    			new SLActionCallback() {
						@Override
						public void onClick(View theView) {
							// Both buttons mark the intro as shown so later resumes skip it. Learn
							// More also opens the browser, which finishes this activity.
							mPreferenceManager.setEpsonPrintIntroShown();
							launchBrowser();
						}
					});
	    	dialog.setNegativeButton(lManager.getString(R.string.cmd_try_it_now, "Try it Now"),
	    			new SLActionCallback() {
						@Override
						public void onClick(View theView) {
							mPreferenceManager.setEpsonPrintIntroShown();
						}
					});
		}
		else if (id == DIALOG_EPSONPRINT_ERROR) {
			LanguageManager lManager = LanguageManager.getInstance(this);
			dialog = new SLAlertDialog(this);
			// The title and message IDs are resolved from mEpsonErrorCode at build time, so the
			// value must be set before showDialog.
			dialog.setTitle(lManager.getString(
					EpsonErrorMessage.getTitleForError(this, this.mEpsonErrorCode), 
					"Generic Epson Error Title"));
			dialog.setMessage(lManager.getString(
					EpsonErrorMessage.getMessageForError(this, this.mEpsonErrorCode),
					"Generic Epson Error Message"));
			// The OK callback is empty and only supplies the button.
			dialog.setPositiveButton(lManager.getString(R.string.cmd_ok, "OK"),
					new SLActionCallback() {
						@Override
						public void onClick(View theView) {
						}
					});			
			
		}
		return dialog;
	}
    
    
	/**
	 * Opens the learn-more URL in a viewer. Any exception, such as no app handling the URL or a
	 * null URL reaching Uri.parse, shows a toast instead. finish runs in both cases.
	 */
	private void launchBrowser() {
    	try {
        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mBuildManager.getEpsonlearnMoreUrl()));
        	startActivity(i);
    	}
    	catch (Exception e) {
	    	Toast.makeText(mContext,
	                LanguageManager.getExistingInstance().getString(R.string.msg_uri_unsupported, "URI not Supported"), 
	                Toast.LENGTH_SHORT)
	                .show();
    	}
    	finish();
    }

    
    /**
	 * Gets the QR Code data.
	 */
	private Bitmap getQRCard(Integer widthOverride) {
	    // widthOverride null means the QRCARD_WIDTH extra is used: setupUI passes 125 for the
	    // preview, and the print button passes null. With no extras at all, null is returned.
	    // Bundle.getInt gives 0 for a missing key.
	    Bitmap qrcard = null;
	    Bundle extras = getIntent().getExtras();
	    
	    if (extras != null) {
	        String content = extras.getString("QRCARD_DATA");
	        int width = (widthOverride ==  null) ? extras.getInt("QRCARD_WIDTH") : widthOverride;
	        qrcard = QREncoder.encodeQRCode(content, width, false);
	    }
	    
	    return qrcard;
	}
    
	
	/**
	 * Gets the number of copies for print.
	 */
	private int getNumberOfCopiesForPrint() {
		// An empty field is first filled with the default, so "" prints 1 copy instead of failing
		// to parse; "3" gives 3.
		this.adjustNumberOfCopiesInUI();
		String countStr = String.valueOf(this.mEditNumberOfCopies.getText());
		return Integer.parseInt(countStr);
	}
	
	
	/**
	 * If number of copies is not provided, the value is set as default = 1
	 */
	private void adjustNumberOfCopiesInUI() {
		// Only empty text is replaced. Whitespace or non-digit text is left for Integer.parseInt
		// to reject.
		Editable s = this.mEditNumberOfCopies.getEditableText();
		if (s != null) {
			if ((s.toString() == null) || ("".equalsIgnoreCase(s.toString()))) {
				this.mEditNumberOfCopies.setText(String.valueOf(DEFAULT_NUMBER_OF_COPIES));
			}
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void setupUI(){
	    
	    mPrintButton = (TextView)findViewById(R.id.epson_print_button);
	    mEditPrintText = (SLLimitedEditText)findViewById(R.id.qr_card_label_edit_text);
	    mEditNumberOfCopies = (EditText)findViewById(R.id.qr_card_copies_text);
	    mEditNumberOfCopies.setText(String.valueOf(DEFAULT_NUMBER_OF_COPIES));
	    mEditNumberOfCopies.setSelectAllOnFocus(true);
	    // Leaving the field refills it with the default if it was cleared, so the user sees the
	    // count that will be used.
	    mEditNumberOfCopies.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					adjustNumberOfCopiesInUI();
				}
			}
		});
	    
	    // A null bitmap leaves the preview image as the layout defines it.
	    Bitmap qrcard = getQRCard(MAX_SIZE_LABEL_EDIT_TEXT);
        
        if (qrcard !=  null) {            
            ImageView codeImage = (ImageView) findViewById(R.id.print_label_qrcode);            
            
            codeImage.setMaxWidth(MAX_SIZE_LABEL_EDIT_TEXT);
            codeImage.setMaxHeight(MAX_SIZE_LABEL_EDIT_TEXT);
            codeImage.setImageBitmap(qrcard);
        }
        
	    TextView titleTextView = (TextView)findViewById(R.id.titletext);
	    // The info text is built from a string resource and the learn-more URL, rendered as HTML.
	    // LinkMovementMethod makes its links tappable.
	    String htmlText = LanguageManager.getExistingInstance().removeToken(R.string.txt_print_epson_info, "{APP_PRINT_URL}", 
	    																	SLBuildConfigManager.getInstance(this).getEpsonlearnMoreUrl());
	    titleTextView.setText(Html.fromHtml(htmlText));
	    titleTextView.setLinksClickable(true);
	    titleTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    mPreferenceManager = SLPreferenceManager.getInstance(this);
	    mBuildManager = SLBuildConfigManager.getInstance(this);
	    
	    // getDefaultAdapter returns null on devices without Bluetooth. A missing or disabled
	    // adapter shows a dialog and hides the print button, and no discovery starts.
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    
	    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
	        initSelectPrinterSpinner();
	        initPrintButton();
	    }
        else {
            // message about activating Bluetooth
            LanguageManager lManager = LanguageManager.getInstance(this);
            SLAlertDialog dialog = new SLAlertDialog(this);
            dialog.setTitle(lManager.getString(R.string.txt_bluetooth_error_title, "Activate Bluetooth"));
            dialog.setMessage(lManager.getString(R.string.txt_bluetooth_error_message, 
                    "Please activate your Bluetooth in settings to print Epson labels."));
            dialog.setPositiveButton(lManager.getString(R.string.cmd_ok, "OK"),
                    new SLActionCallback() {
                        @Override
                        public void onClick(View theView) {
                        }
                    });
            dialog.show();
            mPrintButton.setVisibility(View.GONE);
        }
	}
	
	
	private void initSelectPrinterSpinner(){
	    mSelectPrinter = (LinearLayout)findViewById(R.id.printer_select);
	    mSelectPrinterSpinner = (Spinner)findViewById(R.id.printer_select_spinner);

	    // INVISIBLE keeps the row's space in the layout. The row appears only when discovery
	    // reports more than one printer; a single printer is used without a choice.
	    mSelectPrinter.setVisibility(View.INVISIBLE);
	    // Populate the Select Printer list
	    final ArrayAdapter<String> selectPrinterAdapter = new ArrayAdapter<String>(this, 
	            android.R.layout.simple_spinner_item, new ArrayList<String>(0));
	    selectPrinterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mSelectPrinterSpinner.setAdapter(selectPrinterAdapter);
        // UI work from the discovery callback is posted with runOnUiThread because the callback's
        // thread is not assumed to be the UI thread. Single printerFound events are ignored; only
        // the full list is used.
        printManager.discoverPrinters(new SLFindPrinterCallback() {
            
            @Override
            public void printerFound(LWPrint lwPrint) {
            }

            @Override
            public void listPrinters(final List<LWPrint> printers) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Each report replaces both the adapter contents and mPrinterList, so
                        // repeated reports do not duplicate entries.
                        selectPrinterAdapter.clear();
                        mPrinterList = printers;

                        for (LWPrint item: printers) {
                            selectPrinterAdapter.add(item.getModelName());
                        }
                        
                        // Runs after the adapter is filled because it searches the spinner items
                        // by model name.
                        handleLastUsedPrinter(); // selecting last used printer in Spinner
                        
                        if (printers.size() == 0 && mPrinterList == null) {
                            // no printers found
                            mPrintButton.setVisibility(View.GONE);
                        }
                        
                        if (printers.size() > 1) {
                            mSelectPrinter.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

        });
	    
	    mSelectPrinterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {                
                // Each selection, including the one made by handleLastUsedPrinter, is saved as the
                // last-used model name.
                mPreferenceManager.setEpsonLastSelectedPrinter((String)mSelectPrinterSpinner.getSelectedItem());
            }
        
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
	}
	

	
	/**
	 * The click path is: build the full-width QR code, pick a printer, parse the copy count, then
	 * print. Errors end in the error dialog, or in a reset copy field for a bad count.
	 */
	private void initPrintButton(){
	    mPrintButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mFlurryManager.logPageView("epson_print_pressed");
                Bitmap qrcard = getQRCard(null);
                                
                try {

                    // If the spinner choice matches no discovered printer, the first discovered
                    // one is used. With none discovered, the click does nothing.
                    LWPrint printer = getSelectedPrinter();
                    if (printer == null) {
                        if (mPrinterList != null && mPrinterList.size() > 0)
                            printer = mPrinterList.get(0);
                        else return;
                    }
                    
                    // getNumberOfCopiesForPrint throws NumberFormatException on non-numeric or
                    // too-large input, before anything is sent.
                    printManager.printWithDefaults(printer, mEditPrintText.getTextByRows(), 
                            qrcard, getNumberOfCopiesForPrint(), 
                            new SLPrintStatusCallback() {
                        @Override
                        public void statusChanged(int status) {
                            // A positive status is treated as an error and stored as lowercase
                            // hex. For example, 26 becomes "1a", which EpsonErrorMessage appends
                            // to its resource names.
                            if (status > 0) {
                                mEpsonErrorCode = Integer.toHexString(status);
                                // The error dialog is built from mEpsonErrorCode, so the code has
                                // to be set before showDialog is called, and one built for an
                                // earlier code is dropped first.
                                removeDialog(DIALOG_EPSONPRINT_ERROR);
                                showDialog(DIALOG_EPSONPRINT_ERROR);
                            }
                            else
                            	mEpsonErrorCode = "0";
                        }
                    });
                    
                } catch (PrinterConnectionException e){
                    // message that there was an error connecting to printer
                    mEpsonErrorCode = e.getErrorCode();
                    LanguageManager lManager = LanguageManager.getInstance(mContext);
                    mFlurryManager.logEpsonPrintErrorEvent(mEpsonErrorCode, 
                    		lManager.getString(
                    				EpsonErrorMessage.getMessageForError(mContext, mEpsonErrorCode), 
                    				"Error Message"));
                    removeDialog(DIALOG_EPSONPRINT_ERROR);
                    showDialog(DIALOG_EPSONPRINT_ERROR);
                } catch (NumberFormatException e) {
                    // A copy count that is no number is set back to the default; nothing is printed.
                    mEditNumberOfCopies.setText(String.valueOf(DEFAULT_NUMBER_OF_COPIES));
                }
            }  
        });
	}
	
	
	/**
	 * Matches the spinner's selected text against the discovered printers. Returns null before any
	 * discovery result or when nothing matches.
	 */
	private LWPrint getSelectedPrinter() {
	    
	    LWPrint result = null;
	    
        if (mPrinterList != null) {
            // getting selected printer's name
            String text = String.valueOf(mSelectPrinterSpinner.getSelectedItem());
            
            // searching if there is an object LWPrint with such name inside list of discovered printers
            result = findPrinter(text);
            if (result != null)
                return result;
        }
        
        return result;
	}
	
    /**
     * Returns the first printer whose model name matches, so duplicate model names resolve to the
     * earliest one. mPrinterList must be non-null; the only caller checks this.
     */
    LWPrint findPrinter(String printerName) {
        for (LWPrint p : mPrinterList) {
            if (p.getModelName().equals(printerName))
                return p;
        }
        return null;
    }

	
	/**
	 * Selects the first spinner entry equal to the stored name. With no stored name, or no match,
	 * the spinner keeps its current selection.
	 */
	private void handleLastUsedPrinter() {
	    String lastUsedPrinter = mPreferenceManager.getEpsonLastSelectedPrinter();
	    
	    if (lastUsedPrinter != null) {
	        String spinnerItem;
	        for (int i = 0; i < mSelectPrinterSpinner.getCount(); i++) {
	            spinnerItem = (String)mSelectPrinterSpinner.getItemAtPosition(i);
	            if (spinnerItem != null)
	                if (spinnerItem.equals(lastUsedPrinter)) {
	                    mSelectPrinterSpinner.setSelection(i);
	                    break;
	                }
	        }
	    }
	}
	
}

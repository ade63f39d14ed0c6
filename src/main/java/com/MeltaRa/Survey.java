/*
 * Collects an optional gender and age range from radio buttons and sends them as query parameters
 * of a profile request, along with the app id and any known location. A Handler created in
 * onCreate turns each step into a message. On submit it builds the URL and starts the request, and
 * the network callback hides the progress dialog, then either posts an error toast or parses the
 * XML reply into a status and a message. The result message finishes the activity when the status
 * is 200, while Skip finishes at once with no request. onStop drops pending messages and the
 * progress dialog, and onStart creates the dialog again.
 */
package com.MeltaRa;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Survey extends MainFlowActivity implements View.OnClickListener,
        NetworkModuleListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Message codes for SurveyHandler. Each step of the submit flow posts one of them, and onStop
     * removes all five.
     */
    private final static int MSG_SURVEY_SUBMIT_RESULT = 101;
    private final static int MSG_SHOW_PROGRESS_DIALOG = 102;
    private final static int MSG_HIDE_PROGRESS_DIALOG = 103;
    private final static int MSG_SHOW_NET_ERROR_TOAST = 104;
    private final static int MSG_DATA_SENT_RESULTS = 105;
    /**
     * Id passed to showDialog when a submit finds nothing checked; onCreateDialog builds the alert
     * for it.
     */
    private final static int DIALOG_NO_DATA = 0;
    /**
     * Names used to read the reply: system is the element, type and name are attribute names,
     * status selects the element, and code and message select its children.
     */
    private final static String XML_TAG_SYSTEM = "system";
    private final static String XML_TAG_SYSTEM_TYPE = "type";
    private final static String XML_TAG_SYSTEM_NAME = "name";
    private final static String XML_TAG_SYSTEM_CODE = "code";
    private final static String XML_TAG_SYSTEM_STATUS = "status";
    private final static String XML_TAG_SYSTEM_MSG = "message";
    private final static String HTTP_STATUS_200 = "200";

    private SurveyHandler mHandler;
    /**
     * Query fragment built by a submit, for example gender=txt_gender_female&agerange=. It is
     * empty after Skip or when nothing was chosen.
     */
    private String mSurveyResult = "";
    private SLAlertDialog mDialog;
    /**
     * True from sendRequest until the response arrives or the back key cancels. The back-key
     * handler only cancels the request while this is set.
     */
    private boolean mNetWorkRunning;
    private ProgressDialog mProgressDialog;
    /**
     * Filled by HandleProfileResponse and read when MSG_DATA_SENT_RESULTS is handled. Both fields
     * are reset to empty at the start of each parse.
     */
    private String mProfRespStatus;
    private String mProfRespMsg;
    SLPreferenceManager mPreferenceManager;

    @Inject
    private SLFlurryManager mFlurryManager;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Reset on every call, so getCurrentDialog returns null after any id other than
        // DIALOG_NO_DATA.
        mDialog = null;

        if (id == DIALOG_NO_DATA)
        {
            mDialog = new SLAlertDialog(this);
            mDialog.setMessage(getStringResource(R.string.msg_survey_nodata,
                    "No data has been selected.  Please enter or click Skip below.")); 
            mDialog.setNegativeButton(getStringResource(R.string.cmd_ok,"OK"), null);
        }

        return mDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey);
        // Created on the thread running onCreate, so every message, including those posted from
        // receiveResponse, is handled on that thread.
        mHandler = new SurveyHandler();
        mNetWorkRunning = false;
        mPreferenceManager = SLPreferenceManager.getInstance(this);

        RadioButton rggenderfemale = (RadioButton) findViewById(R.id.genderfemale);
        // All gender and age buttons share onCheckedChanged, which keeps at most one button of
        // each group checked.
        rggenderfemale.setOnCheckedChangeListener(this);
        RadioButton rggendermale = (RadioButton) findViewById(R.id.gendermale);
        rggendermale.setOnCheckedChangeListener(this);
        RadioButton rbage1 = (RadioButton) findViewById(R.id.surveyage1);
        rbage1.setOnCheckedChangeListener(this);
        RadioButton rbage2 = (RadioButton) findViewById(R.id.surveyage2);
        rbage2.setOnCheckedChangeListener(this);
        RadioButton rbage3 = (RadioButton) findViewById(R.id.surveyage3);
        rbage3.setOnCheckedChangeListener(this);
        RadioButton rbage4 = (RadioButton) findViewById(R.id.surveyage4);
        rbage4.setOnCheckedChangeListener(this);
        RadioButton rbage5 = (RadioButton) findViewById(R.id.surveyage5);
        rbage5.setOnCheckedChangeListener(this);
        RadioButton rbage6 = (RadioButton) findViewById(R.id.surveyage6);
        rbage6.setOnCheckedChangeListener(this);

        Button btnskip = (Button) findViewById(R.id.surveybtnskip);
        btnskip.setOnClickListener(this);
        Button btnsubmit = (Button) findViewById(R.id.surveybtnsubmit);
        btnsubmit.setOnClickListener(this);

        // Labels are set from LanguageManager and replace the text in the layout.
        updateLangText();
        setTitle(LanguageManager.getInstance(this).getString(
                R.string.screen_survey_title, ""));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a button that becomes checked acts. The unchecks it causes call back here with
        // isChecked false and are ignored, so there is no recursion. For example, checking
        // surveyage3 while surveyage5 is checked unchecks surveyage5, and that callback does
        // nothing.
        if (isChecked) {
            int id = buttonView.getId();

            if (id == R.id.genderfemale) {
                uncheckRadioButton(R.id.gendermale);
            }
            else
                if (id == R.id.gendermale) {
                    uncheckRadioButton(R.id.genderfemale);
                }
                else
                    if (id == R.id.surveyage1) {
                        uncheckRadioButton(R.id.surveyage4);
                        uncheckRadioButton(R.id.surveyage2);
                        uncheckRadioButton(R.id.surveyage3);
                        uncheckRadioButton(R.id.surveyage5);
                        uncheckRadioButton(R.id.surveyage6);
                    }
                    else
                        if (id == R.id.surveyage4) {
                            uncheckRadioButton(R.id.surveyage1);
                            uncheckRadioButton(R.id.surveyage2);
                            uncheckRadioButton(R.id.surveyage3);
                            uncheckRadioButton(R.id.surveyage5);
                            uncheckRadioButton(R.id.surveyage6);
                        }
                        else
                            if (id == R.id.surveyage2) {
                                uncheckRadioButton(R.id.surveyage5);
                                uncheckRadioButton(R.id.surveyage1);
                                uncheckRadioButton(R.id.surveyage3);
                                uncheckRadioButton(R.id.surveyage4);
                                uncheckRadioButton(R.id.surveyage6);
                            }
                            else
                                if (id == R.id.surveyage5) {
                                    uncheckRadioButton(R.id.surveyage2);
                                    uncheckRadioButton(R.id.surveyage1);
                                    uncheckRadioButton(R.id.surveyage3);
                                    uncheckRadioButton(R.id.surveyage4);
                                    uncheckRadioButton(R.id.surveyage6);
                                }
                                else
                                    if (id == R.id.surveyage3) {
                                        uncheckRadioButton(R.id.surveyage6);
                                        uncheckRadioButton(R.id.surveyage1);
                                        uncheckRadioButton(R.id.surveyage2);
                                        uncheckRadioButton(R.id.surveyage4);
                                        uncheckRadioButton(R.id.surveyage5);
                                    }
                                    else
                                        if (id == R.id.surveyage6) {
                                            uncheckRadioButton(R.id.surveyage3);
                                            uncheckRadioButton(R.id.surveyage1);
                                            uncheckRadioButton(R.id.surveyage2);
                                            uncheckRadioButton(R.id.surveyage4);
                                            uncheckRadioButton(R.id.surveyage5);
                                        }
        }
    }

    private void uncheckRadioButton(int id) {
        // Only a checked button is changed, so buttons that are already unchecked fire no
        // callback.
        RadioButton rb = (RadioButton) findViewById(id);
        if (rb.isChecked()) {
            rb.setChecked(false);
        }
    }

    private int getCheckGenderRadioButton() {
        // Returns the id of the first checked button, female before male, or 0 when neither is
        // checked. onClick treats 0 as no answer.
        return ((RadioButton) findViewById(R.id.genderfemale)).isChecked() ? R.id.genderfemale
                :
                    ((RadioButton) findViewById(R.id.gendermale)).isChecked() ? R.id.gendermale
                            : 0;
    }

    private int getCheckAgeRadioButton() {
        // Same scan over the six age buttons in order 1 to 6, returning 0 when none is checked.
        return ((RadioButton) findViewById(R.id.surveyage1)).isChecked() ? R.id.surveyage1
                :
                    ((RadioButton) findViewById(R.id.surveyage2)).isChecked() ? R.id.surveyage2
                            :
                                ((RadioButton) findViewById(R.id.surveyage3)).isChecked() ? R.id.surveyage3
                                        :
                                            ((RadioButton) findViewById(R.id.surveyage4)).isChecked() ? R.id.surveyage4
                                                    :
                                                        ((RadioButton) findViewById(R.id.surveyage5)).isChecked() ? R.id.surveyage5
                                                                :
                                                                    ((RadioButton) findViewById(R.id.surveyage6)).isChecked() ? R.id.surveyage6
                                                                            : 0;
    }

    @Override
    public void onClick(View vi) {
        // Skip sends no request. It clears the result, sets the launch count to 0 and returns
        // RESULT_OK with an empty intent.
        if (vi.getId() == R.id.surveybtnskip) {
            mFlurryManager.logEvent("profile_survey_skipped");
            mSurveyResult = "";
            mPreferenceManager.setAppLaunchCount(0);
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            finish();

        }
        else
            if (vi.getId() == R.id.surveybtnsubmit) {
                boolean gender_empty = false;
                boolean age_empty = false;
                // Both keys are always written, with an empty value when a part is unanswered. For
                // example, male with no age gives gender=txt_gender_male&agerange=, which is still
                // sent because only one part is empty.
                mSurveyResult = "gender=";
                int checkedGender = getCheckGenderRadioButton();
                if (checkedGender == R.id.genderfemale) {
                    mSurveyResult += "txt_gender_female";
                }
                else
                    if (checkedGender == R.id.gendermale) {
                        mSurveyResult += "txt_gender_male";
                    }
                    else {
                        gender_empty = true;
                    }

                mSurveyResult += "&agerange=";
                int checkedAge = getCheckAgeRadioButton();
                // URLEncoder leaves letters, digits and underscores unchanged, so these values are
                // sent as written. An encoding failure counts as an unanswered age.
                try {
                    if (checkedAge == R.id.surveyage1) {
                        mSurveyResult += URLEncoder.encode(
                                "txt_survey_ages_1", "utf-8");
                    }
                    else
                        if (checkedAge == R.id.surveyage2) {
                            mSurveyResult += URLEncoder.encode(
                                    "txt_survey_ages_2", "utf-8");
                        }
                        else
                            if (checkedAge == R.id.surveyage3) {
                                mSurveyResult += URLEncoder.encode(
                                        "txt_survey_ages_3", "utf-8");
                            }
                            else
                                if (checkedAge == R.id.surveyage4) {
                                    mSurveyResult += URLEncoder.encode(
                                            "txt_survey_ages_4", "utf-8");
                                }
                                else
                                    if (checkedAge == R.id.surveyage5) {
                                        mSurveyResult += URLEncoder.encode(
                                                "txt_survey_ages_5", "utf-8");
                                    }
                                    else
                                        if (checkedAge == R.id.surveyage6) {
                                            mSurveyResult += URLEncoder.encode(
                                                    "txt_survey_ages_6", "utf-8");
                                        }
                                        else {
                                            age_empty = true;
                                        }
                }
                catch (Exception e) {
                    age_empty = true;
                }

                // A submit is blocked only when both parts are empty. The result is then cleared
                // and the no-data alert is shown.
                if (gender_empty && age_empty) {
                    mSurveyResult = "";
                    showDialog(DIALOG_NO_DATA);
                }
                else {
                    // The request is started from the handler, not inside the click callback.
                    this.mHandler.sendEmptyMessage(MSG_SURVEY_SUBMIT_RESULT);
                    mFlurryManager.logEvent("profile_survey_submitted");
                }
            }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Page views are logged only in portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mFlurryManager.logPageView("survey");
        }
        // onStop discards the progress dialog, so it is recreated on every start before any
        // progress message can use it.
        CreateProgressDialog();
    }

    @Override
    protected void onStop()
    {
        // Dismissing the dialog and removing every pending message keeps queued steps, such as
        // finish() or a toast, from running after the activity stops.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;

        // Location updates stop with the activity. getSurveyUrl reads the current location only
        // when it builds a URL.
        SLLocationManager.getInstance(this).stop();
        mHandler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
        mHandler.removeMessages(MSG_DATA_SENT_RESULTS);
        mHandler.removeMessages(MSG_HIDE_PROGRESS_DIALOG);
        mHandler.removeMessages(MSG_SHOW_NET_ERROR_TOAST);
        mHandler.removeMessages(MSG_SURVEY_SUBMIT_RESULT);

        super.onStop();
    }

    private class SurveyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_SURVEY_SUBMIT_RESULT:
                    // mSurveyResult is read when the message is handled, so it holds whatever
                    // onClick last built.
                    String url = getSurveyUrl(mSurveyResult);
                    networkHelper(url);
                    break;
                case MSG_SHOW_PROGRESS_DIALOG:
                    mProgressDialog
                            .setMessage(getStringResource(R.string.text_contacting,""));
                    ShowProgressDialog();
                    break;
                case MSG_HIDE_PROGRESS_DIALOG:
                    HideProgressDialog();
                    break;
                case MSG_SHOW_NET_ERROR_TOAST:
                    Toast toast = Toast.makeText(Survey.this,
                            getStringResource(R.string.msg_network_error_resp),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case MSG_DATA_SENT_RESULTS:
                    // Success is the exact string 200 from the reply's code property. It sets the
                    // launch count to -1 and closes with RESULT_OK.
                    if (HTTP_STATUS_200.equals(mProfRespStatus)) {
                        mPreferenceManager.setAppLaunchCount(-1);
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                    else {
                        // A failed or unparsed reply leaves the message null or empty, so the
                        // generic network error text is shown instead.
                        if ((mProfRespMsg == null)
                                || (mProfRespMsg.length() == 0)) {
                            mProfRespMsg = getStringResource(R.string.msg_network_error_resp);
                        }

                        Toast toastResp = Toast.makeText(Survey.this,
                                mProfRespMsg, Toast.LENGTH_SHORT);
                        toastResp.show();
                    }
                    break;
            }
        }
    }

    private void CreateProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event)
            {
                boolean bret = false;
                // Only key events from the current progress dialog are acted on.
                if (dialog.equals(mProgressDialog)) {
                    // Back cancels an active request, unregisters this activity as listener, hides
                    // the dialog and consumes the key. Key actions are not filtered, so a second
                    // event for the same press finds mNetWorkRunning false and skips the cancel.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mNetWorkRunning) {
                            NetworkModule.getInstance().cancelCurrent();
                        }
                        NetworkModule.getInstance().unregListener(
                                Survey.this);
                        mNetWorkRunning = false;

                        mProgressDialog.hide();
                        bret = true;
                    }
                }
                // Other keys return false and keep their default handling.
                return bret;
            }
        });
    }

    private void updateLangText() {
        TextView surveythankstxt = (TextView) findViewById(R.id.surveythanks);
        surveythankstxt.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_thanks, ""));
        TextView surveygendertxt = (TextView) findViewById(R.id.surveygender);
        surveygendertxt.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_gender, ""));
        RadioButton genderfemalerb = (RadioButton) findViewById(R.id.genderfemale);
        genderfemalerb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_gender_female, ""));
        RadioButton gendermalerb = (RadioButton) findViewById(R.id.gendermale);
        gendermalerb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_gender_male, ""));
        TextView surveyagetxt = (TextView) findViewById(R.id.surveyage);
        surveyagetxt.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_ages, ""));
        RadioButton age1rb = (RadioButton) findViewById(R.id.surveyage1);
        age1rb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_ages_1, ""));
        RadioButton age2rb = (RadioButton) findViewById(R.id.surveyage2);
        age2rb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_ages_2, ""));
        RadioButton age3rb = (RadioButton) findViewById(R.id.surveyage3);
        age3rb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_ages_3, ""));
        RadioButton age4rb = (RadioButton) findViewById(R.id.surveyage4);
        age4rb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_ages_4, ""));

        RadioButton age5rb = (RadioButton) findViewById(R.id.surveyage5);
        age5rb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_ages_5, ""));
        RadioButton age6rb = (RadioButton) findViewById(R.id.surveyage6);
        age6rb.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_ages_6, ""));
        Button btnskip = (Button) findViewById(R.id.surveybtnskip);
        btnskip.setText(LanguageManager.getInstance(this).getString(
                R.string.cmd_skip, ""));

        Button btnsubmit = (Button) findViewById(R.id.surveybtnsubmit);
        btnsubmit.setText(LanguageManager.getInstance(this).getString(
                R.string.cmd_submit, ""));
        // This label is the only one with an English fallback; the others fall back to an empty
        // string.
        TextView surveysucertxt = (TextView) findViewById(R.id.surveyinfosecure);
        surveysucertxt.setText(LanguageManager.getInstance(this).getString(
                R.string.txt_survey_secure_info,
                "Information is completely anonymous & secure."));
    }

    /**
     * Appends to the resolver base URL &appid=ID&action=userprofile&RESULT and, when a location is
     * known, &latitude=LAT&longitude=LON. For example, the result
     * gender=txt_gender_male&agerange=txt_survey_ages_2 with a fix at 1.5, 2.5 ends in
     * &action=userprofile&gender=txt_gender_male&agerange=txt_survey_ages_2&latitude=1.5&longitude=2.5.
     */
    private String getSurveyUrl(String result) {
        String url = SDKManager.getInstance(this).getResolverUrlSB();
        String appid = SDKManager.getInstance(this).getAppId();
        url += "&appid=";
        url += appid;
        url += "&action=userprofile";
        url += "&";
        url += result;
        String locString = "";
        Location loc = SLLocationManager.getInstance(this)
                .getCurrentLocation();
        if (loc != null) {
            locString = "&latitude=" + loc.getLatitude() + "&longitude="
                    + loc.getLongitude();
        }
        url += locString;

        return url;
    }

    private void ShowProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    private void HideProgressDialog() {
        if (mProgressDialog != null) {
            // hide keeps the dialog for reuse; onStop is what dismisses it.
            mProgressDialog.hide();
        }
    }

    private void networkHelper(String url) {
        // The progress dialog is queued first. The listener is set before sendRequest so the
        // response is delivered to receiveResponse.
        this.mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS_DIALOG);

        NetworkModule.getInstance().setListener(Survey.this);
        mNetWorkRunning = true;
        NetworkModule.getInstance().sendRequest(url);
    }

    @Override
    public void receiveResponse(InputStream stream, Exception e, int code) {
        this.mHandler.sendEmptyMessage(MSG_HIDE_PROGRESS_DIALOG);

        // Only a code of -1 together with an exception counts as a network failure. Any other
        // outcome, even one with an exception, goes to the XML parser, and a reply that cannot be
        // parsed leaves the status empty, which ends in the generic error toast.
        if ((code == -1) && (e != null)) {
            this.mHandler.sendEmptyMessage(MSG_SHOW_NET_ERROR_TOAST);
        }
        else {
            this.HandleProfileResponse(stream);
            this.mHandler.sendEmptyMessage(MSG_DATA_SENT_RESULTS);
        }

        // Cleared after the messages are posted, so the back key no longer cancels anything.
        mNetWorkRunning = false;
    }

    private void HandleProfileResponse(InputStream is) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Refuses documents that contain a DOCTYPE. A parser without this feature throws, the
            // exception is ignored and parsing goes on without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (Exception fe) {
            // parser does not support this feature
        }
        DocumentBuilder builder;
        // Reset before parsing so a failed parse never reuses values from an earlier reply.
        mProfRespStatus = "";
        mProfRespMsg = "";

        try {
            builder = factory.newDocumentBuilder();
            Document dom = builder.parse(is);
            NodeList systemtags = dom.getElementsByTagName(XML_TAG_SYSTEM);
            int codesetSize;
            if (systemtags == null) {
                codesetSize = 0;
            }
            else {
                codesetSize = systemtags.getLength();
            }

            // Each system element is checked in turn. One without a type attribute throws, which
            // ends the parse and keeps the values found so far.
            for (int i = 0; i < codesetSize; i++) {
                Node systemset = systemtags.item(i);
                String type = systemset.getAttributes()
                        .getNamedItem(XML_TAG_SYSTEM_TYPE).getNodeValue();
                // Only a system element whose type is status is read. Within it, the code and
                // message properties fill the status and the message, and a later duplicate
                // overwrites an earlier one. For example, a code of 200 with an empty message
                // leads to success.
                if (XML_TAG_SYSTEM_STATUS.equals(type)) {
                    NodeList properties = systemset.getChildNodes();
                    int properSize = 0;
                    if (properties == null) {
                        properSize = 0;
                    }
                    else {
                        properSize = properties.getLength();
                    }

                    for (int j = 0; j < properSize; j++) {
                        Node propertie = properties.item(j);
                        // Whitespace between property elements is a text node, with no attributes.
                        if (propertie.getNodeType() != Node.ELEMENT_NODE) {
                            continue;
                        }
                        // Every property element must have a name attribute. Otherwise the loop
                        // throws and the values found so far are kept.
                        String title = propertie.getAttributes()
                                .getNamedItem(XML_TAG_SYSTEM_NAME)
                                .getNodeValue();
                        if (XML_TAG_SYSTEM_CODE.equals(title)) {
                            this.mProfRespStatus = getNodeValue(propertie);
                        }
                        else
                            if (XML_TAG_SYSTEM_MSG.equals(title)) {
                                this.mProfRespMsg = getNodeValue(propertie);
                            }
                    }
                }
            }

        }
        catch (Exception e) {
        }
        finally {
            // The stream is closed whether parsing succeeded or not.
            try {
                if (is != null) {
                    is.close();
                }
            }
            catch (Exception ee) {
            }
        }
    }

    /**
     * Joins the values of the node's direct children, so an element that holds only text, such as
     * 200, yields that text. A null node or one with no children yields null, which the result
     * message treats like an empty message.
     */
    private String getNodeValue(Node node) {
        String s = null;
        if (node != null) {
            if (node.hasChildNodes()) {
                NodeList list = node.getChildNodes();
                int length = list.getLength();
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < length; i++) {
                    buff.append(list.item(i).getNodeValue());
                }
                s = buff.toString();
            }
        }

        return s;
    }

    /**
     * Builds the URL a submit would send now, from the current result and location.
     */
    public String getSurveyRequestUrl() {
        return getSurveyUrl(this.mSurveyResult);
    }

    /**
     * Returns the dialog from the last onCreateDialog call, or null.
     */
    public Dialog getCurrentDialog() {
        return mDialog;
    }
}

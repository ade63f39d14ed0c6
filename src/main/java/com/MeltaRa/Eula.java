/*
 * Shows the license text from a raw resource and, depending on an intent flag, either asks the
 * user to agree or disagree or only offers a confirm button. In launch mode, agreeing stores
 * consent through the preference manager and opens the introduction screen. Every button closes
 * this screen. onCreate wires the buttons of the chosen mode, and onResume sets their labels each
 * time the screen returns.
 */
package com.MeltaRa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MeltaRa.intro.IntroductionActivity;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;

import java.io.InputStream;

import javax.inject.Inject;

public class Eula extends MainFlowActivity implements View.OnClickListener {
    /**
     * Boolean intent extra; when it is missing, the screen runs in launch mode (true).
     */
    public static final String KEY_LAUNCH_MODE = "launch_mode";
    @Inject private SLFlurryManager mFlurryManager;
    private Button mButtonAgree;
    private Button mButtonDisagree;
    private Button mButtonConfirm;

    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.eula);

        boolean isLauchMode = true;
        try{
             // A null intent throws here and is caught, leaving the default of true.
             isLauchMode = getIntent().getBooleanExtra(KEY_LAUNCH_MODE, true);
        } catch(NullPointerException e) {}

        // Only the chosen mode's buttons are looked up and assigned, and the other mode's button
        // layout is hidden; the other mode's fields stay null.
        if(isLauchMode) {
            mButtonAgree = (Button) findViewById(R.id.eulabtnagree);
            mButtonAgree.setOnClickListener(this);
            mButtonDisagree = (Button) findViewById(R.id.eulabtndisagr);
            mButtonDisagree.setOnClickListener(this);
            LinearLayout cfmbtnLayout = (LinearLayout) findViewById(R.id.eula_confirm_button_layout);
            cfmbtnLayout.setVisibility(View.GONE);
        } else {
            mButtonConfirm = (Button)findViewById(R.id.eulabtnconfirm);
            mButtonConfirm.setOnClickListener(this);
            LinearLayout agreebtnLayout = (LinearLayout) findViewById(R.id.eula_agree_button_layout);
            agreebtnLayout.setVisibility(View.GONE);
        }

        TextView eulatxt = (TextView) findViewById(R.id.eulatext);
        eulatxt.setText(getEulaContent());
        setTitle(getStringResource(R.string.screen_license_title));
     }

    /**
     * The null checks matter because onCreate assigned only one mode's buttons.
     */
    private void updateLangText() {
        if (mButtonAgree != null) {
            mButtonAgree.setText(getStringResource(R.string.cmd_agree));
        }
        if (mButtonDisagree != null) {
            mButtonDisagree.setText(getStringResource(R.string.cmd_disagree));
        }
        if (mButtonConfirm != null) {
            mButtonConfirm.setText(getStringResource(R.string.cmd_ok));
        }
    }

    /**
     * Reads the resource into a buffer sized by available(), decodes it as UTF-8 and turns CRLF
     * into LF; any exception yields an empty string.
     */
    private String getEulaContent(){
    String content = "";
      try {
            InputStream input = getResources().openRawResource(R.raw.eula);
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            content = new String(buffer, "UTF-8").replaceAll("\r\n", "\n");
        } catch (Exception e) {
        }
        return content;
    }

    @Override
    public void onClick(View view) {
        // Only agree records consent and moves on; disagree and confirm fall through straight to
        // finish.
        if(view.getId() == R.id.eulabtnagree) {
            SLPreferenceManager.getInstance(this).setEulaAgreed();
            Intent intent = new Intent(this, IntroductionActivity.class);
            startActivity(intent);
        }
        finish();
    }

    protected void onResume() {
    	super.onResume();
    	mFlurryManager.logPageView("eula");
    	updateLangText();
    }
}

/*
 * Shows an introduction to the QR card before DisplayCode. onCreate looks up the title and section
 * text views and records that the intro was shown, so More's QR card row opens DisplayCode
 * directly from then on. onResume fills every text view with upper-cased strings and logs the page
 * view, and the button replaces this screen with DisplayCode.
 */
package com.MeltaRa;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.view.SLTextView;

import javax.inject.Inject;

public class QRCardIntro extends MainFlowActivity implements View.OnClickListener
{
   // Data
   @Inject
   private SLFlurryManager mFlurryManager;

   // UI
   private SLTextView mTitleCaption;

   private SLTextView mTitleText;
   private SLTextView mIntroTitleText1;

   private SLTextView mIntroContentText1;
   private SLTextView mIntroTitleText2;

   private SLTextView mIntroContentText2;

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.qrcard_intro);

      // Title
      mTitleCaption = (SLTextView) findViewById(R.id.titlecaption);
      mTitleText = (SLTextView) findViewById(R.id.titletext);

      // Section titles
      mIntroTitleText1 = (SLTextView) findViewById(R.id.qrcard_intro_title1);
      mIntroTitleText2 = (SLTextView) findViewById(R.id.qrcard_intro_title2);

      // Section content
      mIntroContentText1 = (SLTextView) findViewById(R.id.qrcard_intro_content1);
      mIntroContentText2 = (SLTextView) findViewById(R.id.qrcard_intro_content2);

      // Setup listeners
      findViewById(R.id.qrcard_intro_button).setOnClickListener(this);

      // Recorded as soon as the screen is created, so the intro counts as shown even if the user
      // leaves without pressing the button.
      SLPreferenceManager.getInstance(this).setQRcardIntroShown();
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // Set the title
      mTitleCaption.setText(getStringResource(R.string.title_qr_card));

      // Text is set in onResume rather than onCreate, so the strings are reloaded and upper-cased
      // on every resume.
      mTitleText.setText(getStringResource(R.string.msg_qrcard_intro_title)
                                 .toUpperCase());

      // Setup the section content

      // First part
      mIntroTitleText1.setText(getStringResource(R.string.cmd_create)
                                       .toUpperCase());
      mIntroContentText1.setText(getStringResource(R.string.msg_qrcard_intro_create)
                                       .toUpperCase());

      // Second part
      mIntroTitleText2.setText(getStringResource(R.string.msg_qrcard_display_share)
                                       .toUpperCase());
      mIntroContentText2.setText(getStringResource(R.string.msg_qrcard_display_share_content)
                                       .toUpperCase());

      // Log the page view
      mFlurryManager.logPageView("qrcard_intro");
   }

   @Override
   protected void onPause()
   {
      // Leaving the screen in any way finishes it, so it does not stay in the back stack; the
      // isFinishing check skips a second finish after onClick has already called it.
      if (!isFinishing())
      {
         finish();
      }

      super.onPause();
   }

   @Override
   public void onClick(View v)
   {
      // DisplayCode is started before finish, so going back from DisplayCode does not return to
      // this intro.
      startActivity(new Intent(this, DisplayCode.class));
      this.finish();
   }

}

/*
 * Opens the Survey from the settings screen, which is reached from the Hub, and checks its
 * outcomes against the ResolverServer and the stored preferences. A submit posts the chosen
 * answers as a profile, finishes the survey and, once the result is handed back to Setting, hides
 * the survey entry. A skip finishes without posting anything. A submit with nothing chosen shows a
 * dialog, and a server that is down gives an error toast and keeps the survey open.
 * getAppLaunchCount(1) records the survey state: -1 after a submit, 0 after a skip, and still 1
 * after a failed send.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.setting.Setting;
import com.MeltaRa.setting.SettingsTest;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ResolverServer;

/** The profile survey of the settings: submit, skip, nothing chosen and a failed send. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

	private Setting mSetting;
	/**
	 * The intent Setting used to start the survey, kept so that the result can later be fed back
	 * under the same request.
	 */
	private Intent mRequest;
	/**
	 * Built from mRequest, so the survey sees exactly the extras Setting sent.
	 */
	private Survey mSurvey;

	@Before
	public void setUp() {
		AppTestSupport.reset();
		// Returns the settings screen as built from the Hub, with its controller unwrapped.
		mSetting = SettingsTest.openFromHub().get();
		mSetting.findViewById(R.id.profile_survey).performClick();
		// The survey entry's click must start the Survey; this both checks that and keeps the
		// intent for setup.
		mRequest = SettingsTest.next(mSetting, Survey.class);
		mSurvey = Robolectric.buildActivity(Survey.class, mRequest).setup().get();
	}

	@Test
	public void submitSendsTheAnswersAndTheSurveyIsNotOfferedAgain() throws Exception {
		// Clicking male and then female keeps only the last choice, which is why the profile below
		// reads female.
		mSurvey.findViewById(R.id.gendermale).performClick();
		mSurvey.findViewById(R.id.genderfemale).performClick();
		mSurvey.findViewById(R.id.surveyage2).performClick();
		mSurvey.findViewById(R.id.surveybtnsubmit).performClick();
		// The survey finishes only after the send completes, so the test polls until it does.
		AppTestSupport.waitFor(() -> mSurvey.isFinishing());

		// The first profile the resolver received comes from this submit, since the server state
		// was cleared in setUp.
		Map<String, String> profile = ResolverServer.profiles().get(0);
		assertEquals("txt_gender_female", profile.get("gender"));
		assertEquals("txt_survey_ages_2", profile.get("agerange"));
		assertEquals(-1, SLPreferenceManager.getInstance(mSurvey).getAppLaunchCount(1));
		// Robolectric does not deliver activity results by itself, so the survey's result code and
		// data are passed to Setting as the reply to mRequest.
		shadowOf(mSetting).receiveResult(mRequest, shadowOf(mSurvey).getResultCode(), shadowOf(mSurvey).getResultIntent());
		assertEquals(View.GONE, mSetting.findViewById(R.id.profile_survey).getVisibility());
	}

	/** A reply indented as servers often write it counts as saved too. */
	@Test
	public void indentedReplyCountsAsSaved() throws Exception {
		// Feeds the response handler directly with an indented status document whose code is 200,
		// with no network involved.
		mSurvey.receiveResponse(new ByteArrayInputStream(("<response>\n  <system type=\"status\">\n"
				+ "    <property name=\"code\">200</property>\n  </system>\n</response>").getBytes(StandardCharsets.UTF_8)), null, 200);
		AppTestSupport.waitFor(() -> true);
		assertTrue(mSurvey.isFinishing());
	}

	@Test
	public void skipClosesAndRecordsTheSkip() {
		mSurvey.findViewById(R.id.surveybtnskip).performClick();
		assertTrue(mSurvey.isFinishing());
		// A skip records 0, unlike the -1 a submit records.
		assertEquals(0, SLPreferenceManager.getInstance(mSurvey).getAppLaunchCount(1));
		assertTrue(FlurryAgent.sEvents.contains("profile_survey_skipped"));
		assertTrue(ResolverServer.profiles().isEmpty());
	}

	@Test
	public void nothingChosenOrNoNetworkKeepsTheSurveyOpen() throws Exception {
		// With no answer chosen, the submit is refused with a dialog and no request is made.
		mSurvey.findViewById(R.id.surveybtnsubmit).performClick();
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()
				.startsWith("No data has been selected"));

		// From here the resolver fails every request, so the submit with an age answer gets no
		// usable reply.
		ResolverServer.setDown(true);
		mSurvey.findViewById(R.id.surveyage1).performClick();
		mSurvey.findViewById(R.id.surveybtnsubmit).performClick();
		// The toast appears only after the failed request returns, so the test waits for it before
		// reading it.
		AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Error getting server response", ShadowToast.getTextOfLatestToast());
		assertFalse(mSurvey.isFinishing());
		// The counter stays at 1: the failed send records neither the -1 of a submit nor the 0 of
		// a skip.
		assertEquals(1, SLPreferenceManager.getInstance(mSurvey).getAppLaunchCount(1));
	}
}

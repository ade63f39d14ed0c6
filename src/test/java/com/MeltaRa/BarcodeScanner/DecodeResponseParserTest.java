/*
 * Checks DecodeResponseParser on hand-written resolver XML. parse wraps a string in a UTF-8 stream
 * and parses it the way the scanner does; each test then asserts on the DecodeResult's status and
 * action list. Which action class is made follows each action element's typeid, and its fields
 * come from its property children.
 */
package com.MeltaRa.BarcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.ContactActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.TelActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.WebActionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The resolver's reply becomes the actions the scanner runs. */
@RunWith(RobolectricTestRunner.class)
public class DecodeResponseParserTest {

	/**
	 * Same parser call as ActionsTest uses, fed from a string instead of the network.
	 */
	private static DecodeResult parse(String xml) {
		return DecodeResponseParser.getInstance(false)
				.parseDecodeResult(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void webAndPhoneActionsAreParsed() {
		// typeid 7 with handler webview becomes a WebActionData and typeid 1 a TelActionData,
		// listed in the order they appear; each wpexecurl property becomes the action's web
		// execution URL.
		DecodeResult result = parse("<response><codeset title=\"Shop\" barcode=\"V1\" btype=\"qr\">"
				+ "<action title=\"Open site\" typeid=\"7\" handler=\"webview\"><property name=\"url\">http://example.com/page</property>"
				+ "<property name=\"wpexecurl\">http://example.com/x/web</property></action>"
				+ "<action title=\"Call shop\" typeid=\"1\"><property name=\"num\">+15551234567</property>"
				+ "<property name=\"wpexecurl\">http://example.com/x/tel</property></action></codeset></response>");

		assertEquals(DecodeResult.STATUS_OK, result.getStatusCode());
		assertEquals("Shop", result.getCodeTitle());
		List<ActionData> actions = result.getActionData();
		assertEquals(2, actions.size());
		WebActionData web = (WebActionData) actions.get(0);
		assertEquals("Open site", web.getTitle());
		assertEquals("http://example.com/page", web.getURL());
		assertTrue(web.isWebview());
		assertEquals("http://example.com/x/web", web.getWebExecutionURL());
		TelActionData tel = (TelActionData) actions.get(1);
		assertEquals(ActionData.ACTION_TYPE_TEL, tel.getActionType());
		assertEquals("+15551234567", tel.getTelNumber());
	}

	@Test
	public void indentedContactActionIsParsed() {
		// Whitespace between elements and a type attribute on each property; the name is still
		// read as its text alone.
		DecodeResult result = parse("<response><codeset title=\"Card\">\n  <action title=\"Add contact\" typeid=\"2\">\n"
				+ "    <property name=\"name\" type=\"tx\">Ann Lee</property>\n"
				+ "    <property name=\"wpexecurl\" type=\"tx\">http://example.com/x/contact</property>\n  </action>\n</codeset></response>");

		assertEquals(DecodeResult.STATUS_OK, result.getStatusCode());
		assertEquals("Ann Lee", ((ContactActionData) result.getActionData().get(0)).getName());
	}

	@Test
	public void codesetWithoutActionIsGenericError() {
		// A codeset with no action is a generic error; a null or an empty action list both pass.
		DecodeResult result = parse("<response><codeset title=\"x\"/></response>");
		assertEquals(DecodeResult.STATUS_GENERIC_ERROR, result.getStatusCode());
		assertTrue(result.getActionData() == null || result.getActionData().isEmpty());
	}
}

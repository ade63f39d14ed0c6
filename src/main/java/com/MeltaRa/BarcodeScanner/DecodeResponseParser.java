/*
 * Turns an XML decode response read from a stream into a DecodeResult. Outside SDK mode, each
 * system element and each child of the first codeset element goes through ActionDataFactory. A
 * system barcode entry fills the barcode fields, and every other non-null action is appended. In
 * SDK mode, no actions are built; instead the status code and the barcode fields are read from the
 * named properties of each system element. Attributes on the codeset override barcode values taken
 * from system elements, because they are applied later. Any parse or lookup failure yields a
 * generic-error result, and the stream is closed in every case.
 */
package com.MeltaRa.BarcodeScanner;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.BarcodeScanner.CodeActions.ActionDataFactory;
import com.MeltaRa.BarcodeScanner.CodeActions.SystemBarcodeActionData;
import com.MeltaRa.language.XMLHelper;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DecodeResponseParser {
	
	private static final String ANCHOR_CODESET = "codeset";
	private static final String ANCHOR_SYSTEM = "system";
	private static final String VALUE_TYPE_BARCODE = "barcode";
	private static final String VALUE_TYPE_STATUS = "status";
	private static final String PROP_STATUS_CODE = "statuscode";
	private static final String PROP_BARCODE = "barcode";
	private static final String PROP_BARCODE_TYPE = "type";
	
	public static final String ANCHOR_ATTR_TITLE = "title";
	public static final String ANCHOR_ATTR_TYPE = "type";
	public static final String ANCHOR_ATTR_BTYPE = "btype";
	public static final String ANCHOR_ATTR_BARCODE = "barcode";
	public static final String ANCHOR_ATTR_NAME = "name";
	public static final String ANCHOR_ATTR_MONTH = "mon";
	public static final String ANCHOR_ATTR_DAY = "dat";
	public static final String ANCHOR_ATTR_YEAR = "yr";
	public static final String ANCHOR_ATTR_HOUR = "hr";
	public static final String ANCHOR_ATTR_MINUTE = "min";

	/**
	 * A single shared instance. The mode is static as well, so the most recent getInstance call
	 * sets SDK mode for every holder of the instance.
	 */
	private static DecodeResponseParser mInstance;
	private static boolean mIsSDKMode;

	private DecodeResponseParser() {		
	}
	
	public static synchronized DecodeResponseParser getInstance(boolean isSDKMode){
		if (mInstance == null) {
			mInstance = new DecodeResponseParser();
		}
		
		mIsSDKMode = isSDKMode;
		
		return mInstance;
	}
	
	/**
	 * A null stream is reported as a connection error, without parsing. The caller hands over the
	 * stream, and it is closed before the method returns.
	 */
	public DecodeResult parseDecodeResult(InputStream is) {
		DecodeResult result = new DecodeResult();

		if (is == null) {
			result.setStatusCode(DecodeResult.STATUS_CONNECTION_ERROR);
			return result;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities where the parser supports it
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			// If the parser does not support either feature, the exception is swallowed and
			// parsing continues with the factory defaults.
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(is);
						
			if (mIsSDKMode) {
				// In SDK mode the whole response element is also kept as text, so callers can read
				// raw fields that are not parsed here.
				result.setResponseXmlString(XMLHelper.xmltoStr(dom.getDocumentElement()));
			}

			NodeList systems = dom.getElementsByTagName(ANCHOR_SYSTEM);

			int systemSize = systems == null ? 0 : systems.getLength();

			for (int systemIndex = 0; systemIndex < systemSize; systemIndex++) {
				Node system = systems.item(systemIndex);
				
				//in SDK mode, we do not support actions yet
				if (!mIsSDKMode) {
					ActionData actiondata = ActionDataFactory.newActionData(system);

					if (actiondata != null) {
						// A system barcode entry supplies the scanned value and type and is not
						// kept as an action. Null results from the factory are skipped.
						if (actiondata instanceof SystemBarcodeActionData) {
							result.setBarcodeType(((SystemBarcodeActionData) actiondata).getBtype());
							result.setBarcodeValue(((SystemBarcodeActionData) actiondata).getBarcodevalue());
						} else {
							result.addAction(actiondata);
						}
					}
				} else {
					NamedNodeMap attrs = system.getAttributes();
					// Each system element must carry a type attribute; if it is missing,
					// getNamedItem returns null and the exception lands in the generic-error
					// catch.
					String type = attrs.getNamedItem(ANCHOR_ATTR_TYPE).getNodeValue();

					NodeList properties = system.getChildNodes();				
					if (properties != null) {						
						int propertySize = properties.getLength();
						if (VALUE_TYPE_STATUS.equals(type)) {
							for (int i = 0; i < propertySize; i++) {									
								Node property = properties.item(i);
								// Only child nodes that have children of their own are read. This
								// skips childless nodes, such as whitespace text, on which
								// getAttributes would return null.
								if (property.getFirstChild() != null) {
									NamedNodeMap prop_attrs = property.getAttributes();
					                String name = prop_attrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();			                
					                if (PROP_STATUS_CODE.equals(name)) {
					                	// A non-numeric status value throws NumberFormatException,
					                	// and the whole result becomes a generic error.
					                	result.setStatusCode(Integer.parseInt(XMLHelper.getNodeValue(property)));
					                }									
								}								
							}						
						} else if (VALUE_TYPE_BARCODE.equals(type)) {
							for (int i = 0; i < propertySize; i++) {									
								Node property = properties.item(i);
								if (property.getFirstChild() != null) {
									NamedNodeMap prop_attrs = property.getAttributes();
					                String name = prop_attrs.getNamedItem(ANCHOR_ATTR_NAME).getNodeValue();
					                String value = XMLHelper.getNodeValue(property);
					                if (PROP_BARCODE.equals(name)) {
					                	result.setBarcodeValue(value);					                	
									} else if (PROP_BARCODE_TYPE.equals(name)) {
										result.setBarcodeType(value);
									}								
								}								
							}
						}
					}
				} // else				
			}

			NodeList codesets = dom.getElementsByTagName(ANCHOR_CODESET);

			if (codesets != null && codesets.getLength() > 0) {
				// Only the first codeset element is read. Its title attribute is required, for the
				// same null-lookup reason as the system type attribute.
				Node codeset = codesets.item(0);

				NamedNodeMap attrs = codeset.getAttributes();
				String codeTitle = attrs.getNamedItem(ANCHOR_ATTR_TITLE)
						.getNodeValue();

				result.setCodeTitle(codeTitle);
				
				// The barcode and btype attributes are optional. When present, they replace the
				// values set from system elements above.
				if (attrs.getNamedItem(ANCHOR_ATTR_BARCODE) != null) {
					result.setBarcodeValue(attrs.getNamedItem(ANCHOR_ATTR_BARCODE)
							.getNodeValue());					
				}
				
				if (attrs.getNamedItem(ANCHOR_ATTR_BTYPE) != null) {
					result.setBarcodeType(attrs.getNamedItem(ANCHOR_ATTR_BTYPE)
							.getNodeValue());					
				}

				NodeList actions = codeset.getChildNodes();

				int actionCount = actions == null ? 0 : actions.getLength();

				for (int j = 0; j < actionCount; j++) {
					Node action = actions.item(j);

					ActionData actiondata = ActionDataFactory
							.newActionData(action);

					if (actiondata != null) {
						result.addAction(actiondata);
					}
				}
			}

			// in SDK mode, previous status is still applicable since we do not parse actions
			// set status to OK if and only if we have action data
			if (!mIsSDKMode && result.getActionData() != null) {
				// DecodeResult starts with a generic-error status, so outside SDK mode a response
				// with no actions stays an error. In SDK mode only a parsed statuscode property
				// changes the status.
				result.setStatusCode(DecodeResult.STATUS_OK);
			}
		} catch (Exception e) {
			// Every failure collapses to one status, which discards any status code parsed before
			// the exception. Fields already set stay on the result.
			result.setStatusCode(DecodeResult.STATUS_GENERIC_ERROR);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {

				}
			}
		}		
	
		return result;
	}
	
}

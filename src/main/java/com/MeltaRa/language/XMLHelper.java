package com.MeltaRa.language;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * DOM helpers shared by the reply parsers (resolver, history, live feed) and the licence store.
 */
public class XMLHelper
{
	/**
	 * Joins the values of all direct children, as the parsers expect of a property element.
	 * Returns null when the node is null or has no children.
	 */
	public static String getNodeValue(Node node)
	{
		String value = null;
		if (node != null && node.hasChildNodes())
		{
			NodeList children = node.getChildNodes();
			StringBuffer buff = new StringBuffer();
			for (int i = 0; i < children.getLength(); i++)
			{
				// Meant for text children. An element child has a null node value, which
				// StringBuffer appends as the letters "null".
				buff.append(children.item(i).getNodeValue());
			}
			value = buff.toString();
		}
		return value;
	}

	/**
	 * Serialises the element and its subtree, so that a parsed document (the licence) can be
	 * stored and parsed again. Returns "" when it cannot be written.
	 */
	public static String xmltoStr(Element element)
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the XML declaration names UTF-8. The StringWriter holds characters, not bytes.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			// Every failure, whether of setup or transform, gives the same empty string.
			return "";
		}
	}
}

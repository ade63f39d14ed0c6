/*
 * Turns an XML property-list stream into plain Java objects: dict becomes a HashMap, array an
 * ArrayList, string a String, integer and real a Float, data decoded Base64 bytes, date an android
 * Time, and true or false a Boolean. parse skips ahead to the plist tag and hands its first child
 * to parseRecursively, which dispatches on the tag name and recurses through parseDict and
 * parseArray. Each step consumes its element and leaves the pull parser at the next start tag or
 * at the end of the document, which the container loops rely on. Errors are printed, and the
 * failing element becomes null.
 */
package com.epson.lwprint.sdk.formdata;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistParser {
    private static final String TagPlist = "plist";
    private static final String TagDict = "dict";
    private static final String TagKey = "key";
    private static final String TagData = "data";
    private static final String TagDate = "date";
    private static final String TagString = "string";
    private static final String TagInteger = "integer";
    private static final String TagReal = "real";
    private static final String TagTrue = "true";
    private static final String TagFalse = "false";
    private static final String TagArray = "array";

    /**
     * Returns null when the stream cannot be read or holds no plist tag; closeStream decides
     * whether the stream is closed afterwards, even on failure.
     */
    public static Object parse(InputStream source, boolean closeStream) {
        Object parsedObject = null;
        try {
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(source, "UTF-8");

            // A document without a plist tag yields null.
            while(xmlParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                String name = xmlParser.getName();
                if(TextUtils.equals(name, TagPlist)) {
                    // Steps past the plist start tag and then on to the root element's start tag.
                    xmlParser.next();
                    moveToNextTag(xmlParser);
                    parsedObject = parseRecursively(xmlParser);
                    break;
                }
                xmlParser.next();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(closeStream) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return parsedObject;
    }

    /**
     * Must be called on a start tag; anything else returns null without moving the parser.
     */
    private static Object parseRecursively(XmlPullParser xmlParser) {
        Object parsedObject = null;
        try {
            if(xmlParser.getEventType() != XmlPullParser.START_TAG) {
                return null;
            }

            String startTagName = xmlParser.getName();

            if(TextUtils.equals(startTagName, TagDict)) {
                parsedObject = parseDict(xmlParser);
            } else if(TextUtils.equals(startTagName, TagArray)) {
                parsedObject = parseArray(xmlParser);
            } else {
                // getText also consumes the end tag and moves on, so the scalar branches below
                // need only convert the text; an empty element gives null text, and a null string
                // value is later dropped by its container.
                String text = getText(xmlParser, startTagName);
                if(TextUtils.equals(startTagName, TagString)) {
                    parsedObject = text;
                } else if(TextUtils.equals(startTagName, TagInteger)) {
                    // Integers are read as floats too, so "12" becomes 12.0f.
                    parsedObject = Float.parseFloat(text);
                } else if(TextUtils.equals(startTagName, TagReal)) {
                    parsedObject = Float.parseFloat(text);
                } else if(TextUtils.equals(startTagName, TagData)) {
                    parsedObject = Base64.decode(text, Base64.DEFAULT);
                } else if(TextUtils.equals(startTagName, TagDate)) {
                    Time date = new Time();
                    // Colons and hyphens are removed so Time.parse receives the compact form it
                    // reads.
                    date.parse(text.replaceAll("[:-]", ""));
                    parsedObject = date;
                } else if(TextUtils.equals(startTagName, TagTrue) ||
                          TextUtils.equals(startTagName, TagFalse)) {
                    // The tag name itself is the value: "true" parses to true and "false" to
                    // false.
                    parsedObject = Boolean.parseBoolean(startTagName);
                }
            }

            // Needed for empty elements such as <true/>, where getText returns at the end tag;
            // this moves on to the next start tag.
            moveToNextTag(xmlParser);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return parsedObject;
    }

    private static Map<String, Object> parseDict(XmlPullParser xmlParser) throws Exception {
        Map<String, Object> dict = new HashMap<String, Object>();

        // Children sit one level below the dict's start tag. Once the container's end tag is
        // skipped, the next start tag is at another depth and the loop ends, so an empty dict
        // takes none of its siblings. Entries with a null key or value are dropped. For a
        // duplicate key, the later value wins.
        int currentDepth = xmlParser.getDepth() + 1;

        xmlParser.next();

        // Only the end of the document ends up as null here.
        if(moveToNextTag(xmlParser) == false) {
            return null;
        }

        while(xmlParser.getDepth() == currentDepth) {
            // If the current child is not a key tag, getText returns null without moving, so that
            // child is parsed as the value and then dropped.
            String key = getText(xmlParser, TagKey);
            Object value = parseRecursively(xmlParser);
            if(key != null && value != null) {
                dict.put(key, value);
            }
        }
        return dict;
    }

    private static List<Object> parseArray(XmlPullParser xmlParser) throws Exception {

        List<Object> list = new ArrayList<Object>();

        // As in parseDict, an empty array takes none of its siblings.
        int currentDepth = xmlParser.getDepth() + 1;

        xmlParser.next();

        if(moveToNextTag(xmlParser) == false) {
            return null;
        }

        while(xmlParser.getDepth() == currentDepth) {
            Object value = parseRecursively(xmlParser);
            if(value != null) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Works only when positioned on a start tag named tagName; otherwise it returns null and
     * leaves the parser where it was. It expects exactly one text event followed by the end tag.
     */
    private static String getText(XmlPullParser xmlParser, String tagName) {
        String text = null;

        try {
            int eventType = xmlParser.getEventType();
            String name = xmlParser.getName();
            if(TextUtils.equals(name, tagName) && eventType == XmlPullParser.START_TAG) {
                try {
                    int next = xmlParser.next();
                    if(next == XmlPullParser.TEXT) {
                        text = xmlParser.getText();
                    } else {
                        // Empty element: returns with the parser on the end tag, which callers
                        // then skip.
                        return null;
                    }
                } catch(XmlPullParserException e) {
                    e.printStackTrace();
                }

                int e = xmlParser.next();
                // Moves to the following start tag before the check, so the parser advances even
                // when null is returned.
                moveToNextTag(xmlParser);
                if(!TextUtils.equals(name, tagName) || e != XmlPullParser.END_TAG) {
                    return null;
                }
            }
        } catch(XmlPullParserException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Returns false only when the end of the document is reached; when the parser is already on a
     * start tag it does not move.
     */
    private static boolean moveToNextTag(XmlPullParser xmlParser) {
        int parserEvent = 0;
        try {
            parserEvent = xmlParser.getEventType();
            while(parserEvent != XmlPullParser.START_TAG &&
                  parserEvent != XmlPullParser.END_DOCUMENT) {
                parserEvent = xmlParser.next();
            }
        } catch(XmlPullParserException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }

        return (parserEvent != XmlPullParser.END_DOCUMENT);
    }
}

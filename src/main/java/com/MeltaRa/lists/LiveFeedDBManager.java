/*
 * Keeps a local table of live-feed scan records filled from an XML feed. updateLivefeedRecords
 * parses the stream and checks its status code. It can wipe the stored rows, then passes each feed
 * element to insertLiveFeedRecordFromItemNode, which maps the element's children onto columns and
 * writes one row. Afterwards removeOldRecords trims the table by scan time. getCursorRecord turns
 * a queried row back into a LiveFeedDBRecordItem and rejects rows that do not match the registered
 * columns. One shared instance, obtained through getInstance, serves all callers.
 */
package com.MeltaRa.lists;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;

import com.MeltaRa.formats.SLDateFormat;
import com.MeltaRa.language.XMLHelper;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveFeedDBManager extends ListDBManager
{
    public static final String LIVE_FEED_TABLE = "live_feed_db";
    public static final String TEST_TABLE = "test_" + LIVE_FEED_TABLE;

    /**
     * Text columns registered in the constructor; getCursorRecord reads these same names back.
     */
    private static final String KEY_CODE_VALUE = "code_value";
    private static final String KEY_CODE_BTYPE = "code_btype";
    private static final String KEY_CODE_TYPE = "code_type";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_CODE_COUNTRY = "code_country";

    /**
     * Element names expected in the feed XML; child elements with any other name are skipped
     * during import.
     */
    private static final String ANCHOR_FEED_LIST = "feedlist";
    private static final String ANCHOR_FEED_ITEM = "feed";
    private static final String ANCHOR_STATUS = "status";
    private static final String ANCHOR_PROPERTY_TITLE = "title";
    private static final String ANCHOR_PROPERTY_IMAGE_URL = "imageurl";
    private static final String ANCHOR_PROPERTY_CODEVALUE = "barcodevalue";
    private static final String ANCHOR_PROPERTY_BTYPE = "btype";
    private static final String ANCHOR_PROPERTY_CODETYPE = "barcodetype";
    private static final String ANCHOR_PROPERTY_TIMESTAMP = "timestamp";
    private static final String ANCHOR_PROPERTY_SCANTIME = "scantime";
    private static final String ANCHOR_PROPERTY_PLATFORM = "handsetos";
    private static final String ANCHOR_PROPERTY_GEOCITY = "geocity";
    private static final String ANCHOR_PROPERTY_GEOSTATE = "geostate";
    private static final String ANCHOR_PROPERTY_GEOCOUNTRY = "geocountry";
    private static final String ANCHOR_PROPERTY_COUNTRY = "country";
    
    /**
     * A status block whose statuscode child is anything but STATUS_CODE_SUCCESS makes
     * updateLivefeedRecords return -1 before any row is erased or inserted.
     */
    private static final String ANCHOR_STATUS_CODE = "statuscode";
    private static final String STATUS_CODE_SUCCESS = "200";
    
    /**
     * Row count passed to removeOldRecords after every feed import.
     */
    private static final int MAX_RECORDS = 30;

    /**
     * Parses scan times with the pattern set in the constructor; the pattern ends in a zone field,
     * which is why a zone is appended to bare times during import.
     */
    private SLDateFormat mDateFormatter;
    
    // =======================================================================
    private static LiveFeedDBManager mInstance = null;

    /**
     * Creates the manager on first use only; the context from the first call is kept and later
     * context arguments are ignored. synchronized stops two threads from each building an
     * instance.
     */
    public static synchronized LiveFeedDBManager getInstance(ContextWrapper context)
    {
        if (mInstance == null)
        {
            mInstance = new LiveFeedDBManager(context);
        }

        return mInstance;
    }
    
    // =======================================================================
    private LiveFeedDBManager(ContextWrapper context) {
        super(context);
        
        // Registers the six live-feed text columns on top of what the base constructor sets up.
        setTableColumn(KEY_CODE_VALUE, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_CODE_BTYPE, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_CODE_TYPE, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_LOCATION, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_PLATFORM, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_CODE_COUNTRY, COLUMN_TYPE_TEXT);

        mDateFormatter = new SLDateFormat("MMM/dd/yyyy HH:mm:ss z");
    }
    
    // =======================================================================
    public LiveFeedDBRecordItem getCursorRecord(Cursor cursor)
    {
        // String fields not filled below keep the record's empty-string defaults.
        LiveFeedDBRecordItem recordItem = new LiveFeedDBRecordItem();
        try
        {
            int columCount = cursor.getColumnCount();
            // A cursor whose width differs from this manager's column count gets null, e.g. a
            // query that selected only some columns.
            if (columCount != getColumnCount())
                return null;
            
            for (int i = 0; i < columCount; i++)
            {
                String columnName = cursor.getColumnName(i);
                // Id and time are read as longs; every other column is read as a string.
                if (KEY_ID.equals(columnName))
                {
                    recordItem.id = cursor.getLong(i);
                    continue;
                }
                else if (KEY_TIME.equals(columnName))
                {
                    recordItem.scan_time = cursor.getLong(i);
                    continue;
                }
                else
                {
                    String recordString = cursor.getString(i);
                    // A null column value is skipped, so that field stays "" rather than becoming
                    // null.
                    if (recordString == null)
                        continue;
                    
                    // Any column name not matched here makes the whole method return null instead
                    // of a partly filled record.
                    if (KEY_TITLE.equals(columnName))
                        recordItem.title = recordString;
                    else if (KEY_ITEM_IMAGEURL.equals(columnName))
                        recordItem.img_url = recordString;
                    else if (KEY_CODE_VALUE.equals(columnName))
                        recordItem.code_value = recordString;
                    else if (KEY_CODE_BTYPE.equals(columnName))
                        recordItem.code_btype = recordString;
                    else if (KEY_CODE_TYPE.equals(columnName))
                        recordItem.code_type = recordString;
                    else if (KEY_CODE_COUNTRY.equals(columnName))
                        recordItem.code_country = recordString;
                    else if (KEY_LOCATION.equals(columnName))
                        recordItem.location = recordString;
                    else if (KEY_PLATFORM.equals(columnName))
                        recordItem.platform = recordString;
                    else
                        return null;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while reading the cursor also yields null, so callers must check the
            // result.
            recordItem = null;
        }
        
        return recordItem;
    }
    
    // =======================================================================
    private void removeOldRecords(int max_records)
    {
        // When the cursor holds at least max_records rows, the row at index max_records - 1 (the
        // 30th for MAX_RECORDS) supplies the cutoff time given to deleteRecordsBefore. With fewer
        // rows moveToPosition fails and nothing is deleted.
        Cursor cursor = getAllRecordsSortByTime();
        if (cursor.moveToPosition(max_records - 1))
        {
            LiveFeedDBRecordItem item = getCursorRecord(cursor);
            deleteRecordsBefore(item.scan_time);
        }
        // The cursor is closed whether or not a cutoff row was found.
        cursor.close();
    }
    
    // =======================================================================
    private long insertLiveFeedRecordFromItemNode(Node node, int time_bias_mills)
    {
        // Returns -1 without inserting when the database is not open.
        if (!assertDBOpen())
            return -1;
        
        // Holds the feed's timestamp element, not the inserted row id; stays -1 when that element
        // is missing or is not a number.
        long result = -1;
        ContentValues initialValues = new ContentValues();

        // The three geo parts are gathered over the whole loop and joined afterwards, because they
        // make up the single location column.
        String geocity = "";
        String geostate = "";
        String geocountry = ""; 
        
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node currentNode = nodes.item(i);
            String node_name = currentNode.getNodeName();
            String node_value = XMLHelper.getNodeValue(currentNode);
            // A child with no text becomes "", so the string checks below never see null.
            if (node_value == null)
                node_value = "";

            if (ANCHOR_PROPERTY_TITLE.equals(node_name))
                initialValues.put(KEY_TITLE, node_value);
            else if (ANCHOR_PROPERTY_IMAGE_URL.equals(node_name))
                initialValues.put(KEY_ITEM_IMAGEURL, node_value);
            else if (ANCHOR_PROPERTY_CODEVALUE.equals(node_name))
                initialValues.put(LiveFeedDBManager.KEY_CODE_VALUE, node_value);
            else if (ANCHOR_PROPERTY_BTYPE.equals(node_name))
                initialValues.put(LiveFeedDBManager.KEY_CODE_BTYPE, node_value);
            else if (ANCHOR_PROPERTY_CODETYPE.equals(node_name))
                initialValues.put(LiveFeedDBManager.KEY_CODE_TYPE, node_value);
            else if (ANCHOR_PROPERTY_PLATFORM.equals(node_name))
                initialValues.put(LiveFeedDBManager.KEY_PLATFORM, node_value);
            else if (ANCHOR_PROPERTY_COUNTRY.equals(node_name))
                initialValues.put(LiveFeedDBManager.KEY_CODE_COUNTRY, node_value);
            else if (ANCHOR_PROPERTY_SCANTIME.equals(node_name))
            {
                // The scan time may come with or without a time zone; assume GMT when it is missing
                if (!node_value.endsWith("T"))
                    node_value += " GMT";

                // The bias is added in milliseconds, so items that share
                // one scan second still sort in feed order.
                long scan_time_millis = mDateFormatter.parseDateString(node_value) + time_bias_mills;
                // The biased millisecond value is stored in the time column as a decimal string.
                initialValues.put(KEY_TIME, Long.toString(scan_time_millis));
            }
            else if (ANCHOR_PROPERTY_TIMESTAMP.equals(node_name))
                try
                {
                    // An unparseable timestamp is ignored and leaves result unchanged.
                    result = Long.parseLong(node_value);
                }
                catch (Exception e)
                {
                }
            else if (ANCHOR_PROPERTY_GEOCITY.equals(node_name))
                geocity = node_value;
            else if (ANCHOR_PROPERTY_GEOSTATE.equals(node_name))
                geostate = node_value;
            else if (ANCHOR_PROPERTY_GEOCOUNTRY.equals(node_name))
                geocountry = node_value;
        }
        // Joins the geo parts as "city, state - country", leaving out empty parts and their
        // separators: "Austin", "TX", "US" gives "Austin, TX - US"; "", "TX", "US" gives "TX -
        // US"; only "US" gives "US".
        String locString = geocity;
        if (geostate.length() > 0)
        {
            if (locString.length() > 0)
                locString += ", ";
            locString += geostate;
        }
        if (geocountry.length() > 0)
        {
            if (locString.length() > 0)
                locString += " - ";
            locString += geocountry;
        }
        // With no geo parts the column stores null rather than "". getCursorRecord skips null, so
        // the record's location stays "".
        if (locString.length() == 0)
            locString = null;
        initialValues.put(LiveFeedDBManager.KEY_LOCATION, locString);

        // insert the record
        getDB().insert(getCurrentTable(), null, initialValues);
        // The row id from insert is discarded; the caller gets the feed timestamp instead.
        return result;
    }
    
    // =======================================================================
    public long updateLivefeedRecords(InputStream istream, boolean isadditive)
    {
        // Ends as the timestamp of the first feed item that carried one, or -1 for a null stream,
        // a failed status or no usable timestamp.
        long result = -1;
        if (istream != null)
        {
            try
            {
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                // Refuse DTDs so that no external entities get resolved
                try
                {
                    // Parsers without this feature throw here; that is ignored and parsing
                    // continues with default settings.
                    domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                }
                catch (Exception e)
                {
                }
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                Document dom = builder.parse(istream);
                
                // Only the first status element is checked, and a document without one counts as a
                // success. The return inside this try still runs the finally below, so the stream
                // is closed.
                NodeList statusList = dom.getElementsByTagName(ANCHOR_STATUS);
                if (statusList.getLength() > 0)
                {
                    NodeList statusNodes = statusList.item(0).getChildNodes();
                    int nStatus = statusNodes.getLength();
                    for (int i = 0; i < nStatus; i++)
                    {
                        Node statusNode = statusNodes.item(i);
                        if (ANCHOR_STATUS_CODE.equals(statusNode.getNodeName()))
                        {
                            String statusText = XMLHelper.getNodeValue(statusNode);
                            if (!STATUS_CODE_SUCCESS.equals(statusText))
                                return -1;
                        }
                    }
                }
                
                // Only the direct children of the first feedlist element are read.
                NodeList views = dom.getElementsByTagName(ANCHOR_FEED_LIST);
                
                if (views.getLength() > 0)
                {
                    NodeList liveFeedItemList = views.item(0).getChildNodes();
                    int nfeedItems = liveFeedItemList.getLength();
                    int time_bias = 500;
                    // nfeedItems counts every child node, text nodes included, while the bias
                    // drops only for feed elements. With 5 feed children and nothing else the step
                    // is 100, so the biases are 400, 300, 200, 100, 0. With 5 feeds among 11
                    // children the step is 45, giving 455, 410, 365, 320, 275.
                    int unit_time_bias_mills = time_bias / nfeedItems;
                    // isadditive true keeps the existing rows. false erases them, but only once a
                    // feed element is actually met, so a feed with no items leaves the table as it
                    // was.
                    boolean oldItemClear = isadditive;
                    for (int index = 0; index < nfeedItems; index++)
                    {
                        Node liveFeedItem = liveFeedItemList.item(index);
                        if (ANCHOR_FEED_ITEM.equals(liveFeedItem.getNodeName()))
                        {
                            if (!oldItemClear)
                            {
                                eraseAllRecords();
                                oldItemClear = true;
                            }
                            
                            // Offset each item's scan time by a few millis, decreasing along the feed
                            time_bias -= unit_time_bias_mills;
                            long ts = insertLiveFeedRecordFromItemNode(liveFeedItem, time_bias);
                            // Only the first item with a non-negative timestamp sets the return
                            // value.
                            if (result < 0)
                                result = ts;
                        }
                    }
                    
                    // Trimming runs after the inserts, so the new rows take part in choosing the
                    // cutoff.
                    removeOldRecords(MAX_RECORDS);
                }
            }
            catch (Exception e)
            {
                // do nothing
            }
            finally
            {
                // The stream is closed on every path, including the early return and a swallowed
                // exception.
                if (istream != null)
                    try
                    {
                        istream.close();
                    }
                    catch (Exception e)
                    {
                    }
            }
        }

        return result;
    }
}

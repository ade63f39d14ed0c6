/*
 * Keeps scan records in a single list table and tells history, pending and temporary rows apart by
 * an integer record_type column. Pending and temporary rows are added locally after a lookup by
 * line1_text and type, while history rows come only from server XML: updateHistoryRecords parses
 * it, replaces the stored history and passes each historyitem node to
 * insertHistoryRecordFromItemNode. Every database step synchronizes on the shared static Lock and
 * returns early when assertDBOpen fails. The delete-all-history link is held in a static field of
 * ScanDBRecordItem and mirrored into default shared preferences, so it is restored when the
 * singleton is next built.
 */
package com.MeltaRa.lists;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.formats.SLDateFormat;
import com.MeltaRa.language.XMLHelper;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//A database manager class. Manage insert records into and read records from database.
public class ScanListDBManager extends ListDBManager {
    //Definition of the tables.
    public static final String SCAN_HISTORY_TABLE = "scan_history_db";
    public static final String TEST_TABLE = "test1_db";

    //Field static variables of the unique table MeltaRa used
    private static final String KEY_RECORD_TYPE = "record_type";
    /**
     * Holds a resource name as text, such as "icon_pending" for pending rows, not a numeric
     * resource id.
     */
    private static final String KEY_ICON_RESID = "img_res_id";
    private static final String KEY_RESOLVER_URL = "resolver_url";
    private static final String KEY_SHARE_TEXT = "share_text";
    private static final String KEY_SHARE_LINKURL = "share_linkurl";
    private static final String KEY_SHARE_IMAGEURL = "share_imgurl";
    private static final String KEY_DELETE_URL = "deletehistory_linkurl";

    //Possible field values
    public static final int TYPE_HISTORY = 1;
    /**
     * Temporary has the highest value, so the "record_type DESC" orderings below list temporary
     * rows first, then pending, then history.
     */
    public static final int TYPE_PENDING = 2;
    public static final int TYPE_TEMPORARY = 3;

    /**
     * String forms are what get written into ContentValues; they must keep matching the int
     * constants, because the queries compare record_type against the ints.
     */
    private static final String TYPE_HISTORY_STRING = "1";
    private static final String TYPE_PENDING_STRING = "2";
    private static final String TYPE_TEMPORARY_STRING = "3";

    /**
     * Shared preferences key under which the delete-all-history link is persisted between runs.
     */
    private static final String PREFERENCE_DELETE_ALL_HISTORY_LINK = "delete_all_history_link";

    //Tags and names to parse XML from the server
    private static final String ANCHOR_HISTORY = "history";
    private static final String ANCHOR_HISTORY_ITEM = "historyitem";
    private static final String ANCHOR_PROPERTY = "property";
    /**
     * Only the first element with this tag is read; its text becomes the delete-all-history link.
     */
    private static final String ANCHOR_DELETE_HIST_ALL = "deletehistoryall";

    /**
     * The server sends the scan date as this property's text; it is parsed into milliseconds for
     * the time column.
     */
    private static final String ATTR_TEXT_LINE2 = "line2_text";
    private static final String ATTR_TARGET = "target";
    private static final String ATTR_NAME = "name";

    //instance of the manager itself (singleton)
    private static ScanListDBManager mInstance;

    /**
     * Every read and write in this class synchronizes on this object. Because the literal "dblock"
     * is interned, any other code that locks the same literal shares this monitor.
     */
    public static String Lock = "dblock"; // Public data locker for the enter point into the DB

    //Private fields, that were not cross contexts.
    private SharedPreferences mPreferences;
    private SLDateFormat mDateFormatter;

    /**
     * Private so that instances come only through getInstance; the seven extra columns are
     * registered here, on top of those the base class defines.
     */
    private ScanListDBManager(ContextWrapper context) {
        super(context);

        //Initialize the table
        setTableColumn(KEY_RECORD_TYPE, COLUMN_TYPE_INTEGER);
        setTableColumn(KEY_ICON_RESID, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_RESOLVER_URL, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_SHARE_TEXT, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_SHARE_LINKURL, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_SHARE_IMAGEURL, COLUMN_TYPE_TEXT);
        setTableColumn(KEY_DELETE_URL, COLUMN_TYPE_TEXT);

        //Get previous delete-all-history link
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to an empty string when no link has ever been saved.
        ScanDBRecordItem.DELETE_ALL_HISTORY_LINK = mPreferences.getString(PREFERENCE_DELETE_ALL_HISTORY_LINK, "");

        //Create date formatter to parse date string into date long mills
        mDateFormatter = new SLDateFormat();
    }

    //Shared instance method
    public static synchronized ScanListDBManager getInstance(ContextWrapper context) {
        // The context given by the first caller is the one kept; contexts from later calls are
        // ignored. Being static synchronized, concurrent first calls still create a single
        // instance.
        if (mInstance == null)
            mInstance = new ScanListDBManager(context);

        return mInstance;
    }

    //Insert new pending record
    public void insertPendingScanRecord(String barcodeValue, String barcodeURL) {
        // A barcode value already pending only has its time refreshed through updateRecordTime, so
        // the pending list holds one entry per value and the value moves to the top of the time
        // ordering.
        synchronized (Lock) {
            if (!assertDBOpen()) {
                return;
            }

            //Check if item was already pended
            Cursor c = this.getDB().query(this.getCurrentTable(), new String[]{KEY_ID},
                    "line1_text=? AND " + KEY_RECORD_TYPE + "=" +
                            TYPE_PENDING, new String[]{String.valueOf(barcodeValue)}, null, null, "scan_time DESC");
            // If duplicates do exist, the descending scan_time order makes this the newest of
            // them.
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndex(KEY_ID));
                //If yes, update the scan time.
                this.updateRecordTime(id);
            } else {
                //If no, insert record into DB.
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_TITLE, barcodeValue);
                initialValues.put(KEY_RECORD_TYPE, TYPE_PENDING_STRING);
                initialValues.put(KEY_ICON_RESID, "icon_pending");
                initialValues.put(KEY_ITEM_IMAGEURL, "");
                // The resolver URL given by the caller is stored so the scan can be resolved
                // later; share and delete fields start empty.
                initialValues.put(KEY_RESOLVER_URL, barcodeURL);
                initialValues.put(KEY_SHARE_TEXT, "");
                initialValues.put(KEY_SHARE_LINKURL, "");
                initialValues.put(KEY_SHARE_IMAGEURL, "");
                initialValues.put(KEY_DELETE_URL, "");
                // Time is stored as the decimal string of current epoch milliseconds.
                initialValues.put(KEY_TIME, Long.toString(System.currentTimeMillis()));
                this.getDB().insert(this.getCurrentTable(), null, initialValues);
            }

            c.close();
        }
    }

    /**
     * Unlike the pending insert, an existing temporary row with the same value is left as it is,
     * and its time is not refreshed.
     */
    public void insertTemporaryScanRecord(String barcodeValue) {
        synchronized (Lock) {
            if (!assertDBOpen()) {
                return;
            }

            //Check if item was already stored as temporary
            Cursor c = this.getDB().query(this.getCurrentTable(), new String[]{KEY_ID},
                    "line1_text=? AND " + KEY_RECORD_TYPE + "=" +
                            TYPE_TEMPORARY, new String[]{String.valueOf(barcodeValue)}, null, null, "scan_time DESC");
            if (!c.moveToFirst()) {
                //If not exsit in the DB, insert record into DB.
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_TITLE, barcodeValue);
                initialValues.put(KEY_RECORD_TYPE, TYPE_TEMPORARY_STRING);
                initialValues.put(KEY_ICON_RESID, "");
                initialValues.put(KEY_ITEM_IMAGEURL, "");
                initialValues.put(KEY_RESOLVER_URL, "");
                initialValues.put(KEY_SHARE_TEXT, "");
                initialValues.put(KEY_SHARE_LINKURL, "");
                initialValues.put(KEY_SHARE_IMAGEURL, "");
                initialValues.put(KEY_DELETE_URL, "");
                initialValues.put(KEY_TIME, Long.toString(System.currentTimeMillis()));
                this.getDB().insert(this.getCurrentTable(), null, initialValues);
            }

            c.close();
        }
    }

    //Delete all records of the input type
    public boolean deleteTypeRecords(int type) {
        // Returns true only when at least one row was removed; it is false both for no matches and
        // for a closed database.
        boolean flag = false;

        synchronized (Lock) {
            if (!assertDBOpen()) {
                return false;
            }

            int result = this.getDB().delete(this.getCurrentTable(), KEY_RECORD_TYPE + "=" +
                    Integer.toString(type), null);

            flag = (result > 0);
        }

        return flag;
    }

    //Get all records
    public Cursor getAllRecordsSortByType() {
        // Returns null when the database is not open or the query throws; otherwise the caller
        // owns the cursor and must close it. The rows come grouped as temporary, pending, history,
        // each group newest first.
        Cursor cr = null;

        synchronized (Lock) {
            if (!assertDBOpen()) {
                return cr;
            }
            try {
                cr = this.getDB().query(this.getCurrentTable(), null, null, null,
                        null, null, KEY_RECORD_TYPE + " DESC, scan_time DESC");
            } catch (Exception e) {
            }
        }

        return cr;
    }

    /**
     * BETWEEN is inclusive, so this returns history (1) and pending (2) rows and leaves out
     * temporary (3), with pending listed before history.
     */
    public Cursor getHistoryPendingRecords() {
        Cursor cr = null;

        synchronized (Lock) {
            if (!assertDBOpen()) {
                return cr;
            }

            try {
                cr = this.getDB().query(this.getCurrentTable(), null,
                        KEY_RECORD_TYPE + " BETWEEN " + TYPE_HISTORY + " AND " + TYPE_PENDING, null, null, null,
                        KEY_RECORD_TYPE + " DESC, scan_time DESC");
            } catch (Exception e) {
            }
        }

        return cr;
    }

    //Get the number of records with the input type
    public int getTypeRecordCount(int type) {
        // Counts by fetching only the id column of matching rows; a closed database yields 0.
        int nRecord = 0;

        synchronized (Lock) {
            if (!assertDBOpen()) {
                return 0;
            }

            Cursor cursor = this.getDB().query(this.getCurrentTable(), new String[]{KEY_ID},
                    KEY_RECORD_TYPE + "=" + Integer.toString(type), null, null, null, null);

            nRecord = cursor.getCount();

            cursor.close();
        }

        return nRecord;
    }

    //Construct a ScanDBRecordItem object with the input Cursor record
    public ScanDBRecordItem getCursorRecord(Cursor cursor) {
        // Accepts only cursors that carry every table column, such as those from the two
        // projection-free queries above, not the id-only lookups. It returns null on a count
        // mismatch, on any unrecognised column name, or on any exception.
        ScanDBRecordItem item = new ScanDBRecordItem();

        synchronized (Lock) {
            try {
                //To read-in a record, the column account of the cursor should be the same as that
                //of the table. Filed read into ScanDBRecordItem object based on the column name.
                String cName;
                int nColumn = cursor.getColumnCount();

                // The column count must equal the table's, so that each field of the item is
                // filled from its own column.
                if (nColumn == this.getColumnCount()) {
                    String tempString;

                    for (int i = 0; i < nColumn; i++) {
                        cName = cursor.getColumnName(i);
                        if (KEY_ID.equals(cName)) {
                            item.id = cursor.getLong(i);
                        } else if (KEY_RECORD_TYPE.equals(cName)) {
                            item.recordType = cursor.getInt(i);
                        } else if (KEY_TIME.equals(cName)) {
                            item.scan_time = cursor.getLong(i);
                        } else {
                            tempString = cursor.getString(i);
                            // Null text columns become empty strings, so callers can rely on
                            // non-null strings in the item.
                            if (tempString == null) {
                                tempString = "";
                            }

                            if (KEY_ICON_RESID.equals(cName)) {
                                item.icon_resid = tempString;
                            } else if (KEY_TITLE.equals(cName)) {
                                item.title = tempString;
                            } else if (KEY_ITEM_IMAGEURL.equals(cName)) {
                                item.img_url = tempString;
                            } else if (KEY_RESOLVER_URL.equals(cName)) {
                                item.resolver_url = tempString;
                            } else if (KEY_SHARE_TEXT.equals(cName)) {
                                item.share_text = tempString;
                            } else if (KEY_SHARE_LINKURL.equals(cName)) {
                                item.share_linkurl = tempString;
                            } else if (KEY_SHARE_IMAGEURL.equals(cName)) {
                                item.share_imageurl = tempString;
                            } else if (KEY_DELETE_URL.equals(cName)) {
                                item.delete_url = tempString;
                            } else {
                                // Returns null at once, which drops any fields already filled for
                                // this row.
                                return null;
                            }
                        }
                    }
                } else {
                    item = null;
                }
            } catch (Exception e) {
                item = null;
            }
        }

        return item;
    }

    //Private method, currently only used for history list items.
    //Construct a item from a XML node and insert data into the DB
    //The input XML node will be assert to be the "historyitem" node
    private void insertHistoryRecordFromItemNode(Node itemNode, int time_bias_mills) {
        // Only child nodes named "property" are read, and their name attribute picks the column;
        // names not listed here are ignored. A property without a name attribute throws, and the
        // caller's catch then ends the whole update.
        synchronized (Lock) {
            if (!assertDBOpen()) {
                return;
            }

            ContentValues initialValues = new ContentValues();

            Node currentNode;
            NodeList itemList = itemNode.getChildNodes();
            String attrValue, nodeValue;
            for (int i = 0; i < itemList.getLength(); i++) {
                if (ANCHOR_PROPERTY.equals(itemList.item(i).getNodeName())) {
                    currentNode = itemList.item(i);
                    attrValue = currentNode.getAttributes().getNamedItem(ATTR_NAME).getNodeValue();
                    nodeValue = XMLHelper.getNodeValue(currentNode);

                    if (KEY_ICON_RESID.equals(attrValue)) {
                        initialValues.put(KEY_ICON_RESID, nodeValue);
                    } else if ("line1_text".equals(attrValue)) {
                        initialValues.put(KEY_TITLE, nodeValue);
                    } else if ("img_url".equals(attrValue)) {
                        initialValues.put(KEY_ITEM_IMAGEURL, nodeValue);
                    } else if (ATTR_TEXT_LINE2.equals(attrValue)) {
                        // The parsed date is shifted by the bias supplied by updateHistoryRecords,
                        // so items that share the same date still get distinct times.
                        long scanTimeLong = mDateFormatter.parseDateString(nodeValue);
                        initialValues.put(KEY_TIME, Long.toString(scanTimeLong + time_bias_mills));
                    } else if (ATTR_TARGET.equals(attrValue)) {
                        // Only a path comes from the server; it is appended to the resolver base
                        // URL that SDKManager provides without parameters.
                        initialValues.put(KEY_RESOLVER_URL,
                                SDKManager.getInstance(this.getContext()).getSBResolverURLNoPara() + nodeValue);
                    } else if (KEY_SHARE_TEXT.equals(attrValue)) {
                        initialValues.put(KEY_SHARE_TEXT, nodeValue);
                    } else if (KEY_SHARE_IMAGEURL.equals(attrValue)) {
                        initialValues.put(KEY_SHARE_IMAGEURL, nodeValue);
                    } else if (KEY_SHARE_LINKURL.equals(attrValue)) {
                        initialValues.put(KEY_SHARE_LINKURL, nodeValue);
                    } else if (KEY_DELETE_URL.equals(attrValue)) {
                        initialValues.put(KEY_DELETE_URL, nodeValue);
                    }
                }
            }

            // Every row built here is a history row; columns with no matching property are left
            // out of the insert.
            initialValues.put(KEY_RECORD_TYPE, TYPE_HISTORY_STRING);
            this.getDB().insert(this.getCurrentTable(), null, initialValues);
        }
    }

    /**
     * A null stream does nothing. Parse and database errors are swallowed, so a failed update
     * leaves whatever was already written, and the stream is closed in either case.
     */
    public void updateHistoryRecords(InputStream istream, boolean clearOldHistory) {
        synchronized (Lock) {
            if (istream != null) {
                try {
                    DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dfactory.newDocumentBuilder();
                    Document dom = builder.parse(istream);

                    //First retrieve the delete-all-history link
                    NodeList delNodes = dom.getElementsByTagName(ANCHOR_DELETE_HIST_ALL);
                    // With no deleteholistoryall element, the link held in memory and the stored
                    // preference both stay unchanged.
                    if (delNodes.getLength() > 0) {
                        ScanDBRecordItem.DELETE_ALL_HISTORY_LINK = XMLHelper.getNodeValue(delNodes.item(0));

                        //Notify the change to shared preference
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString(PREFERENCE_DELETE_ALL_HISTORY_LINK, ScanDBRecordItem.DELETE_ALL_HISTORY_LINK);
                        // commit writes synchronously, so the preference is saved before parsing
                        // goes on.
                        editor.commit();
                    }

                    NodeList nodeList = dom.getElementsByTagName(ANCHOR_HISTORY);
                    // Without a history element the stored history is left completely untouched.
                    if (nodeList.getLength() > 0) {
                        //Get the historyitem list
                        NodeList nList = nodeList.item(0).getChildNodes();
                        // Counts every child node, including whitespace text nodes, not only
                        // historyitem elements.
                        int nitems = nList.getLength();

                        //Compute time_bias based on number of items to insert
                        final int TOTAL_TIME_BIAS = 30000;
                        int time_bias_mills = TOTAL_TIME_BIAS;
                        // Example: 3 children give a unit of 10000, so items get biases of 20000,
                        // 10000 and 0 in document order. Earlier items therefore sort first under
                        // scan_time DESC. With 7 children (3 items among whitespace nodes) the
                        // unit is 4285. Math.max prevents dividing by zero for an empty element.
                        int unit_time_bias_mills = TOTAL_TIME_BIAS / Math.max(nitems, 1);
                        //boolean, whether the old history records have been deleted.
                        boolean oldHistoryClear = clearOldHistory;

                        //First check if need to clear out old history list; an empty list from the server clears it too
                        if (clearOldHistory || nitems == 0) {
                            // Java monitors are reentrant, so calling deleteTypeRecords and the
                            // insert method, which lock Lock again, is safe from inside this
                            // block.
                            deleteTypeRecords(TYPE_HISTORY);
                            oldHistoryClear = true;
                        }

                        for (int i = 0; i < nitems; i++) {
                            if (ANCHOR_HISTORY_ITEM.equals(nList.item(i).getNodeName())) {
                                //If the server does not ask for history clean-up,
                                //the old history items will be kept until a valid
                                //historyitem node has been found.
                                if (!oldHistoryClear) {
                                    // When clearing was not requested, old history is removed only
                                    // just before the first real historyitem. A history element
                                    // with children but no item nodes therefore keeps the old
                                    // rows.
                                    deleteTypeRecords(TYPE_HISTORY);
                                    oldHistoryClear = true;
                                }

                                // The bias is lowered before each insert, so it stays between 0
                                // and 30000 for any item count.
                                time_bias_mills -= unit_time_bias_mills;
                                insertHistoryRecordFromItemNode(nList.item(i), time_bias_mills);
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (istream != null) {
                        try {
                            // The stream is closed here, so callers must not reuse it after this
                            // call.
                            istream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

}

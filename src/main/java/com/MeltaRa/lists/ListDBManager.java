/*
 * Manages one SQLite database of list records, opening and closing it on background threads. Its
 * tables share standard columns (id, title, scan time, image URL) plus any extra columns a
 * subclass registers. open starts a thread that creates the helper, gets a writable database and
 * creates or extends the named table; close starts a thread that closes the helper. Each waits for
 * the other's pending thread before starting its own. Every record method first calls
 * assertDBOpen, which joins both and reports whether mDb ended up set.
 */
package com.MeltaRa.lists;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

public class ListDBManager
{
    public interface OnDBFailureListener
    {
        /**
         * Called on the open thread, not the caller's, when the database file cannot be opened.
         */
        void onDBFailure();
    }

    private DatabaseHelper mDbHelper;
    /**
     * Written by the open and close threads; callers see a settled value only after assertDBOpen
     * has joined them.
     */
    private SQLiteDatabase mDb;
    private ContextWrapper mContext;
    /**
     * Set by open before its thread starts and used as the target of every record method.
     */
    private String mCurrentTable;
    /**
     * A thread here that has not terminated blocks new open calls; likewise mDBCloseThread for
     * close.
     */
    private Thread mDBOpenThread;
    private Thread mDBCloseThread;
    private OnDBFailureListener mListener; 

    /* The local variables holding info about the additional columns
     * on the table. */
    private Vector<String> mColumnNames;
    /**
     * Kept index-aligned with mColumnNames by setTableColumn.
     */
    private Vector<String> mColumnTypes;
	
    /* STANDARD COLUMNS */
    protected static final String KEY_ID = "_id";
    protected static final String KEY_TITLE = "line1_text";
    protected static final String KEY_TIME = "scan_time";
    protected static final String KEY_ITEM_IMAGEURL = "img_url";

    /* DEFINES */
    protected static final String DATABASE_NAME = "MeltaRa_scan_db";
    private static final int DATABASE_VERSION = 1;
    protected static final String COLUMN_TYPE_INTEGER = "INTEGER";
    protected static final String COLUMN_TYPE_TEXT = "TEXT";

    /* Member or subclass can use thes procted interfaces.
     * These interfaces are needed to fully access the additional
     * columns. */
    private int mColumnCount = 4; 
    protected ListDBManager(ContextWrapper context)
    {
	mContext = context;
	mColumnNames = new Vector<String>();
	mColumnTypes = new Vector<String>();
    }
    protected String getCurrentTable()
    {
        return mCurrentTable;
    }	
    protected SQLiteDatabase getDB()
    {
	return mDb;
    }
    protected ContextWrapper getContext()
    {
	return mContext;
    }
    /**
     * Starts at 4 for the standard columns and rises by one per setTableColumn; two extra columns
     * give 6.
     */
    protected int getColumnCount()
    {
        return mColumnCount;
    }
    /**
     * Must be called before open creates the table, because only createTable adds these columns.
     */
    protected void setTableColumn(String newColumnName, String newColumnType)
    {
    	mColumnNames.add(newColumnName);
    	mColumnTypes.add(newColumnType);
    	mColumnCount++;
    }

    public void open(String tableName)
    {
        open(tableName, null);
    }

    /**
     * Synchronized with close. A call made while an earlier open thread is still alive is dropped,
     * along with its table and listener.
     */
    public synchronized void open(final String tableName, OnDBFailureListener listener)
    {
        if (tableName == null)
        {
            throw new NullPointerException();
        }

        // A single open thread is enough !
        if (mDBOpenThread == null || mDBOpenThread.getState() == Thread.State.TERMINATED )
        {           
            mCurrentTable = tableName;
            mListener  = listener;
            mDBOpenThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // When mDb is already set, the table check is skipped and the table named
                        // in this call is used as it stands.
                        if (mDbHelper == null)
                            mDbHelper = new DatabaseHelper(mContext);

                        if (mDb == null)
                        {
                            mDb = mDbHelper.getWritableDatabase();
                            setCurrentTable(mCurrentTable);
                        }
                    }
                    catch (SQLiteException exception)
                    {
                        // This happens if database file cannot be opened
                        mDbHelper = null;
                        mDb = null;
                        if (mListener != null)
                            mListener.onDBFailure();
                    }
                }   
            });
            // Joins a pending close first, so that thread cannot null mDb after this open sets it.
            waitDBclose();
            mDBOpenThread.start();
        }
    }

    // This method switch current table and create table if it does not exist
    private void setCurrentTable(String newTableName)
    {
        if (mDb != null)
        {
            Cursor cursor = null;
            try
            {
                // A throwing query means the table is missing, so createTable runs; a cursor
                // without img_url means a table lacking that column, which is then added.
                cursor = mDb.query(newTableName, null, null, null, 
                                   null, null, KEY_TIME + " DESC");

		/* Check to see if additional columns have been added. */
		if( cursor.getColumnIndex(KEY_ITEM_IMAGEURL) < 0 )
		{
		    /* If the table exists but the additional columns
		     * do not exist then add them. */
		    addColumnToTable(newTableName, KEY_ITEM_IMAGEURL);
		}
            }
            catch (Exception e)
            {
                // Create table if it does not exits
                createTable(newTableName);
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            // Updated only when mDb exists.
            mCurrentTable = newTableName;
        }
    }    
    
    private void createTable(String newTableName)
    {
        if (mDb != null)
        {
            // With table "scans" and one extra column ("code", "TEXT") this builds CREATE TABLE
            // scans (_id INTEGER PRIMARY KEY AUTOINCREMENT,line1_text TEXT,scan_time
            // INTEGER,img_url TEXT,code TEXT);
            String database_create = "CREATE TABLE " + newTableName + " ("
                                     + KEY_ID
                                     + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                     + KEY_TITLE + " TEXT,"
                                     + KEY_TIME + " INTEGER"
				     + "," + KEY_ITEM_IMAGEURL + " TEXT";


			/* Any additional columns set by the subclass will be
			 * added when the table is created. */
			int additionalColumns = mColumnNames.size();
			for( int index = 0; index < additionalColumns; index++ )
			{
			    /* The vectors are assumed to be the same length. */
			    database_create += "," + mColumnNames.elementAt(index) + " " +
				mColumnTypes.elementAt(index);
			}

			database_create += ");";

            mDb.execSQL(database_create);
        }
    }


    /* This method adds any new columns to an existing table. */
    private void addColumnToTable(String newTableName, String additionalColumnName)
    {
        if( null != mDb )
        {
            // The added column is always typed TEXT.
            String column_insert = "ALTER TABLE " + newTableName + " ADD " +
                additionalColumnName + " TEXT;";

            mDb.execSQL(column_insert);
        }
    }

    /**
     * On interruption mDb is cleared, so assertDBOpen reports false; the thread field is reset
     * either way.
     */
    private void waitDBopen()
    {
        if (mDBOpenThread != null)
        {
            try
            {
                mDBOpenThread.join();
            }
            catch (InterruptedException e1)
            {
                mDb = null;
            }
            finally
            {
                mDBOpenThread = null;
            }
        }
    }

    private void waitDBclose()
    {
        if (mDBCloseThread != null)
        {
            try
            {
                mDBCloseThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            mDBCloseThread = null;
        }
    }

    /**
     * Ignored while an earlier close thread is still alive.
     */
    public synchronized void close()
    {
        if (mDBCloseThread == null || mDBCloseThread.getState() == Thread.State.TERMINATED)
        {
            mDBCloseThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mDbHelper != null)
                        mDbHelper.close();
                    mDb = null;
                }
            });
            // Waits for a pending open so the close thread runs after mDb has been set.
            waitDBopen();
            mDBCloseThread.start();
        }
    }

    /**
     * Blocks the caller until pending open and close threads finish; true means mDb can be used.
     */
    public boolean assertDBOpen()
    {
        waitDBclose();
        waitDBopen();
        return (mDb != null);
    }

    public boolean deleteRecord(long rowId)
    {
        // True only if at least one row with that id was deleted; false also when the database is
        // not open.
        return assertDBOpen() &&
            (mDb.delete(mCurrentTable, KEY_ID + "=" + rowId, null) > 0);
    }
 
    public boolean deleteRecordsBefore(long time)
    {
        // Deletes rows whose scan_time is strictly below time.
        return assertDBOpen() &&
            (mDb.delete(mCurrentTable, KEY_TIME + "<" + time, null) > 0);
    }  
  
    public boolean updateRecordTime(long rowId)
    {
        if (assertDBOpen())
        {
            ContentValues args = new ContentValues();
            // Stored as the text of the current milliseconds; SQLite's INTEGER affinity on
            // scan_time turns it into a number.
            args.put(KEY_TIME, Long.toString(System.currentTimeMillis()));
            return (mDb.update(mCurrentTable, args, KEY_ID + "=" + rowId, null) > 0);
        }
        return false;
    }

    public Cursor getAllRecordsSortByTime()
    {
    	Cursor cursor = null;
    	// Returns null when the database is not open or the query throws; otherwise the caller
    	// must close the cursor.
    	if (assertDBOpen())
    	{
	    	try
	    	{
	    		cursor = mDb.query(mCurrentTable, null, 
	    			null, null, null, null, KEY_TIME + " DESC");
	    	}
	    	catch(Exception e){}	    		
    	}
    	
        return cursor;
    }

    public void eraseAllRecords()
    {
        if (assertDBOpen())
        {
            // Drop and recreate the table to remove all records
            mDb.execSQL("DROP TABLE IF EXISTS " + mCurrentTable);

            // Recreated with the currently registered extra columns.
            createTable(mCurrentTable);
        }
    }

    /**
     * Both callbacks are empty because tables are created and extended by setCurrentTable.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {

        DatabaseHelper(Context context)
        {
            // The version stays at 1, so onUpgrade is not reached.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}

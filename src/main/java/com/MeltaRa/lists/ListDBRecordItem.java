package com.MeltaRa.lists;

/**
 * Holds the values of the standard columns of a list record.
 * Subclass it to add any needed values.
 */
public class ListDBRecordItem
{
    /**
     * -1 means no row id or scan time has been set.
     */
    public long id = -1;
    public String title = "";
    public String img_url = "";
    public long scan_time = -1;	
}

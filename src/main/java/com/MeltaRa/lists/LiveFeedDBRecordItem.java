/*
 * Holds one live-feed row as built by LiveFeedDBManager.getCursorRecord; unfilled fields stay
 * empty strings.
 */
package com.MeltaRa.lists;

public class LiveFeedDBRecordItem extends ListDBRecordItem
{
    public String code_value = "";
    public String code_type = "";
    public String code_btype = "";
    public String code_country = "";
    
    public String platform = "";
    public String location = "";
}

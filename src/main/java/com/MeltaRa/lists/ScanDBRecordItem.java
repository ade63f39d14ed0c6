/*
 * Adds the fields a stored scan-history row carries: record type, icon, resolver and delete URLs,
 * and share content.
 */
package com.MeltaRa.lists;

public class ScanDBRecordItem extends ListDBRecordItem
{
    /**
     * Shared, mutable value read by ScanListDBAdapter for delete-all; while it is empty, only
     * pending rows are cleared locally and no server request is sent.
     */
    public static String DELETE_ALL_HISTORY_LINK = "";
    //====================================================
    public int recordType = -1;
    public String icon_resid = "";
    public String resolver_url = "";
    public String share_text = "";
    public String share_linkurl = "";
    public String share_imageurl = "";
    public String delete_url = "";
    
    // ----------------------------------------------------------------------------
    public boolean isShareAble()
    {
        // One non-empty share field is enough; with all three at their empty defaults the adapter
        // disables the share button.
        return share_text.length() > 0 || share_imageurl.length() > 0 || share_linkurl.length() > 0;
    }
}

package com.MeltaRa.lists;

import android.content.Context;

import com.MeltaRa.R;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.view.SLTextView;

//ListItemView for the scan list: Add share button and store delete link url for delete items.
public class ScanListItem extends ListItemView {
    private SLTextView mInfo;
    private String mDeleteURL;
    private int mRecordType;
    private ShareButton mShareBtn;

    public ScanListItem(Context context) {
        super(context);

        //Add share button into the right graphic view area.
        mShareBtn = new ShareButton(context);
        // Only the top gets padding, at half the base PADDING, to lower the share button within
        // the right-hand area.
        mShareBtn.setPadding(0, PADDING / 2, 0, 0);
        this.addViewToRightGraphicLayout(mShareBtn);

        //Add line2 for media info
        mInfo = this.addSingleLineText(R.style.SLTextAppearanceSmall);
    }

    //Update media info
    public void setInfoText(String info) {
        // Only null hides the second line; an empty string keeps it visible but blank.
        if (info == null) {
            mInfo.setVisibility(GONE);
        } else {
            mInfo.setVisibility(VISIBLE);
            mInfo.setText(info);
        }
    }

    public void setShareBtn(ShareData sdata, ShareButton.ShareButtonListener listener) {
        mShareBtn.setShareData(sdata);
        mShareBtn.setShareButtonListener(listener);
    }

    public void setShareBtnDisabled() {
        // Only the share data is cleared here; the listener set earlier stays attached.
        mShareBtn.setShareData(null);
    }

    public String getDeleteURL() {
        return mDeleteURL;
    }

    public void setDeleteURL(String linkurl) {
        // This stores a copy, and a null argument throws NullPointerException.
        mDeleteURL = new String(linkurl);
    }

    public int getRecordType() {
        return mRecordType;
    }

    public void setRecordType(int type) {
        mRecordType = type;
    }
}

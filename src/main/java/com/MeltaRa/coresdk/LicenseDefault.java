package com.MeltaRa.coresdk;

import java.util.Date;

/**
 * Default License Class.
 *
 */
public class LicenseDefault {
	public static final String SB_CODE_PUBLICKEY_MOD="bb3c85c9dfcad773";
	public static final String SB_CODE_PUBLICKEY_EXP="3";
    /**
     * Here expiry_date is in epoch milliseconds, and the signature element is empty.
     */
    private static final String def_lic="<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope><license_id>17089923</license_id><sdk_id>12010</sdk_id><activated>true</activated><expiry_date>32535129600000</expiry_date><sb_resolution_url>http://app.codeservice.example/resolver/barcoderesolver</sb_resolution_url><raw_data_flag>false</raw_data_flag><signature/></envelope>";

    /**
     * Getting the Default license.
     * @return The default License.
     */
    public static String getDefaultLicense() {
        return def_lic;
    }


    private String mLic_id;
    private String mSdk_id;
    private boolean mActivated;
    private Date mExpirydate;
    private String mRawDataFlag;
    private String mSBResolvUrl;
    private String mSigNature;

    /**
     * get License ID
     * @return License ID
     */
	public String getLicId() {
		return mLic_id;
	}
    /**
     * SetLicense ID
     * @param mLic_id Assign Lic ID to the variable
     */
	public void setLicId(String mLic_id) {
		this.mLic_id = mLic_id;
	}
    /**
     * get SDK ID
     * @return SDK ID
     */
	public String getSDKId() {
		return mSdk_id;
	}
    /**
     * setSDKId
     * @param mSdk_id assign SDK ID.
     */
	public void setSDKId(String mSdk_id) {
		this.mSdk_id = mSdk_id;
	}
    /**
     *
     * @return check if this is activated
     */
	public boolean isActivitated() {
		return mActivated;
	}
    /**
     * Set if this license is activated.
     * @param mActivitated
     */
	public void setActivitated(boolean mActivitated) {
		this.mActivated = mActivitated;
	}
    /**
     * Get Expiration Date.
     * @return expiration Date.
     */
	public Date getExpirationDate() {
		return mExpirydate;
	}
    /**
     * Set Expiration date
     * @param mExpirydate a Date element.
     */
	public void setExpirationDate(Date mExpirydate) {
		this.mExpirydate = mExpirydate;
	}
    /**
     * SB Resolver URL
     * @return sb resolver URL
     */
	public String getResolverURL_SB() {
		return mSBResolvUrl;
	}
    /**
     * SB resolver URL
     * @param msbresolvurl sb resolver URL.
     */
	public void setResolverURL_SB(String msbresolvurl) {
		mSBResolvUrl = msbresolvurl;
	}
    /**
     * getDigitalSignature
     * @return Digital Signature
     */
	public String getDigitalSignature() {
		return mSigNature;
	}
    /**
     * Set Digital Signature
     * @param msignature Signature res
     */
	public void setDigitalSignature(String msignature) {
		this.mSigNature = msignature;
	}
    /**
     * getRawDataFlag
     * @return Raw Data flag
     */
	public String getRawDataFlag() {
		return mRawDataFlag;
	}
    /**
     * Set the raw data flag.
     * @param mRawDataFlag a new data flag.
     */
	public void setRawDataFlag(String mRawDataFlag) {
		this.mRawDataFlag = mRawDataFlag;
	}

}

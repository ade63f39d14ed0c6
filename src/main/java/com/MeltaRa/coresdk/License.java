package com.MeltaRa.coresdk;

import java.util.Date;

/**
 * Class for holding SDK license related information
 *
 */
public class License {
	/**
	 * Public key parts used for signature checks, given as hex strings.
	 */
	public static final String SB_CODE_PUBLICKEY_MOD="bb3c85c9dfcad773";
	public static final String SB_CODE_PUBLICKEY_EXP="3";

    /**
     * Its expiry_date is written as yyyyMMdd, unlike the millisecond value in LicenseDefault.
     */
    private static final String def_lic = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><envelope><license_id>17089924</license_id><sdk_id>17087743</sdk_id><activated>true</activated><expiry_date>30001231</expiry_date><sb_resolution_url>http://app.sby.es.codeservice.example/resolver/barcoderesolver</sb_resolution_url><signature>5976eb7b03e38c1e</signature><raw_data_flag>false</raw_data_flag></envelope>";

    /**
     * Default license string
     * @return a default sdk license
     */
    public static String getDefaultLicense() {
        return def_lic;
    }


    private String mLic_id;
    private String mSdk_id;
    private boolean mActivated;
    private Date mExpirydate;
    /**
     * Kept as the raw text of raw_data_flag, not parsed into a boolean.
     */
    private String mRawDataFlag;
    private String mSBResolvUrl;
    private String mSigNature;


    /**
     * getLicId license ID
     * @return license id
     */
	public String getLicId() {
		return mLic_id;
	}

	public void setLicId(String mLic_id) {
		this.mLic_id = mLic_id;
	}

    /**
     * get SDK ID
     * @return sdk id
     */
	public String getSDKId() {
		return mSdk_id;
	}

	public void setSDKId(String mSdk_id) {
		this.mSdk_id = mSdk_id;
	}

    /**
     * Check if current license is activated
     * @return if activated
     */
	public boolean isActivitated() {
		return mActivated;
	}

	public void setActivitated(boolean mActivitated) {
		this.mActivated = mActivitated;
	}

    /**
     * Check when is current license's expiration date
     * @return expiration date
     */
	public Date getExpirationDate() {
		return mExpirydate;
	}

	public void setExpirationDate(Date mExpirydate) {
		this.mExpirydate = mExpirydate;
	}

    /**
     * Get SB resolver URL
     * @return sb resolver URL
     */
	public String getResolverURL_SB() {
		return mSBResolvUrl;
	}

	public void setResolverURL_SB(String msbresolvurl) {
		mSBResolvUrl = msbresolvurl;
	}

    /**
     * Check the getDigitalSignature
     * @return the digital signature
     */
	public String getDigitalSignature() {
		return mSigNature;
	}

	public void setDigitalSignature(String msignature) {
		this.mSigNature = msignature;
	}

    /**
     * getRawDataFlag
     * @return raw data flag
     */
	public String getRawDataFlag() {
		return mRawDataFlag;
	}

	public void setRawDataFlag(String mRawDataFlag) {
		this.mRawDataFlag = mRawDataFlag;
	}

}

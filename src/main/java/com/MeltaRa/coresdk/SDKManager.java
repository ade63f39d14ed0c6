/*
 * Holds the process-wide SDK state: a license parsed from XML, a stored user ID, and the URLs
 * built from them for the resolver, activation, history, coupon wallet and content share
 * endpoints. Construction reads the package name, the stored user ID and the license file (or the
 * default license text when there is no file), then fixes the resolver base URL with the license,
 * SDK, user and app IDs. Activation registers the manager as the network listener and sends the
 * activation URL. receiveResponse then parses the reply, swaps in the new license and its DOM,
 * saves it to the license file, and reports status codes to the SDKListener. License and user ID
 * are kept as files under /data/data/<package>/files/.
 */
package com.MeltaRa.coresdk;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.MeltaRa.BarcodeScanner.SLLocationManager;
import com.MeltaRa.R;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.language.XMLHelper;
import com.MeltaRa.network.NetworkModule;
import com.MeltaRa.network.NetworkModuleListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Singleton SDK Manager.
 * Including following important function/data:
 *  1. License Manage (read/parse/update/validate...)
 *  2. Common Resolver URL Manage (based on different type,...) 
 *  
 * */
public class SDKManager implements NetworkModuleListener{
    
    /**
     * Name of the license file inside the app's files folder; the full path comes from
     * getLicFileName.
     */
    private static final String LICENSE_FILE = "lic.dat2";
    
    /**
     * Root element whose direct children hold the license fields; only the first envelope in a
     * document is read.
     */
    private static final String XML_TAG_ENVELOPE = "envelope";
    private static final String XML_TAG_LIC_ID = "license_id";
    private static final String XML_TAG_LIC_SDKID = "sdk_id";
    private static final String XML_TAG_LIC_EXPIRYDATE = "expiry_date";
    private static final String XML_TAG_LIC_ACTIVATED = "activated";
    private static final String XML_TAG_LIC_SB_RESURL = "sb_resolution_url";
    private static final String XML_TAG_SIGNATURE = "signature";
    private static final String XML_TAG_RAW_DATA_FLAG = "raw_data_flag";

    /**
     * Name of the file holding the persisted user ID, in the same folder as the license file.
     */
    private static final String USEID_FILE = "tempuid";
    
    private static final String KEY_BOOLEAN_TRUE = "true";

    public static final String SCAN_SOURCE_PENDING = "pending";

    
    
    /**
     * Replaced by loadLicense during construction and by updateLicense after a successful
     * activation.
     */
    private  License mLicense = new License();
    /**
     * DOM of the last accepted license, serialized by saveLicXmlToDat; it stays null after
     * loadLicense and is set only in updateLicense.
     */
    private  Document mXmlDoc;
    /**
     * Overwritten by every parseLicXML call; updateLicense promotes it to mXmlDoc right after a
     * successful parse.
     */
    private  Document mTmpXmlDoc;
        
    /**
     * Built once in the constructor, so a later license update does not change these two values.
     */
    private  String mSBResolverURLRoot;
    private  String mSBResolverURLBase;
    
    /**
     * Read from string resources; the getters append "?" or "&" depending on whether a query is
     * already present.
     */
    private  String mSBContentShareURLBase;
    private  String mSBCouponWalletURLBase;
    
    private LanguageManager mLanguageManager;
    
    
    private String mAppid;
    
    private String mUserID;
    /**
     * Stays null when a user ID was already stored, or when the generator class could not be
     * loaded or initialized.
     */
    private IUserIdGenerator userIdGenerator;
    
    /**
     * Set by actvateLicense and used by updateSDKListnerStatus to report progress.
     */
    private SDKListener mSDKListener;
    
    private String mPackageName = "";
    
    
    private static SDKManager mInstance;
    
    public  String getAppId()
    {
        return mAppid;
    }
    
    public String getPackageName() {
        return mPackageName;
    }
    
    /**
     * Synchronized so concurrent first calls create a single instance; later calls ignore the
     * context.
     */
    public synchronized static SDKManager getInstance(ContextWrapper context)
    {
        if (mInstance == null) {
            mInstance = new SDKManager(context);
        }
        return mInstance;
    }
    
    /**
     * Returns the already created instance, or null if none exists yet.
     * 
     * */
    public static SDKManager getExistingInstance()
    {
        // Unsynchronized read; returns null until getInstance has run once.
        return mInstance;
    }
    
    private SDKManager(ContextWrapper context)
    {
        // Any lookup failure, or an empty package name, falls back to "com.MeltaRa", which then
        // determines the file paths.
        try{
            PackageManager pkgmanager = context.getPackageManager();
            PackageInfo pkginfo  =  pkgmanager.getPackageInfo(context.getPackageName(), 0);
            mPackageName = pkginfo.packageName;
        }catch(Exception e)
        {
            mPackageName = "com.MeltaRa";
        }
        if (mPackageName.length() == 0)
        {
            mPackageName = "com.MeltaRa";
        }
        
        mLanguageManager = LanguageManager.getInstance(context);

        // Read User ID
        readUserIDFromFile();
        // The generator is loaded only when no stored ID exists, because getUserId asks it for a
        // new ID only in that case.
        if(mUserID == null || mUserID.length()<1)
        {
            try {
                // Loads the class named by UserIdGeneratorHelper by reflection; any failure leaves
                // getRandomUserId on its built-in digits-plus-time scheme.
                userIdGenerator = (IUserIdGenerator)Class.forName(UserIdGeneratorHelper.getClassname()).newInstance();
                userIdGenerator.init(context);
            } catch (Exception ex) {
                userIdGenerator = null;
            }
        }

        // Must run before the URLs below are built, since they read the resolver URL and IDs from
        // mLicense.
        loadLicense();
        mAppid = AppIdHelper.getAppID();
        // The resolver URL is lowercased and trimmed, so a license value " Res/Path " gives the
        // root "res/path?".
        mSBResolverURLRoot = mLicense.getResolverURL_SB().toLowerCase().trim() + "?";
        // getUserId here creates and saves a user ID if none was stored, so construction alone
        // persists one.
        mSBResolverURLBase = mSBResolverURLRoot+
                             "licenseid="+mLicense.getLicId() +
                             "&sdkid="+mLicense.getSDKId() +
                             "&userid=" + this.getUserId() +
                             "&appid=" + mAppid;
        
        mSBContentShareURLBase = context.getResources().getString(R.string.conf_app_contentshare_url);
        mSBCouponWalletURLBase = context.getResources().getString(R.string.conf_app_wallet_url);
    }
    
    /**
     * Polls the current license state.
     * 
     * @return  Whether the license is active and not expired
     */
    public boolean isActivated() {
    	// True only when the license says activated and checkLicExpiryDate finds it unexpired; a
    	// license without an expiry date counts as unexpired.
    	boolean bactivated = mLicense.isActivitated();
    	if(bactivated)
    	{
    		bactivated = checkLicExpiryDate(mLicense);
    	}
        return bactivated;
    }

    /**
     *  A process include:
     *  1. send activate request to remote servier.
     *  2. receive response.
     *  3. do response checking.
     *  4. do license updating.
     * */
    public void actvateLicense(SDKListener listener)
    {
        // Status 2 is reported before the request goes out; receiveResponse later reports 1 for
        // failure or 0 for success.
        mSDKListener = listener;
        String url = getActivationUrl();
        
        // send Internet activate request
        NetworkModule.getInstance().setListener(this);
        if(mSDKListener != null) {
            mSDKListener.licenseAcvationUpdate(2,"activate request sent!");
        }
        NetworkModule.getInstance().sendRequest(url);
    }
    
    @Override
    public void receiveResponse(InputStream input,Exception exception,int statuscode) {

        // A network failure is reported only when the status is -1 and an exception is present;
        // every other case goes to license parsing, where a null stream counts as an invalid
        // license.
        if (statuscode == -1 && exception != null) {
            updateSDKListnerStatus(1,"activate fail due to network error, try later!");
        } else if (!this.updateLicense(input)) {
            updateSDKListnerStatus(1,"activate fail! not a validate licenese received!");
        } else {
            updateSDKListnerStatus(0,"Done!,lic has been successfully updated!");
        }
        // Unregisters after every outcome, so each activation needs a new actvateLicense call.
        NetworkModule.getInstance().unregListener(this);
    }
    
    /**
     * Get Remote Resolver URL
     * URL Including license, sdk and user parameters
     * 
     * @return  Resolver URL
     */
    public String getResolverUrlSB()
    {
        // Built from mLicense on each call, unlike mSBResolverURLBase, so it reflects a license
        // updated after construction; it omits the appid parameter.
        String licResUrl= mLicense.getResolverURL_SB().toLowerCase().trim();
        return licResUrl + "?" + 
                             "licenseid="+mLicense.getLicId() + 
                             "&sdkid="+mLicense.getSDKId() + 
                             "&userid=" + this.getUserId();
    }

    public String getSBResolverURLNoPara()
    {
        return mSBResolverURLRoot;
    }
    
    public String getSBResolverURLBasePara()
    {
        return mSBResolverURLBase;
    }
    
    /**
     * Barcode data is URL-encoded before being appended.
     * */
    public String getBarcodeResolverUrl(
    		String barcodeData,
    		String barcodeType,
    		SLLocationManager locManager,
    		String source)
    {
        // Starts from the base fixed at construction, which already carries licenseid, sdkid,
        // userid and appid.
        String url = new String(mSBResolverURLBase);
        // The source parameter is added only for a non-null source, for example
        // SCAN_SOURCE_PENDING.
        if(source != null)
        	url += "&source=" + source;
        String locString = "";
        if( locManager != null)
            locString = locManager.getCurrentLocationString();
    	
        // Uses the one-argument URLEncoder.encode, which encodes with the platform default
        // charset; the type, the language and the location string are appended as they are.
        url += "&barcode=" + URLEncoder.encode(new String(barcodeData)) + 
               "&btype=" + barcodeType +
               "&language=" + mLanguageManager.getLanguage() + 
               locString;
        return url;
    }
    
    public String getBarcodeResolverUrl(
    		String barcodeData,
    		String barcodeType,
    		SLLocationManager locManager,
    		String source, String rawCountry)
    {
        String url = getBarcodeResolverUrl(	barcodeData,barcodeType,locManager,source);
        
        // A null country becomes an empty "&rawcountry=" parameter; if UTF-8 encoding failed, the
        // unencoded value would be appended.
        if(rawCountry == null) {
            rawCountry ="";
        }
        try {
            rawCountry = URLEncoder.encode(rawCountry,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url += "&rawcountry="+rawCountry;
        return url;
    }

    
    
    public  String getHistListUrl()
    {
        // History requests use the cached base URL plus the action and the current language.
        String url = mSBResolverURLBase+
                     "&action=history" +
                     "&language="+mLanguageManager.getLanguage();
        return url;
    }
    
    public String getActivationUrl()
    {
        // Read from mLicense on each call, so the activation request carries the currently loaded
        // license and SDK IDs.
        String url = mLicense.getResolverURL_SB().toLowerCase().trim();
        return url +
                "?licenseid="+mLicense.getLicId()+
                "&sdkid="+mLicense.getSDKId()+
                "&userid="+this.getUserId()+
                "&action=activate";
    }
    
    public String getCouponWalletUrl(SLLocationManager locationManager) {
        
        String url = mSBCouponWalletURLBase;
        
        // A base with no query gets "?", and a base such as "w?x=1" gets "&", so the license
        // parameters always join the query correctly.
        if(url.indexOf("?") == -1) {
            url +="?";
        } else {
            url +="&";
        }
        String locString = "" ;
        if (locationManager != null)
            locString = locationManager.getCurrentLocationString();
        // Reads the app ID again from AppIdHelper, not from the cached mAppid.
        url +="licenseid="+mLicense.getLicId() + 
                "&sdkid="+mLicense.getSDKId() + 
                "&userid="+ this.getUserId()+
                "&appid="+AppIdHelper.getAppID() + 
              "&language=" + mLanguageManager.getLanguage() + locString;
        return url;
    }
     
    public String getContentShareUrl(String barcode, String bType)
    {
        // A null barcode yields null and not a URL; a null type just omits btype.
        if (barcode == null) {
            return null;
        }
        // The same "?" or "&" rule as getCouponWalletUrl, applied to the content-share base from
        // resources.
        StringBuffer sb = new StringBuffer(mSBContentShareURLBase);
        try {
            if(sb.indexOf("?") == -1) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append("barcode=" + URLEncoder.encode(barcode,"UTF8"));
            if(bType != null) {
                sb.append("&btype="+URLEncoder.encode(bType,"UTF8"));
            }
        } catch (UnsupportedEncodingException e) {}
        
        return sb.toString();
            
    }
    
        
    /**
     * Returns the stored user ID, generating and saving a new one
     * if none exists yet.
     * 
     * */
    public String getUserId()
    {
        // Returns the cached or stored ID; only an empty or missing ID causes generation and an
        // immediate save.
        if(  mUserID != null && mUserID.length()>0)
        {
            return mUserID;
        }
        mUserID = this.getRandomUserId();
        this.saveUserIdToFile();
        
        return mUserID;
    }
    
    private String getRandomUserId() {
        
        // Delegates to the reflectively loaded generator when one exists; otherwise it builds
        // "A_", six random digits, then the current epoch milliseconds, e.g. digits 4,0,3,9,1,7 at
        // time 1000 give "A_4039171000".
        if(userIdGenerator != null) {
            return userIdGenerator.getNewUserId();
        }
        
        // Method for random number
        String uid = "A_";
        int i;
        for( i =0;i<6;i++) {
            int num = new Random().nextInt(10)%10;
            if(num<0) {
                num *= -1;
            }
            uid +=String.valueOf(num);
        }
        Date time = new Date();
        long timeInMiniSec = time.getTime();
        uid +=String.valueOf(timeInMiniSec);
        return uid;
    }
    
    private void readUserIDFromFile()
    {
        try 
        {
           File file = new File(this.getUserIDFileName(mPackageName));            
           InputStream instream = new FileInputStream(file);
           // Reads available() bytes in one call and decodes them as UTF-8; any failure, including
           // a missing file, leaves mUserID null so a new ID is generated.
           byte[] buffer = new byte[instream.available()];
           instream.read(buffer);
           instream.close();
           mUserID = new String(buffer, "UTF-8");
        }
        catch(Exception e)
        {
            mUserID = null;
        }
    }
    
    private void saveUserIdToFile() {
        try {
            // mkdir creates only the last folder level, and any IO failure is silently ignored, so
            // the ID may just stay in memory.
            File fileFolder = new File(this.getUserIDFolderName(mPackageName));
            if (!fileFolder.exists()) {
                fileFolder.mkdir();
            }
            // 取得文件物件
            File file = new File(this.getUserIDFileName(mPackageName));
            // The old file is deleted and recreated so the write replaces the previous ID; the
            // bytes use the platform default charset.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream outstream = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();
            sb.append(mUserID);
            String str = sb.toString();
            outstream.write(str.getBytes());
            outstream.close();
        } catch (Exception e) {
        }
    }
     
    private void saveLicToFile(String packageName)
    {
        // Writes the serialized mXmlDoc, so mXmlDoc must already hold the accepted license
        // document.
        if(mLicense != null)
        {
            saveLicXmlToDat(packageName);
        }
    }
    
    private boolean checkLicSignature(License lic)
    {
        return true;
    }
    
    private boolean checkLicExpiryDate(License lic)
    {
        // A null expiry date or a time of 0 means no expiry; otherwise the license is valid only
        // while the expiry lies after now, e.g. expiry 5000 with current time 6000 is invalid.
        boolean bvalid = true;

        Date licdate = lic.getExpirationDate();
        if (licdate != null && licdate.getTime() != 0 )
        {
        	if( licdate.getTime() <= System.currentTimeMillis()  )
        	{
        		bvalid = false;
        	}
        }
        return bvalid;
    }

    
    /**
     * Concatenates the values of all child nodes, so text split across several child nodes is
     * joined; a node with no children gives null.
     */
    private static String getNodeValue(Node node) {
        String value = null;
        if(node != null && node.hasChildNodes()) {
            NodeList subnodes = node.getChildNodes();
            int subitemnums = subnodes.getLength();
            StringBuffer buff = new StringBuffer();
            for(int i =0; i<subitemnums;i++) {
                Node ss = subnodes.item(i);
                buff.append(ss.getNodeValue());
            }
            value = buff.toString();
        }
        return value;
    }
    
    private License parseLicXML(InputStream input)
    {
        License lic = new License();
        
        try
        {
            // Parsed into mTmpXmlDoc so that updateLicense can keep the DOM for saving when it
            // accepts this license.
            DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
            // Refuse DTDs and entity expansion where the parser supports it
            try {
                // Not every parser supports this feature; if it is unsupported, the exception is
                // ignored and parsing goes on with entity-reference expansion turned off.
                domfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
            }
            domfac.setExpandEntityReferences(false);
            DocumentBuilder dombuilder = domfac.newDocumentBuilder();
            mTmpXmlDoc = dombuilder.parse(input);
            
            // Any failure (no envelope, unparsable XML, an empty activated element whose null
            // value hits toLowerCase) is caught below and makes the whole result null.
            NodeList envorootlist = mTmpXmlDoc.getElementsByTagName(XML_TAG_ENVELOPE);
            Node envoroot  = envorootlist.item(0);
            
            NodeList nodelist = envoroot.getChildNodes();
            for(int j=0; j<nodelist.getLength(); j++)
            {
                Node subnode = nodelist.item(j);
                // Whitespace text nodes between elements have names like "#text", match no tag,
                // and are skipped.
                String nodename = subnode.getNodeName();
                String nodevalue = getNodeValue(subnode);
                if (XML_TAG_LIC_ID.equals(nodename)) {
                    lic.setLicId(nodevalue);
                } else if (XML_TAG_LIC_SDKID.equals(nodename)) {
                    lic.setSDKId(nodevalue);
                } else if (XML_TAG_LIC_ACTIVATED.equals(nodename)) {
                    boolean bValue = false;
                    // Activation is case-insensitive: "TRUE" or "True" both set it; any other
                    // value clears it.
                    if(KEY_BOOLEAN_TRUE.equals(nodevalue.toLowerCase())) {
                        bValue =true;
                    }
                    lic.setActivitated(bValue);
                } else if (XML_TAG_LIC_EXPIRYDATE.equals(nodename)) {
                    // The expiry is epoch milliseconds; a non-numeric value is ignored, leaving no
                    // expiry date, which checkLicExpiryDate treats as unexpired.
                    if(nodevalue.length() > 0) {
                        try {
                            Date tmpDate = new Date();
                            tmpDate.setTime(Long.parseLong(nodevalue));
                            lic.setExpirationDate(tmpDate);
                        } catch (Exception e) {
                            
                        }
                    }
                } else if (XML_TAG_LIC_SB_RESURL.equals(nodename)) {
                    lic.setResolverURL_SB(nodevalue);
                } else if (XML_TAG_RAW_DATA_FLAG.equals(nodename)) {
                    lic.setRawDataFlag(nodevalue);
                } else if (XML_TAG_SIGNATURE.equals(nodename)) {
                    lic.setDigitalSignature(nodevalue);
                }
            }
        }
        catch(Exception e){
            lic = null;
        }
        return lic;
    }
    
    private String getCurrentLicStr()
    {
        String xmlstr = "";
        
        if(mXmlDoc != null)
        {
            // Returns an empty string while no license has been accepted through updateLicense.
            xmlstr = XMLHelper.xmltoStr(mXmlDoc.getDocumentElement());
        }
        return  xmlstr;
    }
    
    /**
     * Same delete-then-create pattern as saveUserIdToFile; IO failures are swallowed and the
     * in-memory license remains.
     */
    private void saveLicXmlToDat(String packagename) {
        try {
            File fileFolder = new File(this.getLicFolderName(packagename));
            if (!fileFolder.exists()) {
                fileFolder.mkdir();
            }
            // 取得文件物件
            File file = new File(this.getLicFileName(packagename));
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream outstream = new FileOutputStream(file);
            StringBuffer sb = new StringBuffer();
            String str = getCurrentLicStr();
            sb.append(str);
            str = sb.toString();
            outstream.write(str.getBytes());
            outstream.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Builds paths by hand under /data/data/<package>/files/, using the package name resolved in
     * the constructor.
     */
    private String getLicFileName(String packagename) {
        return "/data/data/" + packagename + "/files/" + LICENSE_FILE;
    }
    
    private String getLicFolderName(String packagename) {
        return "/data/data/" + packagename + "/files/";
    }
    
    private String getUserIDFileName(String packagename) {
        return "/data/data/" + packagename + "/files/" + USEID_FILE;
    }
    
    private String getUserIDFolderName(String packagename) {
        return "/data/data/" + packagename + "/files/";
    }
    
    private License parseLicXML(String licstr) {
        
        // getBytes uses the platform default charset before the XML parser decodes the bytes.
        ByteArrayInputStream licbufferinput = new ByteArrayInputStream(licstr.getBytes());
        return parseLicXML(licbufferinput);
    }
    
    private void updateSDKListnerStatus(int status,String msg) {
        if(mSDKListener != null) {
            mSDKListener.licenseAcvationUpdate(status, msg);
        }
    }
 
    private void loadLicense() {
            
            // A missing or unreadable license file makes the code fall back to parsing
            // License.getDefaultLicense().
            File file = new File(getLicFileName(mPackageName));
                
            InputStream licstream = null;
            try {
                licstream = new FileInputStream(file);
            } catch (Exception e) {
                licstream = null;
            }
            
            if(licstream == null)
            {
                mLicense = parseLicXML(License.getDefaultLicense());
            } else {
                mLicense = parseLicXML(licstream);
            }
    }
 
    private boolean updateLicense(InputStream inputlicstr) {
        boolean result = false;
    
        if(inputlicstr != null)
        {
            // The new license is accepted only if it parses and passes the signature and expiry
            // checks; otherwise the current license and file stay unchanged.
            License tmpLic = parseLicXML(inputlicstr);
            
            if( tmpLic == null || !checkLicSignature(tmpLic))
            {
                result = false;
            }
            else if ( !checkLicExpiryDate(tmpLic))
            {
                result = false;
            } else {
                // ok, do necessary updating...
                result = true;
                // Order matters: mXmlDoc must be replaced before saveLicToFile, which serializes
                // mXmlDoc and not mLicense.
                mLicense = tmpLic;
                mXmlDoc = mTmpXmlDoc;
                saveLicToFile(mPackageName);
            }
        }
        return result;
    }
    
}

/*
 * Wraps the app's string resources in a process-wide singleton. getInstance builds it once from a
 * Context's Resources and parses the comma-separated supported-language list; getString,
 * isStringSetTrue, getLanguage and removeToken then read from those Resources. Lookup failures are
 * swallowed and answered with a default, false or null rather than an exception. getLanguage
 * matches the device locale against the parsed list and feeds isRTLLanguage, while removeToken
 * runs a resource string through the private replace helper.
 */
package com.MeltaRa.language;

import android.content.Context;
import android.content.res.Resources;

import com.MeltaRa.R;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageManager
{
	/***************************************************
	 * CONSTANTS
	 ***************************************************/
	public final static String TRUE = "true";
	public final static String FALSE = "false";
	
    /***************************************************
     * CONFIGURATION KEYS
     ***************************************************/
    public final static String KEY_ACTIVATE_FAIL = "msg_activate_fail";   
       
    public final static String MENUCODE_XML_NAME = "menucode.xml";

    /***************************************************
     * DEFAULT STRINGS
     ***************************************************/
    public final static String DEFAULT_SHARE_MENU_EMAIL = "Email";
    public final static String DEFAULT_SHARE_MENU_FACEBOOK = "FaceBook";
    public final static String DEFAULT_SHARE_MENU_TWITTER = "Twitter";
    public final static String DEFAULT_SHARE_MENU_TITLE = "Share";
    public final static String DEFAULT_TWITTER_TWEET = "Tweet";
    public final static String DEFAULT_TWITTER_SENDING = "Posting tweet";
    public final static String DEFAULT_TWEET_FAILED = "Error sending tweet.";

	public final static String DEFAULT_TWITTER_FAILED_AUTH = "Unable to start Twitter.";
	public final static String DEFAULT_MENU_CODE_TITLE = "Menu Code";
	public final static String DEFAULT_CMD_OPEN_IN_BROWSER = "Open in Browser";
    public final static String DEFAULT_UPDATE_HIST_FAILED =  "Failed to Update history due to network error.";
	
    
    /**
     * Resources of the Context given to the first getInstance call; Contexts passed on later calls
     * are ignored.
     */
    private Resources mResources;
	/**
	 * Static, and initSupportedLanguages only creates it when null and then appends to it rather
	 * than replacing it.
	 */
	private static ArrayList<String> mSupportedLanguages;
	
	/***************************************************
     * SINGLETON REQUIREMENTS
     ***************************************************/
    private static LanguageManager mInstance;
    
	private LanguageManager(Context context)
	{
        mResources = context.getResources();
        initSupportedLanguages();
	}
	
	/**
	 * Synchronized so two threads calling at once cannot both see null and build two instances.
	 */
	public static synchronized LanguageManager getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new LanguageManager(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Returns null until getInstance has been called at least once.
	 */
	public static LanguageManager getExistingInstance()
	{
		return mInstance;
	}

    /***************************************************
     * PUBLIC API
     ***************************************************/
	public static boolean isStringSetTrue(Context context, int resourceId)
	{
		boolean isPropertyEnable =  false; 
				
		try
		{
			// Case-insensitive: a value of "TRUE" or "True" gives true; any other value, or an id
			// that cannot be read, leaves false.
			isPropertyEnable = TRUE.equals(context.getResources().getString(resourceId).toLowerCase());
		}
		catch (Exception e)
		{
		}
			
		return isPropertyEnable;
	}

	/**
	 * Same test as the static overload, but reads the Resources cached at construction, so no
	 * Context is needed.
	 */
	public boolean isStringSetTrue(int resourceId)
	{
		boolean isPropertyEnable =  false; 
				
		try
		{
			isPropertyEnable = TRUE.equals(mResources.getString(resourceId).toLowerCase());
		}
		catch (Exception e)
		{
			isPropertyEnable = false;
		}
			
		return isPropertyEnable;
	}
	
	public String getString(int resourceId, String defaultValue)
	{
		String value = defaultValue;
		try
		{
			// A missing id throws and the empty catch leaves value at defaultValue; a null result
			// is also mapped back to defaultValue.
			value = mResources.getString(resourceId);
			value = (value != null) ? value : defaultValue;
		}
        catch (Exception exception)
        {
        }
   
        return value;
	}
	
	public String getLanguage()
	{
		String language = Locale.getDefault().getLanguage();
		
		try
		{
			// Substring match that returns the device code, not the list item. With list "en,he"
			// and device "en", the first item returns "en". Device "iw" fails both contains tests,
			// but on the "he" item the second test returns "he". If nothing matches,
			// conf_lang_select is returned instead.
			for (String item : mSupportedLanguages)
			{
				String lowerCase = item.toLowerCase();
				if(lowerCase.contains(language.toLowerCase())){
					return language;
				}
				
				// Android reports Hebrew as "iw"
				if(lowerCase.startsWith("he") && language.startsWith("iw")){
					language = "he";
					return language;
				}
			}
		
			// Device language is not supported, fall back to the configured one
			language = mResources.getString(R.string.conf_lang_select);
		}
		catch (Throwable e)
		{}
		
		// If reading the fallback throws, language still holds the device language.
		return language;
	}
	
	/**
	 * Only "he" counts as right-to-left; getLanguage yields it for a device on "he" or "iw" with
	 * an item starting with "he" in the list, or when the configured fallback is "he".
	 */
	public boolean isRTLLanguage()
	{
		String lang = getLanguage();
		if ("he".equals(lang))
			return true;
		
		return false;
	}
	
	private void initSupportedLanguages()
	{
		if (mSupportedLanguages == null)
		{
			mSupportedLanguages = new ArrayList<String>();
		}
		
		try
		{
			// Items are lower-cased but not trimmed, so "en, he" stores " he" with its leading
			// space; empty pieces such as those from ",," are dropped by the length check.
			String spt = mResources.getString(R.string.conf_lang_option).toLowerCase();
			String[] arr = spt.split(",");
			
			for (String item : arr)
			{
				if(item != null && item.length() > 0)
				{
					mSupportedLanguages.add(item);
				}
			}
		}
		catch (Error e)
		{}
		catch (Exception e)
		{}
	}

	/* Replaces every occurrence of the token in the string resource. */
	public String removeToken(int stringid, String token, String replacement)
	{
            String resourceString = null;
            try{
                // Returns null when the id cannot be read; otherwise max -1 makes replace swap
                // every occurrence of token.
                resourceString = mResources.getString(stringid);
            }catch(Exception ex){
                return resourceString;
            }
            if( null != resourceString )
            {
            	resourceString = replace(resourceString, token, replacement, -1);
            }
            return resourceString;    
	}

    /*
     * Replaces the first max occurrences of searchString in text with
     * replacement, or all of them if max is -1.
     * Returns text unchanged if any argument is null or max is 0.
     */
    private String replace(
        String text, String searchString, String replacement, int max)
    {
        if (text == null
            || searchString == null
            || replacement == null
            || max == 0)
        {

            return text;
        }

        StringBuffer buf = new StringBuffer(text.length());
        int start = 0, end = 0;
        // Example: replace("a-b-c", "-", "+", 1) appends "a+", sets start to 2, drops max to 0 and
        // breaks, giving "a+b-c"; with max -1 the decrement moves away from zero, so the result is
        // "a+b+c".
        while ((end = text.indexOf(searchString, start)) != -1)
        {
            buf
                .append(text.substring(start, end))
                .append(replacement);
            
            start = end + searchString.length();

            if (--max == 0)
            {
                break;
            }
        }

        buf.append(text.substring(start));
        return buf.toString();

    }
}

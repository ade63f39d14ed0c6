/*
 * Converts contact fields to and from MECARD text. format joins the non-empty fields with their
 * tags and ";" separators, writing the name as "last,first" when both parts are given. parse
 * splits on ";", takes the name from the first segment and assigns each later segment by its tag,
 * returning a seven-entry array with "" for any missing field.
 */
package com.MeltaRa.formats;

/**
 * MECARD Generator/Parser
 */
public class MECardFormatter
{
	private static final String MECARD_HEAD = "MECARD:";
	private static final String MECARD_NAME = "N:";
	private static final String MECARD_TEL = "TEL:";
	private static final String MECARD_EMAIL = "EMAIL:";
	private static final String MECARD_ADDRESS = "ADR:";
	private static final String MECARD_COMPANY = "ORG:";
	private static final String MECARD_NOTE = "NOTE:";
	
	/**
	 * Returns "" when both name parts are empty; other null or empty fields are left out, and
	 * jobtitle is written under the NOTE tag. For example, format("A", "B", "1", null, null, null,
	 * null) gives "MECARD:N:B,A;TEL:1;;".
	 */
	public static String format (String fname, String lname, String mobile, String email, String address, String company, String jobtitle)
	{
		String MeCardString;
		MeCardString = MECARD_HEAD + MECARD_NAME;
		
		// contact name must be provided
		boolean isfnameValid = !isStringEmpty ( fname );
		boolean islnameValid = !isStringEmpty ( lname );
		if ( isfnameValid && islnameValid )
			MeCardString += lname + "," + fname + ";";
		else
		{
			if ( isfnameValid )
				MeCardString += fname + ";";
			else if ( islnameValid )
				MeCardString += lname + ";";
			else 
				return "";
		}
		
		if ( !isStringEmpty( mobile ) )
			MeCardString += MECARD_TEL + mobile + ";";
		
		if ( !isStringEmpty( email ) )
			MeCardString += MECARD_EMAIL + email + ";";
		
		if ( !isStringEmpty( address ) )
			MeCardString += MECARD_ADDRESS + address + ";";
		
		if ( !isStringEmpty( company ) )
			MeCardString += MECARD_COMPANY + company + ";";

		if ( !isStringEmpty( jobtitle ) )
			MeCardString += MECARD_NOTE + jobtitle + ";";
		
		// The extra ";" closes the record, so every result ends with ";;".
		MeCardString += ";";
		
		return MeCardString;
	}
	
	/*
	 * 
	 * Parse MECard content
	 * 
	 * result[0]  first name
	 * result[1]  last name, set to "" if the name has no comma
	 * result[2]  mobile number
	 * result[3]  email address
	 * result[4]  address
	 * result[5]  company
	 * result[6]  job title
	 * 
	 * return null if MECARD content is not valid, else null will not be returned
	 * 
	 */
	public static String [] parse (String MeCardString)
	{
		String [] result = new String[7];
		String splitSymbol = ";";
		// String.split drops trailing empty strings, so the closing ";;" adds no segments.
		String[] splitString = MeCardString.split(splitSymbol);
		int splitLengh = splitString.length;
		
		// The first segment must hold both the MECARD header and the N: tag, because the name is
		// read only from there.
		if (splitLengh == 0 || !splitString[0].startsWith(MECARD_HEAD) || !splitString[0].contains(MECARD_NAME))
		{
			return null;
		}
		
		// For "MECARD:N:B,A;..." the name is "B,A", which yields last name "B" and first name "A";
		// the first name after the comma is not trimmed.
		String name = splitString[0].substring(splitString[0].indexOf(MECARD_NAME) + MECARD_NAME.length()).trim();

		int commaIndex = name.indexOf(',');

		if (commaIndex >= 0)
		{
			result[1] = name.substring(0, commaIndex).trim();
			result[0] = name.substring(commaIndex + 1);
		}
		else
		{
			// if there is no comma in name, then it is the first name
			result[0] = name;
			result[1] = "";
		}
	
		// Each segment is tested for TEL, EMAIL, ADR, ORG and NOTE in that order and counts only
		// for the first tag it contains; a repeated tag overwrites the earlier value.
		for (int i = 1; i < splitLengh; i++)
		{
			int index = splitString[i].indexOf(MECARD_TEL);
	
			if (index >= 0)
			{
				result[2] = splitString[i].substring(index + MECARD_TEL.length()).trim();
				continue;
			}

			index = splitString[i].indexOf(MECARD_EMAIL);

			if (index >= 0)
			{
				result[3] = splitString[i].substring(index + MECARD_EMAIL.length()).trim();
				continue;
			}

			index = splitString[i].indexOf(MECARD_ADDRESS);

			if (index >= 0)
			{
				result[4] = splitString[i].substring(index + MECARD_ADDRESS.length()).trim();
				continue;
			}

			index = splitString[i].indexOf(MECARD_COMPANY);

			if (index >= 0)
			{
				result[5] = splitString[i].substring(index + MECARD_COMPANY.length()).trim();
				continue;
			}

			index = splitString[i].indexOf(MECARD_NOTE);

			if (index >= 0)
			{
				result[6] = splitString[i].substring(index + MECARD_NOTE.length()).trim();
			}
		}
	
		// Fields never seen become "", so null is returned only when the header check fails.
		for (int i = 0; i < result.length; i++)
		{
			if (result[i] == null)
				result[i] = "";
		}

		return result;
	}
	
	private static boolean isStringEmpty ( String requestStr )
	{
		return requestStr == null || requestStr.length() == 0;
	}
} // class

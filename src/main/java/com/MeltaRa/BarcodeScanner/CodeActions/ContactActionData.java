/*
 * Holds a contact card read from property nodes: one text field per known property name plus a
 * birthday Date. Parsing passes true so that a birthday property with an empty body is still
 * handed to processXmlProperty. There its yr, mon and dat attributes become a midnight date in the
 * default time zone.
 */
package com.MeltaRa.BarcodeScanner.CodeActions;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ContactActionData extends ActionData {
	// Node properties
	private static final String XML_PROP_CONTACT_NAME               = "name";
	private static final String XML_PROP_CONTACT_FIRST_NAME         = "fname";
	private static final String XML_PROP_CONTACT_LAST_NAME          = "lname";
	private static final String XML_PROP_CONTACT_CELL_PHONE         = "telcel";
	private static final String XML_PROP_CONTACT_HOME_PHONE         = "telhome";
	private static final String XML_PROP_CONTACT_WORK_PHONE         = "telwork";
	private static final String XML_PROP_CONTACT_PRIMARY_EMAIL      = "email";
	private static final String XML_PROP_CONTACT_SECONDARY_EMAIL    = "email2";
	private static final String XML_PROP_CONTACT_COMPLETE_ADDR      = "address";
	private static final String XML_PROP_CONTACT_FIRST_PART_STREET  = "staddr1";
	private static final String XML_PROP_CONTACT_SECOND_PART_STREET = "staddr2";
	private static final String XML_PROP_CONTACT_CITY               = "city";
	private static final String XML_PROP_CONTACT_STATE              = "state";
	private static final String XML_PROP_CONTACT_ZIP                = "zip";
	private static final String XML_PROP_CONTACT_COUNTRY            = "country";
	private static final String XML_PROP_CONTACT_COMPANY            = "company";
	private static final String XML_PROP_CONTACT_JOBTITLE           = "jobtitle";
	private static final String XML_PROP_CONTACT_BIRTHDAY           = "birthday";
	private static final String XML_PROP_CONTACT_WEBSITE            = "website";
	private static final String XML_PROP_CONTACT_NOTES              = "notes";
	private static final String XML_PROP_CONTACT_PROFILE_PIC_URL    = "profilepictureurl";

	
	/**
	 * Every text field starts as an empty string, so getters return "" rather than null for
	 * properties the data lacked. A repeated property keeps its last value.
	 */
	private String name = "", fname = "", lname = "", telcel = "", telhome = "",
				   telwork = "", email = "", email2 = "", address = "", staddr1 = "", staddr2 = "",
				   city = "", state = "", zip = "", country = "", company = "", jobtitle = "", website = "",
				   notes = "", profilepictureurl = "";
	/**
	 * Stays null unless a birthday property with three numeric attributes is parsed.
	 */
	private Date birthday;
	
	
	public ContactActionData(NodeList properties) {
		this.actionType = ACTION_TYPE_CONTACT;
		this.parseXmlProperties(properties, true);
	}
	
	/**
	 * The single name property. It is stored apart from fname and lname and is not built from
	 * them.
	 */
	public String getName() {
		return name;
	}
	
	public String getFirstName() {
		return fname;
	}
	
	public String getLastName() {
		return lname;
	}
	
	public String getCellPhone() {
		return telcel;
	}
	
	public String getHomePhone() {
		return telhome;
	}
	
	public String getWorkPhone() {
		return telwork;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getEmail2() {
		return email2;
	}
	
	/**
	 * The whole address as one string, kept separately from the street, city, state, zip and
	 * country parts. No field is derived from the others.
	 */
	public String getAddress() {
		return address;
	}
	
	public String getAddressStreetLine1() {
		return staddr1;
	}
	
	public String getAddressStreetLine2() {
		return staddr2;
	}
	
	public String getAddressCity() {
		return city;
	}
	
	public String getAddressState() {
		return state;
	}
	
	public String getAddressZip() {
		return zip;
	}
	
	public String getAddressCountry() {
		return country;
	}
	
	public String getCompany() {
		return company;
	}
	
	public String getJobTitle() {
		return jobtitle;
	}
	
	/**
	 * Unlike the text getters, this may return null.
	 */
	public Date getBirthday() {
		return birthday;
	}
	
	public String getWebsite() {
		return website;
	}
	
	public String getNotes() {
		return notes;
	}
	
	/**
	 * Returned exactly as given. Unlike WebActionData urls, no scheme normalization is applied.
	 */
	public String getProfilePictureURL() {
		return profilepictureurl;
	}
		
	@Override
	protected void processXmlProperty(NamedNodeMap attributes, String name, String value) {
		// Names are matched exactly and case-sensitively. Unknown names fall through every branch
		// and are dropped without error.
		if (XML_PROP_CONTACT_NAME.equals(name)) {
			this.name = value;
		}
		else if (XML_PROP_CONTACT_FIRST_NAME.equals(name)) {
			this.fname = value;
		}
		else if (XML_PROP_CONTACT_LAST_NAME.equals(name)) {
			this.lname = value;
		}
		else if (XML_PROP_CONTACT_CELL_PHONE.equals(name)) {
			this.telcel = value;
		}
		else if (XML_PROP_CONTACT_HOME_PHONE.equals(name)) {
			this.telhome = value;
		}
		else if (XML_PROP_CONTACT_WORK_PHONE.equals(name)) {
			this.telwork = value;
		}
		else if (XML_PROP_CONTACT_PRIMARY_EMAIL.equals(name)) {
			this.email = value;
		}
		else if (XML_PROP_CONTACT_SECONDARY_EMAIL.equals(name)) {
			this.email2 = value;
		}
		else if (XML_PROP_CONTACT_COMPLETE_ADDR.equals(name)) {
			this.address = value;
		}
		else if (XML_PROP_CONTACT_FIRST_PART_STREET.equals(name)) {
			this.staddr1 = value;
		}
		else if (XML_PROP_CONTACT_SECOND_PART_STREET.equals(name)) {
			this.staddr2 = value;
		}
		else if (XML_PROP_CONTACT_CITY.equals(name)) {
			this.city = value;
		}
		else if (XML_PROP_CONTACT_STATE.equals(name)) {
			this.state = value;
		}
		else if (XML_PROP_CONTACT_ZIP.equals(name)) {
			this.zip = value;
		}
		else if (XML_PROP_CONTACT_COUNTRY.equals(name)) {
			this.country = value;
		}
		else if (XML_PROP_CONTACT_COMPANY.equals(name)) {
			this.company = value;
		}
		else if (XML_PROP_CONTACT_JOBTITLE.equals(name)) {
			this.jobtitle = value;
		}
		else if (XML_PROP_CONTACT_BIRTHDAY.equals(name)) {
			// Only the attributes are read here; the property's text value is unused. A missing or
			// non-numeric attribute is caught and leaves birthday as it was.
			try {
				int yr = Integer.parseInt(attributes.getNamedItem("yr").getNodeValue());
				int mo = Integer.parseInt(attributes.getNamedItem("mon").getNodeValue());
				int dy = Integer.parseInt(attributes.getNamedItem("dat").getNodeValue());
				
				// Uses the default time zone rather than the UTC used for calendar events. Hour,
				// minute and second are zeroed, and mon=12 becomes Calendar month 11.
				Calendar c = Calendar.getInstance();
				// Calendar months are 0-11, so shift the 1-12 month down by one
				c.set(yr, mo - 1, dy, 0, 0, 0);
				this.birthday = c.getTime();
			}
			catch (Exception e) {
				// Do nothing
			}
		}
		else if (XML_PROP_CONTACT_WEBSITE.equals(name)) {
			this.website = value;
		}
		else if (XML_PROP_CONTACT_NOTES.equals(name)) {
			this.notes = value;
		}
		else if (XML_PROP_CONTACT_PROFILE_PIC_URL.equals(name)) {
			this.profilepictureurl = value;
		}
	}
}

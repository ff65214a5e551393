/*
 * Gives each named constant a fixed string value, read through asString, for HTTP parameter names,
 * link tags and a starting date.
 */
package dna;

/**
 * Enumeration of constant values used throughout the DNA system.
 */
public enum Constants
{
	// HTTP request parameter names
	HTTP_PARAM_ACCESS_TOKEN("accessToken"), 
	HTTP_PARAM_SEC_UNTIL_TOKEN_EXPIRE("numberOfSecondsUntilTokenExpire"), 
	HTTP_PARAM_DEVICE_ID("deviceId"), 
	HTTP_PARAM_DEVICE_TYPE("deviceType"),
	HTTP_PARAM_CLIENT_VERSION("clientVersion"), 
	HTTP_PARAM_OS("os"), 
	HTTP_PARAM_OS_VERSION("osVersion"), 
	HTTP_PARAM_USER_ID("userId"), 
	HTTP_PARAM_USER_ID_S("userIds"), 
	HTTP_PARAM_NETWORK("network"),
	HTTP_PARAM_AMOUNT("amount"),
	HTTP_PARAM_EVENT_CODE("eventCode"),
	HTTP_PARAM_LOCALE("locale"),
	
	// link tags
	TAG_LINK_LEVEL1_ACCOUNT("level1.account"),
	TAG_LINK_SOCIAL_ACCOUNT("social.account"),
	TAG_LINK_DNA_ACCOUNT("social.dna.account"),
	
	/**
	 * Held as year-month-day text like the other values, not as a date object.
	 */
	BEGINNING_LOCAL_DATE("2013-03-20");

	/**
	 * Assigned only by the constructor, once per constant.
	 */
	private String stringValue;

	private Constants(String stringValue)
	{
		this.stringValue = stringValue;
	}

	/**
	 * Returns the stored text, e.g. HTTP_PARAM_USER_ID_S.asString() yields "userIds".
	 */
	public String asString()
	{
		return this.stringValue;
	}
}

/*
 * Turns an XML status response into a VM2EmailInfo whose setters are all private, so callers can
 * only read it. createVM2EmailStatusFromXml first flattens the XML into a map of tag name to text,
 * with the vm2EmailAddresses element gathered into a list of strings. buildVm2EmailInfo then casts
 * those entries onto typed fields and logs them. The result is null when the map is empty.
 */
package com.valsaro.vvm.application.myaccount;

import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VM2EmailInfo {
	private static final String TAG = VM2EmailInfo.class.getSimpleName();

	private static final String PROP_ERR_CODE = "errorCode";
	private static final String PROP_ERR_MSG = "errorMsg";
	private static final String PROP_MSISDN = "msisdn";
	private static final String PROP_RESULT = "result";
	
	private static final String PROP_VM2WEBID = "vm2WebID";
	private static final String PROP_ADDRESSES = "vm2EmailAddresses";
	private static final String PROP_ENABLED = "vm2EmailEnabled";
	
	private static final String RESULT_TRUE = "true";
	private static final String RESULT_FALSE = "false";
	
	/**
	 * Mapped from the error strings "0", "-1" and "-2", in that order.
	 */
	public static enum ERROR_CODE { NONE, NO_MSISDN, VM2WEB_ERROR }

	private boolean mResultSuccess = false;
	private String mMsisdn = null;
	private String mVm2WebId = null;
	private ERROR_CODE mErrorCode = null;
	private String mErrorCodeString = null;
	private String mErrorMsg = null;
	private boolean mVm2EmailEnabled = false;
	private ArrayList<String> mAddresses = null;
	
	private VM2EmailInfo() {}
	
	private void setResultSuccess(final boolean isSuccess) {
		mResultSuccess = isSuccess;
	}
	
	
	private void setMsisdn(String msisdn) {
		mMsisdn = msisdn;
	}
	
	/**
	 * For example, "id=abc" gives "abc" and "a=b=c" gives "b=c"; null, or text without "=", is
	 * stored as is.
	 */
	private void setVm2WebId(String vm2WebId) {
		if ((vm2WebId != null) && vm2WebId.contains("=")) {
			// keep only the part after the first "="
			mVm2WebId = vm2WebId.substring(vm2WebId.indexOf("=") + 1);
		}
		else
			mVm2WebId = vm2WebId;			
	}

	private void setErrorCode(ERROR_CODE errorCode) {
		mErrorCode = errorCode;
	}
	
	/**
	 * An unlisted code such as "5", or null, is logged as an error and leaves mErrorCode unchanged
	 * (null on a fresh instance), while the raw string is still stored.
	 */
	private void setErrorCodeString(final String errorCodeString) {
		mErrorCodeString = errorCodeString;
		if ("0".equals(errorCodeString))
			setErrorCode(ERROR_CODE.NONE);
		else if ("-1".equals(errorCodeString))
			setErrorCode(ERROR_CODE.NO_MSISDN);
		else if ("-2".equals(errorCodeString))
			setErrorCode(ERROR_CODE.VM2WEB_ERROR);
		else
			VVMLog.e(TAG, "unknown error code " + errorCodeString);
	}	
	
	private void setErrorMsg(final String errMsg) {
		mErrorMsg = errMsg;
	}
	
	private void setVm2EmailEnabled(boolean enabled) {
		mVm2EmailEnabled = enabled;
	}

	private void setEmailAddresses(final ArrayList<String> addresses) {
		mAddresses = addresses;
	}
	
	public boolean isResultSuccess() {
		return mResultSuccess;
	}
	
	public String getMsisdn() {
		return mMsisdn;
	}
	
	public String getVm2WebId() {
		return mVm2WebId;
	}
	
	public ERROR_CODE getErrorCode() {
		return mErrorCode;
	}

	public String getErrorCodeString() {
		return mErrorCodeString;
	}
	
	public String getErrorMsg() {
		return mErrorMsg;
	}
	
	public boolean isVm2EmailEnabled() {
		return mVm2EmailEnabled;
	}

	public ArrayList<String> getEmailAddresses() {
		return mAddresses;
	}

	/**
	 * Returns null when parsing collects nothing.
	 */
	public static VM2EmailInfo createVM2EmailStatusFromXml(final String xml) {
		return buildVm2EmailInfo(parseXmlResponse(xml));
	}

	/**
	 * Values are Strings, except the vm2EmailAddresses entry, which is an ArrayList of String. A
	 * parse exception is logged and the partial map is returned.
	 */
	private static HashMap<String, Object> parseXmlResponse (final String xml)
	{
        final HashMap<String, Object> values = new HashMap<String, Object>();
		
		try
		{
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			final XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			String textValue = null;
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Read before the switch so that END_TAG events can use it; for TEXT events it is
				// null.
				String name = xpp.getName();

				switch (eventType)
				{					
				case XmlPullParser.START_TAG:
					textValue = null;
                    // Consumes events up to the matching end tag, adding the text of every TEXT
                    // event inside, at any depth, to the list. The outer next() then steps past
                    // that end tag, and because textValue was just cleared, the element is not
                    // also stored as text.
                    if (PROP_ADDRESSES.equals(name)) {
                        ArrayList<String> addressList = new ArrayList<String>();
                        int nextEventType = xpp.next();
                        String nextEventName = xpp.getName();
                        while (!((nextEventType == XmlPullParser.END_TAG) && PROP_ADDRESSES.equals(nextEventName))) {
                            if (nextEventType == XmlPullParser.TEXT) {
                                String address = xpp.getText();
                                VVMLog.d(TAG, "parsed address " + address);
                                addressList.add(address);
                            }
                            nextEventType = xpp.next();
                            nextEventName = xpp.getName();
                        }
                        // An element with no text leaves the key absent, so getEmailAddresses
                        // returns null rather than an empty list.
                        if (addressList.size() > 0) {
                            values.put(PROP_ADDRESSES, addressList);
                        }
                    }
					break;
				case XmlPullParser.TEXT:
					textValue = xpp.getText();						
					break;
				case XmlPullParser.END_TAG:				

					// textValue is reset at start tags and after storing, so a text-less element
					// is not stored.
					if (textValue != null)
					{																										
						values.put(name, textValue);							
						textValue = null;
					}																							
					break;
				}
				eventType = xpp.next();
			}
		}
		catch (final Exception e)
		{
			VVMLog.e("VVM", e.toString(), e);
		}
		return values;
	}
	
	private static VM2EmailInfo buildVm2EmailInfo (final HashMap<String, Object> values)
	{
		VVMLog.d(TAG, "buildVm2EmailInfo");
		VM2EmailInfo info = null;
		if (values.size() > 0)
		{
			info = new VM2EmailInfo();

            // The normalized number is passed through ConfigProviderManager, and its result is
            // what gets stored.
            String msisdn = Utility.normalizeMsisdn((String) values.get(PROP_MSISDN));
            info.setMsisdn(ConfigProviderManager.getInstance().getMsisdn(msisdn));
			info.setErrorCodeString((String) values.get(PROP_ERR_CODE));
			info.setErrorMsg((String) values.get(PROP_ERR_MSG));
			info.setVm2WebId((String) values.get(PROP_VM2WEBID));
			// Unchecked cast; parseXmlResponse only ever puts an ArrayList under this key.
			info.setEmailAddresses((ArrayList<String>) values.get(PROP_ADDRESSES));
			
			// Only exact "true" or "false" changes the flag; other or missing values keep the
			// default false.
			if (RESULT_TRUE.equals((String) values.get(PROP_ENABLED)))
			{
				info.setVm2EmailEnabled(true);
			}
			else if (RESULT_FALSE.equals((String) values.get(PROP_ENABLED)))
			{
				info.setVm2EmailEnabled(false);
			}
			
			// Any result other than exactly "true", including a missing tag, means failure.
			if (RESULT_TRUE.equals((String) values.get(PROP_RESULT)))
			{
				info.setResultSuccess(true);
			}
			else
			{
				info.setResultSuccess(false);
			}						
			
			VVMLog.d(TAG, "===== VM2EMAIL INFO BEGIN =====");
			VVMLog.d(TAG, "result : " + info.isResultSuccess());
			VVMLog.d(TAG, "msisdn : " + info.getMsisdn());
			VVMLog.d(TAG, "vm2WebID : " + info.getVm2WebId());
			VVMLog.d(TAG, "errorCode : " + info.getErrorCodeString());
			VVMLog.d(TAG, "errorMsg : " + info.getErrorMsg());
			VVMLog.d(TAG, "vm2EmailEnabled : " + info.isVm2EmailEnabled());
			ArrayList<String> addresses = info.getEmailAddresses();
			// Addresses are joined as "a; b; " for the debug log only.
			if (addresses != null) {
				String addressesStr = "";
				for (int x=0; x<addresses.size(); x++) {
					addressesStr = addressesStr + addresses.get(x) + "; ";
				}
				VVMLog.d(TAG, "vm2EmailAddresses : " + addressesStr);
			}
			else {
				VVMLog.d(TAG, "vm2EmailAddresses : (empty)");
			}
			VVMLog.d(TAG, "===== VM2EMAIL INFO END =====");
		}
		return info;
	}
	
}

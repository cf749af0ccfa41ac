/*
 * Turns an XML account-status response into a UserInfo value object. createUserInfoFromXmlResponse
 * runs four steps in order. parseXmlResponse flattens the XML into a map of tag name to text, and
 * buildUserInfo maps the known tags onto typed fields through private setters.
 * addMockDataToUserInfo may then replace the MSISDN and IMEI with values from
 * ConfigProviderManager, and validateUserInfoResponse clears the success flag when no status was
 * given. createUserInfoFromPreferences runs the same steps on the last response stored in
 * Preferences. The VMTTOFF flag lives in a static field, so the most recent build sets it for
 * every instance.
 */
package com.valsaro.vvm.application.myaccount;

import android.content.Context;
import android.text.TextUtils;

import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.config.ConfigProviderManager;

import java.io.StringReader;
import java.util.HashMap;

import javax.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserInfo
{
	private static final String	TAG								= UserInfo.class.getSimpleName();
	
	public static final String	VM_SUBSCRIPTION_TYPE_PREMIUM	= "P";
	public static final String	VM_SUBSCRIPTION_TYPE_FREE		= "F";
	
	private static final String	PROP_ERR_CODE					= "errorCode";
	private static final String	PROP_ERR_MSG					= "errorMsg";
	private static final String	PROP_IMEI						= "imei";
	private static final String	PROP_STATUS						= "status";
	private static final String	PROP_SUBSCRIPTION_TYPE			= "subscriptionType";
	private static final String	PROP_MSISDN						= "msisdn";
	private static final String	PROP_SERVICE_TYPE				= "serviceType";
	private static final String	PROP_UPGRADE_ELIGIBLE			= "upgradeEligible";
	private static final String	PROP_RESULT_SUCCESS				= "result";
	private static final String	PROP_TRIAL_DAYS_LEFT			= "trialDaysLeft";
	
	private static final String	PROP_SCAMID						= "scamid";
	private static final String	PROP_SCAMBLOCK					= "scamblock";
	private static final String	PROP_NOVM						= "novm";
	private static final String	PROP_CNAMOFF					= "CNAMOFF";
	private static final String	PROP_VMTTOFF					= "VMTTOFF";
	private static final String	PROP_CUSTOMER_TYPE				= "customerType";
	private static final String	PROP_PNB						= "pnb";
	private static final String	PROP_VMTT						= "vmtt";
	
	private static final String	RESULT_TRUE						= "true";
	private static final String	RESULT_FALSE					= "false";
	
	/**
	 * Values for the pnb and vmtt tags. forValue matches the enum name exactly and
	 * case-sensitively, so "FREE" gives FREE, while "free" or null gives null.
	 */
	public static enum PnbVmttEnum
	{
		BASE, FREE, BNDL;
		public static PnbVmttEnum forValue(String text)
		{
			if (text == null)
				return null;
			for (PnbVmttEnum pve : values())
			{
				if (pve.name().equals(text))
					return pve;
			}
			return null;
		}
	}
	
	/**
	 * Customer types are looked up by the code the response carries, not by name. For example,
	 * forValue("2") gives PREPAID and forValue("1100") gives SPRINT_XP, while forValue("PREPAID")
	 * or an unlisted code gives null. Each lookup is logged at debug level.
	 */
	public static enum CustomerTypeEnum
	{
		POSTPAID("1"),
		PREPAID("2"),
		METRO("3"),
		SPRINT_XP("1100");
		
		private String value;
		
		CustomerTypeEnum(String value)
		{
			this.value = value;
		}
		
		public static CustomerTypeEnum forValue(String text)
		{
			VVMLog.d(TAG, "CustomerTypeEnum.forValue: " + text);
			if (text == null)
				return null;
			for (CustomerTypeEnum cte : values())
			{
				if (cte.value.equals(text))
					return cte;
			}
			return null;
		}
		
		public String getValue()
		{
			return value;
		}
		
	}
	
	/**
	 * Parsed form of the errorCode tag; setErrorCodeString maps only exact, case-sensitive name
	 * matches onto these constants.
	 */
	public static enum ERROR_CODE
	{
		NONE, TRIAL_LIMIT_EXCEEDED, UNSUPPORTED_ACCOUNT_TYPE, TRIAL_EXPIRED, ADD_FEATURE_FAILED, REMOVE_FEATURE_FAILED, PROCESSING_ERROR, NO_RESPONSE, HAS_BUNDLE
	}
	
	/**
	 * NA means the status tag was missing or empty, and UNKNOWN means it held text not listed
	 * here. validateUserInfoResponse treats NA as a failed response.
	 */
	public static enum STATUS
	{
		NA, ACTIVE, USER_NOT_EXIST, INACTIVE, FREE_TRIAL_EXPIRED, MULTILINE, NON_PAH, UNKNOWN
	}
	
	protected String		mMsisdn					= null;
	protected String		mImei					= null;
	protected String		mServiceType			= null;
	protected ERROR_CODE	mErrorCode				= null;
	protected String		mErrorCodeString		= null;
	protected String		mErrorMsg				= null;
	/**
	 * Stays true unless the response carries exactly "false"; any other or missing upgradeEligible
	 * value leaves it true.
	 */
	protected boolean		mUpgradeEligible		= true;
	protected STATUS		mStatus					= STATUS.NA;
	protected String		mStatusString			= null;
	protected boolean		mResultSuccess			= false;
	/**
	 * Stays -1 when trialDaysLeft is absent or is not an integer.
	 */
	protected int			mTrialDaysLeft			= -1;
	protected String		mSubscriptionType		= null;
	
	/**
	 * Null in these flags means the matching tag was absent, as distinct from false (see
	 * getBooleanValue).
	 */
	private Boolean			scamid					= null;
	private Boolean			scamblock				= null;
	private Boolean			novm					= null;
	private Boolean			cnamoff					= null;
	/**
	 * Static, so it is shared by every UserInfo. Each buildUserInfo call overwrites it, and a
	 * missing VMTTOFF tag resets it to false.
	 */
	private static boolean	vmttoff					= false;
	private CustomerTypeEnum	customerType			= null;
	private PnbVmttEnum		pnb						= null;
	private PnbVmttEnum		vmtt					= null;
	
	/**
	 * Protected, so outside callers get instances through the static factories, which fill the
	 * fields.
	 */
	protected UserInfo()
	{
		
	}
	
	public void setMsisdn(final String msisdn)
	{
		mMsisdn = msisdn;
	}
	
	public void setImei(final String imei)
	{
		mImei = imei;
	}
	
	private void setServiceType(final String serviceType)
	{
		mServiceType = serviceType;
	}
	
	/**
	 * An errorCode that matches no constant, including null, leaves mErrorCode unchanged, which on
	 * a fresh instance is null; the raw text is stored either way.
	 */
	private void setErrorCodeString(final String errorCode)
	{
		mErrorCodeString = errorCode;
		if (ERROR_CODE.NONE.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.NONE;
		}
		else if (ERROR_CODE.TRIAL_LIMIT_EXCEEDED.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.TRIAL_LIMIT_EXCEEDED;
		}
		else if (ERROR_CODE.UNSUPPORTED_ACCOUNT_TYPE.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.UNSUPPORTED_ACCOUNT_TYPE;
		}
		else if (ERROR_CODE.TRIAL_EXPIRED.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.TRIAL_EXPIRED;
		}
		else if (ERROR_CODE.ADD_FEATURE_FAILED.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.ADD_FEATURE_FAILED;
		}
		else if (ERROR_CODE.REMOVE_FEATURE_FAILED.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.REMOVE_FEATURE_FAILED;
		}
		else if (ERROR_CODE.PROCESSING_ERROR.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.PROCESSING_ERROR;
		}
		else if (ERROR_CODE.NO_RESPONSE.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.NO_RESPONSE;
		}
		else if (ERROR_CODE.HAS_BUNDLE.name().equals(errorCode))
		{
			mErrorCode = ERROR_CODE.HAS_BUNDLE;
		}
	}
	
	private void setErrorMessage(final String errorMsg)
	{
		mErrorMsg = errorMsg;
	}
	
	private void setIsUpgradeEligible(final boolean upgradeEligible)
	{
		mUpgradeEligible = upgradeEligible;
	}
	
	/**
	 * Every input sets mStatus. A listed name maps to its constant, other non-empty text becomes
	 * UNKNOWN, and null or "" becomes NA; for example, lowercase "active" gives UNKNOWN.
	 */
	private void setStatusString(final String status)
	{
		mStatusString = status;
		
		if (STATUS.ACTIVE.name().equals(status))
		{
			mStatus = STATUS.ACTIVE;
		}
		else if (STATUS.USER_NOT_EXIST.name().equals(status))
		{
			mStatus = STATUS.USER_NOT_EXIST;
		}
		else if (STATUS.INACTIVE.name().equals(status))
		{
			mStatus = STATUS.INACTIVE;
		}
		else if (STATUS.FREE_TRIAL_EXPIRED.name().equals(status))
		{
			mStatus = STATUS.FREE_TRIAL_EXPIRED;
		}
		else if (STATUS.MULTILINE.name().equals(status))
		{
			mStatus = STATUS.MULTILINE;
		}
		else if (STATUS.NON_PAH.name().equals(status))
		{
			mStatus = STATUS.NON_PAH;
		}
		else if (!TextUtils.isEmpty(status))
		{
			mStatus = STATUS.UNKNOWN;
		}
		else
		{
			mStatus = STATUS.NA;
		}
	}
	
	private void setIsResultSuccess(final boolean resultSuccess)
	{
		mResultSuccess = resultSuccess;
	}
	
	private void setTrialDaysLeft(final int daysLeft)
	{
		mTrialDaysLeft = daysLeft;
	}
	
	private void setSubscriptionType(final String subscriptionType)
	{
		mSubscriptionType = subscriptionType;
	}
	
	public void setScamid(Boolean scamid)
	{
		this.scamid = scamid;
	}
	
	public void setScamblock(Boolean scamblock)
	{
		this.scamblock = scamblock;
	}
	
	public void setNovm(Boolean novm)
	{
		this.novm = novm;
	}
	
	public void setCnamoff(Boolean cnamoff)
	{
		this.cnamoff = cnamoff;
	}
	
	/**
	 * Instance setter that writes the static field, so calling it on one object changes
	 * getVmttoff() for all of them.
	 */
	public void setVmttoff(boolean vmttoff)
	{
		UserInfo.vmttoff = vmttoff;
	}
	
	public void setCustomerType(CustomerTypeEnum customerType)
	{
		this.customerType = customerType;
	}
	
	public void setPnb(PnbVmttEnum pnb)
	{
		this.pnb = pnb;
	}
	
	public void setVmtt(PnbVmttEnum vmtt)
	{
		this.vmtt = vmtt;
	}
	
	public String getMsisdn()
	{
		return mMsisdn;
	}
	
	public String getImei()
	{
		return mImei;
	}
	
	public String getServiceType()
	{
		return mServiceType;
	}
	
	public ERROR_CODE getErrorCode()
	{
		return mErrorCode;
	}
	
	public String getErrorCodeString()
	{
		return mErrorCodeString;
	}
	
	public String getErrorMsg()
	{
		return mErrorMsg;
	}
	
	public boolean isUpgradeEligible()
	{
		return mUpgradeEligible;
	}
	
	public STATUS getStatus()
	{
		return mStatus;
	}
	
	public String getStatusString()
	{
		return mStatusString;
	}
	
	public boolean isResultSuccess()
	{
		return mResultSuccess;
	}
	
	public int getTrialDaysLeft()
	{
		return mTrialDaysLeft;
	}
	
	public String getSubscriptionType()
	{
		return mSubscriptionType;
	}
	
	/**
	 * True only for subscription type "F"; "P" or null gives false.
	 */
	public boolean isFreeTrialUser()
	{
		return VM_SUBSCRIPTION_TYPE_FREE.equals(mSubscriptionType);
	}
	
	/**
	 * Only ACTIVE counts; UNKNOWN and NA give false.
	 */
	public boolean isPVMSubscribed()
	{
		return mStatus == STATUS.ACTIVE;
	}
	
	public boolean isMultiline()
	{
		return mStatus == STATUS.MULTILINE;
	}
	
	public boolean isNonPah()
	{
		return mStatus == STATUS.NON_PAH;
	}
	
	@Nullable
	public Boolean getScamid()
	{
		return scamid;
	}
	
	@Nullable
	public Boolean getScamblock()
	{
		return scamblock;
	}
	
	@Nullable
	public Boolean getNovm()
	{
		return novm;
	}
	
	@Nullable
	public Boolean getCnamoff()
	{
		return cnamoff;
	}
	
	
	/**
	 * Never returns null in practice, since it boxes the primitive static field.
	 */
	@Nullable
	public static Boolean getVmttoff()
	{
		return vmttoff;
	}
	
	@Nullable
	public CustomerTypeEnum getCustomerType()
	{
		return customerType;
	}
	
	@Nullable
	public PnbVmttEnum getPnb()
	{
		return pnb;
	}
	
	@Nullable
	public PnbVmttEnum getVmtt()
	{
		return vmtt;
	}	
	/**
	 * Returns null when parsing yields no tag values, for example on a parse error before the
	 * first element closes. In that case buildUserInfo returns null, and the later steps pass it
	 * through.
	 */
	public static UserInfo createUserInfoFromXmlResponse (final String xml)
	{
		final HashMap<String, String> values = parseXmlResponse(xml);
		UserInfo userInfo = buildUserInfo(values);
		addMockDataToUserInfo(userInfo);
        return validateUserInfoResponse (userInfo);  
	}
	/**
	 * Rebuilds from the last stored response text, so the result also picks up the current
	 * ConfigProviderManager overrides and resets the shared VMTTOFF flag. Returns null when
	 * nothing is stored.
	 */
	public static UserInfo createUserInfoFromPreferences (final Context context)
	{
		final String xml = Preferences.getPreferences(context).getLastUserInfo();
		if (xml != null)
		{
			return createUserInfoFromXmlResponse(xml);
		}
		return null;
	}
	
	/**
	 * Replaces the parsed MSISDN and IMEI with the configured ones, unless ConfigProviderManager
	 * reports the configured value as its default; in that case the response values stay.
	 */
	private static void addMockDataToUserInfo(final UserInfo userInfo ){
		 if (userInfo != null)
		 {
			 String msisdn = ConfigProviderManager.getInstance().getMsisdn();
			 if (!ConfigProviderManager.getInstance().hasDefaultValue(msisdn))
				 userInfo.setMsisdn(msisdn);
			 
			 String imei = ConfigProviderManager.getInstance().getImei();
			 if (!ConfigProviderManager.getInstance().hasDefaultValue(imei))
				 userInfo.setImei(imei);
		 }
	}

	/**
	 * Maps each tag name to the latest TEXT event seen since the most recent start tag. Elements
	 * without text are skipped, and a repeated tag keeps its last value. Any exception is logged,
	 * and whatever was collected so far is returned.
	 */
	private static HashMap<String, String> parseXmlResponse (final String xml)
	{
		final HashMap<String, String> values = new HashMap<String, String>();																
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
				switch (eventType)
				{					
					case XmlPullParser.START_TAG:
						// Clearing here keeps an element with no text from inheriting the text of
						// the element before it.
						textValue = null;						
						break;
					case XmlPullParser.TEXT:
						textValue = xpp.getText();						
						break;
					case XmlPullParser.END_TAG:				
						final String tagName = xpp.getName();
						
						if (textValue != null)
						{																										
							values.put(tagName, textValue);							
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
	
	private static UserInfo buildUserInfo (final HashMap<String, String> values)
	{
		VVMLog.d(TAG, "buildUserInfo");
		UserInfo userInfo = null;
		// An empty map yields null instead of an object with default fields.
		if (values.size() > 0)
		{
			userInfo = new UserInfo();
			userInfo.setMsisdn(Utility.normalizeMsisdn(values.get(PROP_MSISDN)));
			userInfo.setImei(values.get(PROP_IMEI));
			userInfo.setServiceType(values.get(PROP_SERVICE_TYPE));
			userInfo.setErrorCodeString(values.get(PROP_ERR_CODE));
			userInfo.setErrorMessage(values.get(PROP_ERR_MSG));
			userInfo.setStatusString(values.get(PROP_STATUS));
			if (RESULT_TRUE.equals(values.get(PROP_UPGRADE_ELIGIBLE)))
			{
				userInfo.setIsUpgradeEligible(true);
			}
			else if (RESULT_FALSE.equals(values.get(PROP_UPGRADE_ELIGIBLE)))
			{
				userInfo.setIsUpgradeEligible(false);
			}
			// Only the exact string "true" marks success, and validateUserInfoResponse may still
			// clear the flag afterwards.
			if (RESULT_TRUE.equals(values.get(PROP_RESULT_SUCCESS)))
			{
				userInfo.setIsResultSuccess(true);
			}						
			
			// For example, "7" gives 7, while "7 days" throws, is logged, and leaves the default
			// -1.
			final String daysLeft = values.get(PROP_TRIAL_DAYS_LEFT);
			if (daysLeft != null)
			{
				try
				{
					userInfo.setTrialDaysLeft(Integer.parseInt(daysLeft));
				}
				catch(final Exception e)
				{
					VVMLog.e("VVM", e.toString(), e); 
				}
			}
			
			userInfo.setSubscriptionType (values.get(PROP_SUBSCRIPTION_TYPE));
			userInfo.setScamid(getBooleanValue(values.get(PROP_SCAMID)));
			userInfo.setScamblock(getBooleanValue(values.get(PROP_SCAMBLOCK)));
			userInfo.setNovm(getBooleanValue(values.get(PROP_NOVM)));
			userInfo.setCnamoff(getBooleanValue(values.get(PROP_CNAMOFF)));
			// Boolean.parseBoolean is case-insensitive and maps null to false, unlike
			// getBooleanValue, which the other flags use.
			userInfo.setVmttoff(Boolean.parseBoolean(values.get(PROP_VMTTOFF)));
			userInfo.setCustomerType (CustomerTypeEnum.forValue(values.get(PROP_CUSTOMER_TYPE)));
			userInfo.setPnb(PnbVmttEnum.forValue(values.get(PROP_PNB)));
			userInfo.setVmtt(PnbVmttEnum.forValue(values.get(PROP_VMTT)));
			
			
			VVMLog.d(TAG, "===== USER INFO BEGIN =====");
			VVMLog.d(TAG, "msisdn : " + userInfo.getMsisdn());
			VVMLog.d(TAG, "imei : " + userInfo.getImei());
			VVMLog.d(TAG, "serviceType : " + userInfo.getServiceType());
			VVMLog.d(TAG, "errorCode : " + userInfo.getErrorCodeString());
			VVMLog.d(TAG, "errorMsg : " + userInfo.getErrorMsg());
			VVMLog.d(TAG, "status : " + userInfo.getStatus());
			VVMLog.d(TAG, "upgradeEligible : " + userInfo.isUpgradeEligible());
			VVMLog.d(TAG, "result : " + userInfo.isResultSuccess());
			VVMLog.d(TAG, "trialDaysLeft : " + userInfo.getTrialDaysLeft());
			VVMLog.d(TAG, "subscriptionType : " + userInfo.getSubscriptionType());
			VVMLog.d(TAG, "scamid : " + userInfo.getScamid());
			VVMLog.d(TAG, "scamblock : " + userInfo.getScamblock());
			VVMLog.d(TAG, "novm : " + userInfo.getNovm());
			VVMLog.d(TAG, "CNAMOFF : " + userInfo.getCnamoff());
			VVMLog.d(TAG, "VMTTOFF : " + UserInfo.getVmttoff());
			VVMLog.d(TAG, "customerType : " + userInfo.getCustomerType());
			VVMLog.d(TAG, "pnb : " + userInfo.getPnb());
			VVMLog.d(TAG, "vmtt : " + userInfo.getVmtt());
			VVMLog.d(TAG, "====== USER INFO END ======");
		}
		return userInfo;
	}
	
	/**
	 * Three-way conversion: null stays null, exactly "true" gives TRUE, and anything else,
	 * including "TRUE", gives FALSE.
	 */
	private static Boolean getBooleanValue(String strValue){
		if (strValue == null)
			return null;
		if (RESULT_TRUE.equals(strValue))
			return Boolean.valueOf(true);
		
		return Boolean.valueOf(false);
	}
	
	/**
	 * A response whose status tag was missing or empty (NA) is forced to unsuccessful, even when
	 * result was "true". An UNKNOWN status keeps the parsed flag, and a null input is returned
	 * unchanged.
	 */
	public static UserInfo validateUserInfoResponse (final UserInfo u)
	{
		if(u != null &&  (u.getStatus() == STATUS.NA))
		{
			u.setIsResultSuccess(false);
		}
		return u;
	}
}

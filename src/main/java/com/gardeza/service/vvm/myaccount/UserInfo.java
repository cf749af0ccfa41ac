/*
 * Turns an account XML response into a UserInfo whose fields are set only by this class's own
 * methods. createUserInfoFromXmlResponse runs three steps in order. parseXmlResponse flattens the
 * XML into a map from element name to text. buildUserInfo copies the known keys into a new object
 * through private setters, which also map the error and status text to enums.
 * validateUserInfoResponse then clears the success flag when no status was given. Checks such as
 * isPVMSubscribed and isMultiline read only the mapped status, so they depend on setStatusString
 * having run.
 */
package com.gardeza.service.vvm.myaccount;

import android.text.TextUtils;

import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.Utility;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserInfo
{
	private static final String TAG = UserInfo.class.getSimpleName();
	/**
	 * Constant names equal the errorCode text in the response, because setErrorCodeString matches
	 * them through name().
	 */
	public enum ERROR_CODE
	{
		NONE ,
		TRIAL_LIMIT_EXCEEDED ,
		UNSUPPORTED_ACCOUNT_TYPE , 
		TRIAL_EXPIRED ,
		ADD_FEATURE_FAILED ,
		REMOVE_FEATURE_FAILED ,
		PROCESSING_ERROR ,
		NO_RESPONSE
	}
	
	/**
	 * NA comes only from missing or empty status text. Any other unmatched text, even "NA" itself,
	 * becomes UNKNOWN.
	 */
	public enum STATUS
	{
		NA ,
		ACTIVE ,
		USER_NOT_EXIST ,
		INACTIVE , 
		FREE_TRIAL_EXPIRED ,
		MULTILINE ,
		NON_PAH ,
		UNKNOWN
	}
	
	private String mMsisdn = null;
	private String mImei = null;
	private String mServiceType = null;
	/**
	 * Stays null when errorCode is absent or matches no constant; mErrorCodeString still keeps the
	 * raw text.
	 */
	private ERROR_CODE mErrorCode = null;
	private String mErrorCodeString = null;
	private String mErrorMsg = null;
	/**
	 * Defaults to true, so only an explicit "false" in the response makes the user ineligible.
	 */
	private boolean mUpgradeEligible = true;
	private STATUS mStatus = STATUS.NA;
	private String mStatusString = null;
	private boolean mResultSuccess = false;
	/**
	 * -1 means trialDaysLeft was absent or was not a parsable integer.
	 */
	private int mTrialDaysLeft = -1;
	private String mSubscriptionType = null;
	
	private UserInfo() {}
	
	private void setMsisdn( String msisdn )
	{
		mMsisdn = msisdn;
	}
	
	private void setImei( String imei )
	{
		mImei = imei;
	}
	
	private void setServiceType( String serviceType )
	{
		mServiceType = serviceType;
	}
	
	/**
	 * Matching is exact and case-sensitive. "TRIAL_EXPIRED" maps to TRIAL_EXPIRED, but
	 * "trial_expired" or null leaves mErrorCode as it was, which is null on a fresh object.
	 */
	private void setErrorCodeString( String errorCode )
	{
		mErrorCodeString = errorCode;
		
		if( ERROR_CODE.NONE.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.NONE;
		}
		else if( ERROR_CODE.TRIAL_LIMIT_EXCEEDED.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.TRIAL_LIMIT_EXCEEDED;
		}
		else if( ERROR_CODE.UNSUPPORTED_ACCOUNT_TYPE.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.UNSUPPORTED_ACCOUNT_TYPE;
		}
		else if( ERROR_CODE.TRIAL_EXPIRED.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.TRIAL_EXPIRED;
		}
		else if( ERROR_CODE.ADD_FEATURE_FAILED.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.ADD_FEATURE_FAILED;
		}
		else if( ERROR_CODE.REMOVE_FEATURE_FAILED.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.REMOVE_FEATURE_FAILED;
		}
		else if( ERROR_CODE.PROCESSING_ERROR.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.PROCESSING_ERROR;
		}
		else if( ERROR_CODE.NO_RESPONSE.name().equals( errorCode ) )
		{
			mErrorCode = ERROR_CODE.NO_RESPONSE;
		}
	}
	
	private void setErrorMessage( String errMsg )
	{
		mErrorMsg = errMsg;
	}
	
	private void setIsUpgradeEligible( boolean isUpgradeEligible )
	{
		mUpgradeEligible = isUpgradeEligible;
	}
	
	/**
	 * Unlike the error code, every input sets mStatus. "ACTIVE" gives ACTIVE, "SUSPENDED" gives
	 * UNKNOWN, and null or "" gives NA, since TextUtils.isEmpty treats both as empty.
	 */
	private void setStatusString( String status )
	{
		mStatusString = status;
		
		if( STATUS.ACTIVE.name().equals( status ) )
		{
			mStatus = STATUS.ACTIVE;
		}
		else if( STATUS.USER_NOT_EXIST.name().equals( status ) )
		{
			mStatus = STATUS.USER_NOT_EXIST;
		}
		else if( STATUS.INACTIVE.name().equals( status ) )
		{
			mStatus = STATUS.INACTIVE;
		}
		else if( STATUS.FREE_TRIAL_EXPIRED.name().equals( status ) )
		{
			mStatus = STATUS.FREE_TRIAL_EXPIRED;
		}
		else if ( STATUS.MULTILINE.name().equals( status ) )
		{
			mStatus = STATUS.MULTILINE;
		}
		else if ( STATUS.NON_PAH.name().equals( status ) )
		{
			mStatus = STATUS.NON_PAH;
		}
		else if( !TextUtils.isEmpty( status ) )
		{
			mStatus = STATUS.UNKNOWN;
		}
		else
		{
			mStatus = STATUS.NA;
		}
	}
	
	private void setIsResultSuccess( boolean isResultSuccess )
	{
		mResultSuccess = isResultSuccess;
	}
	
	private void setTrialDaysLeft( int trialDaysLeft )
	{
		mTrialDaysLeft = trialDaysLeft;
	}

	private void setSubscriptionType( String subscriptionType )
	{
		mSubscriptionType = subscriptionType;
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
	 * True only for the exact text "F"; null or a lower-case value gives false.
	 */
	public boolean isFreeTrialUser()
	{
  		boolean flag = false;
  	  
  		if( "F".equals( mSubscriptionType ) )
  		{
  			flag = true;
  		}
  	  
  		return flag;
	}
	
	/**
	 * Only ACTIVE counts; MULTILINE, NON_PAH and every other status give false.
	 */
	public boolean isPVMSubscribed()
	{
		boolean flag = false;
		
		if ( mStatus == STATUS.ACTIVE )
		{
			flag = true;
		}
		return flag;
	}
	
	public boolean isMultiline()
	{
		boolean flag = false;
		
		if ( mStatus == STATUS.MULTILINE )
		{
			flag = true;
		}
		
		return flag;
	}

	public boolean isNonPah()
	{
		boolean flag = false;
		
		if ( mStatus == STATUS.NON_PAH )
		{
			flag = true;
		}
		
		return flag;
	}

	/**
	 * Returns null when the XML yields no element with text, for example when parsing fails before
	 * any element closes, so callers must check the result before use.
	 */
	public static UserInfo createUserInfoFromXmlResponse( String xmlResponse )
	{
		/* parse XML response to generate a HashMap of user info */
		HashMap<String, String> userInfoHashMap = parseXmlResponse( xmlResponse );
		
		/* create a UserInfo object with the info */
		UserInfo userInfo = buildUserInfo( userInfoHashMap );
		
		return validateUserInfoResponse( userInfo );
	}
	
	/**
	 * Keeps only element names and drops nesting: each END_TAG stores the last text seen since the
	 * most recent START_TAG. text is not cleared at END_TAG, so in <a><b>x</b></a> both b and a
	 * map to "x". A later element with the same name overwrites an earlier one. An empty element
	 * such as <imei/> gives no entry. Any exception, including one from a null or malformed input,
	 * is caught, and the entries collected so far are returned.
	 */
	private static HashMap<String, String> parseXmlResponse( String xmlResponse )
	{
		HashMap<String, String> userInfoHashMap = new HashMap<String, String>();
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
			// With namespaces on, getName returns the local name without a prefix, so keys such as
			// msisdn still match prefixed elements.
			factory.setNamespaceAware(true);  

			XmlPullParser xpp = factory.newPullParser();  

			xpp.setInput( new StringReader( xmlResponse ) );  
			int eventType = xpp.getEventType();
			String text = null;

			while( eventType != XmlPullParser.END_DOCUMENT )
			{  
				if( eventType == XmlPullParser.START_TAG )
					text = null;
				else if( eventType == XmlPullParser.TEXT )
					text = xpp.getText();
				else if( eventType == XmlPullParser.END_TAG )
				{
					if( text != null )
					{
						String name = xpp.getName();
						userInfoHashMap.put( name, text );
					}
				}

				eventType = xpp.next();  
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return userInfoHashMap;
	}
	
	/**
	 * Missing keys leave their fields null or at their defaults. An empty map yields null rather
	 * than an empty object.
	 */
	private static UserInfo buildUserInfo( HashMap<String, String> userInfoHashMap )
	{
		UserInfo userInfo = null;
		
		Log.d( TAG, "buildUserInfo" );
		
		if( userInfoHashMap.size() > 0 )
		{
			userInfo = new UserInfo();
						
			userInfo.setMsisdn( Utility.normalizeMsisdn( userInfoHashMap.get( "msisdn" ) ) );
			userInfo.setImei( userInfoHashMap.get( "imei" ) );
			userInfo.setServiceType( userInfoHashMap.get( "serviceType" ) );
			
			userInfo.setErrorCodeString( userInfoHashMap.get( "errorCode" ) );
			userInfo.setErrorMessage( userInfoHashMap.get( "errorMsg" ) );
			
			userInfo.setStatusString( userInfoHashMap.get( "status" ) );
			
			// Any value other than exactly "true" or "false", including no value at all, keeps the
			// default true.
			if( "true".equals( userInfoHashMap.get( "upgradeEligible" ) ) )
			{
				userInfo.setIsUpgradeEligible( true );
			}
			else if( "false".equals( userInfoHashMap.get( "upgradeEligible" ) ) )
			{
				userInfo.setIsUpgradeEligible( false );
			}
			
			// result must be exactly "true"; anything else leaves success false.
			if( "true".equals( userInfoHashMap.get( "result" ) ) )
			{
				userInfo.setIsResultSuccess( true );
			}
			
			String trialDaysLeftString = 
				userInfoHashMap.get( "trialDaysLeft" );
			
			if( trialDaysLeftString != null )
			{	
				try
				{
					// A value such as "5.0" or " 5" throws NumberFormatException. It is caught, so
					// trialDaysLeft stays -1.
					int trialDaysLeft = Integer.parseInt( trialDaysLeftString );
					
					userInfo.setTrialDaysLeft( trialDaysLeft );
				}
				catch( Exception e )
				{
					e.printStackTrace(); 
				}
			}
			
			userInfo.setSubscriptionType( userInfoHashMap.get( "subscriptionType" ) );
			
			Log.d( TAG, "===== USER INFO BEGIN =====" );
			Log.d( TAG, "msisdn : " + userInfo.getMsisdn() );
			Log.d( TAG, "imei : " + userInfo.getImei() );
			Log.d( TAG, "serviceType : " + userInfo.getServiceType() );			
			Log.d( TAG, "errorCode : " + userInfo.getErrorCodeString() );
			Log.d( TAG, "errorMsg : " + userInfo.getErrorMsg() );
			Log.d( TAG, "status : " + userInfo.getStatus() );
			Log.d( TAG, "upgradeEligible : " + userInfo.isUpgradeEligible() );
			Log.d( TAG, "result : " + userInfo.isResultSuccess() );
			Log.d( TAG, "trialDaysLeft : " + userInfo.getTrialDaysLeft() );
			Log.d( TAG, "subscriptionType : " + userInfo.getSubscriptionType() );
			Log.d( TAG, "====== USER INFO END ======" );
		}
		
		return userInfo;
	}
	
	/**
	 * A null input is passed straight through. Example: a response with result "true" but no
	 * status element leaves status NA, so success is forced to false.
	 */
	public static UserInfo validateUserInfoResponse( UserInfo userInfo )
	{
		/* if we got a UserInfo object here, but the status value is NA,
		 * set the result to false.
		 */
		
		if( userInfo != null )
		{
			if( userInfo.getStatus() == STATUS.NA )
			{
				userInfo.setIsResultSuccess( false );
			}
		}
		
		return userInfo;
	}

}

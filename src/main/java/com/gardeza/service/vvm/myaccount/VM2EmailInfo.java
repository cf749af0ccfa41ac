/*
 * Holds a VM2Email result: a success flag, msisdn, web id, error code, raw error text and message,
 * an enabled flag and addresses. Only the class itself can create one.
 */
package com.gardeza.service.vvm.myaccount;

import java.util.ArrayList;

public class VM2EmailInfo
{
	private static final String TAG = VM2EmailInfo.class.getSimpleName();
	public enum ERROR_CODE
	{
		NONE ,
		NO_MSISDN ,
		VM2WEB_ERROR
	}
	
	private boolean mResultSuccess = false;
	private String mMsisdn = null;
	private String mVm2WebId = null;
	private ERROR_CODE mErrorCode = null;
	private String mErrorCodeString = null;
	private String mErrorMsg = null;
	private boolean mVm2EmailEnabled = false;
	private ArrayList<String> mAddresses = null;
	
	private VM2EmailInfo() {}
}

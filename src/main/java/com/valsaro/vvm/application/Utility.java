package com.valsaro.vvm.application;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valsaro.vvm.application.activity.VVMDisabledDialogFactory;
import com.valsaro.vvm.application.activity.dialogs.ConfirmationDialogBuilder;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.brands.BrandInfo;
import com.valsaro.vvm.application.common.UserCustomerType;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.gcm.GcmRegistrationStateManager;
import com.valsaro.vvm.application.gcm.HandleRegistrationTokenService;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.myaccount.UserInfo;
import com.valsaro.vvm.application.nms.NMSAccountManager;
import com.valsaro.vvm.application.nmsFallback.VMASFallbackFlowController;
import com.valsaro.vvm.application.permissions.PermissionCallable;
import com.valsaro.vvm.application.permissions.PermissionHandler;
import com.valsaro.vvm.application.permissions.PermissionManager;
import com.valsaro.vvm.application.permissions.PermissionSettableFutureTask;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.application.utils.GidUtility;
import com.valsaro.vvm.nms.model.ModelUtils;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfile;
import com.valsaro.vvm.sit.SITController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.lucasr.dspec.DesignSpec;

public class Utility {
	
	private static final String TAG = "Utility";

    public static final String CUSTOMER_CARE = "Customer Care";
    private static final String CUSTOMER_CARE_NUMBER_SPRINT = "800-555-0199";
    public static final String CUSTOMER_CARE_NUMBER_TMOBILE = "611";
	private static final String PREF_DEVICE_ID = "PREF_DEVICE_ID"; // preferences tag for the deviceID generated
	private static final int MAX_ATTEMPTS_TO_CHECK_SIM_SWAP = 10;

	public static final String REQUEST_VVM_SERVICE_PROFILE_RETRY_BROADCAST = "com.valsaro.vvm.application.RequestVvmServiceProfileRetryBroadcast";
	public static final String ACTION_HANDLE_VVM_SERVICE_PROFILE_RESPONSE_CODE = "com.valsaro.vvm.intent.action.ACTION_HANDLE_VVM_SERVICE_PROFILE_RESPONSE_CODE";
	public static final String EXTRA_RESPONSE_CODE = "com.valsaro.vvm.EXTRA_RESPONSE_CODE";
	public static final String EXTRA_IS_VVM_ON = "com.valsaro.vvm.IS_VVM_ON";
	public static final int HTTP_MULTIPLE_CHOICES_CODE_300 = 300;
	public static final int HTTP_NO_CONTENT_CODE_204 = 204;
	public static final int HTTP_ACCEPTED_CODE_202 = 202;
	public static final int HTTP_OK_CODE_200 = 200;
	public static final int HTTP_FORBIDDEN_CODE_403 = 403;
	public static final int HTTP_UNAUTHORIZED_CODE_401 = 401;

	// Error message used when the forward-to temp directory cannot be created
    private final static String FORWARD_TO_SDCARD_NOT_MOUNT = "Fails to create temp directory";

	/** Temp folder (below Downloads) for forwarded attachments */
	private static final String FORWARD_TO_PATH = "/VVM/TEMP/";
	public static final String NULL_MSISDN = "ZZZZ_TMO_INVALID_MSISDN_AAAA";
    public static final String NULL_SIM_SERIAL_NUMBER = "ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA";

	/**
	 * Safely convert a string to a specified Enum.
	 * Returns null if the class is null, the string is empty
	 * or the string does not name a constant of the enum.
	 * 
	 * @param enumClass enum
	 * @param stringInput Input stringInput
	 * @return matching enum constant or null
	 */
	
	public static <T extends Enum<T>> T getEnumValue(Class<T> enumClass, String stringInput) {
		T output = null;
		// The match is exact and case-sensitive against constant names. Null, empty or unknown
		// input gives null instead of throwing.
		if (enumClass != null && !TextUtils.isEmpty(stringInput)) {
			try {
				output = Enum.valueOf(enumClass, stringInput);
			} catch (IllegalArgumentException e) {
				// Ignored, null is returned
			}	
		}
		
		return output;
	}

	/**
	 * Base64 encoding.
	 * 
	 * @param dataToEncode
	 * @return Base64-encoded String
	 */
	public static String base64Encode(String dataToEncode) {
		// Null input is returned as null.
		if (dataToEncode == null) {
			return dataToEncode;
		}
		final Base64 mBase64 = new Base64();
		// The bytes come from the platform default charset, which base64Decode must match for a
		// round trip to work.
		byte[] dataToEncodeBytes = mBase64.encode(dataToEncode.getBytes());
		String stringEncoded = new String(dataToEncodeBytes);
		
		return stringEncoded;
	}

	
	/**
	 * Base64 decoding.
	 * 
	 * @param dataToDecode
	 * @return decoded dataToDecode
	 */
	public static String base64Decode(String dataToDecode) {
		if (dataToDecode == null) {
			return null;
		}
		final Base64 mBase64 = new Base64();
		byte[] dataToDecodeBytes = mBase64.decode(dataToDecode.getBytes());
		String stringDecoded = new String(dataToDecodeBytes);
		
		return stringDecoded;
	}
	
	/**
	 * Determine whether a field is valid. Primarily used to distinguish
	 * between required and optional fields. Currently just checks for
	 * empty string.
	 * 
	 * @param mTextView  Field to check
	 * @return            Valid or not
	 */
	public static boolean requiredFieldValid(TextView mTextView) {
		// A null text or zero length counts as invalid. The view itself must not be null.
		return mTextView.getText() != null
				&& mTextView.getText().length() > 0;
	}	
	
	
	/**
	 * Wraps a string in quotation marks unless it is already quoted.
	 * 
	 * @param password
	 * @return String formated password
	 */
	public static String quoteString(String password) {
		if (password == null) {
			return null;
		}
		String formattedPassword = password;

		// Only a string both starting and ending with a quote is left alone. For example abc
		// becomes "abc", and "abc" stays as it is.
		if (!password.matches("^\".*\"$")) {
			formattedPassword = "\"" + password + "\"";
		}

		return formattedPassword;
	}
	
	   /**
     *  Decode a URL of its %segments.
     *  <p>
     *  Assume %segments already URL normalized by client
     *  (uppercase hex digits) or it's a local file
     *
     * @param str URL
     * @return    Decoded URL to %ascii symbols
     */
    public static String fastUrlDecode( String str)
    {

       //  byte msb, lsb  hex digit char values
       //
       byte []b = null;

       // write position of the decoded bytes
       int out = 0;

        try
        {
            // hex [%..] always fit in ascii (assumed also exception)
            b =  str.getBytes( "UTF-8");

            // The decoding is done in place. The write index out never passes the read index i,
            // because each "%XY" triplet collapses into one byte. Bytes already read are therefore
            // never overwritten before they are used.
            for( int i = 0, ib, ob; i < b.length; i++)
            {
                // found a hex segment must be 2 digits after
                if( b[ i] == '%')
                {
                    // subtract and rebase starting at 0 from ascii hex digits
                    ib = b[i+1] - '0';

                    // "consume" the next 2 characters
                    i +=   2;
                    // After the skip, i points at the second hex digit. The loop's i++ then moves
                    // past the whole triplet. A '%' within the last two bytes reads past the end
                    // of the array and throws ArrayIndexOutOfBoundsException, which the
                    // UnsupportedEncodingException catch does not handle.
                    ob = b[i] - '0';

                    if( ib > 9)
                        ib -=   7;

                    if( ob > 9)
                        ob -=   7;

                    // Each hex digit is rebased from ASCII: '0'..'9' give 0..9, and 'A'..'F' give
                    // 17..22, which minus 7 gives 10..15. For example "%2F" gives ib=2 and ob=15,
                    // so (2<<4)|15 = 0x2F, which is '/'. Lowercase hex digits do not map onto
                    // 10..15, so the caller must supply uppercase.
                    b[ out] =   (byte)( ( ib <<   4) |  ob);
                }
                // '+' encodes a space
                else if (b[i] == '+') {
                	b[out] = ' ';
                }
                else
                {
                    b[ out] =   b[ i];
                }
                out++;
            }

           // Only the first out bytes hold decoded data. The tail of b still holds the original
           // input and must not be included.
           return new String( b, 0, out, "UTF-8");

        }
        catch( UnsupportedEncodingException e)
        {
           // should never happen but "should" be declared
           VVMLog.d( "VVM", "Encoding unsupported!", e);
           return null;
        }
    }	// FastUrlDecode


	public static String emptyIfNullOrWhitespace(@Nullable String value) {
		return isEmptyOrWhitespace(value) ? "" : value;
	}

	public static boolean isEmptyOrWhitespace(@Nullable final String value) {
		// Newlines are removed before trimming, so a string made only of whitespace and newlines
		// counts as empty.
		return (value == null || value.replace("\n", "").trim().isEmpty());
	}

	public static void getSimSerialNumber(Context context, ResultListener<String> resultListener) {
		PermissionHandler permissionHandler = PermissionHandler.getInstance();

		// With the new permission model READ_PHONE_STATE is requested at runtime,
		// otherwise it is treated as a critical permission
		if(!permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
			if (PermissionHandler.isNewPermissionModelActive()) {
				//read phone permission is not granted. Request it in runtime
				PermissionSettableFutureTask<Integer> permissionTask = new PermissionSettableFutureTask<>(
						new PermissionCallable(Manifest.permission.READ_PHONE_STATE),
						Manifest.permission.READ_PHONE_STATE);

				permissionTask.execute(new PermissionSettableFutureTask.Task(Manifest.permission.READ_PHONE_STATE) {
					//user granted the permission
					@Override
					public void onPermissionGranted() {
						super.onPermissionGranted();
						String simSerialNumber = retrieveSimSerialNumber(context);
						VVMLog.d("VVM_PERMISSION", "Requested READ_PHONE_STATE permission was granted.");
						resultListener.onResult(simSerialNumber);
					}
				});

				permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE, permissionTask);
				VVMLog.d("VVM_PERMISSION", "Asked for READ_PHONE_STATE permission.");
			} else {
				VVMLog.d("VVM_PERMISSION", "Critical permission READ_PHONE_STATE not granted");
				permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
				// Under the old permission model the caller gets the placeholder at once. Under
				// the new model the listener is called only if the user grants the permission.
				resultListener.onResult(NULL_SIM_SERIAL_NUMBER);
			}
		}
		else {
			String simSerialNumber = retrieveSimSerialNumber(context);
			resultListener.onResult(simSerialNumber);
		}
	}

	private static String retrieveSimSerialNumber(Context context) {
		String simSerialNumber = Utility.NULL_SIM_SERIAL_NUMBER;
		if(context == null){
			return simSerialNumber;
		}

		// Get the SIM card ID string
		try {
			// Above API 28 the ICCID comes from the first active subscription. Older releases use
			// TelephonyManager. Every empty result or error collapses to NULL_SIM_SERIAL_NUMBER,
			// so callers only need to test for that single value.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				simSerialNumber = retrieveSimSerialNumberFromSubscriptionManager(context);
			} else {
				simSerialNumber = retrieveSimSerialNumberFromTelephonyManager(context);
			}

			if (TextUtils.isEmpty(simSerialNumber)) {
				simSerialNumber = Utility.NULL_SIM_SERIAL_NUMBER;
			}

		} catch (NullPointerException | SecurityException e) {
			VVMLog.d(TAG, "Unable to get the SIM Serial number: " + e.getMessage(),
					e);
			simSerialNumber = Utility.NULL_SIM_SERIAL_NUMBER;
		}

		return simSerialNumber;
	}

	//Suppression warning for missing permission used because it should be granted before
	@SuppressLint("MissingPermission")
	private static String retrieveSimSerialNumberFromTelephonyManager(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getSimSerialNumber();
	}

	//Suppression warning for missing permission used because it should be granted before
	@SuppressLint("MissingPermission")
	private static String retrieveSimSerialNumberFromSubscriptionManager(Context context) {
		SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
		List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
		if(activeSubscriptionInfoList != null && !activeSubscriptionInfoList.isEmpty()) {
			// the first active subscription is used
			// in case when iccId is empty use getSubscriptionId
			String simSerialNumber = activeSubscriptionInfoList.get(0).getIccId();
			if(TextUtils.isEmpty(simSerialNumber)) {
				VVMLog.d("VVM", "Unable to get ICCID, getSubscriptionId will be used for SIM serial number.");
				// When the ICCID is unavailable, a "subscriptionId_" value stands in for it. This
				// keeps the result non-empty and stable for each subscription.
				simSerialNumber = "subscriptionId_" + activeSubscriptionInfoList.get(0).getSubscriptionId();
			}
			return simSerialNumber;
		} else {
			return null;
		}
	}

    public static void isSimValid(Context context,
								  final ResultListener<Boolean> isSimValidResultListener) {
		getSimSerialNumber(context, new ResultListener<String>() {
			@Override
			public void onResult(String serialNumber) {
				// The SIM counts as valid for any serial except the placeholder. Exceptions are
				// ignored, so the listener is then not called.
				isSimValidResultListener.onResult(!Utility.NULL_SIM_SERIAL_NUMBER.equals(serialNumber));
			}
			@Override
			public void onException(Exception ex){

			}
		});
    }

    public static String normalizeMsisdn(String msisdn) {
        // The config provider may replace the number first. An empty result becomes the
        // placeholder NULL_MSISDN.
        msisdn = ConfigProviderManager.getInstance().getMsisdn(msisdn);

        if (TextUtils.isEmpty(msisdn)) {
            msisdn = NULL_MSISDN;
        }

        // A 10-digit number gets the country prefix 1. For example "5551234567" becomes
        // "15551234567". Other lengths, including the placeholder, pass through unchanged.
        if (msisdn.length() == 10) {
            return "1" + msisdn;
        } else {
            return msisdn;
        }
    }

    public static void getMsisdn(Context context, ResultListener<String> getMsisdnResultListener){
		String msisdn = getPreferences(context).getMsisdn();

		msisdn = ConfigProviderManager.getInstance().getMsisdn(msisdn);
		// The device's line number is read only when the stored, config-adjusted MSISDN is the
		// placeholder.
		if (Utility.NULL_MSISDN.equals(msisdn)) {
			getDeviceMsisdn(context, getMsisdnResultListener);
		} else {
			getMsisdnResultListener.onResult(msisdn);
		}
    }
        
	// set when the READ_PHONE_STATE request made by getDeviceMsisdn is denied
	private static volatile boolean anyPermissionDeniedForGetDeviceMsisdn;
	public static void getDeviceMsisdn(Context context,
									   final ResultListener<String> getDeviceMsisdnResultListener) {
        PermissionHandler permissionHandler = PermissionHandler.getInstance();

		if(PermissionHandler.isNewPermissionModelActive()) {
			//if READ_PHONE_STATE permission is not granted show popup and set callback.
			if(!permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
				anyPermissionDeniedForGetDeviceMsisdn = false;
				PermissionSettableFutureTask<Integer> permissionTask = new PermissionSettableFutureTask<>(
						new PermissionCallable(Manifest.permission.READ_PHONE_STATE),
						Manifest.permission.READ_PHONE_STATE);

				permissionTask.execute(new PermissionSettableFutureTask.Task(Manifest.permission.READ_PHONE_STATE) {
					@Override
					public void onPermissionDenied() {
						super.onPermissionDenied();
						// This static flag is cleared when a new request is made, so only a denial
						// of the current request sends the background wait to the "denied" branch.
						anyPermissionDeniedForGetDeviceMsisdn = true;
					}
				});
				permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE, permissionTask);
			}

			// This is re-checked immediately after the request was broadcast. If the permission is
			// already granted the lookup runs synchronously; otherwise it waits on a background
			// thread.
			if (permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
				doDeviceMsisdn(context, getDeviceMsisdnResultListener);
			} else {
				// wait in the background for the pending permission request to finish
				Runnable checkPermissionGrantedTask = new Runnable() {
					@Override
					public void run() {
						try {
							// This waits until the permission executor terminates, for up to 60000
							// seconds. The lookup runs only if the denied callback never set the
							// flag. If the wait times out or is interrupted, the listener is never
							// called.
							PermissionSettableFutureTask.getExecutor().awaitTermination(60000, TimeUnit.SECONDS);
							if (anyPermissionDeniedForGetDeviceMsisdn) {
								VVMLog.d("VVM", "critical permission denied");
							} else {
								VVMLog.d("VVM", "critical permission SUCCESS");
								doDeviceMsisdn(context, getDeviceMsisdnResultListener);
							}
						} catch (InterruptedException ex) {
							VVMLog.e("VVM", "Thread interrupted!", ex);
							Thread.currentThread().interrupt();
						}
					}
				};
				// A new pool is created for every call that has to wait. It is not shut down here.
				ExecutorService workerPool = Executors.newFixedThreadPool(2);
				workerPool.execute(checkPermissionGrantedTask);
			}

		} else {
			if(!permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
				VVMLog.d(TAG, "Critical permission READ_PHONE_STATE not granted");
				permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
				// Under the old model both READ_PHONE_STATE and SEND_SMS are required. If either
				// is missing, the placeholder is returned.
				getDeviceMsisdnResultListener.onResult(NULL_MSISDN);
			}
			else if(!permissionHandler.isPermissionGranted(Manifest.permission.SEND_SMS)) {
				VVMLog.d(TAG, "Critical permission SEND_SMS not granted");
				permissionHandler.broadcastPermissionMissing(Manifest.permission.SEND_SMS);
				getDeviceMsisdnResultListener.onResult(NULL_MSISDN);
			}
			else {
				doDeviceMsisdn(context, getDeviceMsisdnResultListener);
			}
		}
    }

	public static void doDeviceMsisdn(Context context,
									  final ResultListener<String> getDeviceMsisdnResultListener) {
        String mdn = NULL_MSISDN;
        final TelephonyManager tMgr = ((TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE));

        PermissionHandler permissionHandler = PermissionHandler.getInstance();
		// examine READ_PHONE_STATE here as a last protection
        if (!permissionHandler.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            VVMLog.d(TAG, "Critical permission READ_PHONE_STATE not granted");
            permissionHandler.broadcastPermissionMissing(Manifest.permission.READ_PHONE_STATE);
        }
		else {
            try {
                mdn = tMgr.getLine1Number();
                if (TextUtils.isEmpty(mdn)) {
                    mdn = NULL_MSISDN;
                }
            } catch (NullPointerException | SecurityException e) {
                VVMLog.d(TAG, "Unable to get the Phone Number from Telephone Manager: " + e.getMessage(),
                        e);
                mdn = NULL_MSISDN;
            }
        }
        getDeviceMsisdnResultListener.onResult(mdn);
    }

	public static UserCustomerType getUserCustomerType(@NonNull Context context) {
		UserInfo.CustomerTypeEnum customerTypeEnum = Preferences.getPreferences(context.getApplicationContext()).getUserInfoCustomerTypeValue();
		UserCustomerType userCustomerType;

		// The fallback flow overrides the stored customer type. Any type other than SPRINT_XP maps
		// to T_MOBILE.
		if (VMASFallbackFlowController.getInstance(context).isFallbackFlowType()) {
			userCustomerType = UserCustomerType.NOT_AVAILABLE;
			VVMLog.d(TAG, "getUserCustomerType = 'NOT_AVAILABLE' due to Fallback Flow");
		}
		else if (customerTypeEnum == null) {
			userCustomerType = UserCustomerType.NOT_AVAILABLE;
			VVMLog.d(TAG, "getUserCustomerType = 'NOT_AVAILABLE' because UserInfo.CustomerTypeEnum was NULL");
		}
		else {
			if (customerTypeEnum == UserInfo.CustomerTypeEnum.SPRINT_XP) {
				userCustomerType = UserCustomerType.SPRINT_XP;
			}
			else {
				userCustomerType = UserCustomerType.T_MOBILE;
			}

			VVMLog.d(TAG, String.format(Locale.US, "getUserCustomerType = '%s' because UserInfo.CustomerTypeEnum was '%s'",
					userCustomerType, customerTypeEnum));
		}

		return userCustomerType;
	}

	public static String getCustomerCareString(@NonNull Context context) {
		String customerCareString;

		// In the fallback flow the generic label is used instead of a number.
		if (VMASFallbackFlowController.getInstance(context).isFallbackFlowType()) {
			customerCareString = CUSTOMER_CARE;
		}
		else {
			UserCustomerType userCustomerType = getUserCustomerType(context);
			switch (userCustomerType) {
				case T_MOBILE:
					customerCareString = CUSTOMER_CARE_NUMBER_TMOBILE;
					break;
				case SPRINT_XP:
					customerCareString = CUSTOMER_CARE_NUMBER_SPRINT;
					break;
				default:
					customerCareString = CUSTOMER_CARE;
					break;
			}
		}

		return customerCareString;
	}

	public static String getSelfServicePortalNameString(@NonNull Context context) {
		UserCustomerType userCustomerType = getUserCustomerType(context);
		String selfServicePortalName;
		switch (userCustomerType) {
			case T_MOBILE:
				selfServicePortalName = context.getString(R.string.self_service_portal_name_t_mobile);
				break;
			default:
				selfServicePortalName = context.getString(R.string.self_service_portal_name_general);
				break;
		}
		return selfServicePortalName;
	}

	public static boolean shouldCustomerCareButtonFunction(@NonNull Context context) {
		boolean shouldCustomerCareButtonFunction;
		UserCustomerType userCustomerType = getUserCustomerType(context);

		switch (userCustomerType) {
			case T_MOBILE:
			case SPRINT_XP:
				shouldCustomerCareButtonFunction = true;
				break;
			default:
				shouldCustomerCareButtonFunction = false;
				break;
		}

		return shouldCustomerCareButtonFunction;
	}

	/**
     * Returns the device id. If the id is not yet generated generates it, stores it in the shared
     * preferences and returns it.
     *
     * @param context Context
     * @return The device Id String
     */
    @SuppressLint("HardwareIds")
    public static String getOrGenerateDeviceId(Context context) {
		String deviceId;
		final SharedPreferences preferences = context.getSharedPreferences(PREF_DEVICE_ID, Context.MODE_PRIVATE);
		deviceId = preferences.getString(PREF_DEVICE_ID, null);
		// The ID is generated once and cached in its own preferences file. It is tried from the
		// telephony device ID first, then ANDROID_ID, then 16 hex characters of a random UUID.
		// Later calls return the cached value unchanged.
		if (deviceId == null) {            
			//1. Get the device ID from the telephony manager
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = null;// preparing for next step  
			try {
				deviceId = telephonyManager.getDeviceId();  
			} catch (Exception e) {  
				// Do nothing, use fallback!
			}
			
			//2. Fall back to the ANDROID_ID
			if (deviceId == null) {
				deviceId = null; // preparing for next step
				try {
					deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);;
				}
				catch (Exception e) {
					// Do nothing, use fallback!
				}

			}
			// As a last resort, we use UUID to generate a unique number.
			if (deviceId == null) {
			    deviceId = null;
				try {
					// A UUID without dashes has 32 hex characters, and the first 16 are kept.
					deviceId = UUID.randomUUID().toString().replaceAll("-","").substring(0, 16);
				}
				catch (Exception e) {
				    // ignore
				}
			}

			// store the ID into preferences to keep it stable
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_DEVICE_ID, deviceId);
			editor.apply();
		}

		return deviceId;
    }
    
    private static void isSimSwitch(Context context,
									final ResultListener<Boolean> isSimSwitchResultListener) {
        String oldSerialNumber = getPreferences(context).getSimSerialNumber();
        String msisdn = getPreferences(context).getMsisdn();
        // When the stored MSISDN is the placeholder, the number last saved from the server serves
        // as the previous value.
        final String oldMsisdn = Utility.NULL_MSISDN.equals(msisdn) ? getPreferences(context).getSavedMsisdnFromServer() : msisdn;

        getSimSerialNumber(context, new ResultListener<String>() {
            @Override
            public void onResult(String newSerialNumber){
                getDeviceMsisdn(context, new ResultListener<String>() {
                    @Override
                    public void onResult(String msisdn) {
		Preferences prefs = getPreferences(context);
		if (!TextUtils.isEmpty(msisdn)) {
			// A leading "+" is stripped so that the value can be compared with the stored form,
			// which carries no "+".
			msisdn = msisdn.replace("+", "");
		}
		VVMLog.d("VVM", "checkSimSwitchInternal: oldSIM " + oldSerialNumber + ", newSIM " +
				newSerialNumber + ", oldMSISDN " + oldMsisdn + ", newMSISDN " + msisdn);

		// The SIM counts as ready whenever any serial other than the placeholder was read,
		// whatever the result of the switch check.
		prefs.setSimStateReady(!newSerialNumber.equals(NULL_SIM_SERIAL_NUMBER));
		// If either the old or the new serial is the placeholder, nothing can be compared, so the
		// result is "not switched". A missing SIM is therefore never reported as a swap.
		if (Utility.NULL_SIM_SERIAL_NUMBER.equals(newSerialNumber) ||
				Utility.NULL_SIM_SERIAL_NUMBER.equals(oldSerialNumber)) {
			// if there was no valid SIM
			isSimSwitchResultListener.onResult(false);
		} else if (!oldSerialNumber.equals(newSerialNumber)) {
			// if SIM is changed
			if (Utility.NULL_MSISDN.equals(msisdn)) {
				// if invalid we need to get the MSISDN asynchronously
				String simSerialNumberNeedingMsisdnCheck = prefs.getPrevMsisdnCheckSimSerialNumber();
				// An MSISDN check and activation start only once for each new SIM serial. Repeated
				// checks with the same unknown-number SIM just report the switch again.
				if (!newSerialNumber.equals(simSerialNumberNeedingMsisdnCheck)) {
					prefs.setMsisdnCheckNeeded(true);
					prefs.setPrevMsisdnCheckSimSerialNumber(newSerialNumber);
					VVMLog.d("VVM",
							"checkSimSwitch requesting MSISDN check");
					prefs.setSmsSource("new SIM with unknown MSISDN");

					MailService.actionActivateVVM(context);
				}
				isSimSwitchResultListener.onResult(true);
			} else if (!Utility.NULL_MSISDN.equals(oldMsisdn) && !oldMsisdn.equals(msisdn)) {
				// switched if a known MSISDN is different
				prefs.setMsisdnCheckNeeded(false);
				prefs.setPrevMsisdnCheckSimSerialNumber(NULL_SIM_SERIAL_NUMBER);
				isSimSwitchResultListener.onResult(true);
			} else {
				prefs.setMsisdnCheckNeeded(false);
				isSimSwitchResultListener.onResult(false);
			}
		} else {
			// the serial numbers are the same
			prefs.setSimSwitch(false);
			isSimSwitchResultListener.onResult(false);
		}
                    }
                    @Override
                    public void onException(Exception ex) {

                    }
                });
	        }
            @Override
            public void onException(Exception ex) {

            }
        });
    }

    /**
     * Check if the sim was switched and publish the Sim swap
     * broadcast if required.
     *
     * @param context
     */
    public static void checkSimSwitch(Context context,
									  final ResultListener<Boolean> checkSimSwitchResultListener) {

        isSimSwitch(context, new ResultListener<Boolean>() {
            @Override
            public void onResult(Boolean simSwitched) {
                Preferences pref = getPreferences(context);
		// The swap broadcast and notification dismissal happen only on the transition into the
		// switched state. The stored flag suppresses duplicates until a later check reports "not
		// switched".
		if (simSwitched && !pref.isSimSwitch()) {
		    pref.setSimSwitch(true);
			MailService.broadcastSimSwap(context);

		    // Handle any dismissable Message Notification.
		    VVMNotification.actionDismissMessageNotification(context);
		} else if (!simSwitched) {
			pref.setMsisdnCheckNeeded(false);
			pref.setPrevMsisdnCheckSimSerialNumber(NULL_SIM_SERIAL_NUMBER);
        }
                checkSimSwitchResultListener.onResult(simSwitched);
            }

            @Override
            public void onException(Exception ex) {

            }
        });
    }
    
    /**
     * Applies a set of styles consisting of span objects to a given string at places marked by
     * the given markers. All occurrences of a given marker will be replaced by the given set of
     * styles accordingly.
     * The goal is to provide dynamic styling. Markers will be removed at runtime so the user
     * will never see them.
     *
     * @param stringToStyle        A string to be rendered with styles.
     * @param stylesWithMarkerList A set map of styles onto markers. The key of the map is the marker
     *                             that indicates the markers/styles place in the given string. The
     *                             value is a Set of CharacterStyle that will be applied at the marker's
     *                             place.
     * @return A Spannable containing the styled string.
     */
    public static Spannable applyStyle(String stringToStyle,
            Map<String, Set<CharacterStyle>> stylesWithMarkerList) {
        Spannable styled = new SpannableString(stringToStyle);
        Iterator<String> markerIterator = stylesWithMarkerList.keySet().iterator();

        while (markerIterator.hasNext()) {
            String nextMarker = markerIterator.next();
            Set<CharacterStyle> currentStyleSet = stylesWithMarkerList.get(nextMarker);
            styled = applyStylesForMarker(styled, nextMarker, currentStyleSet);
        }
        return styled;
    }

    private static Spannable applyStylesForMarker(Spannable stringToStyle, String marker,
            Set<CharacterStyle> styleSet) {
        StringBuilder markerStringBuilder = new StringBuilder(stringToStyle.toString());
        if (markerStringBuilder.indexOf(marker) == -1) {
            VVMLog.w("VVM", "Can't applyStylesForMarker, marker=" + marker
                    + "  not found!");
            return stringToStyle;
        }

        int currentMarkerIndex;
        currentMarkerIndex = markerStringBuilder.toString().indexOf(marker);
        List<Integer> markerPositionList = new ArrayList<Integer>();
        // The while loop is responsible for removing all marker occurrences
        // from the string temporarily. All positions for a given marker will
        // be stored and styled after all markers are removed from the string.
        while (currentMarkerIndex != -1) {
            // Each occurrence of the marker is removed by deleting one character at its index. The
            // index where it started then becomes the start of the styled run.
            markerStringBuilder.deleteCharAt(currentMarkerIndex);
            // A marker at the very end of the string has no text after it to style. In that case
            // the scan stops and no position is recorded for it.
            if (currentMarkerIndex == markerStringBuilder.length()) {
                break;
            }
            markerPositionList.add(currentMarkerIndex);
            // The search resumes from the index just freed, because the characters after it have
            // shifted left by one.
            currentMarkerIndex = markerStringBuilder.indexOf(marker, currentMarkerIndex);
        }
        // Begin styling
        stringToStyle = new SpannableString(markerStringBuilder.toString());
        Iterator<Integer> markerPositionListIterator = markerPositionList.iterator();

        while (markerPositionListIterator.hasNext()) {
            int currentStylePositionStart = markerPositionListIterator.next();
            int currentStylePositionEnd;
            // A styled run extends from the marker position up to the next space, or to the end of
            // the string. For example "a *bold word" with marker "*" styles "bold" only.
            if (markerStringBuilder.indexOf(" ", currentStylePositionStart) == -1) {
                currentStylePositionEnd = markerStringBuilder.length();
            } else {
                currentStylePositionEnd =
                        markerStringBuilder.indexOf(" ", currentStylePositionStart);
            }
            Iterator<CharacterStyle> styleIterator = styleSet.iterator();
            while (styleIterator.hasNext()) {
                CharacterStyle nextCharStyle = styleIterator.next();
                // CharacterStyle.wrap gives each span its own wrapper object. This lets the same
                // style be applied at several positions, because one span object can only be
                // attached once.
                stringToStyle.setSpan(CharacterStyle.wrap(nextCharStyle), currentStylePositionStart,
                        currentStylePositionEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        return stringToStyle;
    }

    /**
     * Triggers a number of bootup tasks, checking master state and triggering account
     * creation if required.
     * @param context
     */
    public static void bootupTasks(final Context context) {
        final ResultListener<String> getMsisdnResultListener = new ResultListener<String>() {
            @Override
            public void onResult(String msisdn) {
				if (Utility.NULL_MSISDN.equals(msisdn)) {
					VVMLog.d("VVM_Analytics", "Utility.java: reportEvent empty MSISDN reported from SIM in bootupTasks");
					ExternalLogger.logEvent( "Empty MSISDN from SIM");
				}
                Utility.checkSimSwitch(context, new ResultListener<Boolean>() {
                    @Override
                    public void onResult(Boolean simSwitched) {
                        // Boot finishes only when no SIM swap was detected and VVM is enabled.
                        // After a swap, the swap broadcast path takes over instead.
                        if (!simSwitched && getPreferences(context).isVVMEnabled()) {
                            finishBoot(context);
                        }
                    }
                    @Override
                    public void onException(Exception ex){

                    }
                });
            }
            @Override
            public void onException(Exception ex){

            }
        };
        getSimSerialNumber(context, new ResultListener<String>() {
            @Override
            public void onResult(String serialNumber) {
                int simState;
                final Preferences pref = getPreferences(context);
                // Without a readable SIM serial the MSISDN and swap checks are skipped. Only the
                // SIM-state retry runs.
                if (!NULL_SIM_SERIAL_NUMBER.equals(serialNumber)) {
                    Utility.getMsisdn(context, getMsisdnResultListener);
                } else {
                    pref.setSimStateReady(false);
                    TelephonyManager mTelephonyMgr = ((TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE));

                    try {
                        simState = mTelephonyMgr.getSimState();
                    } catch (NullPointerException e) {
                        simState = TelephonyManager.SIM_STATE_UNKNOWN;
                        VVMLog.d(TAG, "We weren't able to get the SIM STATE: "
                                + e.getMessage(), e);
                    }

                    if (simState != TelephonyManager.SIM_STATE_ABSENT) {
                        // Check if we reached the max attempts to check the SIM.
                        final int simCheckCount = pref.getSimCheckCounter();
                        // Rescheduling stops after MAX_ATTEMPTS_TO_CHECK_SIM_SWAP (10) tries. With
                        // no SIM present (SIM_STATE_ABSENT) no retry is scheduled at all.
                        if (simCheckCount < MAX_ATTEMPTS_TO_CHECK_SIM_SWAP) {
                            MailService.actionRescheduleCheckSimSwap(context);
                            pref.setSimCheckCounter(simCheckCount + 1);
                        }
                    }
                }
            }
            @Override
            public void onException(Exception ex) {

            }
        });
    }

    /**
     * Call background tasks that must be performed when boot completes or
     * upon setting up a new account.
     * @param context
     */
    static void finishBoot(Context context) {
        final Preferences pref = getPreferences(context);
        pref.setSmsSource("device bootup complete");
        // Before MVVM is ready, only the migration status is checked. Activation and inbox sync
        // wait until then.
        if (!pref.isMVVMReady()) {
            VVMLog.d("VVM_FlowController", "Check existing user status after device boot.");
            MailService.actionCheckMigrationStatus(context.getApplicationContext(), true);
        } else {
            MailService.actionActivateVVM(context);
            MailService.actionSyncInbox(context, null);
        }
        Utility.forceManagePushToken(context);
    }
    
    public static void forceManagePushToken(Context context) {
        PermissionHandler permissionHandler = PermissionHandler.getInstance();

        // The push token is re-registered only while WRITE_SETTINGS is on. Otherwise this returns
        // without doing anything.
        if(!permissionHandler.isWriteSettingsOn()){
            return;
        }

        GcmRegistrationStateManager gcmRegistrationStateManager = new GcmRegistrationStateManager(context);
        String registrationID = gcmRegistrationStateManager.getRegistrationId();
        String msisdn = getPreferences(context).getMsisdn();

        Intent intent = new Intent();
        intent.putExtra("action", "register");
        intent.putExtra("token", registrationID);
        intent.putExtra("msisdn", msisdn);

        HandleRegistrationTokenService.enqueueWork(context, intent);
    }
    
    public static String getVersionNumber(Context context) {
        String result = null;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            VVMLog.d(TAG, "We weren't unable to get the Version Name from Package Manager: "
                    + e.getMessage(), e);
        }
        return result;
    }

    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            VVMLog.d(TAG, "We weren't unable to get the Version Code from Package Manager: "
                    + e.getMessage(), e);
        }
        return versionCode;
    }
    
    public static void launchMarketIntent(Context context, String appUrl) {
        Uri marketUri = Uri.parse("market://details?id=" + appUrl);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);

        context.startActivity(marketIntent);
    }

    public static void removeAccount(Context context) {
        removeAccount(context, true);
    }

    /**
     * Remove the current account, deleting its message store.
     */
    public static void removeAccount(Context context, boolean removeSit) {
        VVMLog.d("VVM", "removeAccount");
        Preferences pref = getPreferences(context);

        Account[] accounts = pref.getAccounts();

        if (accounts != null && accounts.length > 0) {
            // The local store is deleted and its cached instance dropped before the account entry.
            // If deletion fails the method returns early, so the account, preferences and SIT data
            // are all kept.
            try {
                LocalStore thisAccountStore = (LocalStore) Store.getInstance(accounts[0].getLocalStoreUri(),context,
                                null);
                //the caches are not useful, clear them
                thisAccountStore.delete();
                Store.removeInstance(accounts[0].getLocalStoreUri());
            } catch (MessagingException e) {
                VVMLog.d("VVM", "SIM Swap: Failed to remove the old account", e);
                return;
            }

            accounts[0].delete(pref);
        }
        pref.restore();

        if (removeSit) {
            // Also throw away any SIT preferences
            SITController sitController = new SITController(context, null);
            sitController.clearPreferences();
        }
    }

    /**
     * Get the default TUI password. This is the last 4 digits of MSISDN.
     * The listener is not called if the MSISDN is shorter than 4 characters.
     *
     * @param context
     * @param getDefaultTuiPassResultListener receives the default TUI password
     */
	public static void getDefaultTuiPass(Context context,
										 final ResultListener<String> getDefaultTuiPassResultListener) {
		Utility.getMsisdn(context, new ResultListener<String>() {
			@Override
			public void onResult(String msisdn) {
				// The listener receives the last four characters, for example "15551234567" gives
				// "4567". The placeholder MSISDN also passes this check.
				if(!TextUtils.isEmpty(msisdn)) {
					int lengthMsisdn = msisdn.length();
					if (lengthMsisdn >= 4) {
						getDefaultTuiPassResultListener.onResult(msisdn.substring(lengthMsisdn - 4));
					}
				}
			}
			@Override
			public void onException(Exception ex){

			}
		});
	}

	
	/**
	 * Copies the attachment to a temp folder below Downloads and forwards it
	 * once the media scanner has indexed it.
	 * Requires the WRITE_EXTERNAL_STORAGE permission; errors are reported
	 * to the given listener.
	 */
	public static void saveFileToMediaStore(final Context context,
											final String filename,
											final String attachmentUri,
											final String transcribedText,
											final String phoneNumber,
											final ResultListener<Void> saveFileToMediaStoreResultListener){

		PermissionManager.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, new ResultListener<Boolean>() {
			@Override
			public void onResult(Boolean isGranted) {
				// When the permission is denied, neither success nor an exception is reported to
				// the listener.
				if (isGranted) {
					try {
						doSave(context, filename, attachmentUri, transcribedText, phoneNumber);
					} catch (Exception e) {
						saveFileToMediaStoreResultListener.onException(e);
					}
				}
			}
			@Override
			public void onException(Exception ex) {
				saveFileToMediaStoreResultListener.onException(ex);
			}
		});
    }

	private static void doSave(Context context,
                               String filename,
                               String attachmentUri,
                               String transcribedText,
                               String phoneNumber) throws  Exception {

        InputStream in = null;
	    FileOutputStream f = null;
	    try {
	        File file = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .toString()
                            + FORWARD_TO_PATH);

	        // If the full path cannot be created in one step, it is built level by level, "VVM/"
	        // first and then "TEMP/". A failure at either level is reported with
	        // FORWARD_TO_SDCARD_NOT_MOUNT, which handleForwardToException matches by message.
	        if (!file.exists()) {
	            if (!file.mkdirs()) {
	                if (!new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    .toString() + "/VVM/")
                            .mkdir()) {
	                    throw new  IOException(FORWARD_TO_SDCARD_NOT_MOUNT);
	                }
	                file = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .toString()
                        + FORWARD_TO_PATH);
	                if (!file.mkdir()) {
	                    throw new IOException(FORWARD_TO_SDCARD_NOT_MOUNT);
	                }
	            }
	        } else {
	            // An existing temp folder is emptied first, so only the file being forwarded
	            // remains in it.
	            FileUtils.cleanDirectory(file);
	        }

	        File forward = new File(file, filename);
	        // The output file is created before attachmentUri is checked. A null URI therefore
	        // leaves an empty file behind.
	        f = new FileOutputStream(forward);
	        if (attachmentUri != null) {
                in = context.getContentResolver().openInputStream(Uri.parse(attachmentUri));
            } else {
                throw new IOException("attachmentUri null");
            }
            IOUtils.copy(in, f);
	        // Let the media scanner index the copied file; the forward intent is
	        // started once the scan has completed.
	        final MediaScannerNotifier mediaScannerCallBack = new MediaScannerNotifier(context,
                    forward.getAbsolutePath(), transcribedText, phoneNumber);
	        // Forwarding is asynchronous. The send intent starts from onScanCompleted, after this
	        // method has returned and closed the streams.
	        if (mediaScannerCallBack.mConn != null) {
	            VVMLog.d("VVM", "Connecting to MediaScannerConnection");
                mediaScannerCallBack.mConn.connect();
	        }
	    } finally {
	        if (f != null) {
                f.close();
            }
	        if (in != null) {
                in.close();
            }
	    }
	}

	public static class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConn;
		private String mFile;
		private String mPhoneNume;
		private String mTranscript;
		private Context mContext;

		public MediaScannerNotifier(final Context context, final String file,
				final String transcript, final String phoneNume) {
			mContext = context;
			mFile = file;
			mTranscript = transcript;
			mPhoneNume = phoneNume;
			mConn = new MediaScannerConnection(mContext, this);
		}

		@Override
		public void onMediaScannerConnected() {
			VVMLog.v("VVM", "MediaScannerConnection onMediaScannerConnected");
			mConn.scanFile(mFile, "audio/amr");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
		    try {
		    	VVMLog.v("VVM", "onScanCompleted: path = " + path + " uri = " + uri); 
		        final Intent intent = buildForwardToIntent(mContext, uri, mTranscript, mPhoneNume);
				mContext.startActivity(intent);
		    } catch (Exception e) {
		    	VVMLog.v("VVM", "!!!MediaScannerConnection exception: " + e);
		    } finally {
		        // The connection is always released and the context dropped after the one scan,
		        // whether or not the intent could be started.
		        mConn.disconnect();
		        mContext = null;
		    }
		}
	}
	
	private static Intent buildForwardToIntent(final Context context, final Uri uri,
			final String transcript, final String phoneNumber) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("audio/amr");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		
		final String forwardToPhone = new StringBuilder()
			.append(context.getString(R.string.forward_to_subject))
			.append(" ").append(phoneNumber).toString();
			
		intent.putExtra(Intent.EXTRA_SUBJECT, forwardToPhone);
		if (transcript != null) {
			// the transcript is passed both as EXTRA_TEXT and as sms_body
			intent.putExtra(Intent.EXTRA_TEXT, transcript);
			intent.putExtra("sms_body", transcript);
		}
		
		return intent;
	}
	
	public static void handleForwardToException(final Context context, final Exception e) {
	    String toastMsg = "";
        // The class is matched by exact name, so subclasses of FileNotFoundException fall through
        // to the other branches.
        if (e.getClass().getName().equalsIgnoreCase("java.io.FileNotFoundException")) {
        	toastMsg = context.getString(R.string.forward_to_cannot_be_forwarded);
        } else if (FORWARD_TO_SDCARD_NOT_MOUNT.equalsIgnoreCase(e.getMessage())) {
        	toastMsg = context.getString(R.string.forward_to_sd_card_not_mount);
        } else {
        	toastMsg =  context.getString(R.string.forward_to_failed);
        }
        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Return a string that can be passed to the sort order of a query for the
	 * list view. Unknown indexes fall back to sorting by date.
	 * 
	 * @param sortingPreferencesIndex Index of the selected sorting preference
	 * @return A String suitable as a sort order for a query.
	 */
	public static String getQuerySortOrder(final int sortingPreferencesIndex) {
		String inboxSortingBy = null;
		// Unknown indexes fall to the default branch, which sorts newest first.
		switch (VVMConstants.SortType.fromValue(sortingPreferencesIndex)) {
		case SORT_BY_DATE_IDX:
			inboxSortingBy = "DATE DESC";
			break;
		case SORT_BY_SENDER_IDX:
			inboxSortingBy = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, DATE DESC";
			break;
		case SORT_BY_SIZE_IDX:
			inboxSortingBy = "LENGTH DESC, DATE DESC";
			break;
		case SORT_BY_NEW_IDX:
			inboxSortingBy = "READ ASC, DATE DESC";
			break;
		default:
			inboxSortingBy = "DATE DESC";
		}
		return inboxSortingBy;
	}	

        /**
         * Return a string that can be passed to the sort order of a group query
         * list view. Unknown indexes fall back to sorting by latest unread.
         * 
         * @param sortingPreferencesIndex Index of the selected sorting preference
         * @return A String suitable as a sort order for a query.
         */
	public static String getGroupSortOrder(final int sortingPreferencesIndex) {
		String inboxSortingBy = null;
		switch (VVMConstants.SortType.fromValue(sortingPreferencesIndex)) {
		case SORT_BY_DATE_IDX:
			inboxSortingBy = "latestUnread DESC";
			break;
		case SORT_BY_SENDER_IDX:
			inboxSortingBy = "NO_NAME ASC, UPPER(SENDER_NAME) ASC, latestUnread DESC";
			break;
		case SORT_BY_SIZE_IDX:
			inboxSortingBy = "LENGTH DESC, latestUnread DESC";
			break;
		case SORT_BY_NEW_IDX:
			// Groups with unread messages sort first, then by most recent unread.
			inboxSortingBy = "(msgCount > 0)  DESC, latestUnread DESC";
			break;
		default:
			inboxSortingBy = "latestUnread DESC";
		}
		return inboxSortingBy;
	}	

	public static void disableStrictMode(){
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
	
    /**
     * Returns day of month suffix, such as "st", "nd", "rd" and "th". Take
     * into account special cases like 11, 12 and 13.
     * 
     * @param day day of the month.  
     * @return suffix as string.
     */
    public static String getDayOfMonthSuffix(final int day) {
    	// 11, 12 and 13 take "th" even though their last digits are 1, 2 and 3. For example 12
    	// gives "th" and 22 gives "nd".
    	if (day >= 11 && day <= 13) {
    		return "th";
    	}
    	
        switch (day % 10) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
        	return "th";
        }
    }

    /**
	 * Compare the package name from the carrier configuration
	 * with the actual application package name.
	 *
	 * @return True if both names match or the check does not apply, otherwise false
	 */
	public static boolean isPackageNamesCompatible(Context context) {
		boolean result = true;
		// no rule for package name if API < 23
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return result;
		}

		// for an API >= 23 only if we find the correct
		// configuration bundle we check the package name

		CarrierConfigManager configManager = (CarrierConfigManager) context.getSystemService(Context.CARRIER_CONFIG_SERVICE);
		if (null == configManager) {
			VVMLog.d(TAG, "Empty carrier config.");
			return result;
		}
		PersistableBundle configBundle = null;
		try {
			configBundle = configManager.getConfig();
		}
		catch (SecurityException e) {
			VVMLog.d(TAG, "We cannot read the configBundle because the READ_PHONE_STATE permission is missing", e);
		}
		if (null == configBundle) {
			VVMLog.d(TAG, "No carrier config service found.");
			return result;
		}

		String pkgConfig = getCarrierPackage(configBundle);
		String pkgInternal = context.getPackageName();
		result = setResultByPackageName(pkgConfig, pkgInternal);

		// The analytics event records the real comparison result before the brand setting can
		// override it.
		sendResultInFlurryEvent(pkgConfig, pkgInternal, result);

		BrandFeatures brandFeatures = BrandFeatures.getInstance();
		// With the package check disabled the method always returns true. The comparison and its
		// logging still run.
		if (!brandFeatures.isPackageCheckEnabled()) {
			//if check package is disabled we should ignore result and always return true
			result = true;
		}

		return result;
	}

	private static void sendResultInFlurryEvent(String configPkgName, String pkgName, boolean result) {
		Map<String, String> eventValues = new HashMap<>();
		eventValues.put("config", configPkgName);
		eventValues.put("package", pkgName);
		eventValues.put("result", String.valueOf(result));
		ExternalLogger.logEvent( "CarrierConfigCheck", eventValues);
		VVMLog.d("VVM_Analytics", "ExternalLogger: CarrierConfigCheck, config: " + configPkgName +
				", package: " + pkgName + " == " + result);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static String getCarrierPackage(PersistableBundle configBundle) {
		String pkgConfig = ConfigProviderManager.getInstance().getPackage(configBundle);
		return pkgConfig;
	}

	private static boolean setResultByPackageName(String pkgConfig, String pkgInternal) {
		// An empty configured package name counts as compatible.
		if (TextUtils.isEmpty(pkgConfig)) {
			// no configured package name, nothing to compare
			return true;
		}

		boolean result = pkgInternal.equals(pkgConfig);
		return result;
	}
	
	/**
	 * Verify if Google Play Services are available and in correct version.
	 * 
	 * @param activity Activity to be passed on this method
	 * @return An int of an error code or {@link ConnectionResult#SUCCESS} when the application can
	 * connect to Google Play Services.
	 */
	public static int checkIfGooglePlayServicesAreAvailable(Activity activity) {
		try {
			PackageInfo gmsPkgInfo = activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		    boolean enabledGmsPackage = gmsPkgInfo.applicationInfo.enabled;
		    if (!enabledGmsPackage) {
		    	VVMLog.d(TAG, "Google PlayServices are disabled");
				return ConnectionResult.SERVICE_DISABLED;
		    }
		}
		catch(PackageManager.NameNotFoundException e) {
			VVMLog.d(TAG, "Google PlayServices are uninstalled", e);
			return ConnectionResult.SERVICE_MISSING;
		}			

		// This is reached only when the Play Services package is installed and enabled. Version
		// and validity are left to GoogleApiAvailability.
		VVMLog.d(TAG, "Google PlayServices are out of date or invalid");
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
	}
	
	/**
	 * Show error dialog for Google Play Services based on error code.
	 * Cancelling the dialog finishes the activity's task.
	 * @param activity Activity that need to be passed.
	 * @param errorCode An error code returned from Google Play Services
	 */
	public static void showGooglePlayServiceDialog(final Activity activity, final int errorCode) {
		DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ActivityCompat.finishAffinity(activity);
			}
		};
		Dialog alertDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode,
				2404, listener);
		alertDialog.show();
	}
	
	public static Boolean getBooleanValueFromProfile(VVMServiceProfile profile, String attributeName) {
		if (profile == null || profile.attributes == null) {
			return null;
		}

		String[] value = ModelUtils.getAttributeValues(profile.attributes, attributeName);

		// Only the first attribute value is used. Any text other than "true", compared
		// case-insensitively, parses as false.
		if (value == null || value.length <= 0) {
			return null;
		}

		Boolean booleanValue = Boolean.parseBoolean(value[0]);
		return booleanValue;
	}

	public static void callVVMServiceProfile(final Context context, boolean isManual) {
		// The profile request runs on the shared AsyncTask executor. Toasts are shown only for
		// manual calls.
		if (getPreferences(context).isMVVMReady()) {
			// call API for profile
			AsyncTask.execute(() -> (new NMSAccountManager(context)).getVVMServiceProfileResponse(null));
			if(isManual) {
				Toast.makeText(context, "VVMServiceProfile was called.", Toast.LENGTH_LONG).show();
			}
		}
		else {
			if(isManual) {
				Toast.makeText(context, "VVMServiceProfile not called- user is not migrated to MVVM", Toast.LENGTH_LONG).show();
			}
		}
	}

	public static void showDisabledDialog(Activity mContext, String TAG){
		String message = mContext.getResources().getString(R.string.vvm_disabled_message);
		VVMDisabledDialogFactory dialogFactory = new VVMDisabledDialogFactory();
		Dialog dialog = dialogFactory.getDialog(mContext, message);
		// The dialog is shown at most once while the factory's visible flag is set. The else
		// branch also runs when a dialog exists but is already visible.
		if (dialog != null && !VVMDisabledDialogFactory.isDialogVisible()) {
			dialog.show();
			VVMDisabledDialogFactory.setDialogVisible(true);
		}
		else{
			VVMLog.d(TAG, "Error - VVMDisabledDialogFactory.getDialog returned null");
		}
	}

	public static BroadcastReceiver createVvmServiceProfileRetryReceiver(final Activity activity) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// A retry does nothing if the user disabled VVM. Otherwise the account is marked
				// inactive and saved before VVM is enabled again.
				if (getPreferences(activity).isVVMDisabledByUser()) {
					return;
				}
				Account account = Account.getDefaultAccount(activity.getApplicationContext());
				account.setActivated(false);
				account.save(getPreferences(activity));
				MailService.actionEnableVVM(activity, true);
			}
		};
	}
	public static BroadcastReceiver createVvmServiceProfileResponseCodeReceiver(final Activity activity){
		return  new  BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent){
				int responseCode = intent.getIntExtra(Utility.EXTRA_RESPONSE_CODE, 0);
				boolean vvmIsOn = intent.getBooleanExtra(Utility.EXTRA_IS_VVM_ON, false);
				// An error dialog is shown only when VVM is on and the response code is outside
				// 200..299. A missing code defaults to 0, which also counts as failure.
				if (vvmIsOn &&
						(responseCode < Utility.HTTP_OK_CODE_200 ||
						responseCode >= Utility.HTTP_MULTIPLE_CHOICES_CODE_300)) {
					VVMLog.d("BaseVVMServiceProfileRetryActivity", "Show DisabledDialog");
					showDisabledDialog(activity, activity.getLocalClassName());
				}
			}
		};
	}
	public static boolean isStorageOK(Context context){
		long usableSpace = context.getCacheDir().getUsableSpace();
		VVMLog.d("VVM", "usableSpace: " + usableSpace);
		// The threshold is 100,000,000 bytes of usable cache-directory space. Exactly that amount
		// fails.
		return usableSpace > 100000000; // 100MB
	}
	public static boolean isBluetoothHeadsetConnected() {
		 BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		 // This is false when there is no adapter or Bluetooth is off, without querying the
		 // profile.
		 boolean wasHeadsetConnected = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() &&
				 mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) ==
						 BluetoothHeadset.STATE_CONNECTED;
		 return  wasHeadsetConnected;
	}

	public static boolean apiLevelLowerThanJellyBean() {
		boolean lowerThan = com.valsaro.vvm.Build.getApiLevel() < Build.VERSION_CODES.JELLY_BEAN;
		VVMLog.v("VVM", "apiLevelLowerThanJellyBean " + lowerThan);
		return lowerThan;
	}

	public static Preferences getPreferences(Context context){
		return Preferences.getPreferences(context);
	}

	public static boolean isGidNotAvailableOrInWhitelist(Context context) {
		return isGidNotAvailableOrInWhitelist(context, null);
	}

	public static boolean isGidNotAvailableOrInWhitelist(Context context, String gid) {
		BrandInfo brandInfo = new BrandInfo("gardeza", BrandFeatures.getInstance().isGIDCheckEnabled());
		boolean isGidNotAvailableOrInWhitelist = GidUtility.checkGid(context, brandInfo, gid, VVM.isDebugBuild());
		return isGidNotAvailableOrInWhitelist;
	}

	public static boolean requestCallLogPermission(Activity activity) {
		// READ_CALL_LOG is requested at runtime on API 28 and above
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG}, 123);
			return true;
		}
		return  false;
	}

	public static void showExternalWebPageRedirectingDialog(Context context,
															ConfirmationDialogBuilder.OnClickListener onClickListener) {
		ConfirmationDialogBuilder confirmationDialog =
				new ConfirmationDialogBuilder(context).setMessage(context.getText(R.string
						.external_webpage_redirecting))
						.setPrimaryButton(context.getText(R.string.vvm_continue), onClickListener)
						.setSecondaryButtonText(context.getText(R.string.cancel));
		confirmationDialog.create().show();
	}

	public static void drawDebugKeyLines(View rootView) {
		if (!VVM.isDebugBuild()) {
			return;
		}
		// Keylines are drawn only in debug builds on API 18 and above, because View.getOverlay
		// requires API 18.
		if (android.os.Build.VERSION.SDK_INT < 18) {
			return;
		}
		//draw Debug Keylines
		try {
			DesignSpec dspec = new DesignSpec(rootView.getResources(), rootView)
					.setBaselineGridVisible(true)
					.setSpacingsColor(Color.argb(100, 0, 255, 255))
					.addKeyline(16 /* dp */, DesignSpec.From.LEFT)
					.addKeyline(72 /* dp */, DesignSpec.From.LEFT)
					.addKeyline(16 /* dp */, DesignSpec.From.RIGHT)
					.addSpacing(0 /* dp */, 16 /* dp */, DesignSpec.From.LEFT)
					.addSpacing(56 /* dp */, 16 /* dp */, DesignSpec.From.LEFT)
					.addSpacing(0 /* dp */, 16 /* dp */, DesignSpec.From.RIGHT);
			rootView.getOverlay().add(dspec);
		} catch (Exception ex) {
			// Do nothing
		}
	}

	public static void saveMsisdn(Context context, String msisdn) {
		// The same normalized value is saved as both the server MSISDN and the current MSISDN, so
		// both stay in step.
		String normalizedMsisdn = normalizeMsisdn(msisdn);
		Preferences.getPreferences(context).setMsisdnFromServer(normalizedMsisdn);
		Preferences.getPreferences(context).setMsisdn(normalizedMsisdn);
	}
	
	public static boolean isDIGITsCOS(int cosValue) {
		// This is true only for four-digit values 1000..9999. For example 999 and 10000 are false.
		if( cosValue > 999 && cosValue < 10000 ) {
			return true;
		}
		return false;
	}

}

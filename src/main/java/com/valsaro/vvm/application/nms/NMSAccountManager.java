/*
 * Runs Visual Voicemail account activation, deactivation and voicemail-to-email settings against
 * the NMS VVMServiceProfile, and hands off to the AccountManager superclass flow when the
 * MVVM-ready flag in Preferences is false or the server answers 202 or 404. activate() checks
 * connectivity and initializes the NMS service, then tryToStartMVVMActivation fetches the profile
 * and branches on mRequestType into handleResponse, handleResponseForActivation or
 * performVVMActivate, which end in doActivate. Most helpers read the shared response field without
 * null checks, so a profile fetch must come before them. Each fetch also stores COS, SMSDirectLink
 * and V2E_ON in Preferences, and a static RetryPolicy shared by all instances decides whether the
 * fetch runs. Results go out through the inherited onStatus callbacks and the latest activation
 * error name saved in Preferences.
 */
package com.valsaro.vvm.application.nms;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.AccountManager;
import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.Utility;
import com.valsaro.vvm.application.VVM;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.brands.BrandFeatures;
import com.valsaro.vvm.application.config.ConfigProviderManager;
import com.valsaro.vvm.application.connectivity.Connectivity;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.myaccount.RetryPolicy;
import com.valsaro.vvm.application.permissions.ResultListener;
import com.valsaro.vvm.application.preferences.DisabledHexCodeHandler;
import com.valsaro.vvm.application.preferences.HexErrorCodeGenerator;
import com.valsaro.vvm.application.preferences.VVMOnChangeMonitor;
import com.valsaro.vvm.application.service.MailService;
import com.valsaro.vvm.nms.model.ModelUtils;
import com.valsaro.vvm.nms.model.VVMServiceProfileResponse;
import com.valsaro.vvm.nms.model.json.Attribute;
import com.valsaro.vvm.nms.model.json.Attributes;
import com.valsaro.vvm.nms.rest.NMSService;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfile;
import com.valsaro.vvm.nms.rest.json.VVMServiceProfileWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Encapsulates management of Visual Voicemail accounts through the NMS VVMServiceProfile,
 * falling back to the legacy flow when the user is not on MVVM.
 */
public class NMSAccountManager extends AccountManager {
    private static final String TAG = NMSAccountManager.class.getSimpleName();
	/**
	 * Attribute names as the NMS profile carries them; the package-private ones can also be read
	 * by other classes in this package.
	 */
	static final String TOTAL_STORAGE_ATTRIBUTE = "TotalStorage";
    static final String OCCUPIED_STORAGE_ATTRIBUTE = "OccupiedStorage";
    static final String GREETINGS_OCCUPIED_MESSAGES = "OccupiedStorage";
    static final String VM_OCCUPIED_MESSAGES_ATTRIBUTE = "VMOccupiedMessages";
    static final String VM_MESSAGES_QUOTA_ATTRIBUTE = "VMMessagesQuota";
    static final String GREETINGS_QUOTA_ATTRIBUTE = "NormalGreetingQuota";
    static final String SMS_DIRECT_LINK_ATTRIBUTE = "SMSDirectLink";
    static final String VVM_ON_ATTRIBUTE = "VVMOn";
    /**
     * These private names are read only by helpers in this class, to parse responses or build
     * update requests.
     */
    private static final String MIGRATION_STATUS_ATTRIBUTE = "MigrationStatus";
    private static final String NUT_ATTRIBUTE = "NUT";
    private static final String IS_BLOCKED_ATTRIBUTE = "IsBlocked";
    private static final String V2E_ON_ATTRIBUTE = "V2E_ON";
    private static final String EMAIL_ADDRESS_ATTRIBUTE = "EmailAddress";
    public static final String CLEAR_ERROR_STATE = "com.valsaro.vvm.intent.CLEAR_ERROR_STATE";
    /**
     * Sent by handleRetryPolicy, together with RETRIEVE_VVM_SERVICE_PROFILE_FAILED, whenever a
     * fetched response code is not in the accepted set.
     */
    public static final String VVM_SERVICE_PROFILE_FAILURE_BROADCAST ="com.valsaro.vvm.application.VvmServiceProfileFailureBroadcast";

    public static final String RETRIEVE_VVM_SERVICE_PROFILE_FAILED = "com.valsaro.vvm.intent.RETRIEVE_VVM_SERVICE_PROFILE_FAILED";

    /**
     * Passed to the device config lookups in updateAccount for greeting length and TUI password
     * length bounds.
     */
    private static final int DEFAULT_GREETING_MAX_LENGTH = 180;
    private static final int DEFAULT_TUI_MAX_LENGTH = 9;
    private static final int DEFAULT_TUI_MIN_LENGTH = 4;

    /**
     * Most recent profile response. getUserMigrationStatus, tryToStartMVVMActivation and
     * getPendingEmails overwrite it, and updateVVMOnAttribute edits it in place. isResponseHttpOK,
     * getMigrationStatusValue, isNUT and similar helpers dereference it directly, so they may only
     * run after a non-null fetch.
     */
    protected VVMServiceProfileResponse response;

    /**
     * Kept alongside the inherited mAppContext; both serve as the key for Preferences lookups in
     * this class.
     */
    private Context mContext;
    // COS values for which the account is not activated.
    private static final List<Integer> INVALID_COS_VALUES = Collections.unmodifiableList(Arrays.asList(0, 130));
    /**
     * handleRetryPolicy reports DEFAULT_ERROR to the retry policy; NONE is not used in this class.
     */
    public enum ERROR_CODE {
        NONE,
        DEFAULT_ERROR
    }

    public NMSAccountManager(Context application) {
        super(application);
        mContext = application;
    }

    /**
     * Fetches only the MigrationStatus attribute. Returns true only when the code is 200, the
     * profile passes hasValidProfile and the migration status reads true. A null response records
     * a generic failure error name and returns false.
     */
    boolean getUserMigrationStatus() {
        response = getVVMServiceProfileResponse(MIGRATION_STATUS_ATTRIBUTE);
        if (response != null) {
            if (isResponseHttpOK() && hasValidProfile()){
                return getMigrationStatusValue();
            }
        } else {
            VVMLog.d(TAG, "Unable to call VVMServiceProfile");
            Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_GENERIC_FAILURE, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
        }
        return false;
    }

    @Override
    protected void activate() {
        // Steps run in this order: connectivity, MVVM-ready flag, NMS init, pending MSISDN check,
        // then the profile fetch. A failure at any step ends the attempt with either an error
        // status or the superclass flow.
        VVMLog.d("VVM_MVVM", "Start MVVM activation");
        Connectivity connectivity = Connectivity.getDefaultInternetConnectivity(mContext);
        if (connectivity.isReadyToSync()) {
            // When the MVVM-ready flag is false, FlowController gets an activation broadcast and
            // no NMS call is made here.
            if (!isMVVMReady()) {
                FlowController.sendPerformActivationBroadcast(mAppContext);
                return;
            }

            // A failed init is only logged; the isNMSServiceInitialized check below decides which
            // branch runs.
            try {
                NMSServiceFactory.initializeNMSService(mAppContext);
            } catch (MessagingException e) {
                VVMLog.e(TAG, "NSM Service couldn't be initialized: " + e.getMessage(), e);
            }

            if (NMSServiceFactory.isNMSServiceInitialized()) {
                VVMLog.d("VVM_MVVM", "NMS Service is intialized");

                // When a SIM swap is pending, the MSISDN is checked and ready status is reported
                // without fetching the profile.
                if (Preferences.getPreferences(mContext).isMsisdnCheckNeeded()) {
                    VVMLog.d("VVM_MVVM", "Detected SIM swap, performing MSISDN check");
                    performMsisdnCheck();
                    onStatusReady();
                    return;
                }
                tryToStartMVVMActivation();
            } else {
                VVMLog.d("VVM_MVVM", "Unable to initialize NMS Service, go to Fallback Flow");
                // The flag is cleared before the superclass activation so that later doActivate
                // and deactivate calls take the legacy paths.
                setIsMVVMReady(false);
                super.activate();
            }
        } else {
            VVMLog.d(TAG, "Connection is not ready");
            onStatusError();
            Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.ADD_VVM_HTTP_CONNECTION_ERROR, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
        }
    }

    @Override
    protected void deactivate() {
        // Only MVVM-ready accounts go through NMS; every other account is deactivated by the
        // superclass.
        if(isMVVMReady()) {
            VVMLog.d(TAG, "Start MVVM deactivation");
            Connectivity connectivity = Connectivity.getDefaultInternetConnectivity(mContext);
            if (connectivity.isReadyToSync()) {
                try {
                    NMSServiceFactory.initializeNMSService(mAppContext);
                } catch (MessagingException e) {
                    VVMLog.e(TAG, "NSM Service couldn't be initialized: " + e.getMessage(), e);
                }

                // The service must be initialized before doDeactivate, because doDeactivate calls
                // getNMSServiceInstance directly.
                if (NMSServiceFactory.isNMSServiceInitialized()) {
                    doDeactivate();
                } else {
                    reportStatusError();
                }
            } else {
                onStatusError();
                Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.ADD_VVM_HTTP_CONNECTION_ERROR, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
            }
        } else {
            super.deactivate();
        }
    }

    /**
     * Passes a null attribute to request the full profile. For a non-null response, a request type
     * other than Create, Activate or TurnOnOffTranscript causes no action.
     */
    void tryToStartMVVMActivation() {
        VVMLog.d("VVM_MVVM", "AccountRequestType: " + mRequestType);
        response = getVVMServiceProfileResponse(null);
        if (response != null) {
            if(mRequestType == AccountManager.AccountRequestType.Create) {
                handleResponse();
            } else if (mRequestType == AccountManager.AccountRequestType.Activate) {
                handleResponseForActivation();
            } else if(mRequestType == AccountManager.AccountRequestType.TurnOnOffTranscript) {
                performVVMActivate();
            }
        } else {  
            VVMLog.d("VVM_MVVM", "Unable to call VVMServiceProfile");
            Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_GENERIC_FAILURE, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
            notifyActivationError();
        }
    }

    /**
     * Checks in order: profile validity with HTTP 200, invalid COS, IsBlocked, MigrationStatus.
     * hasValidProfile runs first and may already store an error name, which later branches can
     * overwrite. Example: cosname "130" saved by saveCOSValue during this fetch is in
     * INVALID_COS_VALUES, so the user is marked not a subscriber before the block check runs.
     */
    private void handleResponse() {
        if (hasValidProfile() && isResponseHttpOK()) {
        	VVMLog.d("VVM_MVVM", "Response is OK, profile is valid");
            if (userHasInvalidCOS()) {
            	VVMLog.d("VVM_MVVM", "Invalid COS value, it will not activate");
                performNotSubscriber();
                return;
            }
            if (isUserBlocked()) {
                performUserBlock();
                VVMLog.d("VVM_MVVM", "Flag isBlocked is set to true, user was blocked");
            } else if (getMigrationStatusValue()) {
                // A false result means tryToUpdateVVMOn has already blocked the user, so
                // activation stops here.
                if (!tryToUpdateVVMOn()) {
                    return;
                }
                setIsMVVMReady(true);
                VVMLog.d("VVM_MVVM", "VvmServiceProfile has MigrationStatus flag set to true, activating on MVVM - MR");
                doActivate();
            } else {
                // MigrationStatus is false here. An account already flagged MVVM-ready gets an
                // activation error and is not sent to the legacy flow.
                if(isMVVMReady()) {
                    VVMLog.d(TAG, "MVVM is ready but server is refusing.");
                    Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_GENERIC_FAILURE, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
                    notifyActivationError();
                } else {
                    VVMLog.d("VVM_MVVM", "VvmServiceProfile has MigrationStatus flag set to false, go to Fallback Flow");
                    setIsMVVMReady(false);
                    super.activate();
                }
            }
        } else if (isUserNotMigratedByHTTPCode() || isUserNotExistsByHTTPCode()) {
            logResponseToFlurry();
            if(isMVVMReady()) {
                VVMLog.d(TAG, "MVVM is ready but server is refusing.");
                notifyActivationError();
            } else {
                setIsMVVMReady(false);
                super.activate();
            }
        } else {
            VVMLog.d(TAG, "Response is invalid, code: " + response.code);
            // The error name follows the code: 504 records a timeout, 500 a profile retrieval
            // failure, and any other code a generic failure.
            if(isHttpGatewayTimeout()) {
                Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_TIMEOUT, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
            } else if (isHttpServerError()){
                Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.RETRIEVE_VVM_SERVICE_PROFILE_FAILED, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
            } else {
                Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_GENERIC_FAILURE, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
            }
            notifyActivationError();
        }
    }

    private boolean isHttpGatewayTimeout() {
        return response.code == 504;
    }
    private boolean isHttpServerError() {
        return response.code == 500;
    }
    /**
     * Used for Activate requests. 202 or 404 clears the MVVM-ready, MSISDN-check and SIM-switch
     * flags before the legacy activation. Any other code, errors included, goes to
     * performVVMActivate, which checks profile validity itself.
     */
    private void handleResponseForActivation() {
        if (isUserNotMigratedByHTTPCode() || isUserNotExistsByHTTPCode()) {
            logResponseToFlurry();
            setIsMVVMReady(false);
            Preferences.getPreferences(mContext).setMsisdnCheckNeeded(false);
            Preferences.getPreferences(mContext).setSimSwitch(false);
            super.activate();
        } else {
            performVVMActivate();
        }
    }

    /**
     * Logs an event only for 202 or 404; other codes log nothing.
     */
    private void logResponseToFlurry() {
        if (isUserNotMigratedByHTTPCode()) {
            logToFlurry(BrandFeatures.getInstance().getFlurryPrefix()+ "user is not migrated");
        } else if (isUserNotExistsByHTTPCode()) {
            logToFlurry(BrandFeatures.getInstance().getFlurryPrefix()+ "user does not exists");
        }
    }

    /**
     * An empty list returns early, so previously stored VM2E addresses stay as they were.
     */
    private void setPendingEmails() {
        ArrayList<String> pendingEmails = getPendingEmails();
        if (pendingEmails.isEmpty()) {
            return;
        }
        Preferences.getPreferences(mAppContext).setVm2eAddresses(pendingEmails);
        VVMLog.d(TAG, "Pending emails: " +
                Preferences.getPreferences(mAppContext).getVm2eAddress1() +
                " " +
                Preferences.getPreferences(mAppContext).getVm2eAddress2());
    }

    /**
     * Refetches only the EmailAddress attribute, and only when the shared response or its profile
     * is null. That refetch replaces the shared response field. A missing attribute yields an
     * empty list.
     */
    private ArrayList<String> getPendingEmails() {
        ArrayList<String> pendingEmails = new ArrayList<String>();
        if (null == response || null == response.profile) {
            response = getVVMServiceProfileResponse(EMAIL_ADDRESS_ATTRIBUTE);
        }
        if (hasResponseAttributes()) {
            String[] emails = ModelUtils.getAttributeValues(response.profile.attributes, EMAIL_ADDRESS_ATTRIBUTE);
            if (emails != null) {
                pendingEmails.addAll(Arrays.asList(emails));
            }
        }
        return pendingEmails;
    }

    /**
     * Returns true when no update is needed or the remote update succeeds. On a failed or throwing
     * request it blocks the user, stores the disabled code and returns false, which makes
     * handleResponse stop before doActivate.
     */
    private boolean tryToUpdateVVMOn() {
        if (!shouldUpdateVVMOn()) {
            return true;
        }

        VVMLog.d(TAG, "User VVMOn flag is set to false, trying to enable this flag");

        try {
            if (updateRemoteProfileVVMOnFlag()) {
                // Marks VVMOn true in the cached profile as well. doActivate's Create path then
                // reads VVMOn as true and calls updateAccount directly, without a second remote
                // VVMOn update.
                updateVVMOnAttribute();
                VVMLog.d(TAG, "User VVMOn flag was successfully enabled");

                return true;
            } else {
                VVMLog.e(TAG, "Unable to set VVMOn flag, user will be blocked. Http request failed.");
                performUserBlock();
                DisabledHexCodeHandler.setDisabledCode(mContext, VVM.ErrorMessages.DISABLED_VVM_ON_FALSE);
                return false;
            }
        } catch (Exception e) {
            VVMLog.e(TAG, "Unable to set VVMOn flag, user will be blocked. Message " + e.getMessage(), e);
            performUserBlock();
            DisabledHexCodeHandler.setDisabledCode(mContext, VVM.ErrorMessages.DISABLED_VVM_ON_FALSE);
            return false;
        }
    }

    private boolean updateRemoteProfileVVMOnFlag() throws IOException {
        return updateVVMServiceProfileResponse(NMSRequestCreator.createVVMOnSettingProfileRequest(true));
    }

    /**
     * True only for Create requests whose profile has VVMOn false and where no MVVM-ready flag has
     * ever been stored. The Boolean is unboxed, so this depends on hasValidProfile having
     * confirmed that VVMOn is present.
     */
    private boolean shouldUpdateVVMOn() {
        return isCreateRequestType() && !getVVMOnFromResponse() && !hasMVVMMigratedFlag();
    }

    private boolean isCreateRequestType() {
        return mRequestType == AccountManager.AccountRequestType.Create;
    }

    /**
     * Returns null when the profile has no VVMOn value that parses as a boolean.
     */
    private Boolean getVVMOnFromResponse() {
        return Utility.getBooleanValueFromProfile(response.profile, VVM_ON_ATTRIBUTE);
    }

    /**
     * Tests whether the flag was ever stored, whatever its value.
     */
    private boolean hasMVVMMigratedFlag() {
        return Preferences.getPreferences(mContext).isMVVMReadyFlagExists();
    }

    /**
     * A missing IsBlocked attribute counts as not blocked.
     */
    private boolean isUserBlocked() {
        Boolean isBlocked = Utility.getBooleanValueFromProfile(response.profile, IS_BLOCKED_ATTRIBUTE);
        return isBlocked != null && isBlocked;
    }

    /**
     * Reads the COS stored by saveCOSValue; compares it with 0 and 130.
     */
    private boolean userHasInvalidCOS() {
        int cosValue = Preferences.getPreferences(mContext).getCOSValue();
        return INVALID_COS_VALUES.contains(cosValue);
    }

    /**
     * An invalid profile logs the failure and reports an error. Otherwise an MVVM-ready account is
     * checked for IsBlocked before doActivate, and any other account goes to the superclass
     * activation.
     */
    private void performVVMActivate() {
        if (!hasValidProfile()) {
            logActivationFailure();
            onStatusError();
            return;
        }

        if(isMVVMReady()) {
            if (isUserBlocked()) {
                performUserBlock();
                VVMLog.d("VVM_MVVM", "Flag isBlocked is set to true, user was blocked");
            } else {
                doActivate();
            }
        } else {
            super.activate();
        }
    }

    private void notifyActivationError() {
        logActivationFailure();
        onStatusError();
    }

    /**
     * Builds the analytics parameters from the shared response. Example: a null response gives
     * only "Is response null"=yes; a response with a null profile adds its code and error text;
     * otherwise the profile's string form is added.
     */
    private void logActivationFailure() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Is response null", response == null ? "yes" : "no");
        if (response != null) {
            parameters.put("Response code", response.code + "");
            parameters.put("Is response profile null", response.profile == null ? "yes" : "no");
            if (response.profile == null) {
                parameters.put("Response error", response.error);
            } else {
                parameters.put("Profile", response.profile.toString());
            }
        }
        final String name = BrandFeatures.getInstance().getFlurryPrefix()+ "activation failed";
        VVMLog.d("VVM_Analytics", "ExternalLogger: " + name + ": " + parameters);
        ExternalLogger.logEvent(name, parameters);
    }


    /**
     * Fetches the Visual Voicemail Service Profile from the NMS server, honouring the retry policy.
     * @return the response, or null if the request was skipped or failed
     */
    public VVMServiceProfileResponse getVVMServiceProfileResponse(String attribute) {
        // The retry policy is static, so every instance shares the same attempt count and timing.
        VVMLog.d(TAG, "getVVMServiceProfileResponse()");
        VVMServiceProfileResponse vvmServiceProfileResponse = null;
        try {
            // A missing or concluded policy is replaced by a fresh one and the NMS service is
            // reinitialized. An init MessagingException is caught below, which skips the request
            // and returns null.
            if (retryPolicy == null || retryPolicy.isConcluded()) {
                setRetryPolicy(new RetryPolicy(mContext));
                NMSServiceFactory.initializeNMSService(mContext);
                VVMLog.d("VVM_SYNC_STARTED", "Retrieving VVMServiceProfile");
            } else {
                // requestRetryNow only picks the log message; the gate is the check below.
                if (retryPolicy.requestRetryNow()) {
                    VVMLog.d("VVM_SYNC_STARTED", "Retrieving VVMServiceProfile - retry");
                } else {
                    VVMLog.d("VVM_SYNC_STARTED", "Retrieving VVMServiceProfile - between retries");
                }
            }
            
            // The request runs on a manual retry or while below the retry limit. The manual flag
            // is cleared first so that it lasts for a single request.
            if (retryPolicy.isManualRetry() || retryPolicy.isRetryBelowMaxLimit()) {
                retryPolicy.setManualRetry(false);
                vvmServiceProfileResponse = NMSServiceFactory.getNMSServiceInstance().getVVMServiceProfile(attribute);
                // Side effects run in this order for every non-null response, whatever its code:
                // save COS, update the retry policy, store SMSDirectLink, store V2E_ON.
                saveCOSValue(vvmServiceProfileResponse);
                handleRetryPolicy(vvmServiceProfileResponse);
                setSMSDirectLinkFromResponse(vvmServiceProfileResponse);
                setV2EOnFromResponse(vvmServiceProfileResponse);
            } else {
                VVMLog.d("RetryPolicy", "Retrieving VVMServiceProfile - skipped");
            }

        } catch (MessagingException e) {
            VVMLog.d(TAG, "NSM Service not initialized: " + e.getMessage(), e);
        } catch (Exception e) {
            VVMLog.d(TAG, "Failed to call NMS VVMServiceProfile: " + e.getMessage(), e);
        }
        if (vvmServiceProfileResponse != null && vvmServiceProfileResponse.profile != null) {
            VVMLog.d(TAG, "VVMServiceProfile: " + vvmServiceProfileResponse.profile.toString());
        } else {
            VVMLog.d(TAG, "VVMServiceProfile: null");
        }
        // Runs on every path, skipped or failed included; a null response is ignored inside
        // monitorVvmOnChange.
        monitorVvmOnChange(vvmServiceProfileResponse);
        return vvmServiceProfileResponse;
    }

    /**
     * Saves the COSValue in the Preferences.
     * If the COSName hasn't a valid Integer, then the value isn't updated in the Preferences.
     * If there isn't exactly one COSName value, the COSValue is not updated in the Preferences.
     *
     */
    private void saveCOSValue(VVMServiceProfileResponse vvmServiceProfileResponse) {
        if (vvmServiceProfileResponse != null && vvmServiceProfileResponse.profile != null) {
            if (vvmServiceProfileResponse.profile.attributes != null) {
                // The attribute name must equal "cosname" exactly. Example: ["3"] stores 3, ["x"]
                // logs a parse warning, and any other array length, zero included, is only logged.
                // Preferences are left unchanged in these failure cases.
                for (Attribute attribute : vvmServiceProfileResponse.profile.attributes.attribute) {
                    if (attribute.name.equals("cosname")) {
                        String[] valueStringArray = attribute.value;
                        if (valueStringArray.length == 1) {
                            try {
                                int valueInteger = Integer.parseInt(valueStringArray[0]);
                                Preferences.getPreferences(mAppContext).setCOSValue(valueInteger);
                                VVMLog.d(TAG, "Saving COSValue to preferences: "+valueInteger);
                            } catch (NumberFormatException e) {
                                VVMLog.w(TAG, "Could not parse COSValue to Integer. COSValue: "+valueStringArray[0]);
                            }
                        } else {
                            VVMLog.w(TAG, "More than one COSName attributes: "+valueStringArray.length);
                        }
                    }
                }
            }
        }
    }

    /**
     * The profile passed on may be null when the response has none.
     */
    private void monitorVvmOnChange(VVMServiceProfileResponse vvmServiceProfileResponse) {
        if (vvmServiceProfileResponse != null && mContext != null ) {
            VVMOnChangeMonitor.getInstance(mContext).handleVvmOnChange(vvmServiceProfileResponse.profile);
        }
    }

    /**
     * Accepted codes clear the shared policy, so the next fetch starts a fresh one. Any other
     * code, for example 500, reports DEFAULT_ERROR to the policy and sends both failure
     * broadcasts. A null response leaves the policy untouched.
     */
    private void handleRetryPolicy(VVMServiceProfileResponse vvmServiceProfileResponse) {
        if (vvmServiceProfileResponse != null) {
            if (codeIsAcceptable(vvmServiceProfileResponse.code)) {
                VVMLog.d(TAG, "VVMServiceProfileResponse should not be blocked by RetryPolicy, code: " + vvmServiceProfileResponse.code);
                cancelRetryPolicy();
            } else {
                VVMLog.d(TAG, "VVMServiceProfileResponse failure- handle using RetryPolicy, code: " + vvmServiceProfileResponse.code);
                retryPolicy.reportErrorStatus(ERROR_CODE.DEFAULT_ERROR);

                Intent intent = new Intent(VVM_SERVICE_PROFILE_FAILURE_BROADCAST);
                mContext.sendBroadcast(intent);

                Intent retrieveProfileFailed = new Intent(RETRIEVE_VVM_SERVICE_PROFILE_FAILED);
                mContext.sendBroadcast(retrieveProfileFailed);
            }
        }
    }

    /**
     * A null request returns false without a network call; otherwise the result comes straight
     * from the NMS update.
     */
    private boolean updateVVMServiceProfileResponse(VVMServiceProfileWrapper request) throws IOException {
        if(request == null) {
            return false;
        }
        return NMSServiceFactory.getNMSServiceInstance().updateVVMServiceProfile(request);
    }

    /**
     * Checks if profile is valid
     * @return true if response contains a profile with the mandatory VVMOn and NUT attributes
     */
    protected boolean hasValidProfile() {
        // The timeout check runs before the null-profile check, and each stores its own error
        // name. A 504 response is invalid even when it carries a profile.
        if (response != null && !checkForTimeoutResponse()
                && !checkForNullProfileResponse()) {
            // A present attribute means one that parses as a boolean; a false value still counts.
            // A missing VVMOn or NUT stores the missing-status error name through
            // handleInvalidProfile.
            boolean isValidProfile = checkAttribute(response, VVM_ON_ATTRIBUTE) && checkAttribute(response, NUT_ATTRIBUTE);
            handleInvalidProfile(isValidProfile);

            return isValidProfile;
        } else {
            return false;
        }
    }

    private boolean checkForNullProfileResponse() {
        if (response.profile == null) {
            VVMLog.d(TAG, "VVMServiceProfile response is null");
            Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_GENERIC_FAILURE, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
            return true;
        }
        return false;
    }

    private boolean checkForTimeoutResponse() {
        if(isHttpGatewayTimeout()) {
            VVMLog.d(TAG, "VVMServiceProfile response timeout");
            Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.SMS_TIMEOUT, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
            return true;
        }
        return false;
    }

    private void handleInvalidProfile(boolean isValidProfile) {
        if (!isValidProfile) {
            VVMLog.d(TAG, "VVMServiceProfile has no mandatory attributes (VVMOn and NUT)");
            Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_SMS_MISSING_STATUS, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
        }
    }

    /**
     * An empty attribute name returns false. Otherwise the attribute counts as present when
     * Utility returns a non-null Boolean, whether that value is true or false.
     */
    protected boolean checkAttribute(VVMServiceProfileResponse vvmServiceProfileResponse, String attribute) {
        if(TextUtils.isEmpty(attribute)) {
            return false;
        }
        Boolean attributeValue = Utility.getBooleanValueFromProfile(vvmServiceProfileResponse.profile, attribute);
        if (attributeValue == null) {
            VVMLog.d(TAG, "VVMServiceProfile mandatory " + attribute + " attribute does not exists");
            return false;
        } else {
            return true;
        }
    }

    private boolean getMigrationStatusValue() {
        return getBooleanMigrationStatusValueFromProfile(response.profile);
    }

    private boolean isMVVMReady() {
        return Preferences.getPreferences(mAppContext).isMVVMReady();
    }

    private void setIsMVVMReady(boolean isMVVMReady) {
        Preferences.getPreferences(mAppContext).setIsMVVMReady(isMVVMReady);
    }

    private boolean isResponseHttpOK() {
        return response.code == 200;
    }

    protected boolean isUserNotMigratedByHTTPCode() {
        return response.code == 202;
    }

    protected boolean isUserNotExistsByHTTPCode() {
        return response.code == 404;
    }

    /**
     * Rules: no attributes gives false. A missing MigrationStatus gives true. An empty array, an
     * empty first value or "None" in any case also gives true. Anything else goes through
     * Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
     */
    private boolean getBooleanMigrationStatusValueFromProfile(VVMServiceProfile vvmServiceProfile) {
        if(vvmServiceProfile.attributes == null) {
            return false;
        }

        String[] attributes = ModelUtils.getAttributeValues(vvmServiceProfile.attributes, MIGRATION_STATUS_ATTRIBUTE);
        if(attributes == null) {
            return true;
        }

        return (attributes.length != 0 && !"".equals(attributes[0]) && !"None".equalsIgnoreCase(attributes[0])) ? Boolean.parseBoolean(attributes[0]) : true;
    }

    /**
     * Requires the shared response to have a profile; a missing NUT counts as false.
     */
    public boolean isNUT() {
        Boolean isNUTAttributeValue = Utility.getBooleanValueFromProfile(response.profile, NUT_ATTRIBUTE);
        return isNUTAttributeValue != null && isNUTAttributeValue;
    }

    /**
     * Only an explicit VVMOn false deactivates and saves the account and stores the disabled code;
     * a missing value leaves the account unchanged.
     */
    private void checkVVMOnAndDeactivate() {
        Boolean attributeValue = Utility.getBooleanValueFromProfile(response.profile, VVM_ON_ATTRIBUTE);
        if (attributeValue != null && !attributeValue) {
            Account myAccount = getAccount();
            myAccount.setActivated(false);
            myAccount.save(Preferences.getPreferences(mAppContext));
            VVMLog.d("VVM_MVVM", "VVMOn is set to false, disable VVM");
            logToFlurry(BrandFeatures.getInstance().getFlurryPrefix()+ "VVMOn is set to false");
            DisabledHexCodeHandler.setDisabledCode(mContext, VVM.ErrorMessages.DISABLED_VVM_ON_FALSE);
        }
    }

    /**
     * Saves the account as not activated with provision status B, stores the blocked error name
     * and reports blocked status.
     */
    private void performUserBlock() {
        Account myAccount = getAccount();
        myAccount.setActivated(false);
        myAccount.setProvisionStatus(Account.ProvisionStatus.B);
        myAccount.save(Preferences.getPreferences(mAppContext));
        Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_SMS_BLOCKED, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
        onStatusBlocked();
        logToFlurry(BrandFeatures.getInstance().getFlurryPrefix() + "user is blocked");
    }

    /**
     * Same account changes as performUserBlock, with the invalid-COS error name, and this also
     * stores the disabled code.
     */
    private void performNotSubscriber() {
        Account myAccount = getAccount();
        myAccount.setActivated(false);
        myAccount.setProvisionStatus(Account.ProvisionStatus.B);
        myAccount.save(Preferences.getPreferences(mAppContext));
        Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.DISABLED_INVALID_COSVALUE_NO_SUBSCRIBER, HexErrorCodeGenerator.getServerTypeForErrorGroup(mAppContext));
        onStatusBlocked();
        logToFlurry(BrandFeatures.getInstance().getFlurryPrefix() + "user with invalid COS");
        DisabledHexCodeHandler.setDisabledCode(mContext, VVM.ErrorMessages.DISABLED_INVALID_COSVALUE_NO_SUBSCRIBER);
    }

    /**
     * Activates the account on MVVM according to the current request type,
     * or handles the incompatible package names case.
     */
    @Override
    protected void doActivate() {
        // Without the MVVM-ready flag, activation goes back through FlowController.
        if (!isMVVMReady()) {
            FlowController.sendPerformActivationBroadcast(mAppContext);
        } else if (Utility.isPackageNamesCompatible(mAppContext)) {
            VVMLog.d("VVM_MVVM", getClass().getSimpleName() + ": KEY_CARRIER_VVM is compatible");

            Preferences preferences = Preferences.getPreferences(mAppContext);
            Account account = getAccount();
            // A status check runs for Activate on an existing activated account, or for any
            // request type while an MSISDN check is pending.
            if ((mRequestType == AccountManager.AccountRequestType.Activate && Account.isAccountExistsAndActivated(account)) || preferences.isMsisdnCheckNeeded()) {
                if (hasValidProfile()) {
                    // Reads the same pending flag again to decide whether the MSISDN check runs
                    // before the status check.
                    if (Preferences.getPreferences(mContext).isMsisdnCheckNeeded()) {
                        performMsisdnCheck();
                    }
                    requestUserStatusCheck();
                    notifyOnStatus();
                } else {
                    reportStatusError();
                }
            } else if (mRequestType == AccountManager.AccountRequestType.Activate){
                invokeVVMOn();
                setPendingEmails();
            } else if (mRequestType == AccountManager.AccountRequestType.Create) {
                // Create skips the remote VVMOn update when the COS is a DIGITs COS or the cached
                // profile already has VVMOn true. The latter includes a value set by
                // tryToUpdateVVMOn.
                if (Utility.isDIGITsCOS(Preferences.getPreferences(mContext).getCOSValue()) || getVVMOnFromResponse()){
                    updateAccount(account);
                    updatePreferencesAndFinalize();
                } else {
                    invokeVVMOn();
                }
                setPendingEmails();
            } else if(mRequestType == AccountManager.AccountRequestType.TurnOnOffTranscript) {
                invokeSMSDirectLink();
            }
        } else {
            performLegacyCarrierIncompatible();
        }
    }

    /**
     * Compares the locally stored MSISDN with the one the server reported. When the stored value
     * equals the fixed marker string, the normalized server MSISDN replaces it, and the comparison
     * then matches only if normalization leaves that value unchanged.
     */
    private void performMsisdnCheck() {
        final String currentMsisdn = Preferences.getPreferences(mContext).getSavedMsisdnFromServer();
        String oldMsisdn = Preferences.getPreferences(mContext).getMsisdn();
        if ("ZZZZ_TMO_INVALID_MSISDN_AAAA".equals(oldMsisdn)) {
            oldMsisdn = Utility.normalizeMsisdn(Preferences.getPreferences(mContext).getSavedMsisdnFromServer());
            VVMLog.d("VVM", "MSISDN check, old msisdn (from server): " + oldMsisdn);
        } else {
            VVMLog.d("VVM", "MSISDN check, old msisdn: " + oldMsisdn);
        }
        if (!oldMsisdn.equals(currentMsisdn)) {
            VVMLog.d("VVM", "SIM swap detected based on server reported MSISDN, old msisdn: " + oldMsisdn + ", server msisdn: " + currentMsisdn);
            // On a mismatch, MailService gets status 10 and both SIM-swap flags stay set.
            MailService.actionOnSmsStatusReceived(mContext, 10);
        } else {
            // On a match, both flags are cleared, so the next activate() call does not repeat this
            // check.
            Preferences.getPreferences(mContext).setMsisdnCheckNeeded(false);
            Preferences.getPreferences(mContext).setSimSwitch(false);
        }
    }

    /**
     * The remote VVMOn update comes first. Only after it succeeds are the cached attribute, the
     * account and the preferences updated; a false result or an exception reports an error.
     */
    private void invokeVVMOn() {
        Account account = getAccount();
        final VVMServiceProfileWrapper updateVVMServiceProfileRequest = NMSRequestCreator.createVVMOnSettingProfileRequest(true);
        try {
            if (updateVVMServiceProfileResponse(updateVVMServiceProfileRequest)) {
                updateVVMOnAttribute();
                updateAccount(account);
                updatePreferencesAndFinalize();
            } else {
                reportStatusError();
            }

        } catch (Exception e) {
            VVMLog.e(TAG, "Failed to call NMS updateVVMServiceProfile, message " + e.getMessage(), e);
            reportStatusError();
        }
    }

    /**
     * Requests the opposite of the stored transcript-as-SMS setting. Example: stored true sends
     * false, and only a successful update stores false locally.
     */
    private void invokeSMSDirectLink() {
        boolean isTranscriptAsSms = !Preferences.getPreferences(mContext).getTranscriptAsSms();
        final VVMServiceProfileWrapper updateVVMServiceProfileRequest = NMSRequestCreator.createSMSDirectLinkProfileRequest(isTranscriptAsSms);
        try {
            if (updateVVMServiceProfileResponse(updateVVMServiceProfileRequest)) {
                Preferences.getPreferences(mContext).setTranscriptAsSms(isTranscriptAsSms);
                onStatusReady();
            } else {
                reportStatusError();
            }
        } catch (Exception e) {
            VVMLog.e(TAG, "Failed to call NMS updateVVMServiceProfile, message " + e.getMessage(), e);
            reportStatusError();
        }
    }

    @Override
    protected void doDeactivate() {
        // The MVVM path turns VVMOn off remotely, then saves the account as not activated, cancels
        // any scheduled activation retry and reports provisioned status.
        if(!isMVVMReady()) {
            super.doDeactivate();
        } else {
            Account account = Account.getDefaultAccount(mAppContext);
            // When there is no default account, no request is sent and no status callback is made.
            if (account != null) {
                final VVMServiceProfileWrapper updateVVMServiceProfileRequest = NMSRequestCreator.createVVMOnSettingProfileRequest(false);
                try {
                    if (NMSServiceFactory.getNMSServiceInstance().updateVVMServiceProfile(updateVVMServiceProfileRequest)) {
                        account.setActivated(false);
                        account.save(Preferences.getPreferences(mAppContext));
                        cancelScheduleActivationRetry();
                        onStatusProvisioned();
                    } else {
                        reportStatusError();
                    }
                } catch (Exception e) {
                    VVMLog.e(TAG, "Failed to call NMS updateVVMServiceProfile, message " + e.getMessage(), e);
                    reportStatusError();
                }
            }
        }
    }

    private void reportStatusError() {
        VVMLog.d(TAG, "Failed to call NMS updateVVMServiceProfile");
        onStatusError();
    }

    /**
     * Returns a new, unsaved Account when none exists; callers that change it also save it.
     */
    private Account getAccount() {
        Account account = Account.getDefaultAccount(mContext);
        if(account == null) {
            account = new Account();
        }
        return account;
    }

    /**
     * Stores the package-names-incompatible error name. An activated account under Activate is
     * disabled. Any other case marks the request complete, reports the incompatibility, with true
     * only for Activate, and resets the request type.
     */
    private void performLegacyCarrierIncompatible() {
        Account account = getAccount();
        Preferences.getPreferences(mAppContext).setLatestActivationErrorName(VVM.ErrorMessages.PROCESS_PACKAGENAMES_INCOMPATIBLE, "Generic");
        VVMLog.d("VVM", getClass().getSimpleName() + ": KEY_CARRIER_VVM is not compatible");
        if (mRequestType == AccountManager.AccountRequestType.Activate) { 
            if (account.isActivated()) { // package names incompatible, user activated
                Preferences.getPreferences(mAppContext).setSmsSource("Package Names Incompatible");
                doDisableVVM();
            } else { // package names incompatible, user not activated
                mIsLastAccountRequestCompleted = true;
                onPackageNameIncopatible(true);
                onResetAccountRequestType();
            }
        } else {
            mIsLastAccountRequestCompleted = true;
            onPackageNameIncopatible(false);
            onResetAccountRequestType();
        }
    }

    private void updateAccount(Account account) {
        if (account.getUuid() == null)
            account.setUuid(UUID.randomUUID().toString());
        if (account.getLocalStoreUri() == null) {
            String urilocal = "local://localhost" + mContext.getDatabasePath(account.getUuid() + ".db");
            account.setLocalStoreUri(urilocal);
        }

        account.setProvisionStatus(getProvisionStatus());
        account.setDeletePolicy(2);
        account.setGreetingLen(ConfigProviderManager.getDeviceConfig().greetingsMaxLength(DEFAULT_GREETING_MAX_LENGTH));
        account.setTUIPassMaxLen(ConfigProviderManager.getDeviceConfig().tuiPasswordMaxLength(DEFAULT_TUI_MAX_LENGTH));
        account.setTUIPassMinLen(ConfigProviderManager.getDeviceConfig().tuiPasswordMinLength(DEFAULT_TUI_MIN_LENGTH));
        account.setActivated(true);

        account.save(Preferences.getPreferences(mContext));
        logToFlurry(BrandFeatures.getInstance().getFlurryPrefix() + "activation successful");
    }

    /**
     * Changes only the cached profile, not the server; without attributes it does nothing.
     */
    private void updateVVMOnAttribute() {
        if(!hasResponseAttributes()) return;
        String[] attributeValue = {"true"};
        ModelUtils.updateAttribute(response.profile.attributes, VVM_ON_ATTRIBUTE, attributeValue);
    }

    private Account.ProvisionStatus getProvisionStatus() {
        return isNUT() ? Account.ProvisionStatus.N : Account.ProvisionStatus.R;
    }

    /**
     * Stores SMSDirectLink from the cached profile, then the SIM serial, then the MSISDN, through
     * nested listeners. notifyOnStatus runs only inside the MSISDN result.
     */
    private void updatePreferencesAndFinalize() {
        setSMSDirectLinkFromResponse(response);
        Utility.getSimSerialNumber(mContext, new ResultListener<String>() {
            @Override
            public void onResult(String simSerialNumber) {
                Preferences.getPreferences(mContext).setSimSerialNumber(simSerialNumber);
                Preferences.getPreferences(mContext).setPrevMsisdnCheckSimSerialNumber("ZZZZ_TMO_INVALID_SIM_SERIAL_NUMBER_AAAA");
                Utility.getMsisdn(mContext, new ResultListener<String>() {
                    @Override
                    public void onResult(String msisdn) {
                        Preferences.getPreferences(mContext).setMsisdn(msisdn);
                        notifyOnStatus();
                    }

                    @Override
                    public void onException(Exception e) {

                    }
                });
            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    /**
     * The parameter hides the field, so any response can be applied. A missing value leaves the
     * stored preference unchanged.
     */
    private void setSMSDirectLinkFromResponse(VVMServiceProfileResponse response) {
        if (hasResponseAttributes(response)) {
            Boolean attributeValue = Utility.getBooleanValueFromProfile(response.profile, SMS_DIRECT_LINK_ATTRIBUTE);
            if (attributeValue != null) {
                VVMLog.d(TAG, "Saving SMSDirectLink to preferences: "+attributeValue);
                Preferences.getPreferences(mContext).setTranscriptAsSms(attributeValue);
            } else {
                VVMLog.d(TAG, "SMSDirectLinkValue is NULL");
            }
        }
    }

    /**
     * Same rules as setSMSDirectLinkFromResponse, applied to V2E_ON through updateVM2EEnabled.
     */
    private void setV2EOnFromResponse(VVMServiceProfileResponse response) {
        if (hasResponseAttributes(response)) {
            Boolean attributeValue = Utility.getBooleanValueFromProfile(response.profile, V2E_ON_ATTRIBUTE);
            if (attributeValue != null) {
                VVMLog.d(TAG, "Saving V2E_ON to preferences: "+attributeValue);
                updateVM2EEnabled(attributeValue);
            } else {
                VVMLog.d(TAG, "V2eOnValue is NULL");
            }
        }
    }

    private boolean hasResponseAttributes() {
        return hasResponseAttributes(response);
    }

    /**
     * Null-safe check of response, profile and attributes, in that order.
     */
    private boolean hasResponseAttributes(VVMServiceProfileResponse response) {
        return response != null && response.profile != null && response.profile.attributes != null;
    }

    /**
     * The VVMOn check runs first and may deactivate the account; a status callback still follows,
     * new for NUT and ready otherwise, and then the SMS response timeout is cancelled.
     */
    private void notifyOnStatus() {
        checkVVMOnAndDeactivate();
        if(isNUT()) {
            onStatusNew();
        } else {
            onStatusReady();
        }
        cancelScheduleSmsResponseTimeout();
    }

    /**
     * Makes two sequential server calls: the email addresses, then V2E_ON only if the first
     * succeeded. Local V2E state and addresses change only when both succeed. Example: with no
     * connectivity, nothing is sent and the final callback reports false.
     */
    @Override
    public boolean putVM2EmailStatus(boolean isV2EOn, ArrayList<String> emails) {
        VVMLog.d(TAG, "putVM2EmailStatus");
        boolean isSuccessful = false;
        if (!VVM.VM2E_SUBSCRIPTION_ENABLED) {
            VVMLog.d(TAG, "Rejected! VM2E subscription is disabled!");
            return isSuccessful;
        }

        Connectivity connectivity = Connectivity.getDefaultInternetConnectivity(mContext);
        if (connectivity.isReadyToSync()) {
            try {
                NMSServiceFactory.initializeNMSService(mAppContext);
            } catch (MessagingException e) {
                VVMLog.e(TAG, "NSM Service couldn't be initialized: " + e.getMessage(), e);
            }

            if (NMSServiceFactory.isNMSServiceInitialized()) {
                NMSService nmsService = NMSServiceFactory.getNMSServiceInstance();
                try {
                    isSuccessful = nmsService.updateVVMEmailAddress(createVVMEmailChangeRequest(emails));
                    VVMLog.d(TAG, "Emails were updated in the backend: "+isSuccessful );
                } catch (final Exception e) {
                    VVMLog.e(TAG, "Failed to put VM2Email status: " + e.getMessage(), e);
                    onPutVM2EmailStatusCompleted(false, null);
                }
                try {
                    if(isSuccessful) {
                        isSuccessful = nmsService.updateVVMServiceProfile(createTurnOnOffVVMV2EChangeRequest(isV2EOn));
                    }

                } catch (final Exception e)  {
                    VVMLog.e(TAG, "Failed to Turn " + isV2EOn + " V2E: " + e.getMessage(), e);
                    isSuccessful = false;
                    onPutVM2EmailStatusCompleted(true, null);
                }
            }
            if(isSuccessful) {
                updateVM2EEnabled(isV2EOn);
                updateVM2EAddresses(emails);
                onVM2EmailStatusUpdated();
            } else {
                VVMLog.e(TAG, "Failed to put VM2Email status: Response not successful: NMS server error");
            }
        }

        onPutVM2EmailStatusCompleted(isSuccessful, null);

        return isSuccessful;
    }

    @NonNull
    private VVMServiceProfileWrapper createVVMEmailChangeRequest(List<String> allEmails) {
        // A null list becomes an empty EmailAddress value array.
        allEmails = allEmails != null ? allEmails : new ArrayList<String>();
        final VVMServiceProfileWrapper request = new VVMServiceProfileWrapper();
        request.vvmserviceProfile = new VVMServiceProfile();
        request.vvmserviceProfile.attributes = new Attributes();
        request.vvmserviceProfile.attributes.attribute = ModelUtils.createAttributes(MapBuilder.of(EMAIL_ADDRESS_ATTRIBUTE, allEmails.toArray()).immutable());
        return request;
    }

    @NonNull
    private VVMServiceProfileWrapper createTurnOnOffVVMV2EChangeRequest(boolean isV2EEnabled) {
        // V2E_ON is sent as a single boolean value.
        List<Boolean> emailStatus = new ArrayList<Boolean>();
        emailStatus.add(isV2EEnabled);
        final VVMServiceProfileWrapper request = new VVMServiceProfileWrapper();
        request.vvmserviceProfile = new VVMServiceProfile();
        request.vvmserviceProfile.attributes = new Attributes();
        request.vvmserviceProfile.attributes.attribute = ModelUtils.createAttributes(MapBuilder.of(V2E_ON_ATTRIBUTE, emailStatus.toArray()).immutable());
        return request;
    }

    @Override
    public void requestGetVM2EmailStatus(boolean isRetry) {
        VVMLog.d(TAG, "requestGetVM2EmailStatus: isRetry: "+ isRetry);
        if (!VVM.VM2E_SUBSCRIPTION_ENABLED) {
            VVMLog.d(TAG, "Rejected! VM2E subscription is disabled!");
            return;
        }

        Connectivity connectivity = Connectivity.getDefaultInternetConnectivity(mContext);
        if (connectivity.isReadyToSync()) {
            try {
                NMSServiceFactory.initializeNMSService(mAppContext);
            } catch (MessagingException e) {
                VVMLog.e(TAG, "NSM Service couldn't be initialized: " + e.getMessage(), e);
            }

            if (NMSServiceFactory.isNMSServiceInitialized()) {
                NMSService nmsService = NMSServiceFactory.getNMSServiceInstance();
                try {
                    VVMServiceProfileResponse response = nmsService.getVVMServiceProfile(V2E_ON_ATTRIBUTE);
                    setV2EOnFromResponse(response);
                    setSMSDirectLinkFromResponse(response);
                } catch (Exception e) {
                    VVMLog.e(TAG, "Failed to get V2E_On Status: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Static, so all instances share one policy; null means none is in progress.
     */
    public static RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    private static void setRetryPolicy(RetryPolicy retryPolicy) {
        NMSAccountManager.retryPolicy = retryPolicy;
    }

    private static RetryPolicy retryPolicy = null;

    /**
     * Clears the shared policy, so the next getVVMServiceProfileResponse call starts a new one.
     */
    public static void cancelRetryPolicy() {
        setRetryPolicy(null);
    }

    /**
     * Writes the event title to the debug log and to ExternalLogger.
     */
    private void logToFlurry(String eventTitle) {
        VVMLog.d("VVM_Analytics", "ExternalLogger: " + eventTitle);
        ExternalLogger.logEvent(eventTitle);
    }

    /**
     * These codes clear the retry policy. Example: 404 is not among them, so it counts as a retry
     * failure even though handleResponse treats it as user-not-exists.
     */
    private boolean codeIsAcceptable(int code) {
        return (code == 200 || code == 202 || code == 204 || code == 401 || code == 403);
    }

}

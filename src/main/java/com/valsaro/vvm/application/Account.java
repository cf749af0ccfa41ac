/*
 * Keeps one voicemail account's settings and persists them in the shared preferences held by
 * Preferences, each under a key made of the account UUID plus a suffix. Loading from storage goes
 * through refresh, which the package-private constructor calls. save writes every field back and,
 * on first save, adds the UUID to the comma-separated "accountUuids" list and picks an account
 * number. delete removes the UUID from that list and drops the per-account keys. The setup stage
 * is not cached: it is read and written straight through the stored Preferences. The static
 * helpers pick and persist the default account.
 */
package com.valsaro.vvm.application;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Account stores all of the settings for a single account defined by the user. It is able to save
 * and delete itself given a Preferences to work with. Each account is defined by a UUID.
 */
public class Account implements Serializable {
    public static final int DELETE_POLICY_NEVER = 0;
    public static final int DELETE_POLICY_ON_DELETE = 2;
    public static final int SYNC_WINDOW_USER = -1;
    public static final int SETUP_STAGE_NOT_STARTED = 0;
    public static final int SETUP_STAGE_PIN_COMPLETE = 1;
    public static final int SETUP_STAGE_GREETING_COMPLETE = 2;

    private static final long serialVersionUID = 1L;
    /**
     * Suffix for the sync window key; it is appended to the UUID like the other literal suffixes
     * used below.
     */
    private final String KEY_SYNC_WINDOW = ".syncWindow";
    

    /**
     * Not serialized, so a deserialized or no-arg-constructed Account has no Preferences until
     * save is called. getSetupStage and setSetupStage dereference it and need refresh (via the
     * constructor) or save to have run first.
     */
    private transient Preferences mPreferences;
    int mDeletePolicy = DELETE_POLICY_NEVER;
    String mStoreUri;
    String mLocalStoreUri;
    String mGreetingsFolderName;
    int mAccountNumber;
    int mSyncWindow = SYNC_WINDOW_USER;
    ProvisionStatus mProvStatus;
    boolean mActivated;
    String mTUIPass;
    int mGreetingLen;
    int mTUIPassMinLen;
    int mTUIPassMaxLen;
    String mUuid;


    /**
     * Stored by ordinal in the ".status" key, so reordering or inserting constants changes how
     * saved values are read back.
     */
    public enum ProvisionStatus {
        N, R, P, U, B;
    }

    /**
     * Loads every stored field for the given UUID from preferences, through refresh.
     */
    Account(Preferences preferences, String uuid) {
        this.mUuid = uuid;
        refresh(preferences);
    }

    /**
     * Starts the account number at -1 so the numbering search in save can assign 0. No provision
     * status is set here, and save calls mProvStatus.ordinal(), so setProvisionStatus must be
     * called before saving.
     */
    public Account() {
        mAccountNumber = -1;
    }

    private void refresh(Preferences preferences) {
        mPreferences = preferences;
        // The store URI is kept base64-encoded on disk; save encodes it with Utility.base64Encode
        // and this decodes it.
        mStoreUri = Utility.base64Decode(preferences.mSharedPreferences.getString(mUuid + ".storeUri", null));
        mLocalStoreUri = preferences.mSharedPreferences.getString(mUuid + ".localStoreUri", null);
        mDeletePolicy = preferences.mSharedPreferences.getInt(mUuid + ".deletePolicy", DELETE_POLICY_NEVER);
        // A stored NEVER policy on an IMAP store URI is promoted to ON_DELETE when loaded. The
        // next save then persists ON_DELETE.
        if (mDeletePolicy == DELETE_POLICY_NEVER && mStoreUri != null && mStoreUri.startsWith("imap")) {
            mDeletePolicy = DELETE_POLICY_ON_DELETE;
        }
        mGreetingsFolderName = preferences.mSharedPreferences.getString(mUuid + ".greetingsFolderName", "Greetings");
        mAccountNumber = preferences.mSharedPreferences.getInt(mUuid + ".accountNumber", 0);

        // The stored ordinal indexes values() directly; with no stored value the default is U's
        // ordinal.
        mProvStatus = ProvisionStatus.values()[preferences.mSharedPreferences.getInt(mUuid + ".status", ProvisionStatus.U.ordinal())];
        mActivated = preferences.mSharedPreferences.getBoolean(mUuid + ".activated", false);
        mTUIPass = preferences.mSharedPreferences.getString(mUuid + ".TUIPass", null);
        mGreetingLen = preferences.mSharedPreferences.getInt(mUuid + ".greetingLen", 0);
        mTUIPassMaxLen = preferences.mSharedPreferences.getInt(mUuid + ".TUIPassMaxLen", 0);
        mTUIPassMinLen = preferences.mSharedPreferences.getInt(mUuid + ".TUIPassMinLen", 0);
        mSyncWindow = preferences.mSharedPreferences.getInt(mUuid + KEY_SYNC_WINDOW, SYNC_WINDOW_USER);
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public String getStoreUri() {
        return mStoreUri;
    }

    public void setStoreUri(String storeUri) {
        this.mStoreUri = storeUri;
    }

    public void delete(Preferences preferences) {
        // Rebuilds the UUID list without this account's UUID, joining the rest with commas. An
        // empty stored list splits into a single empty entry, which is appended as an empty
        // string.
        String[] uuids = preferences.mSharedPreferences.getString("accountUuids", "").split(",");
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = uuids.length; i < length; i++) {
            if (!uuids[i].equals(mUuid)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(uuids[i]);
            }
        }
        String accountUuids = sb.toString();
        // One editor both rewrites the list and removes this UUID's keys, so a single commit
        // applies them together. The removals include the setup stage and several keys that no
        // field of this class holds.
        Editor editor = preferences.mSharedPreferences.edit();
        editor.putString("accountUuids", accountUuids);

        editor.remove(mUuid + ".storeUri");
        editor.remove(mUuid + ".localStoreUri");
        editor.remove(mUuid + ".senderUri");
        editor.remove(mUuid + ".deletePolicy");
        editor.remove(mUuid + ".greetingsFolderName");
        editor.remove(mUuid + ".accountNumber");
        editor.remove(mUuid + KEY_SYNC_WINDOW);
        editor.remove(mUuid + ".status");
        editor.remove(mUuid + ".roamingOn");
        editor.remove(mUuid + ".activated");
        editor.remove(mUuid + ".TUIPass");
        editor.remove(mUuid + ".greetingLen");
        editor.remove(mUuid + ".TUIPassMaxLen");
        editor.remove(mUuid + ".TUIPassMinLen");
        editor.remove(mUuid + ".setupStage");

        editor.remove(mUuid + ".transportUri");

        editor.commit();
    }

    public void save(Preferences preferences) {
        // Without a UUID no key can be built, so nothing is written.
        if (mUuid == null) {
            return;
        }
        this.mPreferences = preferences;
        // The presence test is a substring check on the joined list string, not a comparison of
        // the split entries.
        if (!preferences.mSharedPreferences.getString("accountUuids", "").contains(mUuid)) {
            Account[] accounts = preferences.getAccounts();
            int[] accountNumbers = new int[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                accountNumbers[i] = accounts[i].getAccountNumber();
            }
            // Walks the sorted numbers to find the first gap after mAccountNumber. For example,
            // starting at -1 with numbers [0, 1, 3]: 0 and 1 are taken in turn, 3 exceeds 1 + 1 so
            // the loop stops, and the increment gives 2. With no accounts, -1 becomes 0.
            Arrays.sort(accountNumbers);
            for (int accountNumber : accountNumbers) {
                if (accountNumber > mAccountNumber + 1) {
                    break;
                }
                mAccountNumber = accountNumber;
            }
            mAccountNumber++;

            String accountUuids = preferences.mSharedPreferences.getString("accountUuids", "");
            // Adds a separating comma only when the list already has entries.
            accountUuids += ((accountUuids.length() != 0) ? "," : "") + mUuid;

            Editor editor = preferences.mSharedPreferences.edit();
            editor.putString("accountUuids", accountUuids);
            editor.commit();
        }
        // The field values are written through a second editor, after the list update above has
        // already been committed.
        Editor editor = preferences.mSharedPreferences.edit();

        editor.putString(mUuid + ".storeUri", Utility.base64Encode(mStoreUri));
        editor.putString(mUuid + ".localStoreUri", mLocalStoreUri);
        editor.putInt(mUuid + ".deletePolicy", mDeletePolicy);
        editor.putInt(mUuid + ".accountNumber", mAccountNumber);
        editor.putString(mUuid + ".greetingsFolderName", mGreetingsFolderName);
        editor.putInt(mUuid + KEY_SYNC_WINDOW, mSyncWindow);
        editor.putInt(mUuid + ".status", mProvStatus.ordinal());

        editor.putBoolean(mUuid + ".activated", mActivated);
        editor.putString(mUuid + ".TUIPass", mTUIPass);
        editor.putInt(mUuid + ".greetingLen", mGreetingLen);
        editor.putInt(mUuid + ".TUIPassMinLen", mTUIPassMinLen);
        editor.putInt(mUuid + ".TUIPassMaxLen", mTUIPassMaxLen);
        // Clears any transport URI on every save; this class never writes that key.
        editor.remove(mUuid + ".transportUri");

        editor.commit();
    }



    public String getLocalStoreUri() {
        return mLocalStoreUri;
    }

    public void setLocalStoreUri(String localStoreUri) {
        this.mLocalStoreUri = localStoreUri;
    }


    public int getDeletePolicy() {
        return mDeletePolicy;
    }

    public void setDeletePolicy(int deletePolicy) {
        this.mDeletePolicy = deletePolicy;
    }

    public String getGreetingsFolderName() {
        return mGreetingsFolderName;
    }

    public int getAccountNumber() {
        return mAccountNumber;
    }

    public ProvisionStatus getProvisionStatus() {
        return mProvStatus;
    }

    public void setProvisionStatus(ProvisionStatus status) {
        this.mProvStatus = status;
    }


    public void setGreetingLen(int len) {
        this.mGreetingLen = len;
    }

    public void setTUIPassMaxLen(int len) {
        this.mTUIPassMaxLen = len;
    }

    public void setTUIPassMinLen(int len) {
        this.mTUIPassMinLen = len;
    }

    public void setActivated(boolean activated) {
        this.mActivated = activated;
    }

    public void setTUIPass(String tuiPass) {
        this.mTUIPass = tuiPass;
    }

    public void setSetupStage(int stage) {
        // Commits immediately instead of waiting for save, so the stage persists even if other
        // field changes are never saved.
        mPreferences.mSharedPreferences.edit().putInt(mUuid + ".setupStage", stage).commit();
    }

    public int getGreetingLen() {
        return mGreetingLen;
    }

    public int getTUIPassMaxLen() {
        return mTUIPassMaxLen;
    }

    public int getTUIPassMinLen() {
        return mTUIPassMinLen;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public String getTuiPass() {
        return mTUIPass;
    }

    public int getSetupStage() {
        // Defaults to SETUP_STAGE_NOT_STARTED when no stage has been stored for this UUID.
        return mPreferences.mSharedPreferences.getInt(mUuid + ".setupStage", SETUP_STAGE_NOT_STARTED);
    }

    public boolean isAccountSetup() {
        // True for R, P and U. N and B, and a status that was never set, count as not set up.
        return ((mProvStatus == ProvisionStatus.R) || (mProvStatus == ProvisionStatus.P) || mProvStatus == ProvisionStatus.U);
    }

    public boolean isNewUser() {
        return ((mProvStatus == ProvisionStatus.N));
    }

    public boolean isReadyUser() {
        return ((mProvStatus == ProvisionStatus.R));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Account) {
            // Two accounts are equal when their UUIDs match.
            return ((Account)o).mUuid.equals(mUuid);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public ProvisionStatus getProvStatus() {
        return mProvStatus;
    }


    /**
     * Resolves the default account (which may persist a fallback default) and checks its activated
     * flag.
     */
    public static boolean isAccountExistsAndActivated(Context application) {
        return isAccountExistsAndActivated(getDefaultAccount(application));
    }

    public static boolean isAccountExistsAndActivated(Account defaultAccount) {
        // A missing account counts as not activated.
        return defaultAccount != null && defaultAccount.isActivated();
    }

    /**
     * Reads all accounts through Preferences and matches the stored "defaultAccountUuid" against
     * each account's UUID.
     */
    public static Account getDefaultAccount(Context application) {
        Preferences preferences = Preferences.getPreferences(application);

        Account defaultAccount = null;
        String defaultAccountUuid = preferences.mSharedPreferences.getString("defaultAccountUuid", null);
        Account[] accounts = preferences.getAccounts();

        // Find the account that corresponds to the currently defined default account's UUID.
        if (defaultAccountUuid != null) {
            for (Account account : accounts) {
                if (account.getUuid().equals(defaultAccountUuid)) {
                    defaultAccount = account;
                    break;
                }
            }
        }

        // If none of the accounts had the default account UUID, make the first one the default.
        if ((defaultAccount == null) && (accounts.length > 0)) {
            defaultAccount = accounts[0];
            // Persists the fallback, so later calls find the first account by its UUID. Returns
            // null only when no accounts exist.
            preferences.setDefaultAccount(defaultAccount);
        }
        return defaultAccount;
    }

    public static boolean isDefaultAccountCreated(Context application) {
        // Because of the fallback in getDefaultAccount, this is true whenever at least one account
        // exists, even if no default was ever chosen.
        boolean isCreated = false;
        Account defaultAccount = getDefaultAccount(application);
        if (defaultAccount != null) {
            isCreated = true;
        }
        return isCreated;
    }
}

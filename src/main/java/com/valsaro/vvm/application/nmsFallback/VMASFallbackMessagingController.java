/*
 * Messaging controller for the fallback flow that adds debug logging around inherited mailbox
 * synchronization and remote store URI lookup. It also closes the account's session after each
 * synchronous message mark. Every override returns the parent's result unchanged and lets the
 * parent's MessagingException propagate.
 */
package com.valsaro.vvm.application.nmsFallback;

import android.content.Context;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.StoreSynchronizer;
import com.valsaro.vvm.application.mail.store.LocalStore;

public class VMASFallbackMessagingController extends MessagingController {
    public static final String TAG = VMASFallbackMessagingController.class.getSimpleName();

    public VMASFallbackMessagingController(Context context) {
        super(context);
    }

    /**
     * Logs the account number and delegates to the default synchronization.
     * @param account
     * @param folder
     * @return
     * @throws MessagingException
     */
    @Override
    public StoreSynchronizer.SyncResults synchronizeMailboxGeneric(final Account account, final String folder) throws MessagingException {
        VVMLog.d(TAG, "SITKO:NMS synchronizeMailboxGeneric in Fallback mode");
        VVMLog.d(TAG, "MSISDN is: " + account.getAccountNumber());
        return super.synchronizeMailboxGeneric(account, folder);
    }

    @Override
    protected String getRemoteStoreUri(Account account) throws MessagingException {
        // The parent computes the URI. It is logged here so the store address used in fallback
        // mode shows up in debug output.
        String uri = super.getRemoteStoreUri(account);
        VVMLog.d(TAG, "Used URI: " + uri);
        return uri;
    }

    @Override
    protected boolean markMessageSynchronous(LocalStore localStore,
                                                    LocalStore.LocalFolder localFolder, Account account, String uid, String remoteFolderPath, boolean isFlagged) {
        // The finally block closes the session whether the parent returns or throws, so a failed
        // mark does not leave the account's session open. Any exception still reaches the caller
        // after the close.
        try {
            return super.markMessageSynchronous(localStore, localFolder, account, uid, remoteFolderPath, isFlagged);
        } finally {
            // always end the session opened for this call
            closeSession(account);
        }
    }
}

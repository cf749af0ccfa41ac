/*
 * Importer whose loadData delegates to the AmrParser from getInstance. The parser turns the file
 * at filePath into ExportData for the given account and inbox folder; the rest of the import runs
 * in MessagesAsyncImporter.
 */
package com.valsaro.vvm.application.export;

import android.content.Context;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.mail.store.LocalStore;

public class AmrAsyncImporter extends MessagesAsyncImporter {

    public AmrAsyncImporter(Context context, AsyncTaskCallback asyncTaskCallback) {
        super(context, asyncTaskCallback);
    }

    @Override
    protected ExportData loadData(String filePath, Account account, LocalStore.LocalFolder inboxFolder) {
        return AmrParser.getInstance(getContext()).getData(filePath, account, inboxFolder);
    }

}

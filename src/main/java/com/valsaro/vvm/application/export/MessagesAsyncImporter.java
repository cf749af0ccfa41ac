/*
 * Imports voicemail data from a JSON file produced by the exporter, on a background thread.
 * doInBackground reads the file, parses it into ExportData, then syncs greetings and inbox
 * messages through MessagingController and saves attachments into the local store. Every step
 * reports failure by setting the shared exception field instead of throwing. doInBackground
 * returns that field, and onPostExecute hands it to the callback.
 */
package com.valsaro.vvm.application.export;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.MessagingController;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.mail.store.LocalStore.LocalFolder;
import com.valsaro.vvm.application.provider.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class MessagesAsyncImporter extends AsyncTask<String, String, Exception> {

    private Context context;
    private AsyncTaskCallback callback;
    protected Exception exception;

    public MessagesAsyncImporter(Context context,  AsyncTaskCallback callback) {
       this.callback = callback;
       this.context = context;
    }

    /**
     * A missing or empty path fails before any store access.
     */
    @Override
    protected Exception doInBackground(String... params) {
        String path = null;
        if (params != null && params.length > 0) {
            path = params[0];
        }
        if (path == null || path.isEmpty()) {
            return new Exception("No path");
        }
        // getLocalFolder may set exception. It is checked only after loading, so a folder failure
        // still stops the import before saveData.
        Account account = getAccount(context);
        LocalFolder folder = getLocalFolder();
        ExportData data = loadData(path, account, folder);
        // A null result carries the exception set by loadFile or parseJson. For an empty file
        // neither sets one, so whatever exception already holds is returned.
        if (data == null) {
            return exception;
        }
        if (exception != null) {
            return exception;
        }
        saveData(data);
        return exception;
    }

    protected Context getContext() {
        return context;
    }

    protected ExportData loadData(String path, Account account, LocalFolder folder) {
        String file = loadFile(path);
        if (file == null || file.isEmpty()) {
            return null;
        }
        ExportData data = parseJson(file);
        return data;
    }

    /**
     * Looks up the INBOX folder of the default account's local store. On failure it yields null
     * and records the exception.
     */
    protected LocalFolder getLocalFolder() {
        Account account = getAccount(context);
        LocalFolder inbox;
        try {
            inbox = (LocalFolder) getLocalStore(account).getFolder("INBOX");
        } catch (Exception e) {
            inbox = null;
            exception = e;
        }
        return inbox;
    }

    /**
     * Syncs in a fixed order: greetings, then inbox, then attachments. An exception at any step
     * skips the later ones and becomes the task result.
     */
    protected void saveData(ExportData data) {
        VVMLog.d("VVM_IMPORT", "saving data");
        Account account = getAccount(context);
        MessagingController controller;
        try {
            controller = getMessagingController(context);
            controller.syncMessage(account, nmsMessageListList2Array(data.getGreetings()), "Greetings");
            controller.syncMessage(account, nmsMessageListList2Array(data.getInbox()), "INBOX");
            getLocalStore(account).saveExportAttachments(data.getAttachments());
        } catch (Exception e) {
            exception = e;
        }
    }

    protected MessagingController getMessagingController(Context context) {
        return MessagingController.getInstance(context);
    }

    protected Account getAccount(Context context) {
        return Util.getDefaultAccount(context);
    }

    protected LocalStore getLocalStore(Account account) throws MessagingException {
        return (LocalStore) Store.getInstance(account.getLocalStoreUri(), context, null);
    }

    /**
     * Copies into an array sized exactly to the list, e.g. three messages give a three-element
     * array.
     */
    private LocalStore.ExportMessage[] nmsMessageListList2Array(ArrayList<LocalStore.ExportMessage> list) {
        LocalStore.ExportMessage[] array = new LocalStore.ExportMessage[list.size()];
        list.toArray(array);
        return array;
    }

    /**
     * Deletes all messages in INBOX, then Greetings. A failure in the first deletion skips the
     * second.
     */
    protected void clearData() {
        Account account = getAccount(context);
        MessagingController controller = getMessagingController(context);
        try {
            controller.deleteAll(account, "INBOX");
            controller.deleteAll(account, "Greetings");
        } catch (MessagingException e) {
            exception = e;
        } catch (NullPointerException e){
            exception = e;
        }
    }

    /**
     * A directory or a nonexistent path is rejected with a "Wrong path." exception. Otherwise the
     * file is read line by line and each line is re-terminated with '\n'.
     */
    protected String loadFile(String path) {
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            File file = getFile(path);
            if (file.isDirectory() || !file.exists()) {
                exception = new Exception("Wrong path.");
                return null;
            }
            StringBuilder fileContents = new StringBuilder();
            String line;
            fileReader = new FileReader(file);
            reader = new BufferedReader(fileReader);
            while ((line = reader.readLine()) != null) {
                fileContents.append(line).append('\n');
            }
            return fileContents.toString();
        } catch (IOException e) {
            exception = e;
            return null;
        } catch (NullPointerException e) {
            exception = e;
            return null;
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(fileReader);
        }
    }

    protected File getFile(String path){
        return new File(path);
    }

    /**
     * Gson yields null for empty input, and a malformed document is caught here and stored as the
     * task's exception.
     */
    protected ExportData parseJson(String json) {
        Gson gson = new Gson();
        try {
            ExportData out = gson.fromJson(json, ExportData.class);
            return out;
        } catch (Exception e) {
            exception = e;
        }
        return null;
    }


    /**
     * Runs on the main thread. Any non-null exception goes to onError; a null result counts as
     * success.
     */
    @Override
    protected void onPostExecute(Exception result) {
        if (result != null) {
            callback.onError(result);
            return;
        }
        callback.onComplete();
    }

}

/*
 * Exports voicemail data to a file as JSON on a background thread. Inbox and greeting messages
 * from the content provider, plus attachments from the local store, go into one ExportData object
 * that Gson serializes. Each step records a failure in the shared exception field instead of
 * throwing. doInBackground returns that field, and onPostExecute routes it to the callback's
 * onError or onComplete.
 */
package com.valsaro.vvm.application.export;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.application.provider.Util;
import com.valsaro.vvm.application.provider.VoiceMailContentProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class MessagesAsyncExporter extends AsyncTask<String, String, Exception> {

    private Context context;
    private AsyncTaskCallback callback;
    protected Exception exception;

    public MessagesAsyncExporter(Context context, AsyncTaskCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Only the first parameter is used as the target path. A missing or empty path fails at once
     * without touching the provider.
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
        saveFile(path);
        return exception;
    }

    /**
     * A null JSON result means generateExportMessage already stored its exception, so nothing is
     * written. The file is replaced, not appended, and the writer is closed even on failure.
     */
    protected void saveFile(String path) {
        String data = generateJson();
        if (data == null) {
            return;
        }
        Writer writer = null;
        try {
            writer = getFileWriter(new File(path));
            writer.write(data);
        } catch (IOException e) {
            exception = e;
        } catch (NullPointerException e) {
            exception = e;
        } finally {
            IOUtils.closeQuietly(writer);
        }
    }

    protected Writer getFileWriter(File file) throws IOException{
        return new BufferedWriter(new FileWriter(file));
    }

    protected String generateJson(){
        ExportData data = generateExportMessage();
        if (data == null) {
            return null;
        }
        Gson gson = new Gson();
        String json = gson.toJson(data, ExportData.class);
        return json;
    }

    /**
     * attachInfo runs on a freshly built provider before any load, since it is not otherwise
     * attached to a context. Any failure in loading messages or attachments becomes the task's
     * result.
     */
    protected ExportData generateExportMessage() {
        try {
            VoiceMailContentProvider provider = getVoiceMailContentProvider();
            provider.attachInfo(context, null);
            ExportData data = new ExportData();
            data.setInbox(new ArrayList<>(provider.loadInBoxMessages()));
            data.setGreetings(new ArrayList<>(provider.loadGreetingMessages()));
            data.setAttachments(getAttachments());
            return data;
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    /**
     * Casts the default account's store to LocalStore, so a store of another type fails with a
     * ClassCastException caught by the caller.
     */
    protected ArrayList<ExportAttachment> getAttachments() throws MessagingException {
        Store store = Store.getInstance(
                Util.getDefaultAccount(context).getLocalStoreUri(),
                context, null);
        LocalStore localStore = (LocalStore) store;
        return localStore.getExportAttachments();
    }

    /**
     * Runs on the main thread with the value doInBackground returned.
     */
    @Override
    protected void onPostExecute(Exception result) {
        if (result != null) {
            callback.onError(result);
            return;
        }
        callback.onComplete();
    }

    public VoiceMailContentProvider getVoiceMailContentProvider(){
        return new VoiceMailContentProvider();
    }
}

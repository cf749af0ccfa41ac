/*
 * Plain holder for an import or export result: inbox messages, greeting messages and attachments.
 * It does no checks, the getters return the stored lists themselves, and each field is null until
 * set. AmrParser fills inbox and attachments and sets greetings to an empty list.
 */
package com.valsaro.vvm.application.export;

import com.valsaro.vvm.application.mail.store.LocalStore;

import java.util.ArrayList;

public class ExportData {

    private ArrayList<LocalStore.ExportMessage> inbox;
    private ArrayList<LocalStore.ExportMessage> greetings;
    private ArrayList<ExportAttachment> attachments;


    public ArrayList<LocalStore.ExportMessage> getInbox() {
        return inbox;
    }

    public void setInbox(ArrayList<LocalStore.ExportMessage> inbox) {
        this.inbox = inbox;
    }

    public ArrayList<LocalStore.ExportMessage> getGreetings() {
        return greetings;
    }

    public void setGreetings(ArrayList<LocalStore.ExportMessage> greetings) {
        this.greetings = greetings;
    }

    public ArrayList<ExportAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<ExportAttachment> attachments) {
        this.attachments = attachments;
    }
}

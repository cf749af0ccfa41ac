package com.valsaro.vvm.application.export;

/**
 * One row of the attachments table as written to and read from an export file (Gson). The audio or
 * fax data travels Base64-encoded in dataBase64; storeData is the path the data is stored at.
 */
public class ExportAttachment {

    private int messageId;
    private int size;
    private String name;
    private String mime_type;
    private String storeData;
    private String content_uri;
    private int contentEncoding;
    private int status;
    private String dataBase64;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    public String getStoreData() {
        return storeData;
    }

    public void setStoreData(String storeData) {
        this.storeData = storeData;
    }

    public void setContent_uri(String content_uri) {
        this.content_uri = content_uri;
    }

    /**
     * @return the AttachmentEncoding value stored in attachments.content_encoding
     */
    public int getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(int contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDataBase64() {
        return dataBase64;
    }

    public void setDataBase64(String dataBase64) {
        this.dataBase64 = dataBase64;
    }
}

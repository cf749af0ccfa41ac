package com.valsaro.vvm.application.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.valsaro.vvm.application.Account;
import com.valsaro.vvm.application.Preferences;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.application.mail.Store;
import com.valsaro.vvm.application.mail.store.LocalStore;
import com.valsaro.vvm.model.AttachmentRec;
import com.valsaro.vvm.model.AttachmentRecDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

/**
 * Serves the stored attachments of the local store: the content of an attachment at
 * content://com.gardeza.service.vvm.attachmentprovider/&lt;account uuid&gt;/&lt;attachment id&gt;
 * (read only), and the attachment records at the bare content URI, with the columns _id, MSG_ID
 * (local id of the message), MIME_TYPE, NAME, SIZE, STATUS, CONTENT_URI, CONTENT_ID and
 * CONTENT_ENCODING.
 */
public class AttachmentProvider extends ContentProvider {

    private static final String TAG = "AttachmentProvider";

    public static final String AUTHORITY = "com.gardeza.service.vvm.attachmentprovider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        PROJECTION_MAP.put(BaseColumns._ID, AttachmentRecDao.Properties.Id.columnName + " AS " + BaseColumns._ID);
        PROJECTION_MAP.put("MSG_ID", AttachmentRecDao.Properties.MessageId.columnName + " AS MSG_ID");
        PROJECTION_MAP.put("MIME_TYPE", AttachmentRecDao.Properties.MimeType.columnName + " AS MIME_TYPE");
        PROJECTION_MAP.put("NAME", AttachmentRecDao.Properties.Name.columnName + " AS NAME");
        PROJECTION_MAP.put("SIZE", AttachmentRecDao.Properties.Size.columnName + " AS SIZE");
        PROJECTION_MAP.put("STATUS", AttachmentRecDao.Properties.Status.columnName + " AS STATUS");
        PROJECTION_MAP.put("CONTENT_URI", AttachmentRecDao.Properties.ContentUri.columnName + " AS CONTENT_URI");
        PROJECTION_MAP.put("CONTENT_ID", AttachmentRecDao.Properties.ContentId.columnName + " AS CONTENT_ID");
        PROJECTION_MAP.put("CONTENT_ENCODING", AttachmentRecDao.Properties.ContentEncoding.columnName + " AS CONTENT_ENCODING");
    }

    private static final String[] DEFAULT_PROJECTION = {
        BaseColumns._ID, "MSG_ID", "MIME_TYPE", "NAME", "SIZE", "STATUS", "CONTENT_URI", "CONTENT_ID", "CONTENT_ENCODING"
    };

    /**
     * The content URI of an attachment of the account's local store.
     */
    public static Uri getAttachmentUri(Account account, long id) {
        return getAttachmentUri(account.getUuid(), id);
    }

    /**
     * The content URI of an attachment of the local store of the account with this uuid.
     */
    public static Uri getAttachmentUri(String accountUuid, long id) {
        return CONTENT_URI.buildUpon()
                .appendPath(accountUuid == null ? "" : accountUuid)
                .appendPath(Long.toString(id))
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The local store of the account named by the URI, or of the default account.
     */
    private LocalStore getLocalStore(String accountUuid) throws MessagingException {
        Account account = null;
        if (!TextUtils.isEmpty(accountUuid)) {
            Account[] accounts = Preferences.getPreferences(getContext()).getAccounts();
            if (accounts != null) {
                for (Account candidate : accounts) {
                    if (candidate != null && accountUuid.equals(candidate.getUuid())) {
                        account = candidate;
                        break;
                    }
                }
            }
        }
        if (account == null) {
            account = Util.getDefaultAccount(getContext());
        }
        if (account == null || account.getLocalStoreUri() == null) {
            throw new MessagingException("No account for attachments of " + accountUuid);
        }
        return (LocalStore) Store.getInstance(account.getLocalStoreUri(), getContext(), null);
    }

    /**
     * The attachment id of a content URI (its second path segment), or -1 when it names none.
     */
    private static long getAttachmentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return -1;
        }
        try {
            return Long.parseLong(segments.get(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        long id = getAttachmentId(uri);
        if (id < 0) {
            return uri.getPathSegments().isEmpty()
                    ? "vnd.android.cursor.dir/com.gardeza.service.vvm.attachmentprovider.attachments" : null;
        }
        try {
            AttachmentRec attachment = getLocalStore(uri.getPathSegments().get(0)).getAttachment(id);
            if (attachment != null && attachment.getMimeType() != null) {
                return attachment.getMimeType();
            }
        } catch (MessagingException e) {
            VVMLog.e(TAG, "Unable to find attachment " + uri, e);
        }
        return "application/octet-stream";
    }

    /**
     * Opens the stored content of the attachment for reading.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mode != null && (mode.contains("w") || mode.contains("a") || mode.contains("t"))) {
            throw new FileNotFoundException("Attachments are read only: " + uri);
        }
        long id = getAttachmentId(uri);
        if (id < 0) {
            throw new FileNotFoundException("No attachment at " + uri);
        }
        File file;
        try {
            file = getLocalStore(uri.getPathSegments().get(0)).getAttachmentFile(id);
        } catch (MessagingException e) {
            throw new FileNotFoundException("No attachment at " + uri + ": " + e.getMessage());
        }
        if (!file.exists()) {
            throw new FileNotFoundException("Attachment content not stored: " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Lists attachment records of the default account's local store (all of them at the bare
     * URI, one at an attachment URI), filtered by the selection on the public column names.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        try {
            LocalStore store = getLocalStore(segments.isEmpty() ? null : segments.get(0));
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(AttachmentRecDao.TABLENAME);
            qb.setProjectionMap(PROJECTION_MAP);
            qb.setStrict(true);
            long id = getAttachmentId(uri);
            if (id >= 0) {
                qb.appendWhere(AttachmentRecDao.Properties.Id.columnName + " = ?");
                String[] idArg = { Long.toString(id) };
                selectionArgs = selectionArgs == null ? idArg : DatabaseUtils.appendSelectionArgs(idArg, selectionArgs);
            } else if (!segments.isEmpty()) {
                return null;
            }
            String where = selection == null ? null : mapColumns(selection);
            String order = sortOrder == null ? null : mapColumns(sortOrder);
            Cursor cursor = qb.query(store.getDb(), projection != null ? projection : DEFAULT_PROJECTION, where,
                    selectionArgs, null, null, order);
            if (cursor != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
            return cursor;
        } catch (MessagingException e) {
            VVMLog.e(TAG, "Unable to query attachments " + uri, e);
            return null;
        }
    }

    /**
     * Replaces the public column names of a selection or order by the table's columns.
     */
    private static String mapColumns(String clause) {
        String result = clause;
        for (String column : DEFAULT_PROJECTION) {
            String real = PROJECTION_MAP.get(column);
            real = real.substring(0, real.indexOf(" AS "));
            result = result.replaceAll("(?i)\\b" + column + "\\b", real);
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Attachments are read only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read only: " + uri);
    }
}

/*
 * Exposes the default account's locally stored voicemail inbox, greetings and per-sender groupings
 * through Android's content provider interface. Queries run directly against the local store's
 * SQLite database, joining messages with attachments and senders, and always restrict rows to one
 * folder id plus a fixed filter on download, deletion and attachment type. Deletes and updates
 * instead load each targeted message through the local store and hand it to the messaging
 * controller or mail service. A few local-only columns are written straight to the messages table.
 * The database handle and folder ids are cached by init, which is retried whenever the handle is
 * missing or closed or the default account's store path changes, and a listener registered in
 * onCreate turns sync, delete, read-state and greeting events into change notifications.
 */
package com.gardeza.service.vvm.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.gardeza.service.vvm.Account;
import com.gardeza.service.vvm.DbSingleton;
import com.gardeza.service.vvm.Log;
import com.gardeza.service.vvm.MessagingController;
import com.gardeza.service.vvm.MessagingListener;
import com.gardeza.service.vvm.VVM;
import com.gardeza.service.vvm.mail.Flag;
import com.gardeza.service.vvm.mail.Folder;
import com.gardeza.service.vvm.mail.Message;
import com.gardeza.service.vvm.mail.MessagingException;
import com.gardeza.service.vvm.mail.Store;
import com.gardeza.service.vvm.mail.store.LocalStore;
import com.gardeza.service.vvm.service.MailService;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceMailContentProvider extends ContentProvider 
{
	/**
	 * Maps each public column name to the SQL expression selected for it. With this map set,
	 * SQLiteQueryBuilder rewrites every requested column through it and rejects names it lacks,
	 * unless the name itself contains " AS ".
	 */
	private static HashMap<String, String> mMessageProjectionMap;
	/**
	 * Matches a where clause of exactly "MSG_ID = ?" with any whitespace around "="; delete and
	 * update then read the id only from whereArgs[0].
	 */
	public static final Pattern SINGLE_UID_SELECTION = Pattern.compile("MSG_ID\\s+=\\s+\\?");
	/**
	 * Matches "MSG_ID in (a,b,...)". Group 1 holds the comma-separated items, each a literal local
	 * id or "?". The repeated inner group is group 2, so groupCount() is always 2 here.
	 */
	public static final Pattern MULTIPLE_UID_SELECTION = Pattern.compile("MSG_ID in \\(([^,]+(,[^,]+)*)\\)");
	
	public static final Uri CONTENT_URI = Uri.parse("content://com.gardeza.service.vvm.voicemailprovider");
	private static final Uri INBOX_NOTIFICATION_URI = Uri.parse("content://com.gardeza.service.vvm.voicemailprovider/Inbox");
	private static final Uri GROUP_NOTIFICATION_URI = Uri.parse("content://com.gardeza.service.vvm.voicemailprovider/Usermessages");
	private static final Uri GREETINGS_NOTIFICATION_URI = Uri.parse("content://com.gardeza.service.vvm.voicemailprovider/Greetings");
	/**
	 * Default inbox projection used when the caller passes null; every name must be a key of the
	 * projection map.
	 */
	private static final String[] INBOX_COLUMN_NAMES = new String[] {
							"_id",
							"SENDER",
							"DATE",
							"MSG_ID",
							"READ",
							"DELETED",
							"LENGTH",
							"MSG_SIZE",
							"CONTENT_URI",
							"TRANSCRIPTION_STATE",
							"LOCKED",
							"DELETE_PENDING",
							"TEXT_CONTENT",
							"LABEL",
						};
	/**
	 * Default greetings projection used when the caller passes null; every name must be a key of
	 * the projection map.
	 */
	private static final String[] GREETINGS_COLUMN_NAMES = new String[] {
							"_id",
							"MSG_ID",
							"LABEL",
							"ACTIVE",
							"DRIVING_MODE",
							"DELETED",
							"LENGTH",
							"CONTENT_URI",
						};
	/**
	 * Fixed projection of the per-sender view. The aggregate entries contain " AS " and so bypass
	 * the projection map, while _id, SENDER and MSG_ID go through it. Grouped by SENDER, 5
	 * messages with 3 seen give msgTotal 5 and msgCount 2.
	 */
	private static final String[] USER_GROUP_COLUMN_NAMES = new String[] {
							"_id",
							"SENDER",
							"count(*) AS msgTotal",
							"count(*) - SUM(flag_seen) AS msgCount",
							"MAX(DATE) AS latestUnread",
							"MSG_ID",
						};
	/**
	 * Codes are 1 for the inbox, 2 for greetings and 3 for per-sender groups; any other URI makes
	 * query, getType, delete and update throw.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Database of the default account's local store, set by init and replaced when the account's
	 * store path changes; null until init succeeds.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Folder ids resolved by init, -1 when the lookup failed. queryFolder compares its argument
	 * against them to pick a default projection.
	 */
	private long mGreetingsLocalFolderId;
	private long mInboxLocalFolderId;

	static 
	{
		uriMatcher.addURI("com.gardeza.service.vvm.voicemailprovider", "Inbox", 1);
		uriMatcher.addURI("com.gardeza.service.vvm.voicemailprovider", "Greetings", 2);
		uriMatcher.addURI("com.gardeza.service.vvm.voicemailprovider", "Usermessages", 3);
		
	    mMessageProjectionMap = new HashMap<String, String>();
	    mMessageProjectionMap.put("_id", "messages.id AS _id");
	    mMessageProjectionMap.put("SENDER", "sender_list AS SENDER");
	    // Lowercasing the public name gives the table column, so "DATE" maps to "date AS DATE".
	    mMessageProjectionMap.put("DATE", "DATE".toLowerCase() + " AS DATE");
	    mMessageProjectionMap.put("MSG_ID", "messages.id AS MSG_ID");
	    mMessageProjectionMap.put("READ", "flag_seen AS READ");
	    mMessageProjectionMap.put("DELETED", "flag_deleted AS DELETED");
	    mMessageProjectionMap.put("ACTIVE", "store_flag_1 AS ACTIVE");
	    mMessageProjectionMap.put("DRIVING_MODE", "store_flag_2 AS DRIVING_MODE");
	    mMessageProjectionMap.put("LENGTH", "LENGTH".toLowerCase() + " AS LENGTH");
	    mMessageProjectionMap.put("MSG_SIZE", "attachments.size AS MSG_SIZE");
	    mMessageProjectionMap.put("LABEL", "subject AS LABEL");
	    mMessageProjectionMap.put("CONTENT_URI", "CONTENT_URI".toLowerCase() + " AS CONTENT_URI");
	    mMessageProjectionMap.put("SENDER_NAME", "SENDER_NAME".toLowerCase() + " AS SENDER_NAME");
	    mMessageProjectionMap.put("NO_NAME", "NO_NAME".toLowerCase() + " AS NO_NAME");
	    mMessageProjectionMap.put("TRANSCRIPTION_STATE", "TRANSCRIPTION_STATE".toLowerCase() + " AS TRANSCRIPTION_STATE");
	    mMessageProjectionMap.put("LOCKED", "LOCKED".toLowerCase() + " AS LOCKED");
	    mMessageProjectionMap.put("DELETE_PENDING", "DELETE_PENDING".toLowerCase() + " AS DELETE_PENDING");
	    mMessageProjectionMap.put("TEXT_CONTENT", "TEXT_CONTENT".toLowerCase() + " AS TEXT_CONTENT");
	}
	
	
	/**
	 * Inbox changes also notify the per-sender URI, because those rows are aggregated from inbox
	 * messages. Names compare case-insensitively, and any other folder yields null, which the
	 * listener callbacks check for.
	 */
	private Uri[] getNotificationUri(String folderName)
	{
		if(folderName.equalsIgnoreCase("INBOX"))
			return new Uri[]{
					INBOX_NOTIFICATION_URI,
					GROUP_NOTIFICATION_URI,
			};
		if(folderName.equalsIgnoreCase("Greetings"))
			return new Uri[]{
					GREETINGS_NOTIFICATION_URI,
			};
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) 
	{
		int ret = 0;
		String folderName = "INBOX";
		// Only the inbox and greetings accept deletes; the per-sender URI throws like an unknown
		// one.
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			ret = processDelete(where, whereArgs, "INBOX");
			break;
		case 2:
			folderName = "Greetings";
			ret = processDelete(where, whereArgs, "Greetings");
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified after every delete on a known URI, even when nothing was deleted.
		Uri[] notificationUris = getNotificationUri(folderName);
		for(Uri notificationUri: notificationUris)
		{
			getContext().getContentResolver().notifyChange(notificationUri, null);
		}
		return ret;
	}

	/**
	 * Resolves the where clause into local message ids and deletes each one, returning how many
	 * deletes were started. A null where targets every fully downloaded, undeleted message of the
	 * folder. Otherwise only the two MSG_ID forms are recognised, and any other clause deletes
	 * nothing.
	 */
	private int processDelete(String where, String[] whereArgs, String folderName) 
	{
		int ret = 0;
		if(where == null)
		{
			ArrayList<Message> existingMessages = loadMessages(folderName);
			if(existingMessages != null)
			{
				for(Message msg: existingMessages)
				{
					ret += doDelete(Long.toString(((LocalStore.LocalMessage)msg).getId()), folderName);
				}
			}
		}
		else
		{
			Matcher deleteMatcher = SINGLE_UID_SELECTION.matcher(where);
			if (deleteMatcher.matches()) 
			{
				// The single-id form requires whereArgs with at least one element.
				String uid = whereArgs[0];
				ret = doDelete(uid, folderName);
			}
			else
			{
				deleteMatcher = MULTIPLE_UID_SELECTION.matcher(where);
				if (deleteMatcher.matches() && deleteMatcher.groupCount() == 2)
				{
					// Items are matched to whereArgs by list position. "MSG_ID in (?, 42, ?)" with
					// whereArgs {"7","x","9"} deletes 7, 42 and 9, and "x" is never read.
					String uids = deleteMatcher.group(1);
					String[] list = uids.split(",");
					for(int x=0; x<list.length; x++)
					{
						String uid = list[x].trim();
						// a "?" placeholder takes its value from the argument at the same position
						if (uid.equalsIgnoreCase("?")) 
						{
							uid = whereArgs[x];
						}
						ret += doDelete(uid, folderName);
					}							
				}
			}
			// Runs for every non-null where, even when neither form matched, and starts an inbox
			// sync when the default account's delete policy equals 2.
			if(Util.getDefaultAccount(getContext()).getDeletePolicy() == 2)
			{
				Log.d("VoiceMailContentProvider", "Request sync after delete");
				MailService.actionSyncInbox(getContext());
			}
		}
		return ret;
	}
	
	/**
	 * Returns 1 only when the id is non-null, the message exists in the folder and lacks the
	 * DELETED flag, so deleting the same id twice counts once. Greetings are deleted through the
	 * mail service by their server uid, other folders through the messaging controller. A
	 * MessagingException is logged and counts 0.
	 */
	private int doDelete(String uid, String folderName)
	{
		int ret = 0;
		try
		{
			if(uid != null)
			{
				Message message = loadMessageById(uid, folderName);
				if (message != null && ! message.isSet(Flag.DELETED)) 
				{
					if(folderName.equalsIgnoreCase("Greetings"))
					{
						MailService.actionDeleteGreeting(getContext(), message.getUid());
					}
					else
					{
						MessagingController.getInstance(getContext()).deleteMessage(Util.getDefaultAccount(getContext()), folderName, message, null, false);
					}
					ret = 1;
				}
			}
		}
		catch (MessagingException me) 
		{
			Log.e("VoiceMailContentProvider", me.getMessage());
		}
		return ret;
	}

	/**
	 * Looks the message up by local id, not by server uid, in the named folder of the default
	 * account's local store. Returns null when there is no default account or no such message.
	 */
	private Message loadMessageById(String uid, String folderName) throws MessagingException
	{
		Message message = null;
		Account account = Util.getDefaultAccount(getContext());
		if(account != null)
		{
			LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), getContext(),	null);
			LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder(folderName);
			message = localFolder.getMessageWithLocalId(uid);
		}
		return message;

	}

	@Override
	public String getType(Uri uri) 
	{
		// Every supported URI is a directory type; no single-row types exist.
		String ret;
		switch (uriMatcher.match(uri)) 
		{
			case 1:
				ret = "vnd.android.cursor.dir/com.gardeza.service.vvm.voicemailprovider.inbox"; 
				break;
			case 2:
				ret = "vnd.android.cursor.dir/com.gardeza.service.vvm.voicemailprovider.greetings"; 
				break;
			case 3:
				ret = "vnd.android.cursor.dir/com.gardeza.service.vvm.voicemailprovider.user_groups"; 
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		// Rows only arrive through mailbox synchronization, so insert always throws.
		throw new UnsupportedOperationException("Insertion is not supported on " + uri);
	}
	
	/**
	 * Caches both folder ids and the database handle. Returns false without a default account or
	 * on a URI, messaging or SQLite error. When the store URI's scheme is not "local" it still
	 * returns true but leaves mDb unchanged.
	 */
	private boolean init() 
	{
		boolean ret = false;
		Account account = Util.getDefaultAccount(getContext());
		if(account != null)
		{
			try
			{
				LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), getContext(),	null);
				mInboxLocalFolderId = getFolderId(localStore, "INBOX");
				mGreetingsLocalFolderId = getFolderId(localStore, "Greetings");
				URI localStoreUri = new URI(account.getLocalStoreUri());
				if (localStoreUri.getScheme().equals("local")) 
				{
					String path = localStoreUri.getPath();
					// Creates the parent directory first so opening a database in a directory that
					// does not exist yet does not fail.
					File parent = new File(path).getParentFile();
					if (parent.exists() == false) 
					{
						parent.mkdirs();
					}
					mDb = DbSingleton.getInstance(path); 
				}
				ret = true;
			}
			catch (URISyntaxException use) 
			{
				Log.e("VoiceMailContentProvider", use.getMessage());
			}
			catch (MessagingException me) 
			{
				Log.e("VoiceMailContentProvider", me.getMessage());
			}
			catch (SQLiteException e)
			{
				Log.e("VoiceMailContentProvider", e.getMessage());
			}
		}
		return ret;
	}

	/**
	 * Opens the folder read-only just to read its id, then closes it without expunging. Returns -1
	 * when any step throws.
	 */
	private long getFolderId(LocalStore localStore, String folderName)
	{
		long ret = -1;
		try
		{
			LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder(folderName);
			localFolder.open(Folder.OpenMode.READ_ONLY, null);
			ret = localFolder.getId();
			localFolder.close(false);
		}
		catch (MessagingException me) 
		{
			Log.e("VoiceMailContentProvider", me.getMessage());
		}
		return ret;
	}

	@Override
	public boolean onCreate() 
	{
		// The listener is registered before init runs, so change notifications are wired up even
		// when init returns false.
		MessagingController.getInstance(getContext()).addListener(new VoiceMailContentProviderMessagingListener());
		return init(); 
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) 
	{
		Cursor c = null;
		// Lazily retries init when the handle is missing or closed, and returns a null cursor if
		// that still fails.
		if( ! ((mDb != null && mDb.isOpen()) || init()) )
		{
			return c;
		}
		String dbPath = mDb.getPath();
		Account account = Util.getDefaultAccount(getContext());
		// the default account changed: reopen the database of the new account
		if(account != null && dbPath != null && ! account.getLocalStoreUri().endsWith(dbPath))
		{
			mDb = null;
			if( ! init())
			{
				return c;
			}
		}
		// The inbox and per-sender views both use the inbox folder id.
		switch (uriMatcher.match(uri)) 
		{
		case 1:
			c = queryFolder(uri, projection, where, whereArgs, sortOrder, mInboxLocalFolderId);
			break;
		case 2:
			c = queryFolder(uri, projection, where, whereArgs, sortOrder, mGreetingsLocalFolderId);
			break;
		case 3:
			c = queryUserGroups(uri, projection, where, whereArgs, sortOrder, mInboxLocalFolderId);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return c;
	}

	/**
	 * Groups inbox rows by SENDER using the fixed per-sender projection and ignores the caller's
	 * projection. The caller's selection is ANDed with the default filter. The caller's sort comes
	 * first, then unread before read and newest first, so "SENDER ASC" becomes "SENDER ASC,
	 * flag_seen ASC, internal_date DESC".
	 */
	private Cursor queryUserGroups(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder, long localFolderId) 
	{
		Cursor c= null;
		if( ! ((mDb != null && mDb.isOpen()) || init()) )
		{
			return c;
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("messages JOIN attachments ON messages.id=attachments.message_id  LEFT OUTER JOIN senders ON messages.sender_list=senders.sender_id");
		qb.setProjectionMap(mMessageProjectionMap);
		String mySelection = where;
		// The caller's clause is parenthesised so an OR inside it cannot bypass the folder filter.
		mySelection = (mySelection == null) ? getDefaultSelection(localFolderId) : "(" + mySelection + ") AND " + getDefaultSelection(localFolderId);
		String mySortOrder = (sortOrder == null) ? "flag_seen ASC, internal_date DESC" : sortOrder + ", flag_seen ASC, internal_date DESC";
		c = qb.query(mDb, USER_GROUP_COLUMN_NAMES, mySelection, whereArgs, "SENDER", null, mySortOrder);
		if (c == null) 
		{
			return c;
		}
		Context ctx = getContext();
		ContentResolver cr = ctx.getContentResolver();
		// Binding the cursor to the request URI lets notifyChange on that URI from delete, update
		// or the listener prompt observers to requery.
		c.setNotificationUri(cr, uri);
		return c;
	}

	/**
	 * For folder id 3 this yields "folder_id = 3 AND flag_downloaded_full = 1 AND flag_deleted !=
	 * 1 AND (mime_type ...) AND delete_pending != 1 AND (flags IS NULL OR ...)". Because the
	 * tables are inner-joined on attachments, a message with two matching attachments appears as
	 * two rows.
	 */
	private String getDefaultSelection(long localFolderId)
	{
		StringBuffer ret = new StringBuffer();
		ret.append("folder_id = ");
		ret.append(localFolderId);
		ret.append(" AND ");
		ret.append("flag_downloaded_full");
		ret.append(" = 1 AND ");
		ret.append("flag_deleted");
		ret.append(" != 1");
		// The mime-type alternatives are grouped so their ORs stay inside the AND chain; only
		// audio/amr, image/tiff, image/pdf and application/pdf attachments qualify.
		ret.append(" AND (");
		ret.append("mime_type");
		ret.append(" = \"audio/amr\"");
		ret.append(" OR ");
		ret.append("mime_type");
		ret.append(" = \"image/tiff\"");
		ret.append(" OR ");
		ret.append("mime_type");
		ret.append(" = \"image/pdf\"");
		ret.append(" OR ");
		ret.append("mime_type");
		ret.append(" = \"application/pdf\")");

		ret.append(" AND ");
		ret.append("delete_pending");
		ret.append(" != 1");
		ret.append(" AND (");
		// The IS NULL branch keeps messages with no flags at all, which NOT LIKE alone would drop
		// because a comparison with NULL is never true.
		ret.append("flags");
		ret.append(" IS NULL OR ");
		ret.append("flags");
		ret.append(" NOT LIKE \"%X_SEND_IN_PROGRESS%\"");
		ret.append(")");
		return ret.toString();
	}
	
	/**
	 * Queries one folder with the caller's selection ANDed to the default filter, with no
	 * grouping. Passes sortOrder through unchanged, so null leaves the row order to SQLite.
	 */
	private Cursor queryFolder(Uri uri, String[] projection, String where,	String[] whereArgs, String sortOrder, long localFolderId) 
	{
		Cursor c= null;
		if( ! ((mDb != null && mDb.isOpen()) || init()) )
		{
			return c;
		}
		String[] myProjection = projection;
		// The default projection is chosen by comparing folder ids. If both ids are equal, for
		// example both -1, the inbox projection is used.
		if(localFolderId == mInboxLocalFolderId && myProjection == null) 
		{
			myProjection = INBOX_COLUMN_NAMES;
		}
		else if(localFolderId == mGreetingsLocalFolderId && myProjection == null) 
		{
			myProjection = GREETINGS_COLUMN_NAMES; 
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("messages JOIN attachments ON messages.id=attachments.message_id  LEFT OUTER JOIN senders ON messages.sender_list=senders.sender_id");
		qb.setProjectionMap(mMessageProjectionMap);
		String mySelection = where;
		mySelection = (mySelection == null) ? getDefaultSelection(localFolderId) : "(" + mySelection + ") AND " + getDefaultSelection(localFolderId);
		c = qb.query(mDb, myProjection, mySelection, whereArgs, null, null, sortOrder);
		if (c == null) 
		{
			return c;
		}
		Context ctx = getContext();
		ContentResolver cr = ctx.getContentResolver();
		c.setNotificationUri(cr, uri);
		return c;
	}
	
	/**
	 * Returns the folder's fully downloaded, undeleted messages sorted by Message's natural
	 * ordering. Returns an empty list when none qualify, and null without an account, when the
	 * folder does not exist, or on a MessagingException.
	 */
	private ArrayList<Message> loadMessages(String folderName)
	{
		Account account = Util.getDefaultAccount(getContext());
		if(account == null)
		{
			return null;
		}
		try
		{
			LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), getContext(),	null);
			LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder(folderName);
			if(localFolder.exists())
			{
				Message[] messages = localFolder.getMessages(null);
				ArrayList<Message> ret = new ArrayList<Message>();
				for(int x=0; x<messages.length; x++)
				{
					Message msg = messages[x];
					if ( ! msg.isSet(Flag.DELETED) && msg.isSet(Flag.X_DOWNLOADED_FULL)) 
					{
						ret.add(msg);
					} 
				}
				Collections.sort(ret);
				if(VVM.DEBUG)
				{
					Log.d("VoiceMailContentProvider", "localFolder messages  org size=" + messages.length + " new size=" + ret.size());
				}
				return ret;
			}
		}
		catch (MessagingException e)
		{
			Log.e("VoiceMailContentProvider", e.getMessage());
		}
		return null;
	}


	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) 
	{
		int ret = 0;
		String folderName = "INBOX";
		// Only the inbox and greetings accept updates; observers are notified afterwards even when
		// nothing changed.
		switch (uriMatcher.match(uri)) 
		{
			case 1:
				// The current count, 0, is passed in as the starting total that processUpdate adds
				// to.
				ret = processUpdate(values, where, whereArgs, ret, "INBOX");
				break;
			case 2:
				folderName = "Greetings";
				ret = processUpdate(values, where, whereArgs, ret, "Greetings");
				break;
	
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Uri[] notificationUris = getNotificationUri(folderName);
		for(Uri notificationUri: notificationUris)
		{
			getContext().getContentResolver().notifyChange(notificationUri, null);
		}
		return ret;
	}

	/**
	 * Resolves the where clause the same way processDelete does and applies values to each
	 * targeted message. A null where updates every fully downloaded, undeleted message of the
	 * folder, and an unrecognised clause updates nothing.
	 */
	private int processUpdate(ContentValues values, String where, String[] whereArgs, int ret, String folderName) 
	{
		if( ! ((mDb != null && mDb.isOpen()) || init()) )
		{
			return ret;
		}
		if(where == null)
		{
			ArrayList<Message> existingMessages = loadMessages(folderName);
			if(existingMessages != null)
			{
				for(Message msg: existingMessages)
				{
					ret += doUpdate(Long.toString(((LocalStore.LocalMessage)msg).getId()), folderName, values);
				}
			}
		}
		else
		{
			Matcher updateMatcher = SINGLE_UID_SELECTION.matcher(where);
			if (updateMatcher.matches()) 
			{
				String uid = whereArgs[0];
				ret = doUpdate(uid, folderName, values);
			}
			else
			{
				updateMatcher = MULTIPLE_UID_SELECTION.matcher(where);
				if (updateMatcher.matches() && updateMatcher.groupCount() == 2)
				{
					// a single local-only column can be written to the messages table in one statement
					boolean valuesAreForLocalDB = false;
					// The batch path runs only when values hold exactly one of LENGTH, LOCKED or
					// DELETE_PENDING and the folder is the inbox. "MSG_ID in (?, 12)" with
					// whereArgs {"5"} becomes "id in (?,?)" with args {"5","12"}, and the result
					// adds SQLite's changed-row count.
					if( (values.size() == 1 && (
							values.containsKey("LENGTH") ||
							values.containsKey("LOCKED") ||
							values.containsKey("DELETE_PENDING")))
						)
					{
						valuesAreForLocalDB = true;
					}
					if(valuesAreForLocalDB && folderName.equalsIgnoreCase("INBOX"))
					{
						String[] idList = updateMatcher.group(1).split(",");
						StringBuilder idSelection = new StringBuilder("id in (");
						String[] idArgs = new String[idList.length];
						for(int x=0; x<idList.length; x++)
						{
							String uid = idList[x].trim();
							if (uid.equalsIgnoreCase("?")) 
							{
								uid = whereArgs[x];
							}
							idSelection.append(x == 0 ? "?" : ",?");
							idArgs[x] = uid;
						}
						idSelection.append(")");
						ret += mDb.update("messages", values, idSelection.toString(), idArgs);
					}
					else
					{
						// Any other combination is applied message by message, resolving "?" items
						// by list position as in delete.
						String uids = updateMatcher.group(1);
						String[] list = uids.split(",");
						for(int x=0; x<list.length; x++)
						{
							String uid = list[x].trim();
							if (uid.equalsIgnoreCase("?")) 
							{
								uid = whereArgs[x];
							}
							ret += doUpdate(uid, folderName, values);
						}							
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Applies each recognised key of values to one message independently and returns 1 when any
	 * action was started. Returns 0 when the message is not found or no key applies. READ acts
	 * only on the inbox, while ACTIVE, DRIVING_MODE and LABEL act only on greetings.
	 */
	private int doUpdate(String uid, String folderName, ContentValues values)
	{
		int ret = 0;
		if(! ((mDb != null && mDb.isOpen()) || init()) )
		{
			return ret;
		}
		try
		{
		    Account account = Util.getDefaultAccount(getContext());
			Message message = loadMessageById(uid, folderName);
			if(message != null)
			{
				// getAsShort yields null for an absent key, so every key is optional and checked
				// separately.
				Short tmp = values.getAsShort("READ");
				// Read state changes only when it differs from the message's SEEN flag, so setting
				// READ to its current value counts 0.
				if(tmp != null && tmp == 1 && ! message.isSet(Flag.SEEN) && folderName.equalsIgnoreCase("INBOX")) 
				{
					MessagingController.getInstance(getContext()).markMessageRead(account, folderName, uid, tmp == 1);
					ret = 1;
				}
				if(tmp != null && tmp == 0 && message.isSet(Flag.SEEN) && folderName.equalsIgnoreCase("INBOX")) 
				{
					MessagingController.getInstance(getContext()).markMessageUnread(account, folderName, uid, tmp == 1);
					ret = 1;
				}
				tmp = values.getAsShort("DELETED");
				if(tmp != null && tmp == 1 && ! message.isSet(Flag.DELETED)) 
				{
					if(folderName.equalsIgnoreCase("Greetings"))
					{
						MailService.actionDeleteGreeting(getContext(), message.getUid());
					}
					else
					{
						MessagingController.getInstance(getContext()).deleteMessage(account, folderName, message, null, false);
					}
					ret = 1;
				}
				tmp = values.getAsShort("ACTIVE");
				if(tmp != null && folderName.equalsIgnoreCase("Greetings"))
				{
					MailService.actionToggleActiveGreeting(getContext(), uid, tmp == 1);
					ret = 1;
				}
				tmp = values.getAsShort("DRIVING_MODE");
				if(tmp != null && folderName.equalsIgnoreCase("Greetings"))
				{
					// The third argument is always true; the requested DRIVING_MODE value decides
					// on or off.
					MessagingController.getInstance(getContext()).turnOnOffGreeting(account, uid, true, tmp == 1);
					ret = 1;
				}
				if(values.containsKey("LABEL") && folderName.equalsIgnoreCase("Greetings"))
				{
					String label = values.getAsString("LABEL");
					if(label != null)
					{
						LocalStore localStore = (LocalStore) Store.getInstance(account.getLocalStoreUri(), getContext(), null);
						LocalStore.LocalFolder localFolder = (LocalStore.LocalFolder) localStore.getFolder(folderName);
						// The Subject header is what the LABEL column reads back through the
						// "subject AS LABEL" mapping.
						message.setHeader("Subject", label);
						localFolder.updateMessageSubject((LocalStore.LocalMessage)message);
						ret = 1;
					}
				}
				boolean isLocalDBUpdate = false;
				if( (values.containsKey("LENGTH") ||
					values.containsKey("LOCKED") ||
					values.containsKey("DELETE_PENDING")))
				{
					isLocalDBUpdate = true;
				}
				if(isLocalDBUpdate && folderName.equalsIgnoreCase("INBOX"))
				{
					// The copy keeps only LENGTH, LOCKED and DELETE_PENDING, because the other
					// public names such as READ are not columns of the messages table under those
					// names.
					ContentValues localValues = new ContentValues(values);
					for(String key : values.keySet())
					{
						if( ! (key.equals("LENGTH") || key.equals("LOCKED") || key.equals("DELETE_PENDING")))
						{
							localValues.remove(key);
						}
					}
					// The result replaces ret with SQLite's changed-row count for this local id, 0
					// or 1, regardless of what earlier keys set.
					ret = mDb.update("messages", localValues, "id = ?", new String[] { uid });
				}
			}
		}
		catch (MessagingException me) 
		{
			Log.e("VoiceMailContentProvider", me.getMessage());
		}
		return ret;
	}
	
	/**
	 * Runs on messaging-controller callbacks and notifies the URIs mapped from the event's folder;
	 * events for folders without URIs are ignored. Greeting callbacks always notify the greetings
	 * URI, and getContext() is the enclosing provider's context.
	 */
	public class VoiceMailContentProviderMessagingListener extends MessagingListener
	{
		@Override
		public void synchronizeMailboxNewMessage(Account account, String folderName, Message message)
		{
			Uri[] notificationUris = getNotificationUri(folderName);
			if(notificationUris == null)
				return;
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}

		@Override
		public void synchronizeMailboxFinished( Account account, String folderName, int totalMessagesInMailbox, int numUnreadMessages, int numNewMessages, int storageUsed, boolean gotNewMessage)
		{
			Uri[] notificationUris = getNotificationUri(folderName);
			if(notificationUris == null)
				return;
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
	
		public void notifySendersDatabaseUpdateFinished(String folderName)
		{
			Uri[] notificationUris = getNotificationUri(folderName);
			if(notificationUris == null)
				return;
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
	
		@Override
		public void deleteLocalMessage(Account account, String folderName, Message message)
		{
			Uri[] notificationUris = getNotificationUri(folderName);
			if(notificationUris == null)
				return;
			if(VVM.DEBUG)
			{
				Log.d("VoiceMailContentProvider", "VoiceMailContentProviderMessagingListener deleteLocalMessage");
			}
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
		
		@Override
		public void markLocalMessageRead(Account account, String folderName, Message message)
		{
			Uri[] notificationUris = getNotificationUri(folderName);
			if(notificationUris == null)
				return;
			if(VVM.DEBUG)
			{
				Log.d("VoiceMailContentProvider", "VoiceMailContentProviderMessagingListener markLocalMessageRead");
			}
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
		
		@Override
		public void markLocalMessageUnread(Account account, String folderName, Message message)
		{
			Uri[] notificationUris = getNotificationUri(folderName);
			if(notificationUris == null)
				return;
			if(VVM.DEBUG)
			{
				Log.d("VoiceMailContentProvider", "VoiceMailContentProviderMessagingListener markLocalMessageUnread");
			}
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
	
		@Override
		public void setActiveGreetingCompleted(Account account)
		{
			Uri[] notificationUris = getNotificationUri("Greetings");
			if(notificationUris == null)
				return;
			if(VVM.DEBUG)
			{
				Log.d("VoiceMailContentProvider", "VoiceMailContentProviderMessagingListener setActiveGreetingCompleted");
			}
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
	
		@Override
		public void setActiveGreetingFailed(Account account)
		{
			Uri[] notificationUris = getNotificationUri("Greetings");
			if(notificationUris == null)
				return;
			if(VVM.DEBUG)
			{
				Log.d("VoiceMailContentProvider", "VoiceMailContentProviderMessagingListener setActiveGreetingFailed");
			}
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
		
		@Override
		public void toggleActiveGreetingCompleted(Account account)
		{
			Uri[] notificationUris = getNotificationUri("Greetings");
			if(notificationUris == null)
				return;
			if(VVM.DEBUG)
			{
				Log.d("VoiceMailContentProvider", "VoiceMailContentProviderMessagingListener toggleActiveGreetingCompleted");
			}
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}

		@Override
		public void deleteGreetingCompleted(Account account)
		{
			Uri[] notificationUris = getNotificationUri("Greetings");
			if(notificationUris == null)
				return;
			if(VVM.DEBUG)
			{
				Log.d("VoiceMailContentProvider", "VoiceMailContentProviderMessagingListener deleteGreetingCompleted");
			}
			for(Uri notificationUri: notificationUris)
			{
				getContext().getContentResolver().notifyChange(notificationUri, null);
			}
		}
	}
}

/*
 * Serves a fixed, in-memory set of voicemail messages and greetings through the ContentProvider
 * interface, under the authority com.gardeza.service.vvm.voicemailprovider with the paths Inbox,
 * Usermessages and Greetings. The constructor fills both lists once. query dispatches by
 * UriMatcher code to per-table methods that filter, sort and wrap the data in test cursors. update
 * and delete change the shared lists in place; inbox changes notify both the Inbox and
 * Usermessages URIs so open cursors refresh. Selections are not run as SQL: only a few
 * regex-matched shapes are understood, and "?" placeholders are filled from selectionArgs by
 * position.
 */
package com.valsaro.vvm.application.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.VVMConstants;
import com.valsaro.vvm.application.activity.GreetingsActivity;
import com.valsaro.vvm.application.activity.GreetingsTestCursor;
import com.valsaro.vvm.application.activity.TestCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestVoicemailProvider extends ContentProvider {

	/**
	 * Greeting rows shared by queryGreetings and updateGreetings; after an update, at most one
	 * greeting is marked active.
	 */
	private ArrayList<GreetingsActivity.GreetingInfo> mTestGreetings =
			new ArrayList<GreetingsActivity.GreetingInfo>();
	
	/**
	 * Puts unread messages first through the parent comparator, then the newest first within each
	 * group. The dates share one fixed-width "yyyy-MM-ddTHH:mm:ss" layout, so comparing them as
	 * strings follows time order, and negating the result puts 2012-06-21 ahead of 2012-06-14.
	 */
	private class DateComparator extends UnreadComparator {

	    @Override
		public int compare(TestData lhs, TestData rhs) {
	    	int rv = super.compare(lhs, rhs);
	    	if (rv == 0) {
	    		VVMLog.d("DateComparator", lhs.date + " compeareTo " + rhs.date + " = " + lhs.date.compareTo(rhs.date));
	    		rv = lhs.date.compareTo(rhs.date) * -1;
	    	}
			return rv;
		}
	}
	
	/**
	 * Puts unread messages first, then sorts senders alphabetically, then the newest message first
	 * within each sender.
	 */
	private class SenderComparator extends UnreadComparator {

        @Override
		public int compare(TestData lhs, TestData rhs) {
	    	int rv = super.compare(lhs, rhs);
	    	if (rv == 0) {
	    		rv = lhs.sender.compareTo(rhs.sender);
	    	}
	    	// We don't want newer messages later!
	    	if (rv == 0) {
	    		rv = lhs.date.compareTo(rhs.date) * -1;
	    	}
			return rv;
		}
	}

	/**
	 * read holds 0 or 1 in the sample data, so lhs.read - rhs.read gives -1 for an unread message
	 * against a read one, placing unread messages first.
	 */
	private class UnreadComparator implements Comparator<TestData> {

		@Override
		public int compare(TestData lhs, TestData rhs) {
			VVMLog.d("Comparator","Retval: " + (lhs.read - rhs.read));
			return lhs.read - rhs.read;
		}
	}

	/**
	 * One mutable inbox message; updateInbox changes read, locked and deletePending in place.
	 * transcript keeps the filler text unless populateTestData sets its own.
	 */
	public class TestData {
		public String sender;
		public int id_;
		public String content_uri;
		public String msg_id;
		public int read;
		public int deleted;
		public String date;
		public int length;
		public int msg_size;
		public int locked = 0;
		public int deletePending = 0;
		public String transcript = "Lorem ipsum dolor sit amet, consectetur " +
				"adipiscing elit. Maecenas convallis dapibus metus, ac " +
				"euismod sem pellentesque et. Integer id nulla dui. Phasellus " +
				"eu dolor ligula. Duis porta, metus eu dignissim vestibulum. " +
				"Lorem ipsum dolor sit amet, consectetur adipiscing elit. " +
				"Maecenas convallis dapibus metus, ac euismod sem pellentesque " +
				"et. Integer id nulla dui. Phasellus eu dolor ligula. Duis " +
				"porta, metus eu dignissim vestibulum. Lorem ipsum dolor sit " +
				"amet, consectetur adipiscing elit. Maecenas convallis dapibus " +
				"metus, ac euismod sem pellentesque et. Integer id nulla dui. " +
				"Phasellus eu dolor ligula. Duis porta, metus eu dignissim " +
				"vestibulum. Lorem ipsum dolor sit amet, consectetur " +
				"adipiscing elit. Maecenas convallis dapibus metus, ac " +
				"euismod sem pellentesque et. Integer id nulla dui. Phasellus " +
				"eu dolor ligula. Duis porta, metus eu dignissim vestibulum";
	}
	
	
	private static final String[] INBOX_COLUMN_NAMES = {
			"_id",
			"sender",
			"date", 
			"msg_id",
			"read",
			"deleted", 
			"length",
			"msg_size",
			"content_uri",
			"detail",
			"locked",
			"deletePending"
	};
	
    /**
     * Matches exactly "MSG_ID = ?", case-sensitive, with whitespace needed on both sides of '=';
     * the id is then taken from selectionArgs[0].
     */
    public static final Pattern SINGLE_UID_SELECTION = 
    		Pattern.compile("MSG_ID\\s+=\\s+\\?");
	/**
	 * Matches "MSG_ID in (a,b,...)". Group 1 captures the whole comma-separated list, and the
	 * pattern declares two groups, which is the count callers check. Entries may be literal ids or
	 * "?" placeholders; for example, "MSG_ID in (?, 3)" gives group 1 = "?, 3".
	 */
	public static final Pattern MULTIPLE_UID_SELECTION = 
			Pattern.compile("MSG_ID in \\(" +
					"([^,]+(,[^,]+)*)\\)");	
	/**
	 * Matches "NO_NAME = ?"; queryInbox then keeps only messages whose sender equals
	 * selectionArgs[0].
	 */
	public static final Pattern SINGLE_NUMBER_SELECTION = Pattern.compile(
			"NO_NAME\\s+=\\s+\\?");
	
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		// Codes: 0 is Inbox, 1 is Usermessages and 2 is Greetings. query accepts all three, but
		// update accepts only 0 and 2.
		sUriMatcher.addURI("com.gardeza.service.vvm.voicemailprovider", "Inbox",
				0);
		sUriMatcher.addURI("com.gardeza.service.vvm.voicemailprovider", "Usermessages", 
				1);
		sUriMatcher.addURI("com.gardeza.service.vvm.voicemailprovider", 
				"Greetings", 2);
	}
	
	private ArrayList<TestData> testData = new ArrayList<TestData>();
		
	/**
	 * The sample data is built here, before onCreate runs. It lives only in this instance, so each
	 * new provider starts again from the same set.
	 */
	public TestVoicemailProvider()	{
		populateTestData();
	}

	private void populateTestData() {
		testData.clear();
		TestData m = new TestData();
		m.content_uri = null;
		m.id_ = 0;
		m.date = "2012-06-21T10:25:01";
		// msg_id is id_ as text, and delete and update match on msg_id, so this message is
		// addressed as "0".
		m.msg_id = "" + m.id_;
		m.read = 0;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Alice Fernwood";
		m.transcript = "Hello, I received the documents, but you forgot to include the receipts " +
				"and travel expense reports. Can you scan and email them to me ASAP so I can forward " +
				"them to the controller? Also, still waiting for your holiday information. " +
				"Seems like August would be the best month since the customers are on holiday too then.";
		testData.add(m);
		
		m = new TestData();
		m.content_uri = null;
		m.id_ = 1;
		m.date = "2012-04-26T12:00:01";
		m.msg_id = "" + m.id_;
		m.read = 0;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Alice Fernwood";
		testData.add(m);
		
		m = new TestData();
		m.content_uri = null;
		m.id_ = 2;
		m.date = "2012-05-23T11:40:01";
		m.msg_id = "" + m.id_;
		m.read = 0;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Bruno Halden";
		m.transcript = "Hi, about tomorrow's visit to the White Tiger, can I pay with cash there? " +
				"It's not tax deductible is it? Anyway, can you take me to the place with your taxi, " +
				"I'm not sure where it is. Let's meet at the Wang Chi's restaurant at 8pm. Thanks a lot, I owe you one. " +
				"One more thing. I need to get eyeglasses for this. Do you happen to have any that I could borrow? " +
				"Preferably large ones with a black frame, you know, the hipster type.";
		testData.add(m);

		m = new TestData();
		m.content_uri = null;
		m.id_ = 3;
		m.date = "2012-04-26T11:30:01";
		m.msg_id = "" + m.id_;
		m.read = 1;
		// Message 3 starts as the only locked message and is also read.
		m.locked = 1;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Alice Fernwood";
		testData.add(m);

		m = new TestData();
		m.content_uri = null;
		m.id_ = 4;
		m.date = "2012-04-26T11:00:01";
		m.msg_id = "" + m.id_;
		m.read = 1;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Clara Whitby";
		m.transcript = "Happy birthday to you! Hope your year overflows with new inspiration. " +
				"May your creative well never run dry. Best wishes, Clara.";
		testData.add(m);

		m = new TestData();
		m.content_uri = null;
		m.id_ = 5;
		m.date = "2012-05-10T08:00:01";
		m.msg_id = "" + m.id_;
		m.read = 1;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Dennis Orlow";
		m.transcript = "The new phones arrived at the office, man, these are amazing. " + 
				"The battery lasts for two full days, it's like 1999 all over again. Too bad about the proprietary connectors, you can't do anything with standard usb cables. " +
				"Get your phone from Ivan's desk, and remember to mark it in the wiki. " +
				"Needless to say that you should never take them outside the office for any reason. " + 
				"Mark your phone with a sticker, because we're going to have many of these babes on the tables and you don't want them to get swapped. " + 
				"Use your old SIM card, but change the PIN code - company policy. " + 
				"We only received two chargers though, so you have to share that one with Helga or Edgar. " +
				"Enjoy.";
		testData.add(m);

		m = new TestData();
		m.content_uri = null;
		m.id_ = 6;
		m.date = "2012-06-12T10:00:01";
		m.msg_id = "" + m.id_;
		m.read = 1;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Edgar T. Malvo";
		m.transcript = "How about some pizza tonight after work? " +
				"I heard there's a Nepalese restaurant across the channel that servers some weird sub-continental pizza, whatever that means. " +
				"Friends keep saying it's the best, so I'm curious already. " + 
				"They don't serve those pizzas for lunch, so it has to be dinner time. " + 
				"Call or text me if 7pm is ok, I'll meet you there. " + 
				"The place is called Yeti Nepal, you should find it easily. " +
				"Cheers.";
		testData.add(m);
		
		m = new TestData();
		m.content_uri = null;
		m.id_ = 7;
		m.date = "2012-06-14T10:00:01";
		m.msg_id = "" + m.id_;
		m.read = 0;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Frank Oswin";
		m.transcript = "Tour the world with a merry spirit and feast in the bounty of a new land. " +
				"Explore & go forward as your feet ache with wanderlust. " + 
				"Bon Voyage!";
		testData.add(m);
		
		m = new TestData();
		m.content_uri = null;
		m.id_ = 8;
		m.date = "2012-06-10T10:00:01";
		m.msg_id = "" + m.id_;
		m.read = 1;
		m.deleted = 0;
		m.length = 100;
		m.msg_size = 500;
		m.sender = "Gordon Pell";
		m.transcript = "Never forget your moment of struggle. This will fuel your passion for an eternity. " +
				"Each of us deserves to see our dreams come into fruition. " + 
				"Wish you the best.";
		testData.add(m);
		
		// Greeting "0" starts as the only active one, so a filtered greetings query returns it
		// until updateGreetings makes a different choice.
		GreetingsActivity.GreetingInfo ginfo =
				new GreetingsActivity.GreetingInfo();
		ginfo.label = "Default";
		ginfo.greetingId = "0";
		ginfo.isActive = true;
		ginfo.contentUri = "content://foobar";
		mTestGreetings.add(ginfo);

		GreetingsActivity.GreetingInfo ginfo2 =
				new GreetingsActivity.GreetingInfo();
		ginfo2.contentUri = "content://boo";
		ginfo2.greetingId = "1";
		ginfo2.label = "Test greeting";
		ginfo2.isActive = false;
		mTestGreetings.add(ginfo2);

		GreetingsActivity.GreetingInfo ginfo3 =
				new GreetingsActivity.GreetingInfo();
		ginfo3.contentUri = "content://boo2";
		ginfo3.greetingId = "2";
		ginfo3.label = "Test greeting 2";
		ginfo3.isActive = false;
		mTestGreetings.add(ginfo3);
		
	}

	

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int retval = 0;
		// A null selection removes every message and returns how many there were; this branch
		// sends no change notification.
		if (selection == null) {
			retval = testData.size();
			testData.clear();
		} else {
			Matcher matcher = SINGLE_UID_SELECTION.matcher(selection);
			if (matcher.matches()) {
				// The single-id form takes its id from selectionArgs[0] and compares it ignoring
				// case; every message with that id is removed and counted.
				String id = selectionArgs[0];
				Iterator<TestData> iter = testData.iterator();
				while (iter.hasNext()) {
					TestData td = iter.next();
					if (td.msg_id.equalsIgnoreCase(id)) {
						iter.remove();
						retval++;
					}
				}
			} else {
				matcher = MULTIPLE_UID_SELECTION.matcher(selection);
				// Entries are trimmed, and a "?" entry takes the selectionArgs value at the same
				// list index. Example: "MSG_ID in (1, ?)" with args {x, "4"} deletes ids 1 and 4,
				// leaving args[0] unused.
				if (matcher.matches() && matcher.groupCount() == 2) {
					String paramList = matcher.group(1);
					String[] params = paramList.split(",");
					for (int i = 0; i < params.length; i++) {
						String id = params[i].trim();
						if (id.equalsIgnoreCase("?")) {
							id = selectionArgs[i];
						}
						// Removing through the iterator lets the loop drop entries without a
						// ConcurrentModificationException.
						Iterator<TestData> iter = testData.iterator();
						while (iter.hasNext()) {
							TestData td = iter.next();
							if (td.msg_id.equalsIgnoreCase(id)) {
								iter.remove();
								retval++;
							}
						}
					}
				}
			}
			// Both the Inbox and Usermessages cursors are built from testData, so both URIs are
			// told about the change.
			Uri notifyUri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
			Uri notifyUri2 = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Usermessages");
			getContext().getContentResolver().notifyChange(notifyUri, null);
			getContext().getContentResolver().notifyChange(notifyUri2, null);
		}
		return retval;
	}


	@Override
	public String getType(Uri uri) {
		// Every URI, including Greetings, reports the same inbox directory MIME type.
		return "vnd.android.cursor.dir/com.gardeza.service.vvm.voicemailprovider.inbox";
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts are not supported; nothing is stored and no URI is returned.
		return null;
	}

	@Override
	public boolean onCreate() {
		// The data already exists from the constructor, so creation has nothing left to do.
		return true;
	}


	private Cursor queryGreetings(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// With a null selection, the cursor is handed the shared greetings list object itself.
		ArrayList<GreetingsActivity.GreetingInfo> retval = mTestGreetings;
		if (selection != null) {
			// Any selection returns only the first active greeting
			retval = new ArrayList<GreetingsActivity.GreetingInfo>();
			for (GreetingsActivity.GreetingInfo info : mTestGreetings) {
				if (info.isActive) {
					retval.add(info);
					break;
				}
			}
		}
		return new GreetingsTestCursor(retval);
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A URI outside the three registered paths gets IllegalArgumentException.
		int match = sUriMatcher.match(uri);
		switch (match) {
		case 0:
			return queryInbox(uri, projection, selection, selectionArgs,
					sortOrder);
		case 2:
			return queryGreetings(uri, projection, selection, selectionArgs,
					sortOrder);
		case 1:
			return queryUserMessages(uri, projection, selection, selectionArgs,
					sortOrder);
		default:
			throw new IllegalArgumentException();
		}
	}


	private Cursor queryUserMessages(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		VVMLog.d("TestVoicemailProvider","Query user messages");
		// The user-count cursor receives the whole message list unfiltered, including messages
		// marked deletePending. Its notification URI lets inbox updates and deletes refresh it.
		TestUserCountCursor retval = new TestUserCountCursor(testData);

		retval.setNotificationUri(getContext().getContentResolver(), uri);
		return retval;
	}

	private Cursor queryInbox(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Comparator<TestData> comparator = new DateComparator();
		ArrayList<TestData> retval = new ArrayList<TestData>();
		// A selection other than "NO_NAME = ?" is treated the same as null and returns all
		// messages. Messages with deletePending set are hidden in every branch, so an update that
		// sets deletePending to 1 takes a message out of the inbox view without removing it.
		if (selection != null) {
			Matcher m1 = SINGLE_NUMBER_SELECTION.matcher(selection);
			VVMLog.d("TestVoicemailProvider", "Selection: " + selection);
			if (m1.matches()) {
				VVMLog.d("TestVoicemailProvider","Query messages for user " + selectionArgs[0]);
				for (TestData td : testData) {
					// The sender is matched exactly, including case and the full display name.
					if (td.deletePending == 0 && 
							td.sender.equals(selectionArgs[0])) {
						VVMLog.d("TestVoicemailProvider", "Found message");
						retval.add(td);
					}
				}
			} else {
				VVMLog.d("TestVoicemailProvider","Query all messages");
				for (TestData td : testData) {
					if (td.deletePending == 0) {
						retval.add(td);
					}
				}				
			}
		} else {
			VVMLog.d("TestVoicemailProvider","Query all messages");
			for (TestData td : testData) {
				if (td.deletePending == 0) {
					retval.add(td);
				}
			}
		}
		VVMLog.d("TestVoicemailProvider", "Sort order: " + sortOrder);
		// Only a sortOrder that starts with "NO_NAME" switches to sender order; any other value,
		// or null, keeps the date order. With the full sample set, the date order is: unread 0, 7,
		// 2, 1, then read 6, 8, 5, 3, 4.
		if (sortOrder != null) {
			if (sortOrder.startsWith("NO_NAME", 0)) {
				VVMLog.d("TestVoicemailProvider", "Sort by sender");
				comparator = new SenderComparator();
			}
			VVMLog.d("TestVoicemailProvider", "Sort");
		}
		Collections.sort(retval, comparator);
		for (TestData td : retval) {
			VVMLog.d("TestVoicemailProvider", "Read: " + td.read + " date: " + td.date);
		}
		Cursor c = new TestCursor(retval);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}


	/**
	 * Returns the untrimmed entries of an "MSG_ID in (...)" list, or null when the selection has
	 * another shape.
	 */
	private String[] extractIdList(String selection) {
		Matcher matcher = MULTIPLE_UID_SELECTION.matcher(selection);
		String[] params = null;
		if (matcher.matches() && matcher.groupCount() == 2) {
			String paramList = matcher.group(1);
			params = paramList.split(",");
		} else {
			VVMLog.d("TestVoicemailProvider", "No list match");
		}
		return params;
	}


	private int updateInbox(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int retval = 0;
		VVMLog.d("TestVoicemailProvider", "Update URI " + uri);
		VVMLog.d("TestVoicemailProvider", "Update: " + selection);
		// The list form is tried first, and a single-id selection becomes the one-entry list
		// {"?"}, so the loop reads selectionArgs[0]. Any other selection updates nothing and
		// returns 0 before the notification step.
		String[] params = extractIdList(selection);
		if (params == null) {
			Matcher matcher = SINGLE_UID_SELECTION.matcher(selection);
			if (matcher.matches()) {
				params = new String[] {
						"?"
				};
			} else {
				VVMLog.d("TestVoicemailProvider", "Selection not found");
				return retval;
			}
		}
		VVMLog.d("TestVoicemailProvider", "Selection values: " + params);
		for (int i = 0; i < params.length; i++) {
			String uid = params[i].trim();
			if (uid.equalsIgnoreCase("?")) {
				uid = selectionArgs[i];
			}
			VVMLog.d("TestVoicemailProvider", "Update message id " + uid);
			Iterator<TestData> iter = testData.iterator();
			while (iter.hasNext()) {
				TestData td = iter.next();
				if (td.msg_id.equalsIgnoreCase(uid)) {
					// Only keys present in values are applied: deletePending and LOCKED as ints,
					// and READ as a short. Keys must match this exact case, so a value under
					// "read" is ignored.
					if (values.containsKey("deletePending")) {
						td.deletePending =
								values.getAsInteger("deletePending");
					}
					if (values.containsKey("READ")) {
						td.read =
								values.getAsShort("READ");
					}
					if (values.containsKey("LOCKED")) {
						td.locked = values.getAsInteger("LOCKED");
						VVMLog.d("TestVoicemailProvider", "TestVoicemailProvider.java:updateInbox locked:"+td.locked);
					}
					// Each matching message is counted, even when values holds none of the known
					// keys.
					retval++;
				}
			}
		}
		Uri notifyUri = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Inbox");
		VVMLog.d("TestVoicemailProvider", "Notify update to " + notifyUri);
		Uri notifyUri2 = Uri.withAppendedPath(VVMConstants.VVM_CONTENT_PROVIDER_CONTENT_URI, "Usermessages");
		VVMLog.d("TestVoicemailProvider", "Notify update to " + notifyUri2);

		getContext().getContentResolver().notifyChange(notifyUri, null);
		getContext().getContentResolver().notifyChange(notifyUri2, null);
		return retval;
	}

	private int updateGreetings(Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int retval = 0;
		// The target id comes only from selectionArgs[0], and selection is ignored. The matching
		// greeting becomes active and all others inactive, so id "1" activates greeting 1 and
		// returns 1, while an unknown id leaves none active and returns 0.
		String id = selectionArgs[0];
		VVMLog.d("TestVoicemailProvider", "Update greeting " + id);
		for (GreetingsActivity.GreetingInfo info : mTestGreetings) {
			if (info.greetingId.equals(id)) {
				info.isActive = true;
				retval = 1;
			} else {
				info.isActive = false;
			}
		}
		// Only the URI that was passed in is notified; the inbox URIs are left alone.
		getContext().getContentResolver().notifyChange(uri, null);
		return retval;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int retval = 0;
		int match = sUriMatcher.match(uri);
		// Usermessages (code 1) falls to the default case and throws, just like an unknown URI.
		switch (match) {
		case 0:
			retval = updateInbox(uri, values, selection, selectionArgs);
			break;
		case 2:
			retval = updateGreetings(uri, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return retval;
	}

}

/*
 * Image view that acts as a contact badge. It holds a contact URI, email or phone number, and a
 * click either opens the system quick-contact card or looks up the address first. Lookups run on
 * an AsyncQueryHandler, and onQueryComplete stores the lookup URI it finds in mContactUri, so
 * later clicks skip the query. The token sent with each query chooses which columns to read and
 * whether the result should also open a card or, when no contact matches, the add-contact screen.
 * The view is enabled only while a URI, email or phone number is assigned.
 */
package com.valsaro.vvm.application.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

public class CustomQuickContactBadge extends ImageView implements View.OnClickListener {

    /**
     * Plain lookup tokens only refresh mContactUri. The AND_TRIGGER tokens also act on the result,
     * as part of handling a click.
     */
    private static final int TOKEN_EMAIL_LOOKUP = 0;

    private static final int TOKEN_PHONE_LOOKUP = 1;

    private static final int TOKEN_EMAIL_LOOKUP_AND_TRIGGER = 2;
    
    private static final int TOKEN_PHONE_LOOKUP_AND_TRIGGER = 3;

    static final String[] EMAIL_LOOKUP_PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Email.CONTACT_ID, Contacts.LOOKUP_KEY
    };

    /**
     * Column positions follow the order of the projection array above; reordering one means
     * changing the other.
     */
    static final int EMAIL_ID_COLUMN_INDEX = 0;

    static final int EMAIL_LOOKUP_STRING_COLUMN_INDEX = 1;

    static final String[] PHONE_LOOKUP_PROJECTION = new String[] {
            PhoneLookup._ID, PhoneLookup.LOOKUP_KEY
    };

    static final int PHONE_ID_COLUMN_INDEX = 0;

    static final int PHONE_LOOKUP_STRING_COLUMN_INDEX = 1;

    private QueryHandler mQueryHandler;

    /**
     * Mime types left out of the quick-contact card; null leaves none out.
     */
    protected String[] mExcludeMimes = null;

    private Uri mContactUri;

    private String mContactEmail;

    private String mContactPhone;

    public CustomQuickContactBadge(Context context) {
        this(context, null);
    }

    public CustomQuickContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        mQueryHandler = new QueryHandler(context.getContentResolver());
        // Registers this view as its own click listener through the instrumentation wrapper.
        InstrumentationCallbacks.setOnClickListenerCalled(this, this);
    }

    private boolean isAssigned() {

        return mContactUri != null || mContactEmail != null || mContactPhone != null;
    }

    public void assignContactUri(Uri contactUri) {

        // Assigning a URI clears email and phone, so onClick uses the URI directly.
        mContactUri = contactUri;
        mContactEmail = null;
        mContactPhone = null;
        onContactUriChanged();
    }

    public void assignContactFromPhone(String phoneNumber, boolean lazyLookup) {

        // With lazyLookup false, the phone number is looked up now and the result replaces
        // mContactUri. With true, the URI is cleared and the lookup waits for a click. Either way
        // the badge becomes enabled because a phone number is set, unless phoneNumber is null and
        // nothing else is assigned.
        mContactPhone = phoneNumber;
        if (!lazyLookup) {
            mQueryHandler.startQuery(TOKEN_PHONE_LOOKUP, null, Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, mContactPhone),
                    PHONE_LOOKUP_PROJECTION, null, null, null);
        } else {
            mContactUri = null;
            onContactUriChanged();
        }
    }

    private void onContactUriChanged() {

        setEnabled(isAssigned());
    }

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {

            super(cr);
        }

        /**
         * Trigger tokens set trigger and a fallback createUri from the cookie, then fall through
         * to the plain case, which reads the same cursor columns. A matching row gives a lookup
         * URI built from its id and lookup key; no row or a null cursor leaves it null.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            Uri lookupUri = null;
            Uri createUri = null;
            boolean trigger = false;
            try {
                switch (token) {
                    case TOKEN_PHONE_LOOKUP_AND_TRIGGER:
                        trigger = true;
                        createUri = Uri.fromParts("tel", (String) cookie, null);
                        // fall through
                    case TOKEN_PHONE_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(PHONE_ID_COLUMN_INDEX);
                            String lookupKey = cursor.getString(PHONE_LOOKUP_STRING_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }
                        break;
                    }

                    case TOKEN_EMAIL_LOOKUP_AND_TRIGGER:
                        trigger = true;
                        createUri = Uri.fromParts("mailto", (String) cookie, null);
                        // fall through
                    case TOKEN_EMAIL_LOOKUP: {
                        if (cursor != null && cursor.moveToFirst()) {
                            long contactId = cursor.getLong(EMAIL_ID_COLUMN_INDEX);
                            String lookupKey = cursor
                                    .getString(EMAIL_LOOKUP_STRING_COLUMN_INDEX);
                            lookupUri = Contacts.getLookupUri(contactId, lookupKey);
                        }
                        break;
                    }

                }
            } finally {
                // The cursor is closed on every path, including when reading a column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A miss overwrites any earlier URI with null, so the next click queries again.
            mContactUri = lookupUri;
            onContactUriChanged();

            // A click that finds a contact opens the card. A click with no match opens the
            // insert-contact screen, prefilled with the cookie as phone or email. Plain tokens
            // have no createUri, so they open nothing.
            if (trigger && lookupUri != null) {
                ContactsContract.QuickContact.showQuickContact(getContext(), CustomQuickContactBadge.this, lookupUri, ContactsContract.QuickContact.MODE_LARGE,
                        mExcludeMimes);
            } else if (createUri != null) {
                
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType(Contacts.CONTENT_TYPE);
                
                if(token == TOKEN_PHONE_LOOKUP || token ==TOKEN_PHONE_LOOKUP_AND_TRIGGER ) {
                    
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, cookie.toString());
                    
                }else {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, cookie.toString());
                }
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Order of preference: a known URI opens the card at once; otherwise the email, then the phone
     * number, is looked up with a trigger token and the clicked address as the cookie.
     */
    public void onClick(View v) {

        if (mContactUri != null) {
            ContactsContract.QuickContact.showQuickContact(getContext(), CustomQuickContactBadge.this, mContactUri, ContactsContract.QuickContact.MODE_LARGE,
                    mExcludeMimes);
        } else if (mContactEmail != null) {
            mQueryHandler.startQuery(TOKEN_EMAIL_LOOKUP_AND_TRIGGER, mContactEmail, Uri
                    .withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                            Uri.encode(mContactEmail)), EMAIL_LOOKUP_PROJECTION, null, null, null);
        } else if (mContactPhone != null) {
            mQueryHandler.startQuery(TOKEN_PHONE_LOOKUP_AND_TRIGGER, mContactPhone, Uri
                            .withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, mContactPhone),
                    PHONE_LOOKUP_PROJECTION, null, null, null);
        }
    }

    /**
     * Kept for callers; the size argument has no effect.
     */
    public void setMode(int size) {

        // Ignore the setting.
    }
}

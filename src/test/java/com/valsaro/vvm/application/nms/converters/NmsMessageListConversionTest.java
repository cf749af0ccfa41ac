/*
 * Turns one fixed NMS object-search page into local records the way the app does. The page is
 * parsed with JsonConverter into NMSMessageList, and each MessageObject goes through
 * MessageObjectToMessageRecConverter with no account. One test checks every field of a voicemail
 * and a greeting, including two date forms and the payload-part encodings. The other checks the
 * refusals: a non-JSON body, and a message whose date cannot be parsed.
 */
package com.valsaro.vvm.application.nms.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsaro.vvm.application.mail.MessagingException;
import com.valsaro.vvm.model.AttachmentEncoding;
import com.valsaro.vvm.model.MessageRec;
import com.valsaro.vvm.nms.model.json.MessageObject;
import com.valsaro.vvm.nms.model.json.PayloadPart;
import com.valsaro.vvm.nms.rest.JsonConverter;
import com.valsaro.vvm.nms.rest.json.NMSMessageList;

import org.junit.Test;

/**
 * A page of an NMS object search, read the way NMSService reads it (JsonConverter into NMSMessageList)
 * and turned into local records by the converter NMSController uses.
 */
public class NmsMessageListConversionTest {

    /**
     * The mailbox's resource URL; object and folder URLs below are built under it, so uids can be
     * compared as plain strings.
     */
    private static final String BOX = "https://nms.carrier.example/nms/v1/store/tel%3A%2B14255550100";
    private static final String INBOX = BOX + "/folders/27a29814-dd8f-43ee-b768-19af98bf1d07";
    private static final String GREETINGS = BOX + "/folders/c1a7c823-fdd1-4857-8d44-b315444d2a83";

    /**
     * Two objects: a voicemail with From, two To values, a duration, a transcription state, the
     * Seen flag and two payload parts; and a greeting with a Subject, a second date format and the
     * greeting-on flag, plus a cursor for the next page.
     */
    private static final String PAGE = "{\"objectList\":{\"object\":["
            + "{\"resourceURL\":\"" + BOX + "/objects/vm-1\",\"parentFolder\":\"" + INBOX + "\","
            + "\"parentFolderPath\":\"/VV-Mail/Inbox\",\"path\":\"/VV-Mail/Inbox/vm-1\",\"correlationId\":\"msg-1\","
            + "\"attributes\":{\"attribute\":["
            + "{\"name\":\"Date\",\"value\":[\"2024-03-05T14:07:09Z\"]},"
            + "{\"name\":\"From\",\"value\":[\"14255550123@vvm.carrier.example\"]},"
            + "{\"name\":\"To\",\"value\":[\"14255550100\",\"14255550101\"]},"
            + "{\"name\":\"Message-Context\",\"value\":[\"voice-message\"]},"
            + "{\"name\":\"content-duration\",\"value\":[\"27\"]},"
            + "{\"name\":\"X-Transcription-State\",\"value\":[\"Ready\"]}]},"
            + "\"flags\":{\"flag\":[\"\\\\Seen\"]},"
            + "\"payloadPart\":["
            + "{\"href\":\"" + BOX + "/objects/vm-1/payloadParts/1\",\"contentType\":\"audio/amr\","
            + "\"contentDisposition\":\"attachment; filename=\\\"voicemail.amr\\\"\",\"contentEncoding\":\"base64\",\"size\":2048},"
            + "{\"href\":\"" + BOX + "/objects/vm-1/payloadParts/2\",\"contentType\":\"text/plain\","
            + "\"contentDisposition\":\"inline\",\"contentEncoding\":\"8bit\",\"size\":31}]},"
            + "{\"resourceURL\":\"" + BOX + "/objects/gr-1\",\"parentFolder\":\"" + GREETINGS + "\","
            + "\"correlationId\":\"msg-2\","
            + "\"attributes\":{\"attribute\":["
            + "{\"name\":\"Date\",\"value\":[\"05-Mar-2024 14:07:09 +0000\"]},"
            + "{\"name\":\"Subject\",\"value\":[\"Busy\"]},"
            + "{\"name\":\"X-CNS-Greeting-Type\",\"value\":[\"normal-greeting\"]}]},"
            + "\"flags\":{\"flag\":[\"$CNS-Greeting-On\"]},"
            + "\"payloadPart\":[{\"href\":\"" + BOX + "/objects/gr-1/payloadParts/1\",\"contentType\":\"audio/amr\","
            + "\"contentEncoding\":\"base64\",\"size\":512}]}"
            + "],\"cursor\":\"c-2\"}}";

    /**
     * 2024-03-05T14:07:09Z is 19787 days after the epoch, 19787 × 86400 = 1709596800 s, plus 50829
     * s for 14:07:09, giving 1709647629 s; both date forms in PAGE must convert to it.
     */
    private static final long MARCH_5_2024_14_07_09_UTC = 1709647629000L;

    @Test
    public void aMessageListPageBecomesTheRecordsTheAppStores() throws MessagingException {
        // The same parse path the service uses, so field names in PAGE must match the JSON model's
        // field names.
        NMSMessageList list = JsonConverter.fromJson(PAGE, NMSMessageList.class);
        // The cursor is kept as given; a caller passes it back to fetch the next page.
        assertEquals("c-2", list.objectList.cursor);
        assertEquals(2, list.objectList.object.length);
        MessageObjectToMessageRecConverter converter = new MessageObjectToMessageRecConverter();

        MessageObject voicemail = list.objectList.object[0];
        // A null account is allowed; the record then carries no local folder, as the existing
        // check on the folder id shows.
        MessageRec rec = converter.convert(null, voicemail);
        // The uid is the object's full resource URL, not just its last path segment.
        assertEquals(BOX + "/objects/vm-1", rec.getUid());
        assertEquals("msg-1", rec.getMessageId());
        assertEquals(MARCH_5_2024_14_07_09_UTC, rec.getDate().getTime());
        // Only the part before '@' of the From value is kept, so "14255550123@vvm..." becomes
        // "14255550123".
        assertEquals("14255550123", rec.getSender());
        // Several To values are joined with commas in the order given, with no spaces.
        assertEquals("14255550100,14255550101", rec.getRecipient());
        // Without a Subject attribute, the subject comes from Message-Context.
        assertEquals("voice-message", rec.getSubject());
        // content-duration "27" is parsed into the record's length.
        assertEquals(Integer.valueOf(27), rec.getLength());
        // The state "Ready" must map to 2 in the record.
        assertEquals(Integer.valueOf(2), rec.getTranscriptionState());
        // The IMAP-style \Seen flag sets seen; absent flags such as deleted stay false.
        assertTrue(rec.getFlagSeen());
        assertFalse(rec.getFlagDeleted());
        assertFalse(rec.getFlagGreetingOn());
        assertEquals(Integer.valueOf(0), rec.getDeletePending());
        // A record converted from a listed object counts as fully downloaded, with no delete
        // pending.
        assertTrue(rec.getFlagDownloadedFull());
        assertEquals(Long.valueOf(-1), rec.getFolderId()); // no account: no local folder

        // the attachment fields NMSController stores for each part
        PayloadPart audio = voicemail.payloadPart[0];
        assertEquals(BOX + "/objects/vm-1/payloadParts/1", audio.href);
        assertEquals("audio/amr", audio.contentType);
        assertEquals(2048, audio.size);
        // base64 maps to BASE64 and 8bit to NONE, so only base64 parts need decoding when stored.
        assertEquals(AttachmentEncoding.BASE64, AttachmentEncoding.valueOfString(audio.contentEncoding));
        assertEquals("text/plain", voicemail.payloadPart[1].contentType);
        assertEquals(AttachmentEncoding.NONE, AttachmentEncoding.valueOfString(voicemail.payloadPart[1].contentEncoding));

        // a greeting: subject from Subject, the other date form, the active-greeting flag
        MessageRec greeting = converter.convert(null, list.objectList.object[1]);
        assertEquals(MARCH_5_2024_14_07_09_UTC, greeting.getDate().getTime());
        assertEquals("Busy", greeting.getSubject());
        // The greeting has no To and no content-duration, so the recipient comes out as an empty
        // string and the length as 0, not null.
        assertEquals("", greeting.getRecipient());
        assertEquals(Integer.valueOf(0), greeting.getLength());
        // $CNS-Greeting-On marks the active greeting; without \Seen, seen stays false.
        assertTrue(greeting.getFlagGreetingOn());
        assertFalse(greeting.getFlagSeen());
    }

    @Test
    public void aPageThatIsNotJsonOrAMessageWithABadDateIsRefused() {
        // A body that is not JSON, such as a gateway error page, gives null rather than an
        // exception, so callers must check for null.
        assertNull(JsonConverter.fromJson("<html>502 Bad Gateway</html>", NMSMessageList.class));

        MessageObject bad = JsonConverter.fromJson(PAGE, NMSMessageList.class).objectList.object[0];
        // The first attribute of the first object in PAGE is Date, so this replaces its only value
        // with text no date format accepts.
        bad.attributes.attribute.get(0).value = new String[]{"yesterday"};
        try {
            // Conversion throws MessagingException instead of giving a record with a missing or
            // default date.
            new MessageObjectToMessageRecConverter().convert(null, bad);
            fail("a date that does not parse must not give a record");
        } catch (MessagingException expected) {
            // NMSController's sync gives up on this message
        }
    }
}

/*
 * Checks SmsController.parseFields, which turns a "//VVM:PREFIX:key=value;..." text into
 * SmsProperties. A valid message exposes its prefix and each field by key, with defaults filled in
 * for some absent STATUS fields. An invalid one records an SmsInvalidReason whose extras name the
 * key and, for a bad value, the value. The cases cover STATUS and SYNC messages, broken structure
 * and unsupported prefixes. They also cover bad values of checked keys, missing or empty mandatory
 * fields, and the partial check processSms makes for st=R.
 */
package com.valsaro.vvm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valsaro.vvm.application.sms.SmsContract.StatusSmsKey;
import com.valsaro.vvm.application.sms.SmsContract.SmsInvalidReason;
import com.valsaro.vvm.application.sms.SmsContract.SyncSmsKey;
import com.valsaro.vvm.application.sms.SmsProperties;

import org.junit.Test;

/**
 * Carrier STATUS and SYNC SMS as SmsService hands them to SmsController.parseFields.
 */
public class SmsParseFieldsTest {

    /**
     * A full STATUS message carrying every field the app reads; the first test parses it and
     * checks each field against it.
     */
    private static final String STATUS = "//VVM:STATUS:st=R;rc=0;srv=vvm.carrier.example;ipt=143;"
            + "u=14255550100@vvm.carrier.example;pw=pa55word;lang=1|2;g_len=90;vs_len=10;pw_len=4-15;"
            + "smtp_u=14255550100@vvm.carrier.example;smtp_pw=pa55word";

    @Test
    public void aStatusSmsGivesTheFieldsTheAppReads() {
        SmsProperties sms = SmsController.parseFields(STATUS);

        assertTrue(sms.isValid());
        assertEquals("STATUS", sms.getSmsPropertyValue("prefix"));
        assertEquals("R", sms.getSmsPropertyValue(StatusSmsKey.st));
        assertEquals("0", sms.getSmsPropertyValue(StatusSmsKey.rc));
        assertEquals("vvm.carrier.example", sms.getSmsPropertyValue(StatusSmsKey.srv));
        assertEquals("993", sms.getSmsPropertyValue(StatusSmsKey.ipt));
        assertEquals("14255550100@vvm.carrier.example", sms.getSmsPropertyValue(StatusSmsKey.u));
        assertEquals("pa55word", sms.getSmsPropertyValue(StatusSmsKey.pw));
        assertEquals("90", sms.getSmsPropertyValue(StatusSmsKey.g_len));
        assertEquals("4-15", sms.getSmsPropertyValue(StatusSmsKey.pw_len));

        // white space is dropped; absent g_len and pw_len take the contract's defaults
        SmsProperties minimal = SmsController.parseFields("//VVM:STATUS:st=N; rc=0; srv=10.0.0.1;"
                + " u=14255550100; pw=1234");
        assertTrue(minimal.isValid());
        assertEquals("10.0.0.1", minimal.getSmsPropertyValue(StatusSmsKey.srv));
        assertEquals("180", minimal.getSmsPropertyValue(StatusSmsKey.g_len));
        assertEquals("4-9", minimal.getSmsPropertyValue(StatusSmsKey.pw_len));
    }

    @Test
    public void aSyncSmsGivesItsEventAndMessageFields() {
        SmsProperties sms = SmsController.parseFields("//VVM:SYNC:ev=NM;id=3446456;c=1;t=v;s=14255550123;dt=4;l=30");

        assertTrue(sms.isValid());
        assertEquals("SYNC", sms.getSmsPropertyValue("prefix"));
        assertEquals("NM", sms.getSmsPropertyValue(SyncSmsKey.ev));
        assertEquals("3446456", sms.getSmsPropertyValue(SyncSmsKey.id));
        assertEquals("1", sms.getSmsPropertyValue(SyncSmsKey.c));
        assertEquals("v", sms.getSmsPropertyValue(SyncSmsKey.t));
        assertEquals("14255550123", sms.getSmsPropertyValue(SyncSmsKey.s));
        assertEquals("30", sms.getSmsPropertyValue(SyncSmsKey.l));
    }

    @Test
    public void aMessageWithoutTheStructureOrWithAnUnsupportedPrefixIsInvalid() {
        // Null, empty, a missing leading "//" and separators other than ':' and '=' all fail the
        // structure check before any field is read.
        for (String text : new String[]{null, "", "VVM:STATUS:st=R;rc=0", "//VVM STATUS st R", "//VVM:STATUS;st",
                "//VVM=STATUS:st=R"}) {
            SmsProperties sms = SmsController.parseFields(text);
            // The input text labels each assertion, so a failure names it; for null the label is
            // "null".
            assertFalse(text, sms.isValid());
            assertEquals(text, SmsInvalidReason.INVALID_SMS_STRUCTURE, sms.getInvalidReason());
        }

        // These prefixes pass the structure check but are not handled. They are reported as a bad
        // value of the key "prefix", with the prefix itself as the value.
        for (String prefix : new String[]{"FOO", "ACTIVATE"}) {
            SmsProperties sms = SmsController.parseFields("//VVM:" + prefix + ":st=R;rc=0");
            assertFalse(sms.isValid());
            assertEquals(SmsInvalidReason.INVALID_PARAMETER_VALUE, sms.getInvalidReason());
            assertEquals("prefix", sms.getInvalidReason().getKeyValueExtra().first);
            assertEquals(prefix, sms.getInvalidReason().getKeyValueExtra().second);
            // processInvalidSms tells an unsupported prefix by its absence
            assertNull(sms.getSmsPropertyValue("prefix"));
        }
    }

    @Test
    public void aBadValueOfAVerifiedKeyMakesTheMessageInvalidAndStopsTheParsing() {
        // Each row holds a message, the key expected in the reason and its value: an rc, an st, a
        // u and a SYNC ev.
        String[][] cases = {
                {"//VVM:STATUS:st=R;rc=7;srv=vvm.carrier.example;u=14255550100;pw=1234", "rc", "7"},
                {"//VVM:STATUS:st=X;rc=0;srv=vvm.carrier.example;u=14255550100;pw=1234", "st", "X"},
                {"//VVM:STATUS:st=R;rc=0;srv=vvm.carrier.example;u=someone;pw=1234", "u", "someone"},
                {"//VVM:SYNC:ev=XX;id=1", "ev", "XX"},
        };
        for (String[] c : cases) {
            SmsProperties sms = SmsController.parseFields(c[0]);
            assertFalse(c[0], sms.isValid());
            assertEquals(c[0], SmsInvalidReason.INVALID_PARAMETER_VALUE, sms.getInvalidReason());
            assertEquals(c[1], sms.getInvalidReason().getKeyValueExtra().first);
            assertEquals(c[2], sms.getInvalidReason().getKeyValueExtra().second);
        }
        // In the first row rc comes before srv and is rejected, so srv is never stored: parsing
        // stops at the first bad value.
        assertNull(SmsController.parseFields(cases[0][0]).getSmsPropertyValue(StatusSmsKey.srv));
    }

    @Test
    public void aMissingMandatoryFieldIsReportedByName() {
        // without rc; a sync without ev
        assertMissing(SmsController.parseFields("//VVM:STATUS:st=R"), "rc");
        assertMissing(SmsController.parseFields("//VVM:SYNC:id=1"), "ev");

        // st=R needs the server fields; processSms first checks without them, as it does for U/B/P
        SmsProperties ready = SmsController.parseFields("//VVM:STATUS:st=R;rc=0");
        // With full validation skipped, st=R and rc=0 alone are valid. Turning it back on makes
        // the same object report srv as missing.
        ready.skipFullValidation(true);
        assertTrue(ready.isValid());
        ready.skipFullValidation(false);
        assertMissing(ready, "srv");
        // st=U with rc=2 passes without skipping full validation.
        assertTrue(SmsController.parseFields("//VVM:STATUS:st=U;rc=2").isValid());

        // present but empty
        SmsProperties emptyPw = SmsController.parseFields("//VVM:STATUS:st=R;rc=0;srv=vvm.carrier.example;u=1;pw=");
        assertFalse(emptyPw.isValid());
        assertEquals(SmsInvalidReason.INVALID_PARAMETER_VALUE, emptyPw.getInvalidReason());
        assertEquals("pw", emptyPw.getInvalidReason().getKeyValueExtra().first);
    }

    /**
     * A missing field gives MISSING_MANDATORY_PARAMETER with the key as its value extra; the
     * original message labels the first assertion.
     */
    private static void assertMissing(SmsProperties sms, String key) {
        assertFalse(sms.getOriginMessage(), sms.isValid());
        assertEquals(SmsInvalidReason.MISSING_MANDATORY_PARAMETER, sms.getInvalidReason());
        assertEquals(key, sms.getInvalidReason().getValueExtra());
    }
}

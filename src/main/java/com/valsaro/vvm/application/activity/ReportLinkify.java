/*
 * Turns phone numbers in text into ReportURLSpan links, using Linkify's phone rules.
 * addLinks(TextView) changes the view's Spannable text in place, or works on a SpannableString
 * copy that it sets back, and adds LinkMovementMethod only when a link was added.
 * addLinks(Spannable) clears existing URLSpans, collects Patterns.PHONE matches that pass
 * Linkify's phone match filter into LinkSpecs, and then applies them; makeUrl gives each URL its
 * tel: scheme.
 */
package com.valsaro.vvm.application.activity;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Linkify for transcriptions: finds phone numbers the same way as {@link Linkify}, but makes them
 * {@link ReportURLSpan}s, so a click on a transcript link is reported before the link opens.
 */
public class ReportLinkify {

    private ReportLinkify() {
    }

    /**
     * Adds the links found in the text view's text and makes the links clickable.
     *
     * @param text the text view
     * @param mask {@link Linkify#PHONE_NUMBERS}; other kinds of link are not found
     * @return true when at least one link was added
     */
    public static boolean addLinks(TextView text, int mask) {
        // A zero mask asks for no kind of link; the text and the movement method are left
        // untouched.
        if (mask == 0) {
            return false;
        }

        CharSequence t = text.getText();

        // Spannable text is changed in place, so setText is not needed.
        if (t instanceof Spannable) {
            if (addLinks((Spannable) t, mask)) {
                addLinkMovementMethod(text);
                return true;
            }
            return false;
        }

        // Plain text is copied and set back only when a link was found, so text without numbers
        // keeps its original object.
        SpannableString s = SpannableString.valueOf(t);
        if (addLinks(s, mask)) {
            addLinkMovementMethod(text);
            text.setText(s);
            return true;
        }
        return false;
    }

    /**
     * Replaces the URL spans of the text with the links found for the mask.
     *
     * @return true when at least one link was added
     */
    public static boolean addLinks(Spannable text, int mask) {
        if (mask == 0) {
            return false;
        }

        // Existing URLSpans are removed before matching, so they are gone even when false is
        // returned later.
        URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
        for (int i = old.length - 1; i >= 0; i--) {
            text.removeSpan(old[i]);
        }

        ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

        if ((mask & Linkify.PHONE_NUMBERS) != 0) {
            gatherLinks(links, text, Patterns.PHONE,
                    new String[] { "tel:" },
                    Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
        }

        // Mask bits other than PHONE_NUMBERS add nothing, so such a mask ends here with false.
        if (links.size() == 0) {
            return false;
        }

        for (LinkSpec link : links) {
            applyLink(link.url, link.start, link.end, text);
        }

        return true;
    }

    private static void addLinkMovementMethod(TextView t) {
        MovementMethod m = t.getMovementMethod();

        if (!(m instanceof LinkMovementMethod)) {
            if (t.getLinksClickable()) {
                t.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private static void applyLink(String url, int start, int end, Spannable text) {
        ReportURLSpan span = new ReportURLSpan(url);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Gives the URL the first scheme prefix; a URL that already starts with one of the prefixes
     * (case ignored) gets that prefix in its listed case.
     */
    private static String makeUrl(String url, String[] prefixes, Matcher m,
                                  Linkify.TransformFilter filter) {
        if (filter != null) {
            url = filter.transformUrl(m, url);
        }

        boolean hasPrefix = false;

        for (int i = 0; i < prefixes.length; i++) {
            // Example: with prefixes {"tel:"}, a URL "TEL:555" passes this case-ignoring check,
            // fails the exact check below and becomes "tel:555".
            if (url.regionMatches(true, 0, prefixes[i], 0, prefixes[i].length())) {
                hasPrefix = true;

                if (!url.regionMatches(false, 0, prefixes[i], 0, prefixes[i].length())) {
                    url = prefixes[i] + url.substring(prefixes[i].length());
                }

                break;
            }
        }

        if (!hasPrefix) {
            // Linkify's phone transform filter keeps only digits and '+', so a phone URL ends up
            // here: "(555) 123-4567" becomes "tel:5551234567".
            url = prefixes[0] + url;
        }

        return url;
    }

    private static void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern,
                                    String[] schemes, Linkify.MatchFilter matchFilter,
                                    Linkify.TransformFilter transformFilter) {
        Matcher m = pattern.matcher(s);

        while (m.find()) {
            int start = m.start();
            int end = m.end();

            // Linkify's phone match filter rejects matches with fewer than five digits, so those
            // get no link.
            if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
                LinkSpec spec = new LinkSpec();
                // The span covers the matched text as written, while the URL holds the transformed
                // number.
                String url = makeUrl(m.group(0), schemes, m, transformFilter);

                spec.url = url;
                spec.start = start;
                spec.end = end;

                links.add(spec);
            }
        }
    }
}

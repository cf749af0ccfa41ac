/*
 * Orders values by their toString text so that runs of digits compare by numeric value, putting
 * "file2" before "file10". compare walks both strings, skipping spaces and zeros. It hands runs of
 * digits to compareRight and otherwise compares single chars. charAt returns char 0 past the end,
 * and both methods treat that as the end of the text.
 */
package com.valsaro.vvm.application.activity.utils;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator {

    @Override
    public int compare(Object a, Object b) {
        // Both arguments must be non-null, since toString is called on each.
        String a2 = a.toString();
        String b2 = b.toString();
        int ia = 0;
        int ib = 0;
        char ca;
        char cb;
        int result;

        while (true) {
            // Leading zeros are counted per run only
            int nza = 0;
            int nzb = 0;

            ca = charAt(a2, ia);
            cb = charAt(b2, ib);

            while (Character.isSpaceChar(ca) || ca == '0') {
                if (ca == '0') {
                    nza++;
                } else {
                    nza = 0;
                }
                ca = charAt(a2, ++ia);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    nzb++;
                } else {
                    nzb = 0;
                }
                cb = charAt(b2, ++ib);
            }

            if (Character.isDigit(ca) && Character.isDigit(cb) &&
                    (result = compareRight(a2.substring(ia), b2.substring(ib))) != 0) {
                return result;
            }

            // This is reached only when both texts end in the same pass. nza and nzb restart every
            // pass, so "a0" against "a" gives 1 - 0 = 1.
            if (ca == 0 && cb == 0) {
                return nza - nzb;
            }

            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }
            ++ia;
            ++ib;
        }
    }

    /**
     * Compares two digit runs aligned on the right. The run that ends first is the smaller number,
     * and if both end together the first differing digit, kept in bias, decides. For "2" against
     * "10", bias becomes +1, then "2" ends first and -1 is returned.
     */
    private int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;
        char ca;
        char cb;

        for (;; ia++, ib++) {
            ca = charAt(a, ia);
            cb = charAt(b, ib);

            if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                return bias;
            } else if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return +1;
            } else if (ca < cb) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0)
                    bias = +1;
            } else if (ca == 0 && cb == 0) {
                return bias;
            }
        }
    }

    private char charAt(String string, int index) {
        if (index >= string.length()) {
            return (char) 0;
        } else {
            return string.charAt(index);
        }
    }
}

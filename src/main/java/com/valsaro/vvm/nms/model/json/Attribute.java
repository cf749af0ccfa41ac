/*
 * A name paired with an array of string values, as carried in message JSON. The static factories
 * build a fresh value array by converting each argument to a string, or by first formatting dates
 * with DATE_FORMAT.
 */
package com.valsaro.vvm.nms.model.json;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Attribute {
    /**
     * Gives second precision followed by a numeric zone offset without a colon, such as +0000.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    public String name;
    public String[] value;

    public static Attribute attrDate(AttributeNames name, Date... dates) {
        return attrDate(name.toString(), dates);
    }

    public static Attribute attrDate(String s, Date... dates) {
        String[] values = new String[dates.length];

        for (int i = 0; i < dates.length; i++) {
            values[i] = formatDate(dates[i]);
        }

        // The cast passes the String array itself as the varargs array instead of wrapping it as
        // one element.
        return attr(s, (Object[]) values);
    }

    public static String formatDate(Date date) {
        // A new formatter is built on each call, so no SimpleDateFormat state is shared between
        // calls; the default time zone and locale apply.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    public static Attribute attr(String name, Object... values) {
        Attribute a = new Attribute();
        a.name = name;
        a.value = new String[values.length];

        for (int i = 0; i < values.length; i++) {
            a.value[i] = values[i] == null ? null : values[i].toString();
        }

        return a;
    }

    public static Attribute attr(AttributeNames name, Object... values) {
        return attr(name.toString(), values);
    }

    public Attribute() {
    }

    /**
     * Keeps the caller's array as the value, whereas attr always allocates a new one.
     */
    public Attribute(String name, String... values) {
        this.name = name;
        this.value = values;
    }

    @Override
    public String toString() {
        return "Attribute{" +
                "name='" + name + '\'' +
                ", value=" + Arrays.toString(value) +
                '}';
    }
}

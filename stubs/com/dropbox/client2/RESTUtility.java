/* Stands in for the Dropbox client's date handling: dates travel as text in one format. */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTUtility {

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    }

    static String formatDate(Date date) {
        return format().format(date);
    }

    /** Returns null for text that is not a date in that format. */
    public static Date parseDate(String date) {
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}

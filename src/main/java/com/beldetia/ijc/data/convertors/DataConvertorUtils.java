package com.beldetia.ijc.data.convertors;

import com.google.common.base.Optional;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataConvertorUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss"};

    private DataConvertorUtils() {
    }

    /**
     * Converts a date, a number of milliseconds or a text to a date.
     *
     * @param format the format of a text, or null for the ISO forms
     * @return the date, or absent if the value is null or cannot be read
     */
    public static Optional<Date> convertDate(Object value, DateFormat format) {
        if (value instanceof Date) {
            return Optional.of((Date) value);
        }
        if (value instanceof Number) {
            return Optional.of(new Date(((Number) value).longValue()));
        }
        if (value == null) {
            return Optional.absent();
        }
        String text = value.toString().trim();
        if (format != null) {
            return parse(format, text);
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            Optional<Date> d = parse(f, text);
            if (d.isPresent()) {
                return d;
            }
        }
        return Optional.absent();
    }

    private static Optional<Date> parse(DateFormat format, String text) {
        try {
            return Optional.of(format.parse(text));
        } catch (ParseException ex) {
            return Optional.absent();
        }
    }
}

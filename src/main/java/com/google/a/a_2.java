/*
 * Converts dates to and from strings for the reader and writer types, returning a plain Date, a
 * java.sql.Date or a Timestamp as configured. Each constructor fills an ordered list of DateFormat
 * objects. Reading tries every format in list order and then a fallback parser, while writing
 * always uses the first format. Every use of the list synchronizes on it, because a DateFormat
 * keeps mutable state while it parses or formats. The parsed Date is then rewrapped into the
 * configured type.
 */
package com.google.a;

import com.google.a.d.b;
import com.google.a.d.c;
import com.google.a.e.a;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class a_2 extends v {
    private final Class<? extends Date> dateType;
    private final List<DateFormat> dateFormats = new ArrayList<>();

    public a_2(Class<? extends Date> dateType, int dateStyle, int timeStyle) {
        // The type is checked here, so only the three accepted types can reach the branches in
        // a(in).
        this.dateType = a(dateType);
        // The US-locale format is added first, so it is index 0, which writing and toString use.
        // The default-locale format is added only when it differs, which avoids a duplicate entry.
        this.dateFormats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US));
        if (!Locale.getDefault().equals(Locale.US)) {
            this.dateFormats.add(DateFormat.getDateTimeInstance(dateStyle, timeStyle));
        }
        if (a.b()) {
            this.dateFormats.add(com.google.a.b.i.a(dateStyle, timeStyle));
        }
    }

    a_2(Class<? extends Date> dateType, String datePattern) {
        this.dateType = a(dateType);
        this.dateFormats.add(new SimpleDateFormat(datePattern, Locale.US));
        if (!Locale.getDefault().equals(Locale.US)) {
            this.dateFormats.add(new SimpleDateFormat(datePattern));
        }
    }

    private static Class<? extends Date> a(Class<? extends Date> dateType) {
        if (dateType == Date.class || dateType == java.sql.Date.class || dateType == Timestamp.class) {
            return dateType;
        }
        throw new IllegalArgumentException("Date type must be one of " + Date.class + ", " + Timestamp.class + ", or " + java.sql.Date.class + " but was " + dateType);
    }

    /**
     * The first format that parses the string wins, and each ParseException is ignored. If every
     * format fails, the fallback parser starts at position 0, and its failure is wrapped in t
     * together with the input string.
     */
    private Date a(String s) {
        synchronized (this.dateFormats) {
            for (DateFormat format : this.dateFormats) {
                try {
                    return format.parse(s);
                } catch (ParseException e) {
                }
            }
            try {
                return com.google.a.b.a.a.a.a(s, new ParsePosition(0));
            } catch (ParseException e2) {
                throw new t(s, e2);
            }
        }
    }

    public Date a(com.google.a.d.a in) {
        if (in.f() == b.NULL) {
            in.j();
            return null;
        }
        Date date = a(in.h());
        if (this.dateType == Date.class) {
            return date;
        }
        if (this.dateType == Timestamp.class) {
            // Rewrapping goes through epoch milliseconds, so a parsed Date at 1000 ms becomes a
            // Timestamp at 1000 ms.
            return new Timestamp(date.getTime());
        }
        if (this.dateType == java.sql.Date.class) {
            return new java.sql.Date(date.getTime());
        }
        throw new AssertionError();
    }

    @Override
    public void a(c out, Object value) throws IOException {
        a(out, (Date) value);
    }

    public void a(c out, Date value) throws IOException {
        if (value == null) {
            out.f();
            return;
        }
        synchronized (this.dateFormats) {
            // Output is always produced by the first, US-locale format, whatever format parsed the
            // input.
            out.b(this.dateFormats.get(0).format(value));
        }
    }

    @Override
    public Object b(com.google.a.d.a in) {
        return a(in);
    }

    public String toString() {
        DateFormat defaultFormat = this.dateFormats.get(0);
        // Pattern-based formats show their pattern. Style-based ones show only their class name.
        if (defaultFormat instanceof SimpleDateFormat) {
            return "DefaultDateTypeAdapter(" + ((SimpleDateFormat) defaultFormat).toPattern() + ')';
        }
        return "DefaultDateTypeAdapter(" + defaultFormat.getClass().getSimpleName() + ')';
    }
}

/*
 * Turns the filter and its AND nests into parallel lists of comparison operators and day numbers,
 * then checks an index suffix against all of them.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Tells whether a dated index (its yyyyMMdd suffix) satisfies an opdate filter of the shapes
 * {@link LogEntityQFilterUtil#verify(QFilter)} accepts. Whole days are compared.
 */
public class LogEntityQFilterMatch {
    private static final String DAY_FORMAT = "yyyyMMdd";
    private final List<String> cps = new ArrayList<>();
    private final List<Integer> days = new ArrayList<>();

    public LogEntityQFilterMatch(QFilter qFilter) {
        // The filter's own condition is always taken, then every AND nest.
        add(qFilter);
        for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
            if (nest.isAnd()) {
                add(nest.getFilter());
            }
        }
    }

    private void add(QFilter filter) {
        cps.add(filter.getCP());
        // The value must be a Date. Its time of day is dropped, and yyyyMMdd read as an integer
        // keeps date order, so days compare as plain ints.
        days.add(Integer.parseInt(new SimpleDateFormat(DAY_FORMAT).format((Date) filter.getValue())));
    }

    public boolean isMatch(String suffix) {
        // The suffix must be exactly eight digits and a real day under strict parsing, so a month
        // of 13 is rejected before comparing.
        if (!suffix.matches("\\d{8}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(DAY_FORMAT);
        format.setLenient(false);
        try {
            format.parse(suffix);
        } catch (ParseException e) {
            return false;
        }
        int day = Integer.parseInt(suffix);
        for (int i = 0; i < cps.size(); i++) {
            int value = days.get(i);
            boolean ok;
            // Every condition must hold; an operator not listed fails the match.
            switch (cps.get(i)) {
                case "=": ok = day == value; break;
                case ">": ok = day > value; break;
                case ">=": ok = day >= value; break;
                case "<": ok = day < value; break;
                case "<=": ok = day <= value; break;
                default: ok = false;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}

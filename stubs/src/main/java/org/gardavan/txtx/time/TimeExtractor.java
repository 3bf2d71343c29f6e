// Stand-in for the maker's TimeExtractor: only the members this project calls.
package org.gardavan.txtx.time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.txtx.time.TimeSegment.TimeSimilarity;

/**
 * Finds dates and times in Chinese and English text: 2024-03-05 14:30, 2024年3月5日 9点, March 5,
 * 2024, 5 Mar 2024, 2024年3月, 3月5日, 14:30, today/明天 and the like. Rules are tried in that order
 * and a match overlapping an earlier one is skipped. A date that does not exist is skipped.
 */
public abstract class TimeExtractor {
    protected static final String MONTHS = "(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\.?";
    protected static final List<Rule> RULES = new ArrayList<Rule>();

    static {
        rule("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?", TimeSimilarity.EXACT,
                (m, c) -> date(c, num(m, 1), num(m, 2), num(m, 3), num(m, 4), num(m, 5), num(m, 6)));
        rule("(\\d{4})年(\\d{1,2})月(\\d{1,2})[日号](?:\\s*(\\d{1,2})[点时:：](?:(\\d{1,2})分?)?)?", TimeSimilarity.EXACT,
                (m, c) -> date(c, num(m, 1), num(m, 2), num(m, 3), num(m, 4), num(m, 5), 0));
        rule("(?i)\\b" + MONTHS + "\\s+(\\d{1,2})(?:st|nd|rd|th)?,?\\s+(\\d{4})\\b", TimeSimilarity.EXACT,
                (m, c) -> date(c, num(m, 3), month(m.group(1)), num(m, 2), 0, 0, 0));
        rule("(?i)\\b(\\d{1,2})\\s+" + MONTHS + ",?\\s+(\\d{4})\\b", TimeSimilarity.EXACT,
                (m, c) -> date(c, num(m, 3), month(m.group(2)), num(m, 1), 0, 0, 0));
        rule("(\\d{4})年(\\d{1,2})月", TimeSimilarity.PARTIAL,
                (m, c) -> date(c, num(m, 1), num(m, 2), 1, 0, 0, 0));
        rule("(\\d{1,2})月(\\d{1,2})[日号]", TimeSimilarity.PARTIAL,
                (m, c) -> date(c, c.get(Calendar.YEAR), num(m, 1), num(m, 2), 0, 0, 0));
        rule("(?i)今天|明天|后天|昨天|前天|\\btoday\\b|\\btomorrow\\b|\\byesterday\\b", TimeSimilarity.RELATIVE,
                (m, c) -> {
                    c.add(Calendar.DATE, relativeDays(m.group().toLowerCase()));
                    return date(c, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), 0, 0, 0);
                });
        rule("(?<![\\d:])(\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:\\s*(?i)(am|pm)\\b)?", TimeSimilarity.PARTIAL,
                (m, c) -> date(c, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE),
                        num(m, 1) % 12 + ("pm".equalsIgnoreCase(m.group(4)) ? 12
                                : m.group(4) == null && num(m, 1) == 12 ? 12 : 0),
                        num(m, 2), num(m, 3)));
    }

    /** The time expressions of the text, in text order. */
    public static List<TimeSegment> extract(String text) {
        List<TimeSegment> segments = new ArrayList<TimeSegment>();
        for (Rule rule : RULES) {
            Matcher m = rule.pattern.matcher(text);
            while (m.find()) {
                if (overlaps(segments, m.start(), m.end())) {
                    continue;
                }
                try {
                    Calendar calendar = rule.time.apply(m, Calendar.getInstance());
                    segments.add(new TimeSegment(m.group(), m.start(), calendar.getTime(), rule.similarity));
                } catch (IllegalArgumentException e) {
                    // Not a date (month 13, 25:00 ...): not a time expression.
                }
            }
        }
        segments.sort(Comparator.comparingInt(TimeSegment::getOffset));
        return segments;
    }

    protected static boolean overlaps(List<TimeSegment> segments, int start, int end) {
        for (TimeSegment segment : segments) {
            if (start < segment.getOffset() + segment.getSegment().length() && segment.getOffset() < end) {
                return true;
            }
        }
        return false;
    }

    protected static void rule(String regex, TimeSimilarity similarity,
            BiFunction<Matcher, Calendar, Calendar> time) {
        RULES.add(new Rule(Pattern.compile(regex), similarity, time));
    }

    protected static int num(Matcher m, int group) {
        return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
    }

    protected static int month(String name) {
        return "janfebmaraprmayjunjulaugsepoctnovdec".indexOf(name.substring(0, 3).toLowerCase()) / 3 + 1;
    }

    protected static int relativeDays(String word) {
        switch (word) {
            case "明天":
            case "tomorrow":
                return 1;
            case "后天":
                return 2;
            case "昨天":
            case "yesterday":
                return -1;
            case "前天":
                return -2;
            default:
                return 0;
        }
    }

    /** The calendar set to that moment; fields out of range throw IllegalArgumentException. */
    protected static Calendar date(Calendar c, int year, int month, int day, int hour, int minute, int second) {
        c.clear();
        c.setLenient(false);
        c.set(year, month - 1, day, hour, minute, second);
        c.getTime();
        return c;
    }

    protected static class Rule {
        final Pattern pattern;
        final TimeSimilarity similarity;
        final BiFunction<Matcher, Calendar, Calendar> time;

        Rule(Pattern pattern, TimeSimilarity similarity, BiFunction<Matcher, Calendar, Calendar> time) {
            this.pattern = pattern;
            this.similarity = similarity;
            this.time = time;
        }
    }
}

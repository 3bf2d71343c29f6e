// Stand-in for the maker's TimeSegment: only the members this project calls.
package org.gardavan.txtx.time;

import java.util.Date;

/** A time expression found in a text: its text, where it starts, the time it names and how fully. */
public class TimeSegment {
    /** How much of the time the text names. */
    public enum TimeSimilarity {
        /** A whole date, with or without the time of day. */
        EXACT,
        /** A part (a month, a day without a year, a time of day); the rest is taken from now. */
        PARTIAL,
        /** A day relative to now (today, tomorrow, 昨天 ...). */
        RELATIVE
    }

    protected final String segment;
    protected final int offset;
    protected final Date time;
    protected final TimeSimilarity timeSimilarity;

    public TimeSegment(String segment, int offset, Date time, TimeSimilarity timeSimilarity) {
        this.segment = segment;
        this.offset = offset;
        this.time = time;
        this.timeSimilarity = timeSimilarity;
    }

    public String getSegment() {
        return segment;
    }

    public int getOffset() {
        return offset;
    }

    public Date getTime() {
        return time;
    }

    public TimeSimilarity getTimeSimilarity() {
        return timeSimilarity;
    }
}

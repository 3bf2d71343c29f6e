// Stand-in for the maker's PhoneNumberSegment: only the members this project calls.
package org.gardavan.txtx.phnum;

/** A phone number found in a text: where it starts and ends, and the number in E.164 form. */
public class PhoneNumberSegment {
    protected final int start;
    protected final int end;
    protected final String phoneNumber;

    public PhoneNumberSegment(int start, int end, String phoneNumber) {
        this.start = start;
        this.end = end;
        this.phoneNumber = phoneNumber;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}

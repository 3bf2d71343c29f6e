// Stand-in for the maker's PhoneNumberExtractor: only the members this project calls.
package org.gardavan.txtx.phnum;

import java.util.ArrayList;
import java.util.List;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Finds the valid phone numbers of a text with libphonenumber. Numbers without a country code are
 * read as Chinese ones; others need their "+" prefix.
 */
public abstract class PhoneNumberExtractor {
    public static final String DEFAULT_REGION = "CN";

    public static List<PhoneNumberSegment> extract(String text) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<PhoneNumberSegment> segments = new ArrayList<PhoneNumberSegment>();
        for (PhoneNumberMatch match : util.findNumbers(text, DEFAULT_REGION)) {
            segments.add(new PhoneNumberSegment(match.start(), match.end(),
                    util.format(match.number(), PhoneNumberUtil.PhoneNumberFormat.E164)));
        }
        return segments;
    }
}

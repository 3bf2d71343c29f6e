// Stand-in for the maker's IocExtractor: only the members this project calls.
package org.gardavan.txtx.ioc.extractor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.txtx.ioc.metadata.IocMetadata;
import org.gardavan.txtx.ioc.metadata.IocMetadata.IocType;

/**
 * Finds URLs, e-mail addresses, IPv4 addresses, SHA-256/SHA-1/MD5 hashes and domain names in a
 * text. Kinds are tried in that order, and a match that overlaps one already found is skipped, so
 * the domain inside a URL is not reported again.
 */
public class IocExtractor {
    protected static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    protected static final Object[][] RULES = {
            {IocType.URL, Pattern.compile("\\b(?:https?|ftp)://[^\\s\"'<>，。、）)]+")},
            {IocType.EMAIL, Pattern.compile("\\b[\\w.+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,63}\\b")},
            {IocType.IPV4, Pattern.compile("(?<![\\d.])" + OCTET + "(?:\\." + OCTET + "){3}(?!\\.?\\d)")},
            {IocType.SHA256, Pattern.compile("\\b[a-fA-F0-9]{64}\\b")},
            {IocType.SHA1, Pattern.compile("\\b[a-fA-F0-9]{40}\\b")},
            {IocType.MD5, Pattern.compile("\\b[a-fA-F0-9]{32}\\b")},
            {IocType.DOMAIN, Pattern.compile(
                    "\\b(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}\\b")}};

    /** The indicators of the text, in text order. */
    public List<IocMetadata> extract(String text) {
        List<IocMetadata> iocs = new ArrayList<IocMetadata>();
        for (Object[] rule : RULES) {
            Matcher m = ((Pattern) rule[1]).matcher(text);
            while (m.find()) {
                if (!overlaps(iocs, m.start(), m.end())) {
                    iocs.add(new IocMetadata((IocType) rule[0], m.group(), m.start()));
                }
            }
        }
        iocs.sort(Comparator.comparingInt(IocMetadata::getStart));
        return iocs;
    }

    protected boolean overlaps(List<IocMetadata> iocs, int start, int end) {
        for (IocMetadata ioc : iocs) {
            if (start < ioc.getStart() + ioc.getValue().length() && ioc.getStart() < end) {
                return true;
            }
        }
        return false;
    }
}

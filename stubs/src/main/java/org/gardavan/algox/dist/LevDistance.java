// Stand-in for the maker's LevDistance: only the members this project calls.
package org.gardavan.algox.dist;

/**
 * Levenshtein distance: the fewest insertions, deletions and substitutions that turn one text into
 * the other (commons-text).
 */
public class LevDistance extends StringDistance {
    public double distance(char[] a, char[] b) {
        return org.apache.commons.text.similarity.LevenshteinDistance.getDefaultInstance().apply(new String(a), new String(b));
    }
}

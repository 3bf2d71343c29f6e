// Stand-in for the maker's IdfCounterImpl: only the members this project calls.
package org.gardavan.tripod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the documents (rows) seen and, per term, how many of them hold it, giving the inverse
 * document frequency log(1 + (N - n + 0.5) / (n + 0.5)) that Tripod weighs its scores with.
 */
public class IdfCounterImpl {
    protected long documents;
    protected final Map<String, Long> counts = new HashMap<String, Long>();

    public synchronized void addDocument(Iterable<String> terms) {
        documents++;
        Set<String> seen = new HashSet<String>();
        for (String term : terms) {
            if (seen.add(term)) {
                counts.merge(term, 1L, Long::sum);
            }
        }
    }

    public synchronized double idf(String term) {
        long n = counts.getOrDefault(term, 0L);
        return Math.log(1 + (documents - n + 0.5) / (n + 0.5));
    }
}

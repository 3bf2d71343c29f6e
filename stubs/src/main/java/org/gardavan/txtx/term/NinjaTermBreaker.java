// Stand-in for the maker's NinjaTermBreaker: only the members this project calls.
package org.gardavan.txtx.term;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits run-together words ("thequickbrownfox" to "the quick brown fox") by the words of a
 * dictionary listed one a line, most frequent first: each word costs log(rank * log(N)) (Zipf's
 * law), and the split of least total cost wins; a span no word covers
 * costs a lot, whatever its length, so it stays one word. Runs of
 * Latin letters, digits and apostrophes are split; all other text is kept as it is.
 */
public class NinjaTermBreaker {
    /** The built-in dictionary: a few hundred common English words. */
    public static final String DEFAULT_DICT = "/org/gardavan/txtx/term/words.txt";
    protected static final Pattern RUN = Pattern.compile("[a-zA-Z0-9']+");
    protected static final double UNKNOWN_COST = 1e9;

    protected final Map<String, Double> costs = new HashMap<String, Double>();
    protected int maxLength;

    public NinjaTermBreaker() throws IOException {
        this(NinjaTermBreaker.class.getResourceAsStream(DEFAULT_DICT));
    }

    public NinjaTermBreaker(String dictFile) throws IOException {
        this(new FileInputStream(dictFile));
    }

    protected NinjaTermBreaker(InputStream in) throws IOException {
        List<String> words = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    words.add(line.trim().toLowerCase());
                }
            }
        }
        double logN = Math.log(Math.max(words.size(), 2));
        for (int i = 0; i < words.size(); i++) {
            costs.putIfAbsent(words.get(i), Math.log((i + 1) * logN));
            maxLength = Math.max(maxLength, words.get(i).length());
        }
    }

    public String termBreak(String text) {
        StringBuilder out = new StringBuilder();
        Matcher m = RUN.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start()).append(breakRun(m.group()));
            last = m.end();
        }
        return out.append(text.substring(last)).toString();
    }

    /** The least-cost split of one run, its words joined by blanks in their own case. */
    protected String breakRun(String run) {
        String lower = run.toLowerCase();
        int n = run.length();
        double[] cost = new double[n + 1];
        int[] from = new int[n + 1];
        for (int i = 1; i <= n; i++) {
            cost[i] = Double.MAX_VALUE;
            for (int k = 0; k < i; k++) {
                Double c = i - k <= maxLength ? costs.get(lower.substring(k, i)) : null;
                // A span no word covers (a name, a number) costs much, the same at any length.
                double total = cost[k] + (c != null ? c : UNKNOWN_COST + i - k);
                if (total < cost[i]) {
                    cost[i] = total;
                    from[i] = k;
                }
            }
        }
        List<String> words = new ArrayList<String>();
        for (int i = n; i > 0; i = from[i]) {
            words.add(0, run.substring(from[i], i));
        }
        return String.join(" ", words);
    }
}

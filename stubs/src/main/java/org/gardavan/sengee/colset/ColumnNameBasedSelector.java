// Stand-in for the maker's ColumnNameBasedSelector: only the members this project calls.
package org.gardavan.sengee.colset;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.gardavan.datax.sd.ColumnMetadata;
import org.gardavan.datax.sd.ColumnSetMetadata;

/**
 * Selects columns by name, in the order of the entries. A plain name selects its column and fails
 * when the column set has none of that name; a pattern (see FilterEntry) selects every matching
 * column in column order, possibly none.
 */
public class ColumnNameBasedSelector implements ColumnSetSelector {
    protected final FilterEntry[] filterEntries;
    protected final boolean ignoreCase;

    public ColumnNameBasedSelector(FilterEntry[] filterEntries, boolean ignoreCase) {
        this.filterEntries = filterEntries;
        this.ignoreCase = ignoreCase;
    }

    public ColumnInfo[] select(ColumnSetMetadata columnSetMetadata) {
        List<ColumnMetadata> columns = columnSetMetadata.getColumns();
        List<ColumnInfo> selected = new ArrayList<ColumnInfo>();
        for (FilterEntry entry : filterEntries) {
            if (entry.isPattern()) {
                Pattern pattern = toPattern(entry.getName());
                for (int i = 0; i < columns.size(); i++) {
                    if (pattern.matcher(columns.get(i).getName()).matches()) {
                        selected.add(new ColumnInfo(i, columns.get(i), entry.getPayload()));
                    }
                }
                continue;
            }
            int index = -1;
            for (int i = 0; i < columns.size() && index < 0; i++) {
                String name = columns.get(i).getName();
                if (ignoreCase ? name.equalsIgnoreCase(entry.getName()) : name.equals(entry.getName())) {
                    index = i;
                }
            }
            if (index < 0) {
                throw new IllegalArgumentException(String.format(
                        "There is no column '%s' in %s!", entry.getName(), columnSetMetadata.getName()));
            }
            selected.add(new ColumnInfo(index, columns.get(index), entry.getPayload()));
        }
        return selected.toArray(new ColumnInfo[0]);
    }

    protected Pattern toPattern(String name) {
        StringBuilder regex = new StringBuilder();
        int start = 0;
        int at;
        while ((at = indexOfWildcard(name, start)) >= 0) {
            regex.append(Pattern.quote(name.substring(start, at)));
            regex.append(name.charAt(at + 1) == 'd' ? "\\d+" : "\\w+");
            start = at + 3;
        }
        regex.append(Pattern.quote(name.substring(start)));
        return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    protected static int indexOfWildcard(String name, int from) {
        int w = name.indexOf("[w]", from);
        int d = name.indexOf("[d]", from);
        return w < 0 ? d : (d < 0 ? w : Math.min(w, d));
    }
}

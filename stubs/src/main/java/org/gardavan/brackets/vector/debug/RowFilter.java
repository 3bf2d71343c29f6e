// Part of the vector database stand-ins (not the maker's code): the filter expressions they evaluate.
package org.gardavan.brackets.vector.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A boolean filter over a row (field name to value), in the form Milvus expressions and vector
 * database filters share: comparisons ({@code ==} or {@code =}, {@code !=}, {@code <}, {@code <=},
 * {@code >}, {@code >=}) of a field with a number or a quoted text, {@code field [not] in [..]} or
 * {@code (..)}, {@code and}/{@code &&}, {@code or}/{@code ||}, {@code not} and parentheses. A blank
 * filter selects every row; a malformed one is refused with IllegalArgumentException.
 */
public class RowFilter {
    protected static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|-?\\d+(?:\\.\\d+)?(?:[eE]-?\\d+)?|[A-Za-z_][\\w.]*|==|!=|<=|>=|&&|\\|\\||[=<>()\\[\\],!])");

    protected final List<Object> tokens = new ArrayList<Object>();
    protected final String text;
    protected int pos;
    protected Map<String, Object> row;

    public RowFilter(String text) {
        this.text = text == null ? "" : text.trim();
        Matcher m = TOKEN.matcher(this.text);
        int at = 0;
        while (at < this.text.length()) {
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException(String.format("Invalid filter '%s' at %d!", text, at));
            }
            String t = m.group(1);
            if (t.startsWith("\"") || t.startsWith("'")) {
                tokens.add(new StringBuilder(t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1")));
            } else if (Character.isDigit(t.charAt(0)) || (t.length() > 1 && t.charAt(0) == '-')) {
                tokens.add(Double.valueOf(t));
            } else {
                tokens.add(t);
            }
            at = m.end();
            while (at < this.text.length() && Character.isWhitespace(this.text.charAt(at))) {
                at++;
            }
        }
    }

    public boolean matches(Map<String, Object> row) {
        if (tokens.isEmpty()) {
            return true;
        }
        this.row = row;
        pos = 0;
        boolean result = or();
        if (pos != tokens.size()) {
            throw new IllegalArgumentException(String.format("Invalid filter '%s'!", text));
        }
        return result;
    }

    protected boolean or() {
        boolean v = and();
        while (accept("or") || accept("||")) {
            boolean r = and();
            v = v || r;
        }
        return v;
    }

    protected boolean and() {
        boolean v = unary();
        while (accept("and") || accept("&&")) {
            boolean r = unary();
            v = v && r;
        }
        return v;
    }

    protected boolean unary() {
        if (accept("not") || accept("!")) {
            return !unary();
        }
        if (accept("(")) {
            boolean v = or();
            expect(")");
            return v;
        }
        Object field = next();
        if (!(field instanceof String)) {
            throw new IllegalArgumentException(String.format("Invalid filter '%s': a field is expected!", text));
        }
        Object value = row.get(field);
        boolean not = accept("not");
        if (accept("in")) {
            String close = accept("[") ? "]" : null;
            if (close == null) {
                expect("(");
                close = ")";
            }
            boolean found = false;
            if (!accept(close)) {
                do {
                    found |= compare(value, literal()) == 0;
                } while (accept(","));
                expect(close);
            }
            return found != not;
        }
        String op = String.valueOf(next());
        int c = compare(value, literal());
        switch (op) {
            case "=": case "==": return c == 0;
            case "!=": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            default: throw new IllegalArgumentException(String.format("Invalid operator '%s' in '%s'!", op, text));
        }
    }

    protected Object literal() {
        Object t = next();
        if (t instanceof StringBuilder) {
            return t.toString();
        }
        if (t instanceof Double || "true".equals(t) || "false".equals(t)) {
            return t instanceof Double ? t : Boolean.valueOf((String) t);
        }
        throw new IllegalArgumentException(String.format("Invalid filter '%s': a value is expected, not '%s'!", text, t));
    }

    /** Numbers by value, anything else by its text; a missing value sorts first. */
    protected static int compare(Object value, Object literal) {
        if (value == null) {
            return -1;
        }
        if (value instanceof Number && literal instanceof Double) {
            return Double.compare(((Number) value).doubleValue(), (Double) literal);
        }
        // A field and a literal of different kinds are compared by text here. For example, a
        // VarChar value "10" against the literal 10.0 compares "10" with "10" and is equal. Milvus
        // rejects an expression that compares a VarChar field with a number.
        String l = literal instanceof Double && ((Double) literal) == Math.rint((Double) literal)
                ? String.valueOf(((Double) literal).longValue()) : String.valueOf(literal);
        return String.valueOf(value).compareTo(l);
    }

    protected Object next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException(String.format("Invalid filter '%s': it ends early!", text));
        }
        return tokens.get(pos++);
    }

    protected boolean accept(String token) {
        if (pos < tokens.size() && token.equalsIgnoreCase(String.valueOf(tokens.get(pos)))
                && !(tokens.get(pos) instanceof StringBuilder)) {
            pos++;
            return true;
        }
        return false;
    }

    protected void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException(String.format("Invalid filter '%s': '%s' is expected!", text, token));
        }
    }
}

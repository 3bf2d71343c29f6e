// Stand-in for the maker's MoqlEngine: only the members this project calls.
package org.gardavan.moql.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.gardavan.moql.EntityMap;
import org.gardavan.moql.Filter;
import org.gardavan.moql.MoqlException;

/**
 * Compiles MOQL texts. Here: filter conditions, in the shape of an SQL WHERE clause.
 * <pre>
 * condition  := or
 * or         := and ( OR and )*
 * and        := not ( AND not )*
 * not        := NOT not | '(' condition ')' | predicate
 * predicate  := operand ( ('=' | '==' | '!=' | '&lt;&gt;' | '&lt;' | '&lt;=' | '&gt;' | '&gt;=') operand
 *                       | [NOT] LIKE operand
 *                       | IS [NOT] NULL )?
 * operand    := column | number | string | TRUE | FALSE | NULL
 * </pre>
 * Keywords are case-insensitive. A column is a name of letters, digits, '_', '.' and '$', or any
 * text in backquotes; strings are in single or double quotes (a doubled quote stands for one).
 * LIKE patterns use '%' for any run of characters and '_' for one character. A predicate that
 * is a lone operand holds when its value is true (a Boolean, or the text "true").
 * <p>
 * Comparisons: numbers compare by value, also against numeric text; dates compare by time, also
 * against numbers (milliseconds); values of one comparable class compare naturally; anything else
 * compares as text. As in SQL, a comparison or LIKE with a null is unknown, NOT of unknown is
 * unknown, and a row matches only when the whole condition is true; test nulls with IS [NOT] NULL.
 */
public abstract class MoqlEngine {

    public static Filter createFilter(String condition) throws MoqlException {
        if (condition == null || condition.trim().isEmpty()) {
            throw new MoqlException("Filter condition is empty!");
        }
        Parser parser = new Parser(condition, tokenize(condition));
        Node root = parser.parseCondition();
        if (!parser.atEnd()) {
            throw new MoqlException(String.format("Unexpected '%s' at position %d in condition '%s'!",
                    parser.peek().text, parser.peek().position, condition));
        }
        return new ConditionFilter(condition, root);
    }

    // ---------------------------------------------------------------- tokens

    private enum TokenType {
        IDENTIFIER, NUMBER, STRING, OPERATOR, LPAREN, RPAREN, KEYWORD
    }

    private static final class Token {
        final TokenType type;
        final String text;
        final int position;

        Token(TokenType type, String text, int position) {
            this.type = type;
            this.text = text;
            this.position = position;
        }

        boolean isKeyword(String keyword) {
            return type == TokenType.KEYWORD && text.equals(keyword);
        }
    }

    private static final String[] KEYWORDS = { "AND", "OR", "NOT", "LIKE", "IS", "NULL", "TRUE", "FALSE" };

    private static List<Token> tokenize(String text) throws MoqlException {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                tokens.add(new Token(TokenType.LPAREN, "(", i++));
            } else if (c == ')') {
                tokens.add(new Token(TokenType.RPAREN, ")", i++));
            } else if (c == '\'' || c == '"' || c == '`') {
                int start = i;
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new MoqlException(String.format(
                                "Unclosed quote at position %d in condition '%s'!", start, text));
                    }
                    char d = text.charAt(i);
                    if (d == c) {
                        if (i + 1 < n && text.charAt(i + 1) == c) {
                            sb.append(c);
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                tokens.add(new Token(c == '`' ? TokenType.IDENTIFIER : TokenType.STRING, sb.toString(), start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))
                    || (c == '-' && i + 1 < n && (Character.isDigit(text.charAt(i + 1)) || text.charAt(i + 1) == '.')
                            && !endsOperand(tokens))) {
                int start = i;
                i++;
                while (i < n) {
                    char d = text.charAt(i);
                    if (Character.isDigit(d) || d == '.') {
                        i++;
                    } else if ((d == 'e' || d == 'E') && i + 1 < n) {
                        i++;
                        if (text.charAt(i) == '+' || text.charAt(i) == '-') {
                            i++;
                        }
                    } else {
                        break;
                    }
                }
                String number = text.substring(start, i);
                try {
                    new BigDecimal(number);
                } catch (NumberFormatException e) {
                    throw new MoqlException(String.format("Invalid number '%s' at position %d in condition '%s'!",
                            number, start, text));
                }
                tokens.add(new Token(TokenType.NUMBER, number, start));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '.' || text.charAt(i) == '$')) {
                    i++;
                }
                String word = text.substring(start, i);
                String upper = word.toUpperCase(Locale.ROOT);
                boolean keyword = false;
                for (String k : KEYWORDS) {
                    if (k.equals(upper)) {
                        keyword = true;
                        break;
                    }
                }
                tokens.add(keyword ? new Token(TokenType.KEYWORD, upper, start)
                        : new Token(TokenType.IDENTIFIER, word, start));
            } else {
                int start = i;
                String op;
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=")
                        || two.equals("==")) {
                    op = two;
                } else if (c == '=' || c == '<' || c == '>') {
                    op = String.valueOf(c);
                } else if (two.equals("&&")) {
                    tokens.add(new Token(TokenType.KEYWORD, "AND", start));
                    i += 2;
                    continue;
                } else if (two.equals("||")) {
                    tokens.add(new Token(TokenType.KEYWORD, "OR", start));
                    i += 2;
                    continue;
                } else {
                    throw new MoqlException(String.format("Unexpected character '%s' at position %d in condition '%s'!",
                            c, i, text));
                }
                i += op.length();
                tokens.add(new Token(TokenType.OPERATOR, op, start));
            }
        }
        return tokens;
    }

    // A '-' right after an operand is not a sign (there is no arithmetic, so it is an error later).
    private static boolean endsOperand(List<Token> tokens) {
        if (tokens.isEmpty()) {
            return false;
        }
        Token last = tokens.get(tokens.size() - 1);
        return last.type == TokenType.IDENTIFIER || last.type == TokenType.NUMBER
                || last.type == TokenType.STRING || last.type == TokenType.RPAREN;
    }

    // ---------------------------------------------------------------- parser

    private static final class Parser {
        private final String text;
        private final List<Token> tokens;
        private int index = 0;

        Parser(String text, List<Token> tokens) {
            this.text = text;
            this.tokens = tokens;
        }

        boolean atEnd() {
            return index >= tokens.size();
        }

        Token peek() {
            return atEnd() ? null : tokens.get(index);
        }

        private MoqlException error(String expected) {
            if (atEnd()) {
                return new MoqlException(String.format("Expected %s at the end of condition '%s'!", expected, text));
            }
            Token token = peek();
            return new MoqlException(String.format("Expected %s but found '%s' at position %d in condition '%s'!",
                    expected, token.text, token.position, text));
        }

        Node parseCondition() throws MoqlException {
            Node left = parseAnd();
            while (!atEnd() && peek().isKeyword("OR")) {
                index++;
                left = new OrNode(left, parseAnd());
            }
            return left;
        }

        private Node parseAnd() throws MoqlException {
            Node left = parseNot();
            while (!atEnd() && peek().isKeyword("AND")) {
                index++;
                left = new AndNode(left, parseNot());
            }
            return left;
        }

        private Node parseNot() throws MoqlException {
            if (atEnd()) {
                throw error("a condition");
            }
            Token token = peek();
            if (token.isKeyword("NOT")) {
                index++;
                return new NotNode(parseNot());
            }
            if (token.type == TokenType.LPAREN) {
                index++;
                Node node = parseCondition();
                if (atEnd() || peek().type != TokenType.RPAREN) {
                    throw error("')'");
                }
                index++;
                return node;
            }
            return parsePredicate();
        }

        private Node parsePredicate() throws MoqlException {
            Operand left = parseOperand();
            if (atEnd()) {
                return new TruthNode(left);
            }
            Token token = peek();
            if (token.type == TokenType.OPERATOR) {
                index++;
                return new CompareNode(left, token.text, parseOperand());
            }
            if (token.isKeyword("IS")) {
                index++;
                boolean negate = false;
                if (!atEnd() && peek().isKeyword("NOT")) {
                    index++;
                    negate = true;
                }
                if (atEnd() || !peek().isKeyword("NULL")) {
                    throw error("NULL");
                }
                index++;
                return new IsNullNode(left, negate);
            }
            boolean negate = false;
            if (token.isKeyword("NOT") && index + 1 < tokens.size() && tokens.get(index + 1).isKeyword("LIKE")) {
                index++;
                negate = true;
                token = peek();
            }
            if (token.isKeyword("LIKE")) {
                index++;
                Operand pattern = parseOperand();
                Node like = new LikeNode(left, pattern);
                return negate ? new NotNode(like) : like;
            }
            return new TruthNode(left);
        }

        private Operand parseOperand() throws MoqlException {
            if (atEnd()) {
                throw error("a column or a value");
            }
            Token token = peek();
            switch (token.type) {
                case IDENTIFIER:
                    index++;
                    return new ColumnOperand(token.text);
                case NUMBER:
                    index++;
                    return new ConstantOperand(parseNumber(token.text));
                case STRING:
                    index++;
                    return new ConstantOperand(token.text);
                case KEYWORD:
                    if (token.text.equals("TRUE") || token.text.equals("FALSE")) {
                        index++;
                        return new ConstantOperand(Boolean.valueOf(token.text.equals("TRUE")));
                    }
                    if (token.text.equals("NULL")) {
                        index++;
                        return new ConstantOperand(null);
                    }
                    throw error("a column or a value");
                default:
                    throw error("a column or a value");
            }
        }

        private static Object parseNumber(String text) {
            BigDecimal number = new BigDecimal(text);
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                try {
                    return number.longValueExact();
                } catch (ArithmeticException e) {
                    return number;
                }
            }
            return number;
        }
    }

    // ---------------------------------------------------------------- evaluation

    /** Column name to row index, as bound. */
    private static final class Binding implements Serializable {
        private static final long serialVersionUID = 1L;
        Map<String, Integer> indexes;
        // Set instead of indexes when a condition is matched against named entities.
        transient EntityMap entityMap;
    }

    private interface Operand extends Serializable {
        Object value(Binding binding, Object[] row);
    }

    private static final class ConstantOperand implements Operand {
        private static final long serialVersionUID = 1L;
        private final Object value;

        ConstantOperand(Object value) {
            this.value = value;
        }

        @Override
        public Object value(Binding binding, Object[] row) {
            return value;
        }
    }

    private static final class ColumnOperand implements Operand {
        private static final long serialVersionUID = 1L;
        private final String name;

        ColumnOperand(String name) {
            this.name = name;
        }

        @Override
        public Object value(Binding binding, Object[] row) {
            if (binding.entityMap != null) {
                return binding.entityMap.getEntity(name);
            }
            if (binding.indexes == null) {
                throw new IllegalStateException("Filter is not bound to any columns!");
            }
            Integer index = binding.indexes.get(name);
            if (index == null) {
                index = binding.indexes.get(name.toLowerCase(Locale.ROOT));
            }
            if (index == null) {
                throw new IllegalStateException(String.format("There is no column named '%s'!", name));
            }
            return index < row.length ? row[index] : null;
        }
    }

    private interface Node extends Serializable {
        /** True, false, or null for unknown (SQL three-valued logic). */
        Boolean eval(Binding binding, Object[] row);
    }

    private static final class OrNode implements Node {
        private static final long serialVersionUID = 1L;
        private final Node left;
        private final Node right;

        OrNode(Node left, Node right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public Boolean eval(Binding binding, Object[] row) {
            Boolean a = left.eval(binding, row);
            if (Boolean.TRUE.equals(a)) {
                return true;
            }
            Boolean b = right.eval(binding, row);
            if (Boolean.TRUE.equals(b)) {
                return true;
            }
            return a == null || b == null ? null : false;
        }
    }

    private static final class AndNode implements Node {
        private static final long serialVersionUID = 1L;
        private final Node left;
        private final Node right;

        AndNode(Node left, Node right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public Boolean eval(Binding binding, Object[] row) {
            Boolean a = left.eval(binding, row);
            if (Boolean.FALSE.equals(a)) {
                return false;
            }
            Boolean b = right.eval(binding, row);
            if (Boolean.FALSE.equals(b)) {
                return false;
            }
            return a == null || b == null ? null : true;
        }
    }

    private static final class NotNode implements Node {
        private static final long serialVersionUID = 1L;
        private final Node node;

        NotNode(Node node) {
            this.node = node;
        }

        @Override
        public Boolean eval(Binding binding, Object[] row) {
            Boolean value = node.eval(binding, row);
            return value == null ? null : !value;
        }
    }

    private static final class TruthNode implements Node {
        private static final long serialVersionUID = 1L;
        private final Operand operand;

        TruthNode(Operand operand) {
            this.operand = operand;
        }

        @Override
        public Boolean eval(Binding binding, Object[] row) {
            Object value = operand.value(binding, row);
            if (value == null) {
                return null;
            }
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return value.toString().trim().equalsIgnoreCase("true");
        }
    }

    private static final class IsNullNode implements Node {
        private static final long serialVersionUID = 1L;
        private final Operand operand;
        private final boolean negate;

        IsNullNode(Operand operand, boolean negate) {
            this.operand = operand;
            this.negate = negate;
        }

        @Override
        public Boolean eval(Binding binding, Object[] row) {
            return (operand.value(binding, row) == null) != negate;
        }
    }

    private static final class LikeNode implements Node {
        private static final long serialVersionUID = 1L;
        private final Operand operand;
        private final Operand pattern;
        // Cached regex of a constant pattern.
        private transient Pattern compiled;
        private transient String compiledFrom;

        LikeNode(Operand operand, Operand pattern) {
            this.operand = operand;
            this.pattern = pattern;
        }

        @Override
        public Boolean eval(Binding binding, Object[] row) {
            Object value = operand.value(binding, row);
            Object like = pattern.value(binding, row);
            if (value == null || like == null) {
                return null;
            }
            String likeText = like.toString();
            Pattern regex = compiled;
            if (regex == null || !likeText.equals(compiledFrom)) {
                regex = toRegex(likeText);
                compiled = regex;
                compiledFrom = likeText;
            }
            return regex.matcher(value.toString()).matches();
        }

        private static Pattern toRegex(String like) {
            StringBuilder sb = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : like.toCharArray()) {
                if (c == '%' || c == '_') {
                    if (literal.length() > 0) {
                        sb.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    sb.append(c == '%' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                sb.append(Pattern.quote(literal.toString()));
            }
            return Pattern.compile(sb.toString(), Pattern.DOTALL);
        }
    }

    private static final class CompareNode implements Node {
        private static final long serialVersionUID = 1L;
        private final Operand left;
        private final String operator;
        private final Operand right;

        CompareNode(Operand left, String operator, Operand right) {
            this.left = left;
            this.operator = operator;
            this.right = right;
        }

        @Override
        public Boolean eval(Binding binding, Object[] row) {
            Object a = left.value(binding, row);
            Object b = right.value(binding, row);
            if (a == null || b == null) {
                return null;
            }
            int c = compare(a, b);
            switch (operator) {
                case "=":
                case "==":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case "<":
                    return c < 0;
                case "<=":
                    return c <= 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                default:
                    throw new IllegalStateException("Unknown operator " + operator);
            }
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (value instanceof Double || value instanceof Float) {
                double d = number.doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    return null;
                }
                return BigDecimal.valueOf(d);
            }
            if (value instanceof java.math.BigInteger) {
                return new BigDecimal((java.math.BigInteger) value);
            }
            return BigDecimal.valueOf(number.longValue());
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof CharSequence) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        boolean aNumeric = a instanceof Number || a instanceof Date;
        boolean bNumeric = b instanceof Number || b instanceof Date;
        if (aNumeric || bNumeric) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
        }
        if (a instanceof Boolean && !(b instanceof Boolean)) {
            b = Boolean.valueOf(b.toString().trim());
        } else if (b instanceof Boolean && !(a instanceof Boolean)) {
            a = Boolean.valueOf(a.toString().trim());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static final class ConditionFilter implements Filter {
        private static final long serialVersionUID = 1L;
        private final String condition;
        private final Node root;
        private final Binding binding = new Binding();

        ConditionFilter(String condition, Node root) {
            this.condition = condition;
            this.root = root;
        }

        @Override
        public void bind(String[] columnNames) {
            // Exact names first; lower-cased names as a fallback for case-insensitive lookups.
            Map<String, Integer> indexes = new HashMap<String, Integer>();
            for (int i = columnNames.length - 1; i >= 0; i--) {
                if (columnNames[i] != null) {
                    indexes.put(columnNames[i].toLowerCase(Locale.ROOT), i);
                }
            }
            for (int i = columnNames.length - 1; i >= 0; i--) {
                if (columnNames[i] != null) {
                    indexes.put(columnNames[i], i);
                }
            }
            binding.indexes = indexes;
        }

        @Override
        public boolean isMatch(Object[] row) {
            return Boolean.TRUE.equals(root.eval(binding, row));
        }

        @Override
        public boolean isMatch(EntityMap entityMap) {
            Binding entities = new Binding();
            entities.entityMap = entityMap;
            return Boolean.TRUE.equals(root.eval(entities, null));
        }

        @Override
        public String toString() {
            return condition;
        }
    }

    /**
     * Compiles one operand of the condition syntax: a column (an entity's name), a number (Long
     * when it is whole), a quoted string, TRUE, FALSE or NULL.
     */
    public static org.gardavan.moql.Operand createOperand(String text) throws MoqlException {
        Parser parser = new Parser(text, tokenize(text));
        final Operand operand = parser.parseOperand();
        if (!parser.atEnd()) {
            throw new MoqlException(String.format("Unexpected '%s' at position %d in operand '%s'!",
                    parser.peek().text, parser.peek().position, text));
        }
        return new org.gardavan.moql.Operand() {
            @Override
            public Object operate(EntityMap entityMap) {
                Binding binding = new Binding();
                binding.entityMap = entityMap;
                return operand.value(binding, null);
            }
        };
    }

    // ---------------------------------------------------------------- selectors

    private static final Pattern SELECT_PATTERN = Pattern.compile(
            "^\\s*select\\s+(.+?)\\s+from\\s+([\\w.$]+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Compiles "SELECT * | column [AS alias], ... FROM dataSet [WHERE condition]" (the condition
     * as in createFilter) over the named data sets of a DataSetMap.
     */
    public static org.gardavan.moql.Selector createSelector(String sql) throws MoqlException {
        java.util.regex.Matcher matcher = sql == null ? null : SELECT_PATTERN.matcher(sql);
        if (matcher == null || !matcher.matches()) {
            throw new MoqlException(String.format("Invalid select '%s'!", sql));
        }
        List<String[]> items = new ArrayList<String[]>();
        for (String item : matcher.group(1).split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            items.add(new String[] { parts[0].trim(), parts[parts.length - 1].trim() });
        }
        String from = matcher.group(2);
        Filter filter = matcher.group(3) == null ? null : createFilter(matcher.group(3));
        return new TableSelector(items, from, filter);
    }

    private static final class TableSelector implements org.gardavan.moql.Selector {
        private final List<String[]> items;
        private final String from;
        private final Filter filter;
        private org.gardavan.moql.RecordSet recordSet;

        TableSelector(List<String[]> items, String from, Filter filter) {
            this.items = items;
            this.from = from;
            this.filter = filter;
        }

        public void select(org.gardavan.moql.DataSetMap dataSetMap) throws MoqlException {
            String[] columns = dataSetMap.getColumnNames(from);
            List<Object[]> rows = dataSetMap.getDataSet(from);
            if (columns == null || rows == null) {
                throw new MoqlException(String.format("There is no data set '%s'!", from));
            }
            List<String> names = new ArrayList<String>();
            List<Integer> indexes = new ArrayList<Integer>();
            for (String[] item : items) {
                if (item[0].equals("*")) {
                    for (int i = 0; i < columns.length; i++) {
                        names.add(columns[i]);
                        indexes.add(i);
                    }
                    continue;
                }
                int index = java.util.Arrays.asList(columns).indexOf(item[0]);
                if (index < 0) {
                    throw new MoqlException(String.format("There is no column '%s' in '%s'!", item[0], from));
                }
                names.add(item[1]);
                indexes.add(index);
            }
            if (filter != null) {
                filter.bind(columns);
            }
            org.gardavan.moql.RecordSet result = new org.gardavan.moql.RecordSet(names.toArray(new String[0]));
            for (Object[] row : rows) {
                if (filter != null && !filter.isMatch(row)) {
                    continue;
                }
                Object[] record = new Object[indexes.size()];
                for (int i = 0; i < record.length; i++) {
                    record[i] = row[indexes.get(i)];
                }
                result.getRecords().add(record);
            }
            recordSet = result;
        }

        public org.gardavan.moql.RecordSet getRecordSet() {
            return recordSet;
        }
    }
}

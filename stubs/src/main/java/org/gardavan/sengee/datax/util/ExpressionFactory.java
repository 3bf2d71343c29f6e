// Stand-in for the maker's ExpressionFactory: only the members this project calls.
package org.gardavan.sengee.datax.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;
import org.gardavan.moql.operand.constant.Constant;

/**
 * Expressions with ${name} references, such as a file name pattern "img_${id}.png".
 */
public abstract class ExpressionFactory {
    protected static final Pattern REFERENCE = Pattern.compile("\\$\\{\\s*([^}]+?)\\s*\\}");

    /**
     * An expression that is one reference gives the entity itself; otherwise each reference is
     * replaced by its entity's text ("" for null). A null or empty expression throws MoqlException.
     */
    public static Operand createExpression(String expression) throws MoqlException {
        if (expression == null || expression.isEmpty()) {
            throw new MoqlException("The expression is empty!");
        }
        Matcher call = FUNCTION_CALL.matcher(expression.trim());
        if (call.matches() && "correctHtmlElement".equals(call.group(1))) {
            return new FunctionOperand(call.group(1), call.group(2).trim());
        }
        if (!REFERENCE.matcher(expression).find()) {
            return new Constant(expression);
        }
        return new Expression(expression);
    }

    /**
     * An expression with references; bound to a row layout, it also takes rows.
     */
    protected static class Expression implements Operand {
        protected final String expression;
        protected List<String> columnNames;

        protected Expression(String expression) {
            this.expression = expression;
        }

        @Override
        public void bind(List<String> columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public boolean isBinded() {
            return columnNames != null;
        }

        @Override
        public Object operate(Object[] row) {
            EntityMapImpl entityMap = new EntityMapImpl();
            for (int i = 0; i < columnNames.size() && i < row.length; i++) {
                entityMap.putEntity(columnNames.get(i), row[i]);
            }
            return operate(entityMap);
        }

        @Override
        public Object operate(EntityMap entityMap) {
            Matcher matcher = REFERENCE.matcher(expression);
            if (matcher.matches()) {
                return entityMap.getEntity(matcher.group(1));
            }
            matcher.reset();
            StringBuilder sb = new StringBuilder();
            while (matcher.find()) {
                Object value = entityMap.getEntity(matcher.group(1));
                matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
            }
            matcher.appendTail(sb);
            return sb.toString();
        }
    }

    /** A function of one column, "correctHtmlElement(content)". */
    protected static final Pattern FUNCTION_CALL = Pattern.compile("(\\w+)\\(\\s*([^()]+?)\\s*\\)");

    /**
     * A call of a text function on one entity (a column), on an EntityMap or on a bound row. Only
     * correctHtmlElement (HTML made well-formed XHTML) is known.
     */
    protected static class FunctionOperand implements Operand {
        protected final String function;
        protected final String argument;
        protected List<String> columnNames;

        protected FunctionOperand(String function, String argument) {
            this.function = function;
            this.argument = argument;
        }

        @Override
        public Object operate(EntityMap entityMap) {
            return apply(entityMap.getEntity(argument));
        }

        @Override
        public void bind(List<String> columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public boolean isBinded() {
            return columnNames != null;
        }

        @Override
        public Object operate(Object[] row) {
            int inx = columnNames.indexOf(argument);
            if (inx == -1) {
                throw new IllegalArgumentException(String.format("There is no column named '%s'!", argument));
            }
            return apply(row[inx]);
        }

        protected Object apply(Object value) {
            return value == null ? null : org.gardavan.txtx.html.HtmlExtractor.correctHtmlElement(value.toString());
        }
    }
}

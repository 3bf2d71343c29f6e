// Stand-in for the maker's ExpressionFactory: only the members this project calls.
package org.gardavan.sengee.datax.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.moql.EntityMap;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.Operand;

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
        if (call.matches()) {
            return new FunctionOperand(call.group(1), call.group(2).trim());
        }
        return entityMap -> {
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
        };
    }

    /** A function of one column, "correctHtmlElement(content)". */
    protected static final Pattern FUNCTION_CALL = Pattern.compile("(\\w+)\\(\\s*([^()]+?)\\s*\\)");

    /**
     * A call of a text function on one entity (a column), on an EntityMap or on a bound row. Only
     * correctHtmlElement (HTML made well-formed XHTML) is known; another name is refused.
     */
    protected static class FunctionOperand implements Operand {
        protected final String function;
        protected final String argument;
        protected String[] columnNames;

        protected FunctionOperand(String function, String argument) throws MoqlException {
            if (!"correctHtmlElement".equals(function)) {
                throw new MoqlException(String.format("Unknown function '%s'!", function));
            }
            this.function = function;
            this.argument = argument;
        }

        @Override
        public Object operate(EntityMap entityMap) {
            return apply(entityMap.getEntity(argument));
        }

        @Override
        public void bind(String[] columnNames) {
            this.columnNames = columnNames;
        }

        @Override
        public Object operate(Object[] row) {
            for (int i = 0; i < columnNames.length; i++) {
                if (columnNames[i].equals(argument)) {
                    return apply(row[i]);
                }
            }
            throw new IllegalArgumentException(String.format("There is no column named '%s'!", argument));
        }

        protected Object apply(Object value) {
            return value == null ? null : org.gardavan.txtx.html.HtmlExtractor.correctHtmlElement(value.toString());
        }
    }
}

// Stand-in for the maker's ExpressionFactory: only the members this project calls.
package org.gardavan.sengee.datax.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        return new RowOperand() {
            public Object operate(org.gardavan.moql.EntityMap entityMap) {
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
        };
    }

    /** An operand that also takes rows: their values by the bound column names are its entities. */
    protected abstract static class RowOperand implements Operand {
        protected String[] columnNames;

        public void bind(String[] columnNames) {
            this.columnNames = columnNames;
        }

        public Object operate(Object[] row) {
            org.gardavan.moql.EntityMapImpl entityMap = new org.gardavan.moql.EntityMapImpl();
            for (int i = 0; i < columnNames.length && i < row.length; i++) {
                entityMap.putEntity(columnNames[i], row[i]);
            }
            return operate(entityMap);
        }
    }
}

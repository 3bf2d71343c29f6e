// Stand-in for the maker's MoqlTranslator: only the members this project calls.
package org.gardavan.moql.translator;

import org.gardavan.moql.MoqlException;
import org.gardavan.moql.sql.SqlDialectType;

public abstract class MoqlTranslator {
    /**
     * A MOQL query in the dialect. This stand-in knows MOQL's plain SELECT subset only, which all
     * three dialects take as it is: a SELECT is returned unchanged, anything else is refused.
     */
    public static String translateMoql2Dialect(String moql, SqlDialectType dialectType) throws MoqlException {
        if (moql == null || !moql.trim().regionMatches(true, 0, "select", 0, 6)) {
            throw new MoqlException(String.format("'%s' is no MOQL query for %s!", moql, dialectType));
        }
        return moql;
    }
}

// Stand-in for the maker's TripodExpressionParser: only the members this project calls.
package org.gardavan.tripod.parser;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * Parses filter expressions in Lucene's query syntax (field:term, "phrases", AND, OR, NOT,
 * wildcards, ...). Terms are split at blanks and lower-cased, as Tripod does with a row's terms.
 */
public abstract class TripodExpressionParser {
    /** Splits at blanks and lower-cases: the terms of a segmented text stay as they are. */
    public static final Analyzer ANALYZER = new Analyzer() {
        @Override
        protected TokenStreamComponents createComponents(String fieldName) {
            WhitespaceTokenizer source = new WhitespaceTokenizer();
            return new TokenStreamComponents(source, new LowerCaseFilter(source));
        }
    };

    /** The expression as a Lucene query; unqualified terms go to the default field. */
    public static Query parse(String expression, String defaultField) {
        try {
            return new QueryParser(defaultField, ANALYZER).parse(expression);
        } catch (ParseException e) {
            throw new IllegalArgumentException(
                    String.format("Invalid expression '%s': %s", expression, e.getMessage()), e);
        }
    }

    /** The fields the expression names (qualified terms only). */
    public static Set<String> extractSegmentFields(String expression) {
        Set<String> fields = new HashSet<String>();
        parse(expression, "").visit(new QueryVisitor() {
            @Override
            public void consumeTerms(Query query, Term... terms) {
                for (Term term : terms) {
                    fields.add(term.field());
                }
            }

            @Override
            public QueryVisitor getSubVisitor(org.apache.lucene.search.BooleanClause.Occur occur, Query parent) {
                return this;
            }

            @Override
            public void visitLeaf(Query query) {
                fields.add(queryField(query));
            }
        });
        fields.remove("");
        fields.remove(null);
        return fields;
    }

    /** The field of a leaf query that has no terms of its own (wildcards, ranges ...). */
    protected static String queryField(Query query) {
        String text = query.toString();
        int colon = text.indexOf(':');
        return colon > 0 ? text.substring(0, colon) : "";
    }
}

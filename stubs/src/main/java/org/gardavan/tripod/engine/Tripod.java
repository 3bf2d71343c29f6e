// Stand-in for the maker's Tripod: only the members this project calls.
package org.gardavan.tripod.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.search.Query;
import org.gardavan.tripod.FieldMetadata;
import org.gardavan.tripod.IdfCounterImpl;
import org.gardavan.tripod.TermEntity;
import org.gardavan.tripod.parser.TripodExpressionParser;

/**
 * Matches one expression against the terms of a row's fields: the terms go into a Lucene
 * MemoryIndex, one field a column, in their order (so phrases match consecutive terms),
 * and the expression is searched there. The score is above zero for a match, weighed by each
 * field's boost and by the IDF of the row's terms over the rows seen so far.
 */
public class Tripod {
    protected final String name;
    protected final List<FieldMetadata> fieldMetadatas;
    protected final IdfCounterImpl idfCounter;
    protected final Query query;

    public Tripod(String name, List<FieldMetadata> fieldMetadatas, FieldMetadata defaultFieldMetadata,
            IdfCounterImpl idfCounter, String expression) {
        this.name = name;
        this.fieldMetadatas = fieldMetadatas;
        this.idfCounter = idfCounter;
        this.query = TripodExpressionParser.parse(expression,
                defaultFieldMetadata == null ? "" : defaultFieldMetadata.getField());
    }

    /** The score of the row's terms (field name to terms); 0 when the expression does not match. */
    public double match(Map<String, TermEntity[]> termsMap) {
        MemoryIndex index = new MemoryIndex(true);
        List<String> terms = new ArrayList<String>();
        double weight = 0;
        for (FieldMetadata field : fieldMetadatas) {
            TermEntity[] entities = termsMap.get(field.getField());
            if (entities == null) {
                continue;
            }
            index.addField(field.getField(), new TermStream(entities));
            for (TermEntity entity : entities) {
                terms.add(entity.getTerm().toLowerCase());
            }
            weight = Math.max(weight, field.getBoost());
        }
        idfCounter.addDocument(terms);
        float score = index.search(query);
        if (score <= 0) {
            return 0;
        }
        double idf = 0;
        for (String term : terms) {
            idf = Math.max(idf, idfCounter.idf(term));
        }
        return score * weight * (1 + idf);
    }

    /** The terms as a token stream: lower-cased, one position each, at their start offsets. */
    protected static final class TermStream extends TokenStream {
        protected final TermEntity[] entities;
        protected final CharTermAttribute termAttribute = addAttribute(CharTermAttribute.class);
        protected final PositionIncrementAttribute positionAttribute = addAttribute(PositionIncrementAttribute.class);
        protected final OffsetAttribute offsetAttribute = addAttribute(OffsetAttribute.class);
        protected int next;

        TermStream(TermEntity[] entities) {
            this.entities = entities;
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            next = 0;
        }

        @Override
        public boolean incrementToken() {
            // Blank terms (the spaces between words) hold no position.
            while (next < entities.length && entities[next].getTerm().isBlank()) {
                next++;
            }
            if (next == entities.length) {
                return false;
            }
            clearAttributes();
            TermEntity entity = entities[next++];
            termAttribute.append(entity.getTerm().toLowerCase());
            positionAttribute.setPositionIncrement(1);
            offsetAttribute.setOffset(entity.getStart(), entity.getStart() + entity.getTerm().length());
            return true;
        }
    }
}

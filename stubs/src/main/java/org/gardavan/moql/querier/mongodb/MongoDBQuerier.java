// Stand-in for the maker's MongoDBQuerier: only the members this project calls.
package org.gardavan.moql.querier.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.RecordSet;

/**
 * Runs a MOQL select on MongoDB through the real driver:
 * {@code select <fields|*> from <database>.<collection> [where <condition>] [limit <n>]}.
 * The condition is comparisons {@code field =|!=|<>|<|<=|>|>= value} (a number, a quoted text,
 * true/false or null) joined by "and" and "or" ("and" binds first); it is sent to the server as a
 * find filter. With "*" the columns are the fields of the documents in the order first met.
 */
public class MongoDBQuerier {
    protected static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+([\\w$-]+)\\.([\\w.$-]+)(?:\\s+where\\s+(.+?))?(?:\\s+limit\\s+(\\d+))?\\s*;?\\s*");
    protected static final Pattern COMPARISON = Pattern.compile(
            "(?s)\\s*([\\w.$]+)\\s*(=|!=|<>|<=|>=|<|>)\\s*('(?:[^']|'')*'|\"[^\"]*\"|[-+]?[\\d.]+(?:[eE][-+]?\\d+)?|true|false|null)\\s*",
            Pattern.CASE_INSENSITIVE);

    protected final MongoClient client;

    public MongoDBQuerier(MongoClient client) {
        this.client = client;
    }

    public RecordSet query(String sql) throws IOException {
        Matcher m = SELECT.matcher(sql == null ? "" : sql);
        if (!m.matches()) {
            throw new IOException(String.format(
                    "Invalid query '%s'! It should be 'select <fields> from <database>.<collection> [where ...]'.", sql));
        }
        List<String> fields = new ArrayList<String>();
        for (String f : m.group(1).split(",")) {
            if (!f.trim().equals("*")) {
                fields.add(f.trim());
            }
        }
        FindIterable<Document> found;
        try {
            found = client.getDatabase(m.group(2)).getCollection(m.group(3))
                    .find(m.group(4) == null ? new Document() : parseCondition(m.group(4)));
        } catch (MoqlException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (!fields.isEmpty()) {
            found = found.projection(Projections.include(fields));
        }
        if (m.group(5) != null) {
            found = found.limit(Integer.parseInt(m.group(5)));
        }
        List<Document> documents = found.into(new ArrayList<Document>());
        if (fields.isEmpty()) {
            Set<String> names = new LinkedHashSet<String>();
            for (Document document : documents) {
                names.addAll(document.keySet());
            }
            fields.addAll(names);
        }
        RecordSet recordSet = new RecordSet(fields.toArray(new String[0]));
        for (Document document : documents) {
            Object[] record = new Object[fields.size()];
            for (int i = 0; i < record.length; i++) {
                record[i] = document.get(fields.get(i));
            }
            recordSet.getRecords().add(record);
        }
        return recordSet;
    }

    protected Bson parseCondition(String condition) throws MoqlException {
        List<Bson> ors = new ArrayList<Bson>();
        for (String or : condition.split("(?i)\\s+or\\s+")) {
            List<Bson> ands = new ArrayList<Bson>();
            for (String and : or.split("(?i)\\s+and\\s+")) {
                Matcher m = COMPARISON.matcher(and);
                if (!m.matches()) {
                    throw new MoqlException(String.format("Invalid condition '%s'!", and.trim()));
                }
                ands.add(compare(m.group(1), m.group(2), literal(m.group(3))));
            }
            ors.add(ands.size() == 1 ? ands.get(0) : Filters.and(ands));
        }
        return ors.size() == 1 ? ors.get(0) : Filters.or(ors);
    }

    protected static Bson compare(String field, String op, Object value) {
        switch (op) {
            case "=": return Filters.eq(field, value);
            case "!=":
            case "<>": return Filters.ne(field, value);
            case "<": return Filters.lt(field, value);
            case "<=": return Filters.lte(field, value);
            case ">": return Filters.gt(field, value);
            default: return Filters.gte(field, value);
        }
    }

    protected static Object literal(String text) {
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        if (text.startsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.equalsIgnoreCase("null")) {
            return null;
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.valueOf(text);
        }
        if (text.matches("[-+]?\\d{1,18}")) {
            long v = Long.parseLong(text);
            return v == (int) v ? (Object) (int) v : (Object) v;
        }
        return Double.valueOf(text);
    }
}

// Stand-in for the maker's BotuEngine (its script language is not served anywhere, and is not rebuilt): a plain rule form that lets the operator run.
package org.gardavan.botu.engine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.botu.BotuListener;
import org.gardavan.botu.operand.factory.BotuProcessOperandFactory;
import org.gardavan.datax.serialization.FieldSerializationMetadata;
import org.gardavan.datax.serialization.SerializationSchema;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.EntityMapImpl;
import org.gardavan.moql.Filter;
import org.gardavan.moql.MoqlException;
import org.gardavan.moql.engine.MoqlEngine;

/**
 * The stand-in's script form, one rule a line (blank lines and lines starting with # are skipped):
 * <pre>
 *   &lt;schema&gt;: &lt;field&gt; = &lt;value&gt;[, &lt;field&gt; = &lt;value&gt; ...] [when &lt;condition&gt;]
 * </pre>
 * For each entity map handed to parse, every rule whose condition (a MOQL condition over the
 * entities, as in {@code col1 >= 2}) holds, or that has none, reports one entity map to the
 * listeners: FIELD_SCHEMA is the schema's name, and each field its value. A value is a template in
 * which ${name} stands for the entity of that name (empty when there is none); a value that is one
 * ${name} alone keeps the entity as it is. The schema and its fields must be among the factory's
 * schemas, else the script is refused.
 */
public class BotuEngine {
    public static final String FIELD_SCHEMA = "FIELD_SCHEMA";

    private static final Pattern RULE = Pattern.compile("\\s*([\\w.$/-]+)\\s*:(.*?)(?:\\s+when\\s+(.+))?\\s*");
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

    protected final List<Rule> rules = new ArrayList<Rule>();
    protected final List<BotuListener> listeners = new ArrayList<BotuListener>();

    public BotuEngine(InputStream script, BotuProcessOperandFactory factory) {
        String text;
        try {
            text = new String(script.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read the Botu script!", e);
        }
        for (String line : text.split("\\R")) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                rules.add(new Rule(line, factory));
            }
        }
        if (rules.isEmpty()) {
            throw new IllegalArgumentException("The Botu script has no rule!");
        }
    }

    public void addBotuListener(BotuListener listener) {
        listeners.add(listener);
    }

    public void parse(EntityMap entityMap) {
        for (Rule rule : rules) {
            if (rule.filter != null && !rule.filter.isMatch(entityMap)) {
                continue;
            }
            EntityMap out = new EntityMapImpl();
            out.putEntity(FIELD_SCHEMA, rule.schema);
            for (Map.Entry<String, String> e : rule.values.entrySet()) {
                out.putEntity(e.getKey(), evaluate(e.getValue(), entityMap));
            }
            for (BotuListener listener : listeners) {
                listener.onData(out);
            }
        }
    }

    protected Object evaluate(String template, EntityMap entityMap) {
        Matcher m = VAR.matcher(template);
        if (m.matches()) {
            return entityMap.getEntity(m.group(1).trim());
        }
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = entityMap.getEntity(m.group(1).trim());
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    protected static class Rule {
        String schema;
        Map<String, String> values = new LinkedHashMap<String, String>();
        Filter filter;

        Rule(String line, BotuProcessOperandFactory factory) {
            Matcher m = RULE.matcher(line);
            if (!m.matches()) {
                throw new IllegalArgumentException(String.format("Invalid Botu rule '%s'!", line));
            }
            schema = m.group(1);
            SerializationSchema serializationSchema = factory.getSchema(schema);
            if (serializationSchema == null) {
                throw new IllegalArgumentException(String.format("There is no schema named '%s'!", schema));
            }
            for (String assignment : m.group(2).split(",\\s*(?=[\\w.$]+\\s*=)")) {
                int eq = assignment.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException(String.format("Invalid Botu rule '%s'!", line));
                }
                String field = assignment.substring(0, eq).trim();
                if (serializationSchema.getFields().stream().map(FieldSerializationMetadata::getName)
                        .noneMatch(field::equals)) {
                    throw new IllegalArgumentException(
                            String.format("Schema '%s' has no field named '%s'!", schema, field));
                }
                values.put(field, assignment.substring(eq + 1).trim());
            }
            if (m.group(3) != null) {
                try {
                    filter = MoqlEngine.createFilter(m.group(3));
                } catch (MoqlException e) {
                    throw new IllegalArgumentException(String.format("Invalid Botu rule '%s'!", line), e);
                }
            }
        }
    }
}

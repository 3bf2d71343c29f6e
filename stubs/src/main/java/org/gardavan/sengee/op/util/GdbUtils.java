// Stand-in for the maker's GdbUtils: only the members this project calls.
package org.gardavan.sengee.op.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.StructType;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.cypher.metadata.CypherColumnType;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;
import org.gardavan.sengee.op.writer.db.GdbColumnMapper;

/**
 * Graph database helpers: the columns of a Cypher query and the graph column mappings of a writer.
 */
public abstract class GdbUtils {
    protected static final Pattern NODE_VARIABLE = Pattern.compile("\\(\\s*([A-Za-z_]\\w*)\\s*[:{)]");
    protected static final Pattern RELATION_VARIABLE = Pattern.compile("\\[\\s*([A-Za-z_]\\w*)\\s*[:{\\]*]");
    protected static final Pattern RETURN = Pattern.compile("(?is)\\breturn\\s+(?:distinct\\s+)?(.+?)(?:\\s+(?:order\\s+by|skip|limit)\\b.*)?$");

    /**
     * The columns of the query's RETURN, named as Neo4j keys them (the alias, else the expression
     * as written): a variable of a node pattern gets the NODE type of the schema, one of a
     * relationship pattern the RELATION type, anything else an Object column. A query without
     * RETURN is refused.
     */
    public static ColumnSetMetadata extractColumnSetMetadata(String dsl, Map<CypherColumnType, StructType> schemaMap,
            GdbSchemable schemable) {
        Matcher m = RETURN.matcher(dsl == null ? "" : dsl.trim());
        if (!m.find()) {
            throw new IllegalArgumentException(String.format("The query '%s' returns nothing!", dsl));
        }
        Set<String> nodes = variables(NODE_VARIABLE, dsl);
        Set<String> relations = variables(RELATION_VARIABLE, dsl);
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata("/");
        for (String item : splitTopLevel(m.group(1))) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String expression = parts[0].trim();
            String name = parts.length > 1 ? parts[1].trim().replace("`", "") : expression;
            columnSetMetadata.addColumn(DefaultGdbSchema.createColumnMetadata(name,
                    nodes.contains(expression) ? schemaMap.get(CypherColumnType.NODE)
                            : relations.contains(expression) ? schemaMap.get(CypherColumnType.RELATION)
                            : DataTypeUtils.OBJECT_TYPE));
        }
        return columnSetMetadata;
    }

    protected static Set<String> variables(Pattern pattern, String dsl) {
        Set<String> names = new HashSet<String>();
        Matcher m = pattern.matcher(dsl);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    protected static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            depth += c == '(' || c == '[' || c == '{' ? 1 : c == ')' || c == ']' || c == '}' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        return items;
    }

    /**
     * The table "colMappings": one row an element, with "type" (Node, StartNode, EndNode or
     * Relationship), "label" and "properties" ("name=column, ...", a lone name taking the column
     * of that name).
     */
    public static List<GdbColumnMapper> readColumnMappers(String alias, TableParameter columnMappings) {
        if (columnMappings == null || columnMappings.getParameters().isEmpty()) {
            throw new IllegalArgumentException(String.format("Operator '%s' has no 'colMappings'!", alias));
        }
        List<GdbColumnMapper> mappers = new ArrayList<GdbColumnMapper>();
        for (RowParameter row : columnMappings.getParameters()) {
            String label = row.getParameterValue("label");
            if (label == null || !label.matches("[A-Za-z_]\\w*")) {
                throw new IllegalArgumentException(String.format("Operator '%s' has an invalid label '%s'!", alias, label));
            }
            Map<String, String> properties = new LinkedHashMap<String, String>();
            String text = row.getParameterValue("properties");
            for (String pair : text == null ? new String[0] : text.split(",")) {
                if (!pair.isBlank()) {
                    String[] kv = pair.split("=", 2);
                    properties.put(kv[0].trim(), (kv.length > 1 ? kv[1] : kv[0]).trim());
                }
            }
            mappers.add(new GdbColumnMapper(row.getParameterValue("type", "Node"), label, properties));
        }
        return mappers;
    }
}

/*
 * Builds a completion prompt from a configured schema instruction and a row's text, then parses
 * the first completion choice into a list of entity maps, each holding "gid", "schema" and
 * "value", and appends them to the row as one extra column. getEntities picks the parser from the
 * shape of the reply text. A single line of the form "Label: a, b" goes to readSingleLine. Header
 * lines containing a colon go to readKVPair. Pipe-separated headers go to readOneSchemaTable or
 * readMultiSchemaTable. Shape checks rely on the helpers getSchemaIndex, getKVPattern and
 * extractSchemas, which all prefer the ASCII colon over the full-width one.
 */
package org.gardavan.oyez.op.processing.txt.extractor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.processing.txt.AbstractOpenAICompletion;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.processing.txt.extractor.OpenAIEntityExtractorDescriptor;

@OpDefiner(name = "OpenAIEntityExtractor",
        type = "Processing",
        version = "1.0",
        portrait = "",
        computionFramework = "oyez",
        tags = {
                @TagPair(name = "envDeps", value = "python"),
                @TagPair(name = "language", value = "python")
        },
        inputPorts = {
                @Port(name = "dataIn",
                        flowDataType = "/",
                        option = true)
        },
        outputPorts = {
                @Port(name = "dataOut",
                        flowDataType = "/",
                        option = true)
        },
        parameters = "<parameters/>",
        compoxes = {

        }
)
public class OpenAIEntityExtractor extends AbstractOpenAICompletion {
    // Instruction text placed before every prompt; set in presetAttributes and empty when the
    // "schema" parameter is absent.
    protected String schema;

    public OpenAIEntityExtractor(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter) {
        super.presetAttributes(groupParameter);
        schema = parameters.getParameterValue("schema", "");
    }

    protected String buildPrompt(String text, Object[] objects) {
        return String.format("%s:\n\n%s\n", schema, text);
    }

    // Output row is the input row plus one trailing cell holding the parsed entities as a HashMap
    // array, which may be empty.
    protected Object[] buildOutRow(Object[] row, JsonObject jsonObject) {
        Object[] out = new Object[row.length + 1];
        System.arraycopy(row, 0, out, 0, row.length);
        List<Map<String, Object>> entities = getEntities(jsonObject);
        out[row.length] = getEntities(jsonObject).toArray(new HashMap[entities.size()]);
        return out;
    }

    // Only the first choice is read, and its text is stripped of surrounding whitespace before any
    // shape test, so blank lines around the reply do not count as lines.
    protected List<Map<String, Object>> getEntities(JsonObject jsonObject) {
        JsonArray choices = jsonObject.getAsJsonArray("choices");
        if (choices.size() == 0) {
            return new LinkedList<>();
        }
        JsonObject choice = (JsonObject) choices.get(0);
        String text = choice.get("text").getAsString();
        text = StringUtils.strip(text, " \r\n\t");

        // Reaching here means the text has at most one newline; without a '|' it is treated as a
        // single "Label: values" line.
        if (!isMultiline(text)) {
            if (text.indexOf("|") == -1) {
                return readSingleLine(text);
            }
            // A one-line pipe text has no rows below its header, so it yields nothing.
            int index = text.indexOf("\n");
            if (index == -1) {
                return new LinkedList<>();
            }
            String schema = text.substring(0, index);
            List<String> schemas = extractSchemas(schema);
            text = text.substring(index + 1);
            return readMultiSchemaTable(schemas, text);
        }

        // index is never -1 here because isMultiline already found two newlines.
        int index = text.indexOf('\n');
        String schema = text.substring(0, index);
        String pattern = getKVPattern(schema);
        // A colon in the first line switches to key-value mode, and readKVPair is given the whole
        // text, so the header line is parsed as a pair too.
        if (pattern != null) {
            return readKVPair(text, pattern);
        }
        List<String> schemas = extractSchemas(schema);
        // This header has no colon, so extractSchemas returns something only when the header
        // contains '|'.
        if (schemas.size() == 0) {
            return new LinkedList<>();
        }
        // skip the separator line below a table header
        if (text.indexOf("------") != -1) {
            index = text.indexOf('\n', index + 1);
        }
        text = text.substring(index + 1);
        text = StringUtils.strip(text, " \r\n\t");
        // A header like "City|" splits to one name and gives one entity per line; "Name|Age" gives
        // paired cells per row.
        if (schemas.size() == 1) {
            return readOneSchemaTable(schemas.get(0), text);
        } else {
            return readMultiSchemaTable(schemas, text);
        }
    }

    // Returns the separator used in a header, preferring the ASCII colon; null means the header
    // has neither colon.
    protected String getKVPattern(String text) {
        if (text.indexOf(':') != -1) {
            return ":";
        }
        if (text.indexOf('：') != -1) {
            return "：";
        }
        return null;
    }

    protected List<Map<String, Object>> readKVPair(String text, String pattern) {
        List<Map<String, Object>> list = new LinkedList<>();
        Map<String, Object> entity = new HashMap<>();
        String[] lines = text.split("\n");
        int gid = 1;
        for (String line : lines) {
            // The pattern is used as a regex, which is harmless for both colons; for "Time: 10:30"
            // only " 10" becomes the value, and values and keys are not stripped.
            String[] kv = line.split(pattern);
            if (kv.length >= 2) {
                entity = new HashMap<String, Object>();
                entity.put("gid", gid++);
                entity.put("schema", kv[0]);
                entity.put("value", kv[1]);
                list.add(entity);
            }
        }
        return list;
    }

    // True once a second '\n' is seen, so the scan stops early on long text.
    protected boolean isMultiline(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                if (++count == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    // "Person: Alice, Bob" yields schema "Person" with values "Alice" (gid 1) and "Bob" (gid 2);
    // text with no colon of either kind yields an empty list.
    protected List<Map<String, Object>> readSingleLine(String text) {
        List<Map<String, Object>> entities = new LinkedList<>();
        int index = getSchemaIndex(text);
        if (index == -1) {
            return entities;
        }
        String schema = StringUtils.strip(text.substring(0, index), " \r\n\t");
        text = text.substring(index + 1);
        // The ideographic comma is tried first, and the ASCII comma is used only when it produced
        // a single segment.
        String[] segs = text.split("、");
        if (segs.length == 1) {
            segs = text.split(",");
        }
        int gid = 1;
        for (String seg : segs) {
            Map<String, Object> entity = new HashMap<String, Object>();
            entity.put("gid", gid++);
            entity.put("schema", schema);
            entity.put("value", StringUtils.strip(seg, " \r\n\t"));
            entities.add(entity);
        }
        return entities;
    }

    // With '|' present, every cell becomes a stripped name, so "|Name|Age" gives "", "Name" and
    // "Age" because String.split keeps leading empties and drops trailing ones.
    protected List<String> extractSchemas(String text) {
        List<String> schemas = new LinkedList<>();
        int index = text.indexOf('|');
        if (index != -1) {
            String[] segs = text.split("\\|");
            for (String seg : segs) {
                schemas.add(StringUtils.strip(seg, " \r\n\t"));
            }
        } else {
            index = text.indexOf(':');
            if (index == -1) {
                index = text.indexOf('：');
                if (index == -1) {
                    return schemas;
                }
            }
            String schema = text.substring(0, index);
            schemas.add(StringUtils.strip(schema, " \r\n\t"));
        }
        return schemas;
    }

    // Position of the first ASCII colon, or else of the first full-width colon, or -1.
    protected int getSchemaIndex(String text) {
        int index = text.indexOf(':');
        if (index == -1) {
            return text.indexOf('：');
        }
        return index;
    }

    // Each line becomes one entity under the same schema. Lines that trimArray left null keep a
    // null value, because StringUtils.strip returns null for null.
    protected List<Map<String, Object>> readOneSchemaTable(String schema, String text) {
        List<Map<String, Object>> entities = new LinkedList<>();
        String[] segs = text.split("\\n");
        segs = trimArray(segs, 2);
        int gid = 1;
        for (String seg : segs) {
            Map<String, Object> entity = new HashMap<String, Object>();
            entity.put("gid", gid++);
            entity.put("schema", schema);
            entity.put("value", StringUtils.strip(seg, " \r\n\t"));
            entities.add(entity);
        }
        return entities;
    }

    // For lines with no colon, or a colon at position 2, the first offset characters are dropped
    // and one trailing non-alphanumeric character is removed. For example, "1. Paris." becomes
    // "Paris". Lines with a colon anywhere else stay null in the returned array.
    protected String[] trimArray(String[] array, int offset) {
        String[] out = new String[array.length];
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            index = getSchemaIndex(array[i]);
            if (index == -1 || index == 2) {
                out[i] = StringUtils.substring(array[i], offset).trim();
                if (!out[i].isEmpty() && !Character.isLetterOrDigit(out[i].charAt(out[i].length() - 1))) {
                    out[i] = out[i].substring(0, out[i].length() - 1);
                }
            }
        }
        return out;
    }

    // Each row is split on '|' and its cells are paired in order with the header names; cells
    // themselves are not stripped.
    protected List<Map<String, Object>> readMultiSchemaTable(List<String> schemas, String text) {
        List<Map<String, Object>> entities = new LinkedList<>();
        String[] rows = text.split("\\n");
        Iterator it;
        int gid = 1;
        for (String row : rows) {
            row = StringUtils.strip(row, " \r\n\t");
            String[] segs = row.split("\\|");
            it = schemas.iterator();
            for (String seg : segs) {
                Map<String, Object> entity = new HashMap<String, Object>();
                entity.put("gid", gid);
                // A row with more cells than header names makes it.next() throw
                // NoSuchElementException.
                entity.put("schema", it.next());
                entity.put("value", seg);
                entities.add(entity);
            }
            // All cells of one row share a gid, so "Bob|30" under "Name|Age" gives two entities
            // with gid 1.
            ++gid;
        }
        return entities;
    }

    protected ColumnSetMetadata createOutputColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Delegates to the descriptor, passing the inherited contentColumn so the declared output
        // schema matches the extra cell from buildOutRow.
        return OpenAIEntityExtractorDescriptor.createOutputColumnSetMetadata(contentColumn, columnSetMetadata);
    }
}

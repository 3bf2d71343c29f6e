// Stand-in for the maker's StructureBlockParser: only the members this project calls.
package org.gardavan.txtx.text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records in a text: blocks separated by the block mark, each holding "field: value" lines (the
 * separator ':', '：' or '='). A block becomes a map of the fields asked for that it holds; blank
 * blocks are skipped.
 */
public abstract class StructureBlockParser {
    public static List<Map<String, String>> parse(String text, String blockMark, List<String> fieldNames) {
        List<Map<String, String>> blocks = new ArrayList<Map<String, String>>();
        if (text == null) {
            return blocks;
        }
        String[] parts = blockMark == null || blockMark.isEmpty() ? new String[] {text} : text.split(java.util.regex.Pattern.quote(blockMark));
        for (String part : parts) {
            if (part.trim().isEmpty()) {
                continue;
            }
            Map<String, String> block = new LinkedHashMap<String, String>();
            for (String line : part.split("\\r?\\n")) {
                String l = line.trim();
                for (String field : fieldNames) {
                    if (!block.containsKey(field) && l.startsWith(field)) {
                        String rest = l.substring(field.length()).trim();
                        if (!rest.isEmpty() && ":：=".indexOf(rest.charAt(0)) >= 0) {
                            block.put(field, rest.substring(1).trim());
                        }
                    }
                }
            }
            blocks.add(block);
        }
        return blocks;
    }
}

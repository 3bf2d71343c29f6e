// Stand-in for the maker's StructureDataFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.gardavan.base.lang.Pair;
import org.gardavan.datax.listener.DataListener;
import org.gardavan.moql.EntityMap;
import org.gardavan.moql.MoqlException;
import org.gardavan.sengee.datax.formater.ColumnDataFormater;

/**
 * Flattens a structured document into rows as its StructureCollectionMetadata says: each element
 * of the collection is one row, handed to the listener as (column name, value) pairs in column
 * order. This base walks maps, lists and arrays; subclasses walk their document model.
 */
public abstract class StructureDataFlatter {
    protected StructureCollectionMetadata metadata;
    protected DataListener<Pair<String, Object>> dataListener;

    /**
     * Fails when a path is no valid path ("a..b", "a[x]").
     */
    public StructureDataFlatter(StructureCollectionMetadata metadata) throws MoqlException {
        this.metadata = metadata;
        checkPath(metadata.getCollectionPath());
        for (StructureCollectionMetadata.Column column : metadata.getColumns()) {
            checkPath(column.path.startsWith("/") ? column.path.substring(1) : column.path);
        }
    }

    protected static void checkPath(String path) throws MoqlException {
        if (path.equals(".")) {
            return;
        }
        for (String segment : path.split("\\.", -1)) {
            if (!segment.matches("[^\\[\\]]+(\\[\\d+\\])*")) {
                throw new MoqlException(String.format("Invalid path '%s'!", path));
            }
        }
    }

    public void setDataListener(DataListener<Pair<String, Object>> dataListener) {
        this.dataListener = dataListener;
    }

    public void structure(EntityMap entityMap) {
        Object collection = resolve(entityMap, metadata.getCollectionPath());
        List<Object> elements = asList(collection);
        if (elements == null) {
            elements = collection == null ? new ArrayList<Object>() : Arrays.asList(collection);
        }
        for (Object element : elements) {
            List<Pair<String, Object>> row = new ArrayList<Pair<String, Object>>();
            for (StructureCollectionMetadata.Column column : metadata.getColumns()) {
                Object value = column.path.startsWith("/")
                        ? resolve(entityMap, column.path.substring(1))
                        : walk(element, column.path);
                row.add(new Pair<String, Object>(column.name,
                        ColumnDataFormater.convert(toValue(value), column.type, null)));
            }
            dataListener.onData(row);
        }
    }

    /**
     * The first segment names an entity of the map, the rest walks into it.
     */
    protected Object resolve(EntityMap entityMap, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String index = "";
        int b = head.indexOf('[');
        if (b > 0) {
            index = head.substring(b);
            head = head.substring(0, b);
        }
        Object node = walk(entityMap.getEntity(head), "." + index);
        return dot < 0 ? node : walk(node, path.substring(dot + 1));
    }

    protected Object walk(Object node, String path) {
        if (path.equals(".")) {
            return node;
        }
        for (String segment : path.split("\\.")) {
            int b = segment.indexOf('[');
            String name = b < 0 ? segment : segment.substring(0, b);
            if (!name.isEmpty() && node != null) {
                node = child(node, name);
            }
            while (b >= 0 && node != null) {
                int e = segment.indexOf(']', b);
                List<Object> list = asList(node);
                int i = Integer.parseInt(segment.substring(b + 1, e));
                node = list == null || i >= list.size() ? null : list.get(i);
                b = segment.indexOf('[', e);
            }
        }
        return node;
    }

    /**
     * The member of that name, or null.
     */
    protected Object child(Object node, String name) {
        if (node instanceof Map) {
            return ((Map) node).get(name);
        }
        if (node instanceof EntityMap) {
            return ((EntityMap) node).getEntity(name);
        }
        return null;
    }

    /**
     * The elements when the node is a list or an array, else null.
     */
    protected List<Object> asList(Object node) {
        if (node instanceof List) {
            return (List<Object>) node;
        }
        if (node != null && node.getClass().isArray() && !(node instanceof byte[])) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(node); i++) {
                list.add(Array.get(node, i));
            }
            return list;
        }
        return null;
    }

    /**
     * The Java value of a leaf node.
     */
    protected Object toValue(Object node) {
        return node;
    }
}

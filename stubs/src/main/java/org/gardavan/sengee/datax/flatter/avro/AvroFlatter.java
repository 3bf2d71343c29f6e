// Stand-in for the maker's AvroFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter.avro;

import org.apache.avro.generic.GenericRecord;
import org.gardavan.moql.MoqlException;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;

/**
 * Flattens records: Avro records, and decoded messages as field maps (lists for repeated
 * fields).
 */
public class AvroFlatter extends StructureDataFlatter {
    public AvroFlatter(StructureCollectionMetadata metadata) throws MoqlException {
        super(metadata);
    }

    @Override
    protected Object child(Object node, String name) {
        if (node instanceof GenericRecord) {
            GenericRecord record = (GenericRecord) node;
            return record.hasField(name) ? record.get(name) : null;
        }
        return super.child(node, name);
    }

    @Override
    protected Object toValue(Object node) {
        // Avro strings are Utf8 values.
        return node instanceof CharSequence ? node.toString() : node;
    }
}

// Stand-in for the maker's BotuProcessOperandFactory: only the members this project calls.
package org.gardavan.botu.operand.factory;

import java.util.List;

import org.gardavan.datax.serialization.SerializationSchema;

/**
 * The schemas (an output port's name and fields) a Botu script may report to. The second list is
 * the maker's extra operands; the stand-in has none to offer and keeps it.
 */
public class BotuProcessOperandFactory {
    protected List<SerializationSchema> schemas;
    protected List<?> operands;

    public BotuProcessOperandFactory(List<SerializationSchema> schemas, List<?> operands) {
        this.schemas = schemas;
        this.operands = operands;
    }

    /** The schema of that name, or null. */
    public SerializationSchema getSchema(String name) {
        for (SerializationSchema schema : schemas) {
            if (schema.getName().equals(name)) {
                return schema;
            }
        }
        return null;
    }
}

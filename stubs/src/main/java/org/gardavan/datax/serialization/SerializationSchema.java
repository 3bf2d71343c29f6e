// Stand-in for the maker's SerializationSchema: only the members this project calls.
package org.gardavan.datax.serialization;

import java.util.List;

/** A named, ordered list of fields. */
public class SerializationSchema {
    protected String name;
    protected List<FieldSerializationMetadata> fields;

    public SerializationSchema(String name, List<FieldSerializationMetadata> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public List<FieldSerializationMetadata> getFields() {
        return fields;
    }
}

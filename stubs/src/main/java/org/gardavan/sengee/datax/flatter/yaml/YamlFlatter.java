// Stand-in for the maker's YamlFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter.yaml;

import org.gardavan.moql.MoqlException;
import org.gardavan.sengee.datax.flatter.StructureCollectionMetadata;
import org.gardavan.sengee.datax.flatter.StructureDataFlatter;

/**
 * Flattens a loaded YAML document: its mappings are maps and its sequences lists.
 */
public class YamlFlatter extends StructureDataFlatter {
    public YamlFlatter(StructureCollectionMetadata metadata) throws MoqlException {
        super(metadata);
    }
}

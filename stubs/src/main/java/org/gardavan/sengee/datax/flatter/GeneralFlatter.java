// Stand-in for the maker's GeneralFlatter: only the members this project calls.
package org.gardavan.sengee.datax.flatter;

import org.gardavan.moql.MoqlException;

/**
 * Flattens Java objects: maps, lists and arrays (see StructureDataFlatter).
 */
public class GeneralFlatter extends StructureDataFlatter {
    public GeneralFlatter(StructureCollectionMetadata metadata) throws MoqlException {
        super(metadata);
    }
}

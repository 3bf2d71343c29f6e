// Stand-in for the maker's MongoDBDataTypeConvertor: only the members this project calls.
package org.gardavan.sengee.op.writer.db;

/**
 * A mapping's data type for a MongoDB document field, named as for the relational writers.
 */
public class MongoDBDataTypeConvertor extends RdbDataTypeConvertor {
}

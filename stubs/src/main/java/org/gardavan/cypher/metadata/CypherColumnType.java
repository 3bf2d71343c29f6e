// Stand-in for the maker's CypherColumnType: only the members this project calls.
package org.gardavan.cypher.metadata;

/**
 * What a column of a Cypher query's RETURN holds: a node, a relationship or a plain value.
 */
public enum CypherColumnType {
    NODE, RELATION, VALUE
}

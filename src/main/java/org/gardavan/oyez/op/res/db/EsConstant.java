/*
 * Holds key names for Elasticsearch query DSL parameters: sort, size and source filtering.
 */
package org.gardavan.oyez.op.res.db;

public class EsConstant {
    /*query dsl params*/
    public static final String PARAM_SORT = "sort";
    public static final String PARAM_SIZE = "size";
    public static final String PARAM_SOURCE ="_source";


}

// Stand-in for the maker's AppContextUsingMode: only the members this project calls.
package org.gardavan.sengee.op.moo.inferencer;

/**
 * How an inferencer's template messages meet the incoming application context: OVERWRITE
 * replaces it, APPEND adds them after it.
 */
public enum AppContextUsingMode {
    OVERWRITE, APPEND
}

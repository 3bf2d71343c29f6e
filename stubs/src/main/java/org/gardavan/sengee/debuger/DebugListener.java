// Stand-in for the maker's DebugListener: only the members this project calls.
package org.gardavan.sengee.debuger;

/**
 * The debugger side: told each break and each engine log line (UTF-8 bytes).
 */
public interface DebugListener {
    void onBreak(Breakpoint breakpoint);

    void onLog(byte[] log);
}

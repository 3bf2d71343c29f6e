// Stand-in for the maker's EnhanceDebuggable: only the members this project calls.
package org.gardavan.sengee.debuger;

import java.util.List;
import java.util.Set;

import org.gardavan.datax.sd.PageMetadata;
import org.gardavan.datax.sd.RowSet;
import org.gardavan.sengee.geer.Trackable;
import org.gardavan.sengee.state.FeatureState;

/**
 * A debuggable engine as the debugger drives it: breakpoints, resuming, the data held at a break,
 * cachepoints and the log/break listener.
 */
public interface EnhanceDebuggable extends Trackable {
    boolean addBreakpoint(Breakpoint breakpoint);

    int addBreakpoints(Set<Breakpoint> breakpoints);

    boolean removeBreakpoint(Breakpoint breakpoint);

    void removeAllBreakpoints();

    void resume(Breakpoint breakpoint);

    void resumeAll();

    boolean isBreaked();

    List<Breakpoint> getBreakedpoints();

    RowSet getDataByBreakpoint(Breakpoint breakpoint);

    RowSet getDataByBreakpoint(Breakpoint breakpoint, PageMetadata dataPage);

    Set<FeatureState> getFeatureStatesByBreakpoint(Breakpoint breakpoint);

    List<Breakpoint> getAllBreakpoints();

    void setDebugListener(DebugListener debugListener);

    boolean addCachepoint(Cachepoint cachepoint);

    int addCachepoints(Set<Cachepoint> cachepoints);

    boolean removeCachepoint(Cachepoint cachepoint);

    List<Cachepoint> getAllCachepoints();
}

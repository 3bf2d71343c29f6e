// Stand-in for the maker's GeeTaskEventListener: only the members this project calls.
package org.gardavan.wangee.event;

public interface GeeTaskEventListener {

    void onEvent(GeeTaskEvent event);
}

// Stand-in for the maker's YeeConnectionListener: only the members this project calls.
package org.gardavan.yee.channel;

public interface YeeConnectionListener {

    /** Called when a peer has connected. */
    void onConnected(String peerId);

    /** Called when a peer's connection is broken. */
    void onBreaked(String peerId);
}

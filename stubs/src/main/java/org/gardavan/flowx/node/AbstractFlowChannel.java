// Stand-in for the maker's AbstractFlowChannel: only the members this project calls.
package org.gardavan.flowx.node;

/**
 * Base of channels: holds the channel's name.
 */
public abstract class AbstractFlowChannel<T> implements FlowChannel<T> {
    private final String channelName;

    public AbstractFlowChannel(String name) {
        this.channelName = name;
    }

    @Override
    public String getName() {
        return channelName;
    }
}

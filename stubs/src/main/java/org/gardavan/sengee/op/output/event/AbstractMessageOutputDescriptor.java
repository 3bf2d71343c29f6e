// Stand-in for the maker's AbstractMessageOutputDescriptor: only the members this project calls.
package org.gardavan.sengee.op.output.event;

public abstract class AbstractMessageOutputDescriptor {
    /** The topic a message output publishes to. */
    public static final String PARAM_TOPIC = "topicName";
}

// Stand-in for the maker's IOOperatorUtils: only the members this project calls.
package org.gardavan.sengee.util;

/**
 * Names of stream partitions: a part of stream "a.xml" is named "a.xml#partition=<part>", so IO
 * reports of all its parts can be summed under the stream name.
 */
public abstract class IOOperatorUtils {
    public static final String PARTITION_SEPARATOR = "#partition=";

    public static String buildPartitionStreamName(String streamName, Object partition) {
        return streamName + PARTITION_SEPARATOR + partition;
    }

    public static boolean isPartitionStreamName(String name) {
        return name != null && name.lastIndexOf(PARTITION_SEPARATOR) > 0;
    }

    /**
     * The stream a partition name belongs to; a name that is no partition name is returned as is.
     */
    public static String getStreamName(String name) {
        if (!isPartitionStreamName(name)) {
            return name;
        }
        return name.substring(0, name.lastIndexOf(PARTITION_SEPARATOR));
    }
}

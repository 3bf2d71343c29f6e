/*
 * Maps each supported audio container name to an array of FFmpeg codec ids, where index 0 holds
 * the default; lookups go straight to the shared static map.
 */
package org.gardavan.oyez.op.processing.video;

import java.util.HashMap;
import java.util.Map;

public abstract class AudioHelper {
    public static String[] audioFormats = new String[] { "mp3", "wav", "ac3",
            "aac", "ogg", "flac"};

    // FFmpeg codec ids per audio format, the first one is the default
    public static Map<String, int[]> formatCodecs = new HashMap<String, int[]>();
    static {
        formatCodecs.put("mp3", new int[] { 86017 });
        formatCodecs.put("wav", new int[] { 65536 });
        formatCodecs.put("ac3", new int[] { 86019 });
        formatCodecs.put("aac", new int[] { 86018 });
        formatCodecs.put("ogg", new int[] { 86021 });
        formatCodecs.put("flac", new int[] { 86028 });
    }

    /**
     * Returns null for a format that has no entry.
     */
    public static int[] getAudioCodec(String audioFormat) {
        return formatCodecs.get(audioFormat);
    }

    public static int getDefaultAudioCodec(String audioFormat) {
        // An unlisted format makes get return null, so indexing it throws NullPointerException.
        return formatCodecs.get(audioFormat)[0];
    }
}

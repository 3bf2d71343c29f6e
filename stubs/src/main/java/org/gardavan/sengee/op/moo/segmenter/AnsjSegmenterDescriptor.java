// Stand-in for the maker's AnsjSegmenterDescriptor: only the members this project calls.
package org.gardavan.sengee.op.moo.segmenter;

/** AnsjSegmenter's parameter names. */
public abstract class AnsjSegmenterDescriptor {
    /** base, analysis, index, nlp or dict. */
    public static final String PARAM_SEGMENT_MODE = "segmentMode";
}

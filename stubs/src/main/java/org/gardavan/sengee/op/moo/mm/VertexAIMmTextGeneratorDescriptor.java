// Stand-in for the maker's VertexAIMmTextGeneratorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.moo.mm;

/**
 * Parameter names of VertexAIMmGeminiTextGenerator: location and projectId fill the request URL; startOffset and
 * endOffset (seconds) clip video parts.
 */
public abstract class VertexAIMmTextGeneratorDescriptor {
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_PROJECT_ID = "projectId";
    public static final String PARAM_START_OFFSET = "startOffset";
    public static final String PARAM_END_OFFSET = "endOffset";
}

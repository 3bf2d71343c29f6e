// Stand-in for the maker's VertexAITextEmbeddingDescriptor: only the members this project calls.
package org.gardavan.sengee.op.moo.embedding.txt;

/**
 * Parameter names of VertexAITextEmbedding; location and projectId fill the request URL, autoTruncate is sent
 * under the same name in the request's "parameters".
 */
public abstract class VertexAITextEmbeddingDescriptor {
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_PROJECT_ID = "projectId";
    public static final String PARAM_AUTO_TRUNCATE = "autoTruncate";
}

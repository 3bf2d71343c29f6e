// Stand-in for the maker's VertexAIGeminiTextGeneratorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.moo.generator.txt;

/**
 * Parameter names of VertexAIGeminiTextGenerator; location and projectId fill the request URL's ${location} and ${projectId}.
 */
public abstract class VertexAIGeminiTextGeneratorDescriptor {
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_PROJECT_ID = "projectId";
}

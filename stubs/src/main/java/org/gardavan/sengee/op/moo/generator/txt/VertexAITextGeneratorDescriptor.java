// Stand-in for the maker's VertexAITextGeneratorDescriptor: only the members this project calls.
package org.gardavan.sengee.op.moo.generator.txt;

/**
 * Parameter names of VertexAITextGenerator; location and projectId fill the request URL's ${location} and ${projectId}.
 */
public abstract class VertexAITextGeneratorDescriptor {
    public static final String PARAM_LOCATION = "location";
    public static final String PARAM_PROJECT_ID = "projectId";
}

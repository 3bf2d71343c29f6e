// Stand-in for the maker's SengeeOperatorConstants: only the members this project calls.
package org.gardavan.sengee.op;

/**
 * Parameter names shared by operators.
 */
public interface SengeeOperatorConstants {
    /** The group naming a model of the model repository (modelId, modelVersion). */
    String PARAM_MODEL_SERVICE = "modelService";
}

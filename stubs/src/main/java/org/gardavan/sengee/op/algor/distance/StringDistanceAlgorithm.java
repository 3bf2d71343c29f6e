// Stand-in for the maker's StringDistanceAlgorithm: only the members this project calls.
package org.gardavan.sengee.op.algor.distance;

/**
 * The names a distance operator's distanceAlgorithm takes: distances of texts.
 */
public enum StringDistanceAlgorithm {
    HammingDistance, LevDistance
}

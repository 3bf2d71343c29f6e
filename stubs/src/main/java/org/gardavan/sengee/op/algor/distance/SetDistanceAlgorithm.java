// Stand-in for the maker's SetDistanceAlgorithm: only the members this project calls.
package org.gardavan.sengee.op.algor.distance;

/**
 * The names a distance operator's distanceAlgorithm takes: distances of object arrays taken as sets.
 */
public enum SetDistanceAlgorithm {
    JacardDistance, OchiiaDistance, DiceDistance
}

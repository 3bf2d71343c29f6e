// Stand-in for the maker's NumberDistanceAlgorithm: only the members this project calls.
package org.gardavan.sengee.op.algor.distance;

/**
 * The names a distance operator's distanceAlgorithm takes: distances of number array columns.
 */
public enum NumberDistanceAlgorithm {
    EncDistance, StdEncDistance, CosineDistance, ChebyshevDistance, CanberraDistance, BrayCurtisDistance,
    EarthMoversDistance, ManhattanDistance, MahalanobisDistance, MinkowskiDistance
}

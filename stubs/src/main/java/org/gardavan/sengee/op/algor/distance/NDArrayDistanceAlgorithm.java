// Stand-in for the maker's NDArrayDistanceAlgorithm: only the members this project calls.
package org.gardavan.sengee.op.algor.distance;

/**
 * The names a distance operator's distanceAlgorithm takes: distances of NDArray columns.
 */
public enum NDArrayDistanceAlgorithm {
    EncDistance, StdEncDistance, CosineDistance, ChebyshevDistance, CanberraDistance, BrayCurtisDistance,
    EarthMoversDistance, ManhattanDistance, MahalanobisDistance, MinkowskiDistance
}

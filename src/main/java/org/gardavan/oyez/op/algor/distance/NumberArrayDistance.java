/*
 * Computes a distance between two numeric arrays, taking one column from each source row and the
 * paired destination row. The strategy is resolved once, in initializeAlgorithm, from the
 * distanceAlgorithm name via NumberDistanceAlgorithm and kept in a field. Each later distance call
 * casts both cells to the primitive array type given by paramizedType and hands them to that
 * strategy, so the call order is initialize first, then distance per row pair.
 */
package org.gardavan.oyez.op.algor.distance;

import org.gardavan.algox.dist.BrayCurtisDistance;
import org.gardavan.algox.dist.CanberraDistance;
import org.gardavan.algox.dist.ChebyshevDistance;
import org.gardavan.algox.dist.CosineDistance;
import org.gardavan.algox.dist.EarthMoversDistance;
import org.gardavan.algox.dist.EncDistance;
import org.gardavan.algox.dist.ManhattanDistance;
import org.gardavan.algox.dist.MinkowskiDistance;
import org.gardavan.algox.dist.NumberVectorDistance;
import org.gardavan.algox.dist.StdEncDistance;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.algor.distance.NumberDistanceAlgorithm;

/**
 * Declares the operator NumberArrayDistance of type "Processing", with inputs srcIn and dstIn,
 * output dataOut and no parameters.
 */
@OpDefiner(
        name = "NumberArrayDistance", type = "Processing", version = "1.0", computionFramework = "oyez",
        tags = {@TagPair(name = "opCats", value = "distance")},
        inputPorts = { @Port(name = "srcIn", flowDataType = "/", option = false),
                @Port(name = "dstIn", flowDataType = "/", option = false)
        },
        outputPorts = { @Port(name = "dataOut", flowDataType = "/", option = true)},
        parameters = "<parameters/>",
        compoxes = {}
)
public class NumberArrayDistance extends AbstractDistanceOperator {

    // Set only by initializeAlgorithm; distance dereferences it, so calling distance first throws
    // NullPointerException.
    protected NumberVectorDistance numberVectorDistance;

    public NumberArrayDistance(FlowNodeMetadata operatorMetadata,
                               FlowNode parent,
                               EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected double distance(Object[] srcRow, Object[] dstRow) {
       // The four supported element types are float, int, double and long, each matched by
       // identity with its DataTypeUtils constant.
       if (paramizedType == DataTypeUtils.FLOAT_TYPE) {
            // The source and destination cells must hold the same primitive array type; an int[]
            // where float[] is expected throws ClassCastException here.
            float[] src = (float[])srcRow[srcArrayColumnIndex];
            float[] dst = (float[])dstRow[dstArrayColumnIndex];
            return numberVectorDistance.distance(src, dst);
        } else if (paramizedType == DataTypeUtils.INTEGER_TYPE) {
            int[] src = (int[])srcRow[srcArrayColumnIndex];
           int[] dst = (int[])dstRow[dstArrayColumnIndex];
           return numberVectorDistance.distance(src, dst);
       } else if (paramizedType == DataTypeUtils.DOUBLE_TYPE) {
           double[] src = (double[])srcRow[srcArrayColumnIndex];
           double[] dst = (double[])dstRow[dstArrayColumnIndex];
           return numberVectorDistance.distance(src, dst);
       } else if (paramizedType == DataTypeUtils.LONG_TYPE) {
           long[] src = (long[])srcRow[srcArrayColumnIndex];
           long[] dst = (long[])dstRow[dstArrayColumnIndex];
           return numberVectorDistance.distance(src, dst);
       } else {
           // Any element type outside the four above is rejected with its name in the message; if
           // paramizedType is null, the getName() call throws NullPointerException first.
           throw new IllegalArgumentException(
                   String.format("Invalid paramized type '%s'!", paramizedType.getName()));
       }
    }

    @Override
    protected void initializeAlgorithm() {
        // A name that is not an exact NumberDistanceAlgorithm constant makes valueOf throw
        // IllegalArgumentException, and a null name makes it throw NullPointerException.
        NumberDistanceAlgorithm numberDistanceAlgorithm =
                NumberDistanceAlgorithm.valueOf(distanceAlgorithm);
        if (numberDistanceAlgorithm == NumberDistanceAlgorithm.EncDistance) {
            numberVectorDistance = new EncDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.StdEncDistance) {
            numberVectorDistance = new StdEncDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.CosineDistance) {
            numberVectorDistance = new CosineDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.ChebyshevDistance) {
            numberVectorDistance = new ChebyshevDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.CanberraDistance) {
            numberVectorDistance = new CanberraDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.BrayCurtisDistance) {
            numberVectorDistance = new BrayCurtisDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.EarthMoversDistance) {
            numberVectorDistance = new EarthMoversDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.ManhattanDistance) {
            numberVectorDistance = new ManhattanDistance();
        } else if (numberDistanceAlgorithm == NumberDistanceAlgorithm.MahalanobisDistance) {
            numberVectorDistance = new ManhattanDistance();
        } else {
            // Constants not listed in the branches above receive a MinkowskiDistance built with
            // the argument 3.
            numberVectorDistance = new MinkowskiDistance(3);
        }
    }
}

/*
 * Picks a numeric vector distance by name and applies it to one array column of a source row and
 * one array column of a destination row. initializeAlgorithm turns the distanceAlgorithm string
 * into an NDArrayDistanceAlgorithm constant and stores the matching NumberVectorDistance. distance
 * reads that stored object on every call, so initialization must come first or the field is still
 * null. paramizedType decides which primitive array cast and which distance overload each call
 * uses.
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
import org.gardavan.sengee.op.algor.distance.NDArrayDistanceAlgorithm;

/**
 * Registers the operator as NDArrayDistance of type "Analysis", with input ports srcIn and dstIn,
 * output port dataOut and an empty parameters block.
 */
@OpDefiner(
        name = "NDArrayDistance", type = "Analysis", version = "1.0", computionFramework = "oyez",
        tags = {@TagPair(name = "opCats", value = "distance")},
        inputPorts = { @Port(name = "srcIn", flowDataType = "/", option = false),
                @Port(name = "dstIn", flowDataType = "/", option = false)
        },
        outputPorts = { @Port(name = "dataOut", flowDataType = "/", option = true)},
        parameters = "<parameters/>",
        compoxes = {}
)
public class NDArrayDistance extends AbstractDistanceOperator {

    // Shared by every distance call; it stays null until initializeAlgorithm assigns it.
    protected NumberVectorDistance numberVectorDistance;

    public NDArrayDistance(FlowNodeMetadata operatorMetadata,
                           FlowNode parent,
                           EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected double distance(Object[] srcRow, Object[] dstRow) {
       // Branches are chosen by reference identity against the DataTypeUtils constants; any other
       // type object falls through to the exception at the end.
       if (paramizedType == DataTypeUtils.FLOAT_TYPE) {
            // Both cells must hold arrays of the element type named by paramizedType; for example,
            // a double[] where FLOAT_TYPE is set makes this cast throw ClassCastException. A null
            // cell passes the cast and reaches the distance call as null.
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
           // Unsupported element types fail here instead of yielding a default distance; a null
           // paramizedType throws NullPointerException from getName() instead.
           throw new IllegalArgumentException(
                   String.format("Invalid paramized type '%s'!", paramizedType.getName()));
       }
    }

    @Override
    protected void initializeAlgorithm() {
        // Enum valueOf needs the exact constant name. An unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException, so configuration
        // errors surface during initialization, not during row processing.
        NDArrayDistanceAlgorithm ndArrayDistanceAlgorithm =
                NDArrayDistanceAlgorithm.valueOf(distanceAlgorithm);
        if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.EncDistance) {
            numberVectorDistance = new EncDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.StdEncDistance) {
            numberVectorDistance = new StdEncDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.CosineDistance) {
            numberVectorDistance = new CosineDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.ChebyshevDistance) {
            numberVectorDistance = new ChebyshevDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.CanberraDistance) {
            numberVectorDistance = new CanberraDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.BrayCurtisDistance) {
            numberVectorDistance = new BrayCurtisDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.EarthMoversDistance) {
            numberVectorDistance = new EarthMoversDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.ManhattanDistance) {
            numberVectorDistance = new ManhattanDistance();
        } else if (ndArrayDistanceAlgorithm == NDArrayDistanceAlgorithm.MahalanobisDistance) {
            numberVectorDistance = new ManhattanDistance();
        } else {
            numberVectorDistance = new MinkowskiDistance(3);
        }
    }
}

/*
 * Measures a set-style distance between the objects held in the chosen array column of a source
 * row and of a destination row. initializeAlgorithm maps the distanceAlgorithm name to a
 * SetDistanceAlgorithm constant and stores one VectorDistance. Every distance call uses that
 * object, so initialization must run first.
 */
package org.gardavan.oyez.op.algor.distance;

import org.gardavan.algox.dist.DiceDistance;
import org.gardavan.algox.dist.JacardDistance;
import org.gardavan.algox.dist.OchiiaDistance;
import org.gardavan.algox.dist.VectorDistance;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.algor.distance.SetDistanceAlgorithm;

@OpDefiner(
        name = "ObjectArrayDistance", type = "Analysis", version = "1.0", computionFramework = "oyez",
        tags = {@TagPair(name = "opCats", value = "distance")},
        inputPorts = { @Port(name = "srcIn", flowDataType = "/", option = false),
                @Port(name = "dstIn", flowDataType = "/", option = false)
        },
        outputPorts = { @Port(name = "dataOut", flowDataType = "/", option = true)},
        parameters = "<parameters/>",
        compoxes = {}
)
public class ObjectArrayDistance extends AbstractDistanceOperator {
    // Null until initializeAlgorithm assigns it.
    protected VectorDistance vectorDistance;

    public ObjectArrayDistance(FlowNodeMetadata operatorMetadata,
                               FlowNode parent,
                               EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected double distance(Object[] srcRow, Object[] dstRow) {
       // The cells are passed on without a cast, so checking their runtime type is left to the
       // chosen VectorDistance.
       return vectorDistance.distance(srcRow[srcArrayColumnIndex], dstRow[dstArrayColumnIndex]);
    }

    @Override
    protected void initializeAlgorithm() {
        SetDistanceAlgorithm setDistanceAlgorithm =
                SetDistanceAlgorithm.valueOf(distanceAlgorithm);
        if (setDistanceAlgorithm == SetDistanceAlgorithm.JacardDistance) {
            vectorDistance = new JacardDistance();
        } else if (setDistanceAlgorithm == SetDistanceAlgorithm.OchiiaDistance) {
            vectorDistance = new OchiiaDistance();
        } else {
            // Every constant other than JacardDistance and OchiiaDistance ends up here with
            // DiceDistance.
            vectorDistance = new DiceDistance();
        }
    }
}

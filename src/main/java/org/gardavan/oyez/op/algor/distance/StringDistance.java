/*
 * Computes a string distance between the text in one column of a source row and one column of a
 * destination row. Either HammingDistance or LevDistance is chosen once in initializeAlgorithm
 * from the distanceAlgorithm name.
 */
package org.gardavan.oyez.op.algor.distance;

import org.gardavan.algox.dist.HammingDistance;
import org.gardavan.algox.dist.LevDistance;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.algor.distance.StringDistanceAlgorithm;

@OpDefiner(
        name = "StringDistance", type = "Analysis", version = "1.0", computionFramework = "oyez",
        tags = {@TagPair(name = "opCats", value = "distance")},
        inputPorts = { @Port(name = "srcIn", flowDataType = "/", option = false),
                @Port(name = "dstIn", flowDataType = "/", option = false)
        },
        outputPorts = { @Port(name = "dataOut", flowDataType = "/", option = true)},
        parameters = "<parameters/>",
        compoxes = {}
)
public class StringDistance extends AbstractDistanceOperator {
    // Written fully qualified because this operator class is also named StringDistance; null until
    // initializeAlgorithm runs.
    protected org.gardavan.algox.dist.StringDistance stringDistance;

    public StringDistance(FlowNodeMetadata operatorMetadata,
                          FlowNode parent,
                          EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected double distance(Object[] srcRow, Object[] dstRow) {
        // Both cells must be Strings. Another type throws ClassCastException here, and a null cell
        // throws NullPointerException at toCharArray below.
        String src = (String)srcRow[srcArrayColumnIndex];
        String dst = (String)dstRow[dstArrayColumnIndex];
        return stringDistance.distance(src.toCharArray(), dst.toCharArray());
    }

    @Override
    protected void initializeAlgorithm() {
        StringDistanceAlgorithm stringDistanceAlgorithm =
                StringDistanceAlgorithm.valueOf(distanceAlgorithm);
        // Only HammingDistance is matched explicitly; every other valid constant selects
        // LevDistance, while an unknown name has already failed in valueOf.
        if (stringDistanceAlgorithm == StringDistanceAlgorithm.HammingDistance) {
            stringDistance = new HammingDistance();
        } else {
            stringDistance = new LevDistance();
        }
    }
}

/*
 * Computes the distance between every row of a source set and every row of each destination batch.
 * The source port is read whole and kept in srcPlRowSet, while destination batches are read one at
 * a time once a source exists. Each source row yields one output set whose rows hold source id,
 * destination id, distance and algorithm name. Column indexes are resolved from the metadata of
 * the first set on each side and reused for later batches. Subclasses supply distance and
 * initializeAlgorithm.
 */
package org.gardavan.oyez.op.algor.distance;

import org.gardavan.base.types.DataType;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralPlRowSet;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.oyez.op.AbstractOyezOperator;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

public abstract class AbstractDistanceOperator extends AbstractOyezOperator {

    protected OyezInputPort srcPort;
    protected OyezInputPort dstPort;
    protected OyezOutputPort outputPort;

    protected String srcIdColumn;
    /**
     * -1 marks an unbound index; the bind methods use it so indexes are resolved only once.
     */
    protected int srcIdColumnIndex = -1;
    protected String srcArrayColumn;
    protected int srcArrayColumnIndex = -1;
    protected PlRowSet srcPlRowSet = null;
    protected DataType paramizedType = null;

    protected String dstIdColumn;
    protected int dstIdColumnIndex = -1;
    protected String dstArrayColumn;
    protected int dstArrayColumnIndex = -1;

    protected String distanceAlgorithm;

    public AbstractDistanceOperator(FlowNodeMetadata operatorMetadata,
                                    FlowNode parent, EngineContext engineContext) {
        super(operatorMetadata, parent, engineContext);
        // Ports are resolved in the constructor, so a wrong port count fails when the operator is
        // created.
        checkPorts();
    }

    protected void checkPorts() {
        if (inputPorts.size() != 2) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should have 2 input ports!",
                            alias));
        }
        for (FlowPort port : inputPorts) {
            // Only the port named "srcIn" becomes the source; any other input becomes the
            // destination.
            if (port.getName().equals("srcIn")) {
                srcPort = (OyezInputPort) port;
            } else {
                dstPort = (OyezInputPort) port;
            }
        }

        if (outputPorts.size() != 1) {
            throw new IllegalArgumentException(
                    String.format("Operator '%s' should has only 1 output port!",
                            alias));
        }
        outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    /**
     * Values are read from the parameters field, and each of the five settings defaults to the
     * empty string when absent.
     */
    protected void presetAttributes(GroupParameter groupParameter) {
        srcIdColumn = parameters.getParameterValue("srcIdColumn", "");
        srcArrayColumn = parameters.getParameterValue("srcArrayColumn", "");
        dstIdColumn = parameters.getParameterValue("dstIdColumn", "");
        dstArrayColumn = parameters.getParameterValue("dstArrayColumn", "");
        distanceAlgorithm = parameters.getParameterValue("distanceAlgorithm", "");
    }

    protected void buildFeatureStates() {

    }

    protected void bindSrcColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        // Only the first source set binds; a later source set keeps the indexes found for the
        // first one.
        if (srcIdColumnIndex != -1) {
            return;
        }
        srcIdColumnIndex = columnSetMetadata.getColumnIndex(srcIdColumn);
        srcArrayColumnIndex = columnSetMetadata.getColumnIndex(srcArrayColumn);
        // This is the element type of the source array column, taken from its first type
        // parameter; a plain column (the texts of StringDistance) has none.
        DataType[] parameterizedTypes = columnSetMetadata.getColumn(srcArrayColumn).getType().getParameterizedTypes();
        paramizedType = parameterizedTypes.length > 0 ? parameterizedTypes[0] : null;
    }

    protected void bindDstColumnSetMetadata(ColumnSetMetadata columnSetMetadata) {
        if (dstIdColumnIndex != -1) {
            return;
        }
        dstIdColumnIndex = columnSetMetadata.getColumnIndex(dstIdColumn);
        dstArrayColumnIndex = columnSetMetadata.getColumnIndex(dstArrayColumn);
    }

    protected boolean isReady() {
        // Ready when either port has data; innerOperate then decides which port to consume.
        return srcPort.isReady() || dstPort.isReady();
    }

    protected void innerOperate() {
        if (srcPort.isReady()) {
            // A newly read source set replaces the previous one for all later destination batches.
            srcPlRowSet = readAll(srcPort);
            bindSrcColumnSetMetadata(srcPlRowSet.getColumnSetMetadata());
        }
        // Destination data cannot be paired until a source set exists, so nothing is read from
        // that port yet; nor before a destination batch has come.
        if (srcPlRowSet == null || !dstPort.isReady()) {
            return;
        }
        PlRowSet rowSet = dstPort.read();
        bindDstColumnSetMetadata(rowSet.getColumnSetMetadata());

        // Each source row writes its own output set, so m source rows against a batch of n
        // destination rows give m writes of n rows each.
        for (Object[] srcRow : srcPlRowSet.getRows()) {
            innerOperate(srcRow, rowSet);
        }
    }

    protected void innerOperate(Object[] srcRow, PlRowSet rowSet) {
        PlRowSet outSet = createRowSet(ColumnSetMetadataLibrary
                .createDistanceMetadata());
        Object[] out;
        for (Object[] row : rowSet.getRows()) {
            // Returning skips the write for this source row, and the outer loop calls again for
            // each remaining source row, each of which returns at once.
            if (getEngineContext().isTermination()) {
                return;
            }
            out = new Object[4];
            out[0] = srcRow[srcIdColumnIndex];
            out[1] = row[dstIdColumnIndex];
            out[3] = distanceAlgorithm;
            try {
                // If distance throws and reporting allows the run to go on, the row is still added
                // with the distance slot left null.
                out[2] = distance(srcRow, row);
            } catch (Throwable t) {
                if (!reportErrorAndRun(row, t)) {
                    throw new OperationInterruptionException(t);
                }
            }

            outSet.addRow(out);
        }
        write(outSet);
    }

    protected abstract double distance(Object[] srcRow, Object[] dstRow);

    @Override
    protected void write(PlRowSet data) {
        // Output carries the destination port's watermark, not the source's.
        outputPort.write(data, dstPort.getWaterMark());
    }

    protected PlRowSet createRowSet(ColumnSetMetadata columnSetMetadata) {
        // For example, alias "dist" and output alias "out" name the set "dist.out".
        String rowSetName = String.format("%s.%s", alias, outputPort.getAlias());
        return new GeneralPlRowSet(rowSetName, columnSetMetadata);
    }

    protected void operatorInitialize() {
        initializeAlgorithm();
    }

    protected abstract void initializeAlgorithm();

    protected void operatorDestroy() {

    }

}

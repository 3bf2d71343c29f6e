/*
 * Turns each file entry into a one-row record that describes the file by its URL, size,
 * last-modified time, owner and metadata, and writes it to the output port without reading the
 * file's contents. Failures are handed to reportErrorAndRun, which decides whether to skip the
 * file or stop the operation.
 */
package org.gardavan.oyez.op.input.stream;

import org.gardavan.brackets.ufl.UniformFile;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;

public abstract class AbstractGdBracketInput extends AbstractBracketInput
{

    public AbstractGdBracketInput(FlowNodeMetadata operatorMetadata,
	    FlowNode parent, EngineContext engineContext)
    {
	super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void operatorInitialize()
    {
	super.operatorInitialize();
	// The superclass has published fileBroker under its URL; the engine context closes it when
	// the run ends, since this operator's destroy keeps it open for later steps.
	getEngineContext().registCloseable(fileBroker);
    }

    protected void operatorDestroy()
    {

    }

    protected void file2Data(UniformFileEntry fileEntry)
    {
	UniformFile uniformFile = fileEntry.uniformFile;
	try {
	    // A new row set per file, so each write carries exactly one row.
	    PlRowSet rowSet = createRowSet(createColumnSetMetadata());
	    // Value order must match the columns from createColumnSetMetadata; an override there must
	    // keep these five fields in this order.
	    rowSet.addRow(new Object[] {
		    uniformFile.getUfl().getUfl(), uniformFile.getSize(),
		    uniformFile.getLastModifiedTime(), uniformFile.getOwner(),
		    fileEntry.fileMetas });
	    outputPort.write(rowSet);
	    // Only reported here when no later step reads the stream.
	    if (!hasStreamReaderInNextSteps) {
		reportIOAction(uniformFile.getUfl().getUfl(),
			uniformFile.getSize());
	    }
	}
	catch (Throwable t) {
	    // A true result skips this file and continues; false wraps the error and interrupts the
	    // operation.
	    if (!reportErrorAndRun(fileEntry.uniformFile.getUfl().toString(),
		    t)) {
		throw new OperationInterruptionException(t);
	    }
	}

    }

    /**
     * Subclasses may override this to change the columns.
     */
    protected ColumnSetMetadata createColumnSetMetadata()
    {
	return ColumnSetMetadataLibrary.createStreamInfoMetadata();
    }
}

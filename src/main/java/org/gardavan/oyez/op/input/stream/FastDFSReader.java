/*
 * Downloads FastDFS files named by incoming rows and emits each one as a single-row data stream.
 * checkPorts caches the one input and one output port. operatorInitialize takes the storage client
 * from the FastDFS broker. presetAttributes records which columns hold the group and file name.
 * innerOperate reads a row set, resolves those column names to indexes once, then calls readStream
 * per row, which downloads, builds the stream row and writes it out.
 */
package org.gardavan.oyez.op.input.stream;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.csource.fastdfs.StorageClient;
import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.cos.fastdfs.FastDFSUFLBroker;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.port.OyezInputPort;
import org.gardavan.oyez.port.OyezOutputPort;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.SengeeRuntimeException;
import org.gardavan.sengee.op.SengeeOperatorConstants;
import org.gardavan.sengee.op.util.ColumnSetMetadataLibrary;
import org.gardavan.sengee.opa.SettingServiceParameter;

@OpDefiner(name = "FastDFSReader", type = "Input", version = "1.0", portrait = "", computionFramework = "oyez", replica = -1, inputPorts = @Port(name = "ctxIn", flowDataType = "/", option = true), outputPorts = { @Port(name = "streamOut", flowDataType = "/dataStream", connectionLimit = 1, option = false) }, parameters = "")
public class FastDFSReader extends AbstractBracketInput
{
    // Parameter keys read in presetAttributes; their values are column names in the incoming row
    // set.
    public static final String PARAM_GROUP_COLUMN = "groupColumn";
    public static final String PARAM_NAME_COLUMN = "nameColumn";

    protected String groupColumn;
    // -1 means not yet resolved; preBindColumnSetMetadata fills both indexes on the first row set.
    protected int groupColumnIndex = -1;
    protected String nameColumn;
    protected int nameColumnIndex = -1;

    protected OyezInputPort inputPort;

    protected StorageClient storageClient;

    public FastDFSReader(FlowNodeMetadata operatorMetadata, FlowNode parent,
	    EngineContext engineContext)
    {
	super(operatorMetadata, parent, engineContext);
    }

    @Override
    protected void checkPorts()
    {
	// Exactly one input and one output are required; inputPort and outputPort stay null until this
	// runs, and innerOperate and readStream dereference both.
	if (inputPorts.size() != 1)
	{
	    throw new IllegalArgumentException(
		    String.format("Operator '%s' should has no input port!",
			    alias));
	}
	inputPort = (OyezInputPort) inputPorts.iterator().next();
	if (outputPorts.size() != 1)
	{
	    throw new IllegalArgumentException(String.format(
		    "Operator '%s' should has only 1 output port!", alias));
	}
	outputPort = (OyezOutputPort) outputPorts.iterator().next();
    }

    @Override
    protected UniformFileBroker createBroker(
	    UflBrokerConfiguration uflBrokerConfiguration)
    {
	return new FastDFSUFLBroker(uflBrokerConfiguration.getUrl(),
		uflBrokerConfiguration.getBaseDir(),
		uflBrokerConfiguration.getPropParams());
    }

    @Override
    protected void operatorInitialize()
    {
	// The super call comes first so the inherited initialization runs before fileBroker is read.
	// The cast throws ClassCastException unless fileBroker is a FastDFSUFLBroker, the type
	// createBroker returns.
	super.operatorInitialize();
	FastDFSUFLBroker fastDFSUFLBroker = (FastDFSUFLBroker) fileBroker;
	storageClient = fastDFSUFLBroker.getClient();
    }

    @Override
    protected void presetAttributes(GroupParameter groupParameter)
    {
	// The groupParameter argument is not consulted; settings come from the parameters field, and
	// the setting-service object is built only when that group exists.
	GroupParameter dataSourceParameter = (GroupParameter) parameters
		.getParameter(
			SengeeOperatorConstants.PARAM_SETTING_SERVICE);
	if (dataSourceParameter != null)
	{
	    this.settingServiceParameter = new SettingServiceParameter(
		    dataSourceParameter);
	}
	this.groupColumn = parameters.getParameterValue(PARAM_GROUP_COLUMN);
	this.nameColumn = parameters.getParameterValue(PARAM_NAME_COLUMN);
    }

    @Override
    protected void innerOperate()
    {
	PlRowSet rowSet = inputPort.read();
	preBindColumnSetMetadata(rowSet.getColumnSetMetadata());
	// Each input row produces its own download and its own output row set. For example, a row
	// whose group column holds "group1" and whose name column holds "M00/a.jpg" leads to
	// readStream("group1", "M00/a.jpg").
	for (Object[] row : rowSet.getRows())
	{
	    String group = (String) row[groupColumnIndex];
	    String fileName = (String) row[nameColumnIndex];
	    readStream(group, fileName);
	}
    }

    protected void readStream(String group, String fileName)
    {
	ColumnSetMetadata columnSetMetadata = ColumnSetMetadataLibrary
		.createDataStreamMetadata();
	PlRowSet outSet = createRowSet(columnSetMetadata);
	try
	{
	    // The whole file is held in memory as a byte array before being wrapped as a stream. A
	    // null result would fail on bytes.length and be wrapped like any other failure.
	    byte[] bytes = storageClient.download_file(group, fileName);
	    // The six slots follow the order used here: name, content stream, byte length, then fixed
	    // 0L, empty string and empty map.
	    Object[] row = new Object[6];
	    row[0] = fileName;
	    row[1] = new ByteArrayInputStream(bytes);
	    row[2] = bytes.length;
	    row[3] = 0L;
	    row[4] = "";
	    row[5] = new HashMap<String, String>();
	    // The read is reported here only when no later step reads the stream itself.
	    if (!hasStreamReaderInNextSteps)
	    {
		reportIOAction(fileName, bytes.length);
	    }
	    outSet.addRow(row);
	} catch (Exception e)
	{
	    // Any failure, including one from the download, is rethrown with both group and file name,
	    // formatted as group:name.
	    throw new SengeeRuntimeException(
		    String.format("read file '%s:%s' failed!", group,
			    fileName),
		    e);
	}
	// The write sits outside the try, so write errors are not rewrapped; each file is stamped with
	// the input port's current watermark.
	outputPort.write(outSet, inputPort.getWaterMark());
    }

    protected void preBindColumnSetMetadata(ColumnSetMetadata columnSetMetadata)
    {
	// Indexes are bound once from the first row set's metadata; later row sets must use the same
	// column layout.
	if (groupColumnIndex >= 0)
	{
	    return;
	}
	groupColumnIndex = columnSetMetadata.getColumnIndex(groupColumn);
	nameColumnIndex = columnSetMetadata.getColumnIndex(nameColumn);
    }
}

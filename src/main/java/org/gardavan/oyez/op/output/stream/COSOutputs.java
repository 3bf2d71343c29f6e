/*
 * Declares an oyez output operator for stream data that differs from AbstractStreamFileOutput only
 * by supplying a CosUFLBroker; the constructor simply forwards to the superclass.
 */
package org.gardavan.oyez.op.output.stream;

import org.gardavan.brackets.ufl.UniformFileBroker;
import org.gardavan.brackets.ufl.conf.UflBrokerConfiguration;
import org.gardavan.brackets.ufl.cos.CosUFLBroker;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.sengee.annotation.OpDefiner;

/**
 * One required input port, streamIn, accepts /dataStream; no output ports, parameters or compoxes
 * are declared.
 */
@OpDefiner(name = "COSOutputs", type = "Output", version = "1.0", portrait = "",
		computionFramework = "oyez", replica = -1,
		inputPorts = { @Port(name = "streamIn", flowDataType = "/dataStream",
				option = false) }, outputPorts = {}, parameters = "",
		compoxes = {})
public class COSOutputs extends AbstractStreamFileOutput {

	public COSOutputs(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
					  EngineContext engineContext) {
		super(flowNodeMetadata, parent, engineContext);
	}

	@Override
	protected UniformFileBroker createBroker(
			UflBrokerConfiguration brokerConf) {
		// Each call returns a fresh broker whose URL, base directory and property parameters come
		// unchanged from the configuration.
		return new CosUFLBroker(brokerConf.getUrl(), brokerConf.getBaseDir(),
				brokerConf.getPropParams());
	}
}

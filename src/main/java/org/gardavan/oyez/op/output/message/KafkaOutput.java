/*
 * Publishes one column of each incoming row to a Kafka topic. presetAttributes reads the producer
 * properties and the column name. operatorInitialize then adds the bootstrap servers from the
 * service connection settings and creates the producer. innerOperate finds the column index once
 * and sends each cell without a key. operatorDestroy closes the producer, which waits for sends
 * that are still in flight.
 */
package org.gardavan.oyez.op.output.message;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.output.event.AbstractMessageOutput;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.op.output.message.KafkaOutputDescriptor;

@OpDefiner(name = "KafkaOutput", type = "Output", version = "1.0", portrait = "", computionFramework = "oyez", replica = 1, inputPorts = { @Port(name = "dataIn", flowDataType = "/", option = false) }, outputPorts = {}, parameters = "", compoxes = {})
public class KafkaOutput extends AbstractMessageOutput
{
	protected Properties kafkaProps;

	protected KafkaProducer<Object, Object> producer;

	protected String column;

	// -1 means the index is not resolved yet. It is taken from the first row set, and later row
	// sets are assumed to use the same column layout.
	protected int columnIndex = -1;

	public KafkaOutput(FlowNodeMetadata flowNodeMetadata, FlowNode parent, EngineContext engineContext)
	{
		super(flowNodeMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);
		// The properties come from the inherited parameters field, while the column name comes
		// from the groupParameter argument.
		kafkaProps = KafkaOutputDescriptor.readKafkaProps(alias, parameters);
		column = groupParameter.getParameterValue(KafkaOutputDescriptor.PARAM_COLUMN);
	}

	@Override
	protected void operatorInitialize()
	{
		super.operatorInitialize();
		GroupParameter sourceParameter = getServiceSettings();
		GroupParameter connectionSettings = (GroupParameter) sourceParameter.getParameter("connectionSettings");
		kafkaProps.put("bootstrap.servers", connectionSettings.getParameterValue("bootstrapServers"));
		producer = new KafkaProducer<Object, Object>(kafkaProps);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void innerOperate(String name, PlRowSet rowSet, int rowIndex, Object[] row) 
	{
		if (columnIndex == -1)
		{
			columnIndex = rowSet.getColumnSetMetadata().getColumnIndex(column);
		}
		// The record has no key, so the producer's partitioner picks the partition. topicName is
		// inherited.
		ProducerRecord<Object, Object> record = new ProducerRecord<Object, Object>(topicName, row[columnIndex]);
		// send is asynchronous and its result is not awaited, so a delivery failure does not
		// surface in this method.
		producer.send(record);
	}

	@Override
	protected void operatorDestroy()
	{
		super.operatorDestroy();
		// The null check lets destroy run even when operatorInitialize never created the producer.
		if (producer != null)
		{
			producer.close();
		}
	}
}

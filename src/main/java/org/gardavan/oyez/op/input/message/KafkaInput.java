/*
 * Reads messages from Kafka topics in a polling loop and sends each non-null record value
 * downstream as a one-row stream set. presetAttributes reads the poll interval, the exit flag, the
 * client properties and the topic map. operatorInitialize then adds the bootstrap servers from the
 * service connection settings and builds the consumer, so it needs presetAttributes to have run
 * first. innerOperate loops until the empty-poll budget runs out, which happens only when
 * noMoreExit is set, or until a failed record is not tolerated. innerDestroy closes the consumer.
 */
package org.gardavan.oyez.op.input.message;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.log4j.Level;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.datax.sd.PlRowSet;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.oyez.op.EngineContext;
import org.gardavan.oyez.op.input.event.AbstractMessageInput;
import org.gardavan.sengee.annotation.OpDefiner;
import org.gardavan.sengee.exception.OperationInterruptionException;
import org.gardavan.sengee.op.input.message.KafkaInputDescriptor;
import org.gardavan.util.io.InputStreamUtils;

@OpDefiner(name = "KafkaInput", type = "Input", version = "1.0", portrait = "",
		computionFramework = "oyez", inputPorts = {}, outputPorts = { @Port(name = "streamOut", flowDataType = "/dataStream", option = false) }, parameters = "", replica = -1)
public class KafkaInput extends AbstractMessageInput
{
	protected int consumeFrequency = 100;
	protected boolean noMoreExit = false;

	protected Map<String, Object> kafkaProps = null;
	protected Map<String, Integer[]> topicMap = null;

	protected Consumer<Object, Object> consumer;

	public KafkaInput(FlowNodeMetadata operatorMetadata, FlowNode parent, EngineContext engineContext)
	{
		super(operatorMetadata, parent, engineContext);
	}

	@Override
	protected void presetAttributes(GroupParameter groupParameter)
	{
		super.presetAttributes(groupParameter);
		// The default of 100 serves both as the poll timeout in milliseconds and as the divisor in
		// innerOperate, so it must not be zero.
		consumeFrequency = groupParameter.getParameterValueAsInt(KafkaInputDescriptor.PARAM_CONSUME_FREQUENCY, 100);
		noMoreExit = groupParameter.getParameterValueAsBoolean(KafkaInputDescriptor.PARAM_NO_MORE_EXIT, false);
		// operatorInitialize later puts the server URL into this map, so the map returned here
		// must accept put.
		kafkaProps = KafkaInputDescriptor.readKafkaProps(alias, groupParameter);
		topicMap = KafkaInputDescriptor.readTopics(alias, groupParameter);
	}

	@Override
	protected void operatorInitialize()
	{
		super.operatorInitialize();
		GroupParameter sourceParameter = getServiceSettings();
		GroupParameter connectionParameter = (GroupParameter) sourceParameter.getParameter("connectionSettings");
		// The servers come from the service settings, not the node parameters, and they replace
		// any value readKafkaProps stored under the same key.
		kafkaProps.put(KafkaInputDescriptor.PARAM_SERVER_URL,
				connectionParameter.getParameterValue("bootstrapServers"));
		// innerOperate and innerDestroy both use this consumer, so they depend on this step having
		// run.
		consumer = KafkaInputDescriptor.createConsumer(kafkaProps, topicMap);
	}

	@SuppressWarnings("unchecked")
	protected void innerOperate() 
	{
		getEngineContext().log(alias, Level.INFO, "Start read kafka!", null);
		// number of extra empty polls tolerated before exiting when noMoreExit is set
		int times=1000/consumeFrequency; 
		while (true)
		{
			ConsumerRecords<Object, Object> records = consumer.poll(consumeFrequency);
			// Because of the && short-circuit, times only drops on empty polls while noMoreExit is
			// set, and polls that return records reset it. With the default 100, times
			// starts at 10 and the 12th consecutive such poll ends the loop. A frequency of 0 already fails in
			// the division above.
			if(records.isEmpty() && noMoreExit && times-- < 0)
			{
				getEngineContext().log(alias, Level.INFO, "Read kafka finished!", null);
				return;
			}
			if (!records.isEmpty())
			{
				// Integer division sets the budget: a frequency of 300 gives 3, and any frequency
				// above 1000 gives 0, so the loop ends on the second empty poll in a row.
				times=1000/consumeFrequency;
			}

			// An empty batch skips this loop, and control goes straight back to polling.
			for (ConsumerRecord<Object, Object> record : records)
			{
				try
				{
					outputRecord(record);
				}
				catch (Throwable t)
				{
					// A failure is reported under the record's topic. If the report returns false,
					// the exception ends the operation and the rest of the batch is not sent.
					if (reportErrorAndRun(record.topic(), t) == false)
					{
						throw new OperationInterruptionException(t);
					}
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	protected void outputRecord(ConsumerRecord record)
	{
		Object v = record.value();
		// A record with a null value produces no row at all.
		if (v == null)
		{
			return;
		}

		InputStream inputStream = InputStreamUtils.toInputStream(v);
		// Each record gets its own fresh row set, so every message reaches downstream as a
		// separate write.
		PlRowSet rowSet = createRowSet(createColumnSetMetadata());
		// Only the value stream and streamMetas come from this operator. The record's key, topic
		// and offset are not placed in the row.
		rowSet.addRow(new Object[] { null, inputStream, -1,
				-1, null, streamMetas });
		outputPort.write(rowSet);
	}

	protected List<String> getSubscribedTopics()
	{
		// Returns a copy, so callers cannot change topicMap's key set through the list.
		return new LinkedList<String>(topicMap.keySet());
	}

	protected void innerDestroy()
	{
		// Closes the consumer that operatorInitialize created.
		consumer.close();
	}
}

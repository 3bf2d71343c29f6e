// Stand-in for the maker's KafkaInputDescriptor: only the members this project calls.
package org.gardavan.sengee.op.input.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.Parameterization;
import org.gardavan.configx.parameter.RowParameter;
import org.gardavan.configx.parameter.TableParameter;
import org.gardavan.sengee.op.input.event.AbstractMessageInputDescriptor;

/**
 * Parameters of the Kafka input: "consumeFrequency" (the poll timeout in ms), "noMoreExit" (end when
 * no more messages come), the table "kafkaProps" (propName, propValue: consumer properties) and the
 * table "topics" (topic, partitions: a comma list, all partitions through a subscription when empty).
 */
public abstract class KafkaInputDescriptor {
    public static final String PARAM_CONSUME_FREQUENCY = "consumeFrequency";
    public static final String PARAM_NO_MORE_EXIT = "noMoreExit";
    public static final String PARAM_SERVER_URL = ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;

    /** The consumer properties; the group id defaults to the operator's alias, keys and values are read as bytes. */
    public static Map<String, Object> readKafkaProps(String alias, GroupParameter parameters) {
        Map<String, Object> props = AbstractMessageInputDescriptor.readTable(parameters, "kafkaProps", "propName",
                "propValue");
        props.putIfAbsent(ConsumerConfig.GROUP_ID_CONFIG, alias);
        props.putIfAbsent(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        props.putIfAbsent(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        return props;
    }

    /** Topic to partitions (null for all); an operator without a topic is refused. */
    public static Map<String, Integer[]> readTopics(String alias, GroupParameter parameters) {
        Map<String, Integer[]> topics = new LinkedHashMap<String, Integer[]>();
        Parameterization p = parameters.getParameter("topics");
        if (p instanceof TableParameter) {
            for (RowParameter row : ((TableParameter) p).getParameters()) {
                String topic = row.getParameterValue("topic", "").trim();
                String partitions = row.getParameterValue("partitions", "").trim();
                if (topic.isEmpty()) {
                    continue;
                }
                Integer[] numbers = null;
                if (!partitions.isEmpty()) {
                    String[] items = partitions.split(",");
                    numbers = new Integer[items.length];
                    for (int i = 0; i < items.length; i++) {
                        numbers[i] = Integer.valueOf(items[i].trim());
                    }
                }
                topics.put(topic, numbers);
            }
        }
        if (topics.isEmpty()) {
            throw new IllegalArgumentException(String.format("Operator '%s' names no topic!", alias));
        }
        return topics;
    }

    /** A consumer assigned to the listed partitions, or subscribed to the topics when any lists none. */
    public static Consumer<Object, Object> createConsumer(Map<String, Object> kafkaProps, Map<String, Integer[]> topicMap) {
        KafkaConsumer<Object, Object> consumer = new KafkaConsumer<Object, Object>(kafkaProps);
        List<TopicPartition> partitions = new ArrayList<TopicPartition>();
        for (Map.Entry<String, Integer[]> entry : topicMap.entrySet()) {
            if (entry.getValue() == null) {
                consumer.subscribe(topicMap.keySet());
                return consumer;
            }
            for (Integer partition : entry.getValue()) {
                partitions.add(new TopicPartition(entry.getKey(), partition));
            }
        }
        consumer.assign(partitions);
        return consumer;
    }
}

// Stand-in for the maker's KafkaOutputDescriptor: only the members this project calls.
package org.gardavan.sengee.op.output.message;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.sengee.op.input.event.AbstractMessageInputDescriptor;

/**
 * Parameters of the Kafka output: "columnName" (the column sent as each message's value) and the
 * table "kafkaProps" (propName, propValue: producer properties).
 */
public abstract class KafkaOutputDescriptor {
    public static final String PARAM_COLUMN = "columnName";

    /** The producer properties; keys and values are sent as text unless they name other serializers. */
    public static Properties readKafkaProps(String alias, GroupParameter parameters) {
        Properties props = new Properties();
        for (Map.Entry<String, Object> entry : AbstractMessageInputDescriptor
                .readTable(parameters, "kafkaProps", "propName", "propValue").entrySet()) {
            props.put(entry.getKey(), entry.getValue());
        }
        props.putIfAbsent(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.putIfAbsent(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        return props;
    }
}

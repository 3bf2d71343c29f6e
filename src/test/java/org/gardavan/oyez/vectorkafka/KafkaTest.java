package org.gardavan.oyez.vectorkafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * KafkaOutput and KafkaInput through the node against a real Kafka broker (KRaft) started in this
 * JVM on 51100 (controller 51101), from conf/kafka/server.properties.
 */
class KafkaTest {
    static final String DIR = "src/test/resources/graphs/vectorkafka/";

    @BeforeAll
    static void startBrokerAndNode() throws Exception {
        OyezNodeHarness.start();
        Path logs = Files.createTempDirectory("kafka");
        Path config = logs.resolve("server.properties");
        Files.writeString(config, Files.readString(Path.of("conf/kafka/server.properties"))
                .replace("9092", "51100").replace("9093", "51101")
                .replace("oyezwork/kafka", logs.toString().replace(File.separatorChar, '/')));
        kafka.tools.StorageTool.execute(new String[] {"format", "-t", "b3l5ZXprYWZrYXRlc3QAAA", "-c", config.toString()},
                System.out);
        Thread broker = new Thread(() -> kafka.Kafka.main(new String[] {config.toString()}), "kafka-broker");
        broker.setDaemon(true);
        broker.start();
    }

    static String[] run(String graph) throws Exception {
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(graph, "ctx.rowBatchSize=5");
        String state = OyezNodeHarness.task("wait " + taskId + " 120");
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    @Test
    void outputSendsRowsThatInputReadsBack() throws Exception {
        String[] written = run(DIR + "kafka-write.xml");
        assertEquals("FINISHED", written[0], written[1]);
        String[] read = run(DIR + "kafka-read.xml");
        assertEquals("FINISHED", read[0], read[1]);
        for (int i = 0; i < 5; i++) {
            assertTrue(read[1].contains("message:\"data" + i + "\""), read[1]);
        }
    }

    @Test
    void missingColumnAndMissingTopicAreRefused() throws Exception {
        Path graph = Files.createTempFile("kafka", ".xml");
        Files.writeString(graph, Files.readString(Path.of(DIR + "kafka-write.xml")).replace("\"col2\"", "\"nocol\""));
        String[] run = run(graph.toString());
        assertEquals("FAILURE", run[0], run[1]);
        Files.writeString(graph, Files.readString(Path.of(DIR + "kafka-read.xml")).replace("value=\"oyez-rows\"", "value=\"\""));
        run = run(graph.toString());
        assertEquals("FAILURE", run[0], run[1]);
        assertTrue(run[1].contains("names no topic"), run[1]);
    }
}

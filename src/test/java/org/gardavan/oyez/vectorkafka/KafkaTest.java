package org.gardavan.oyez.vectorkafka;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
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
        // No client may dial 51100 before the broker listens there: a connect to a port of the ephemeral
        // range with no listener can connect the socket to itself, which holds the port, and the broker's
        // bind then fails and exits the JVM.
        for (int i = 0; i < 9 && !OyezNodeHarness.awaitOutput("KafkaRaftServer nodeId=1\\] Kafka Server started"); i++) {
        }
    }

    static String[] run(String graph) throws Exception {
        return runAndCollect(graph, "ctx.rowBatchSize=5");
    }

    @Test
    void outputSendsRowsThatInputReadsBack() throws Exception {
        String[] written = run(DIR + "kafka-write.xml");
        assertRun(written, "FINISHED");
        String[] read = run(DIR + "kafka-read.xml");
        assertRun(read, "FINISHED");
        for (int i = 0; i < 5; i++) {
            assertTrue(read[1].contains("message:\"data" + i + "\""), read[1]);
        }
    }

    @Test
    void missingColumnAndMissingTopicAreRefused() throws Exception {
        assertRun(run(variant(DIR + "kafka-write.xml", "\"col2\"", "\"nocol\"")), "FAILURE");
        assertRun(run(variant(DIR + "kafka-read.xml", "value=\"oyez-rows\"", "value=\"\"")), "FAILURE", "names no topic");
    }
}

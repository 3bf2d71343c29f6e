// Starts mongo-java-server (an in-memory MongoDB host from Maven) on loopback for the node's runs.
package org.gardavan.brackets.mongodb.debug;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * {@code java -cp ... org.gardavan.brackets.mongodb.debug.MongoStandIn [port]} (default 27017):
 * serves the MongoDB wire protocol from memory until the process ends.
 */
public class MongoStandIn {
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
    }
}

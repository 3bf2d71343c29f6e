// Starts an embedded Neo4j (community, from Maven) with its Bolt connector on loopback for the node's runs.
package org.gardavan.brackets.neo4j.debug;

import java.nio.file.Path;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.helpers.SocketAddress;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;

/**
 * {@code java --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED
 * -cp ... org.gardavan.brackets.neo4j.debug.Neo4jStandIn [port] [dir]} (default 7687 and
 * ./oyezwork/neo4j): serves Bolt without authentication until the process ends.
 */
public class Neo4jStandIn {
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7687;
        DatabaseManagementService service = new DatabaseManagementServiceBuilder(
                Path.of(args.length > 1 ? args[1] : "oyezwork/neo4j").toAbsolutePath())
                .setConfig(BoltConnector.enabled, true)
                .setConfig(BoltConnector.listen_address, new SocketAddress("127.0.0.1", port))
                .setConfig(GraphDatabaseSettings.auth_enabled, false)
                .build();
        Runtime.getRuntime().addShutdownHook(new Thread(service::shutdown));
        System.out.println("Neo4j stand-in on 127.0.0.1:" + port);
    }
}

/*
 * Runs the relational operator graphs through the node against four databases, each holding a
 * table rdb_rows that is dropped and recreated before any test runs. Each test runs a graph from
 * DIR, or a copy of it rewritten by graph(), with a row batch size of 2. It checks the run's final
 * state and output lines, then reads the table directly with ids() to see what the graph left
 * behind. Non-MySQL variants are made by plain text replacement in the MySQL graphs, so those
 * graphs must contain the literal texts that are swapped.
 */
package org.gardavan.oyez.rdb;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.gardavan.oyez.node.OyezNodeHarness.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The relational readers, writers, connections and the cleaner, run through the node against
 * MariaDB and PostgreSQL (started by .ci/run) and H2 in Oracle mode (in this JVM).
 */
class RdbTest {
    static final String DIR = "src/test/resources/graphs/rdb/";
    static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/oyez";
    static final String POSTGRESQL = "jdbc:postgresql://127.0.0.1:5432/oyez";
    /**
     * DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its last connection closes, so
     * the table created in startNodeAndCreateTables is still there when a graph connects later.
     */
    static final String ORACLE = "jdbc:h2:mem:oracle;MODE=Oracle;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    static final String HIVE = "jdbc:h2:mem:hive;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

    @BeforeAll
    static void startNodeAndCreateTables() throws Exception {
        OyezNodeHarness.start();
        // Dropping and recreating also removes the primary key that the MariaDB test adds, so
        // every run of the class starts from an empty table without keys.
        for (String url : new String[] {MARIADB, POSTGRESQL, ORACLE, HIVE}) {
            sql(url, "drop table if exists rdb_rows");
            sql(url, "create table rdb_rows (id int, name varchar(40))");
        }
    }

    static Connection connect(String url) throws Exception {
        // The H2 databases are opened with the sa user and the database servers with oyez/oyez.
        return url.startsWith("jdbc:h2") ? DriverManager.getConnection(url, "sa", "")
                : DriverManager.getConnection(url, "oyez", "oyez");
    }

    static void sql(String url, String sql) throws Exception {
        try (Connection connection = connect(url); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The ids in the table, in order, as "0,1,2". */
    static String ids(String url) throws Exception {
        StringBuilder ids = new StringBuilder();
        try (Connection connection = connect(url); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("select id from rdb_rows order by id")) {
            while (rs.next()) {
                // The comma goes before every id but the first, so ids 2, 0 and 1 give "0,1,2",
                // and an empty table gives an empty string.
                ids.append(ids.length() == 0 ? "" : ",").append(rs.getInt(1));
            }
        }
        return ids.toString();
    }

    /** A graph of DIR with the MySQL operators and settings swapped for another database's. */
    static String graph(String graph, String classPrefix, String settingsId, String... replacements) throws Exception {
        // The two default pairs swap the operator class prefix and the settings value. For
        // example, graph("read.xml", "PostgreSQL", "postgresql") turns MySQL into PostgreSQL and
        // value="mysql" into value="postgresql", and any further pairs are appended after these
        // two.
        List<String> pairs = new ArrayList<String>(List.of("MySQL", classPrefix, "value=\"mysql\"", "value=\"" + settingsId + "\""));
        pairs.addAll(List.of(replacements));
        return variant(DIR + graph, pairs.toArray(new String[0]));
    }

    static String[] run(String graph) throws Exception {
        return runAndCollect(graph, "ctx.rowBatchSize=2");
    }

    @Test
    void mysqlOperatorsWriteReadAndCleanOnMariaDB() throws Exception {
        // The write graph stores six rows, ids 0 to 5, which are needed by every later step of
        // this test.
        assertRun(run(DIR + "write.xml"), "FINISHED", "type=OUTPUT, media=TABLE, entityType=mysql, location=oyez/rdb_rows, count=6");
        assertEquals("0,1,2,3,4,5", ids(MARIADB));
        String[] read = run(DIR + "read.xml");
        assertRun(read, "FINISHED", "console: id:0,name:\"data0\"", "console: id:3,", "location=oyez/rdb_rows, count=4");
        // The read graph reports four rows, so id 3 must appear and id 4 must not.
        assertTrue(!read[1].contains("console: id:4,"), read[1]);
        // The cleaner deletes ids 3 to 5, and the ctx graph below then starts from ids 0 to 2.
        assertRun(run(DIR + "clean.xml"), "FINISHED", "sql is DELETE FROM rdb_rows WHERE id >= 3");
        assertEquals("0,1,2", ids(MARIADB));
        // With ctxVarMappings, the reader queries and the cleaner deletes once per ctxIn row.
        assertRun(run(DIR + "ctx.xml"), "FINISHED", "console: id:0,name:\"data0\"", "console: id:1,name:\"data1\"",
                "sql is DELETE FROM rdb_rows WHERE name = 'data0'", "sql is DELETE FROM rdb_rows WHERE name = 'data1'");
        assertEquals("", ids(MARIADB));
        // A row error that ctx.errIgnoreTimes tolerates skips that row only: id 2 is taken, 3 (same row set) is written.
        sql(MARIADB, "alter table rdb_rows add primary key (id)");
        sql(MARIADB, "insert into rdb_rows values (2, 'taken')");
        assertRun(runAndCollect(DIR + "write.xml", "ctx.rowBatchSize=2", "ctx.errIgnoreTimes=-1"), "FINISHED", "Duplicate entry '2'");
        // Id 2 appears once, from the row inserted beforehand, while the other five ids come from
        // the graph.
        assertEquals("0,1,2,3,4,5", ids(MARIADB));
    }

    @Test
    void postgresqlWriterTakesTheConnectionOfItsConn() throws Exception {
        // The replacement puts a PostgreSQLConn node and its connection to writer.connIn in front
        // of the first gen.outport connection. It ends with the matched text again, so the
        // original connection is kept.
        String conn = "<node id=\"conn\" class=\"org.gardavan.oyez.op.res.db.PostgreSQLConn\"><parameters>"
                + "<parametergroup name=\"settingService\"><parameter name=\"serviceId\" value=\"postgresql\"/>"
                + "</parametergroup></parameters></node><connection from=\"conn.connOut\" to=\"writer.connIn\"/>\n"
                + "  <connection from=\"gen.outport\"";
        assertRun(run(graph("write.xml", "PostgreSQL", "postgresql", "<connection from=\"gen.outport\"", conn)),
                "FINISHED", "alias=conn, state=FINISHED", "entityType=postgresql, location=oyez/rdb_rows, count=6");
        assertEquals("0,1,2,3,4,5", ids(POSTGRESQL));
        assertRun(run(graph("read.xml", "PostgreSQL", "postgresql")), "FINISHED", "console: id:3,name:");
    }

    @Test
    void oracleOperatorsWriteAndReadOnH2() throws Exception {
        // The write graph reports the location oracle/rdb_rows, while the read graph below reports
        // public/rdb_rows.
        assertRun(run(graph("write.xml", "Oracle", "oracle")), "FINISHED", "location=oracle/rdb_rows, count=6");
        assertEquals("0,1,2,3,4,5", ids(ORACLE));
        // OracleConn names the schema as the database.
        assertRun(run(graph("read.xml", "Oracle", "oracle")), "FINISHED", "console: id:2,name:", "location=public/rdb_rows, count=4");
    }

    @Test
    void hiveReaderQueriesItsOwnConnectionOncePerCtxRow() throws Exception {
        assertRun(run(graph("write.xml", "Hive", "hive")), "FINISHED", "location=hive/rdb_rows, count=6");
        // the cleaner stays MySQL's, on the same H2 database
        assertRun(run(graph("ctx.xml", "Hive", "hive", "HiveDataCleaner", "MySQLDataCleaner")), "FINISHED",
                "console: id:0,name:\"data0\"", "console: id:1,name:\"data1\"");
    }

    @Test
    void wrongSettingsColumnsAndQueriesFailTheRun() throws Exception {
        // Three separate failures are checked: a settings id whose password is rejected, a query
        // naming a missing column, and a writer mapping col9, which the input rows do not have.
        assertRun(run(graph("read.xml", "MySQL", "mysql-wrongpw")), "FAILURE", "alias=conn, state=FAILURE",
                "Access denied for user 'oyez'");
        assertRun(run(graph("read.xml", "MySQL", "mysql", "select id, name", "select id, nosuchcol")), "FAILURE",
                "Unknown column 'nosuchcol'");
        assertRun(run(graph("write.xml", "MySQL", "mysql", "value=\"col1\"", "value=\"col9\"")), "FAILURE",
                "There is no column 'col9' in the input [col1, col2]!");
    }
}

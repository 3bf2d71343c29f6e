package org.gardavan.oyez.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gardavan.oyez.node.OyezNodeHarness;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The file format readers and writers, each writing people.csv's rows and reading them back. */
class FileFormatsTest {
    static final String DIR = "src/test/resources/graphs/formats/";
    static final String[] PEOPLE = {"console: name:\"Ann\",age:31,city:\"Oslo, Norway\"",
            "console: name:\"Bob\",age:27,city:\"Lima\"", "console: name:\"Cid\",age:45,city:\"Rome\""};

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    /** Runs a graph, waits, and returns its state followed by the node output of that run. */
    static String[] run(String graph, String... props) throws Exception {
        int from = OyezNodeHarness.output().length();
        String taskId = OyezNodeHarness.run(graph.contains("/") ? graph : DIR + graph, props);
        String state = OyezNodeHarness.task("wait " + taskId + " 60");
        OyezNodeHarness.awaitOutput("Process finished: task=" + taskId);
        return new String[] {state, OyezNodeHarness.output().substring(from)};
    }

    /** A copy of a graph with the first match of each text replaced, for the inputs the code rejects. */
    static String variant(String graph, String... textsAndReplacements) throws Exception {
        Path copy = Files.createTempFile("graph", ".xml");
        copy.toFile().deleteOnExit();
        String xml = Files.readString(Path.of(DIR + graph));
        for (int i = 0; i < textsAndReplacements.length; i += 2) {
            assertTrue(xml.contains(textsAndReplacements[i]), textsAndReplacements[i]);
            xml = xml.replaceFirst(Pattern.quote(textsAndReplacements[i]),
                    Matcher.quoteReplacement(textsAndReplacements[i + 1]));
        }
        Files.writeString(copy, xml);
        return copy.toString();
    }

    static void assertRun(String[] run, String state, String... lines) {
        assertEquals(state, run[0], run[1]);
        for (String line : lines) {
            assertTrue(run[1].contains(line), line + " not in:\n" + run[1]);
        }
    }

    @Test
    void csvRoundTrip() throws Exception {
        assertRun(run("csv.xml"), "FINISHED", PEOPLE);
        assertEquals("name\tage\tcity\n'Ann'\t31\t'Oslo, Norway'\n'Bob'\t27\t'Lima'\n'Cid'\t45\t'Rome'\n",
                Files.readString(Path.of("target/formats/people.csv")));
        assertRun(run(variant("csv.xml", "value=\"String\"", "value=\"Integer\"")), "FAILURE",
                "Can't convert 'Ann' to an int!");
        assertRun(run(variant("csv.xml", "<parameter name=\"separator\" value=\"&#9;\"/>\n      <parameter name=\"hasHead\" value=\"true\"/>",
                "<parameter name=\"separator\" value=\"&#9;\"/>")), "FAILURE", "Parameter 'hasHead' has no value!");
    }

    @Test
    void jsonRoundTripAndCommonWriter() throws Exception {
        assertRun(run("json.xml"), "FINISHED", PEOPLE);
        assertRun(run("common.xml"), "FINISHED", PEOPLE);
        assertEquals(Files.readString(Path.of("target/formats/people.json")),
                Files.readString(Path.of("target/formats/common.json")));
        assertRun(run(variant("json.xml", "value=\"info.age\"", "value=\"info..age\"")), "FAILURE",
                "01001100.msg: reader, info..age");
        assertRun(run(variant("json.xml", "value=\"age\"", "value=\"years\"")), "FAILURE",
                "There is no column 'age' in the input [name, years, city]!");
        assertRun(run(variant("common.xml", "value=\"dataBytes\"", "value=\"bytes\"")), "FAILURE",
                "alias=writer, state=FAILURE");
    }

    @Test
    void yamlWriterAndReader() throws Exception {
        assertRun(run("yaml.xml"), "FINISHED", PEOPLE[0].replace("\"Oslo, Norway\"",
                "\"Oslo, Norway\",firstTag:\"a\",title:\"staff\",streamName:\"lfs://fs/" + DIR + "people.yml\""),
                "console: name:\"Cid\",age:45,city:\"Rome\",firstTag:null,title:\"staff\"");
        List<Map<String, Object>> written = new Yaml().load(Files.readString(Path.of("target/formats/people.yml")));
        assertEquals("{name=Bob, info={age=27, city=Lima}}", written.get(1).toString());
        // The reader needs a mapping at the document's root; the writer's file is a sequence.
        assertRun(run(variant("yaml.xml", DIR + "people.yml", "target/formats/people.yml")), "FAILURE",
                "ClassCastException");
        assertRun(run(variant("yaml.xml", "<parameter name=\"filePath\" value=\"target/formats/people.yml\"/>", "")),
                "FAILURE", "The filePath is null!");
    }

    @Test
    void excelWriterAndReader() throws Exception {
        assertRun(run("excel.xml"), "FINISHED", "location=lfs://fs/target/formats/people.xlsx, count=3,", "console: name:\"Bob\",age:27,city:\"Lima\",streamName:\"lfs://fs/target/formats/people.xlsx#partition\\u003dPeople\"");
        assertRun(run(variant("excel.xml", "value=\"People\"/>\n      <parameter name=\"hasHead\" value=\"true\"/>\n      <parameter name=\"nameAsData\"",
                "value=\"Staff\"/>\n      <parameter name=\"hasHead\" value=\"true\"/>\n      <parameter name=\"nameAsData\"")),
                "FAILURE", "alias=reader, state=FAILURE");
    }

    @Test
    void protoBufWriterAndReader() throws Exception {
        assertRun(run("protobuf.xml"), "FINISHED", PEOPLE);
        assertRun(run(variant("protobuf.xml", "value=\"demo.Person\"", "value=\"demo.Nobody\"")), "FAILURE",
                "error=org.gardavan.sengee.exception.OperationRuntimeException: Create dynamic schema failed!");
    }

    @Test
    void orcAndParquetReaders() throws Exception {
        for (String format : new String[] {"orc", "parquet"}) {
            assertRun(run(format + ".xml"), "FINISHED",
                    "console: name:\"Bob\",info:{\n  \"age\": 27,\n  \"city\": \"Lima\"\n},score:2.7");
            assertRun(run(variant(format + ".xml", "value=\"score\"", "value=\"email\"")), "FAILURE",
                    "alias=reader, state=FAILURE");
        }
    }

    @Test
    void objectReaderFlattensJsonAndXmlObjects() throws Exception {
        assertRun(run("object.xml", "ctx.rowBatchSize=3"), "FINISHED", "jsonConsole: name:\"Bob\",age:27,city:\"Lima\"",
                "xmlConsole: name:\"Cid\",age:45,city:\"Rome\"");
        assertRun(run(variant("object.xml", "value=\"@name\"", "value=\"@name[\""), "ctx.rowBatchSize=3"), "FAILURE",
                "01001100.msg: xmlReader, @name[");
    }

    @Test
    void readersAndBlocksTakeStreamsFromAFileInput() throws Exception {
        assertRun(run("streams.xml"), "FINISHED");
        assertTrue(Files.readString(Path.of("target/formats/stream.json")).contains(
                "\"city\": \"Lima\",\n  \"streamName\": \"lfs://local/" + DIR + "people.csv\""));
        for (String format : new String[] {"orc", "parquet"}) {
            String[] run = run(format + "-streams.xml");
            assertRun(run, "FINISHED", "console: name:\"Cid\",score:4.5");
            assertEquals(6, run[1].split("console: name:").length - 1, run[1]);
        }
        assertRun(run("blocks.xml"), "FINISHED");
        assertEquals(Files.readString(Path.of(DIR + "people.csv")) + Files.readString(Path.of(DIR + "people.yml")),
                Files.readString(Path.of("target/formats/blocks.out")));
        assertRun(run(variant("blocks.xml", "value=\"{}\"", "value=\"{&quot;charset&quot;:&quot;nope&quot;}\"",
                "value=\"bin\"", "value=\"txt\"")), "FAILURE", "Read stream 'lfs://local/" + DIR + "people.csv' failed!");
    }
}

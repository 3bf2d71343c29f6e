/*
 * Runs each file format graph under src/test/resources/graphs/formats through the node. Each graph
 * writes the rows of people.csv and reads them back, or reads prepared inputs. Most checks compare
 * the console lines with PEOPLE or read the written files under target/formats. Rejected inputs
 * are tried through this class's own `variant`, which copies a graph to a temporary file with
 * literal text replacements; the harness helper of the same name is not imported here. Every test
 * expects the normal run to finish and each variant to fail with its given message.
 */
package org.gardavan.oyez.formats;

import static org.gardavan.oyez.node.OyezNodeHarness.assertRun;
import static org.gardavan.oyez.node.OyezNodeHarness.runAndCollect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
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
    /**
     * The console lines expected when a graph prints the three people rows; "Oslo, Norway" holds
     * the separator, so it checks quoting too.
     */
    static final String[] PEOPLE = {"console: name:\"Ann\",age:31,city:\"Oslo, Norway\"",
            "console: name:\"Bob\",age:27,city:\"Lima\"", "console: name:\"Cid\",age:45,city:\"Rome\""};

    @BeforeAll
    static void startNode() throws Exception {
        OyezNodeHarness.start();
    }

    /** A copy of a graph with the first match of each text replaced, for the inputs the code rejects. */
    static String variant(String graph, String... textsAndReplacements) throws Exception {
        // The copy is deleted when the JVM exits, not after the run, so every variant stays on
        // disk for the whole test class.
        Path copy = Files.createTempFile("graph", ".xml");
        copy.toFile().deleteOnExit();
        String xml = Files.readString(Path.of(DIR + graph));
        // Texts and replacements come in pairs, so an odd count fails with
        // ArrayIndexOutOfBoundsException on the last text. Repeating the same pair replaces the
        // next occurrence each time, because each pass starts from the string the previous pass
        // produced.
        for (int i = 0; i < textsAndReplacements.length; i += 2) {
            // Fails the test when a text is missing, so a changed graph cannot silently run
            // unaltered.
            assertTrue(xml.contains(textsAndReplacements[i]), textsAndReplacements[i]);
            // Pattern.quote and Matcher.quoteReplacement treat both sides literally, so characters
            // like "[" or "$" in graph text need no escaping.
            xml = xml.replaceFirst(Pattern.quote(textsAndReplacements[i]),
                    Matcher.quoteReplacement(textsAndReplacements[i + 1]));
        }
        Files.writeString(copy, xml);
        return copy.toString();
    }

    @Test
    void csvRoundTrip() throws Exception {
        assertRun(runAndCollect(DIR + "csv.xml"), "FINISHED", PEOPLE);
        // The writer uses a tab separator and single quotes around strings, while numbers are
        // unquoted.
        assertEquals("name\tage\tcity\n'Ann'\t31\t'Oslo, Norway'\n'Bob'\t27\t'Lima'\n'Cid'\t45\t'Rome'\n",
                Files.readString(Path.of("target/formats/people.csv")));
        // A file in the charset the reader names.
        Files.write(Path.of("target/formats/latin1.csv"), "name,age,city\nZo\u00eb,22,Bogot\u00e1\n".getBytes(StandardCharsets.ISO_8859_1));
        // Points the reader at the ISO-8859-1 file and adds a charset parameter. The output path
        // pair appears twice because the graph names people.csv twice, and each pass changes one
        // occurrence.
        assertRun(runAndCollect(variant("csv.xml", "value=\"src/test/resources/graphs/formats/people.csv\"/>",
                "value=\"target/formats/latin1.csv\"/><parameter name=\"charset\" value=\"ISO-8859-1\"/>",
                "value=\"target/formats/people.csv", "value=\"target/formats/latin1-copy.csv",
                "value=\"target/formats/people.csv", "value=\"target/formats/latin1-copy.csv")), "FINISHED",
                "console: name:\"Zo\u00eb\",age:22,city:\"Bogot\u00e1\"");
        // Declaring the name column as Integer makes the reader fail on the first name.
        assertRun(runAndCollect(variant("csv.xml", "value=\"String\"", "value=\"Integer\"")), "FAILURE",
                "Can't convert 'Ann' to an int!");
        // Removes the hasHead parameter that follows the tab separator, and the reader reports it
        // as having no value.
        assertRun(runAndCollect(variant("csv.xml", "<parameter name=\"separator\" value=\"&#9;\"/>\n      <parameter name=\"hasHead\" value=\"true\"/>",
                "<parameter name=\"separator\" value=\"&#9;\"/>")), "FAILURE", "Parameter 'hasHead' has no value!");
    }

    @Test
    void jsonRoundTripAndCommonWriter() throws Exception {
        assertRun(runAndCollect(DIR + "json.xml"), "FINISHED", PEOPLE);
        assertRun(runAndCollect(DIR + "common.xml"), "FINISHED", PEOPLE);
        // The common writer has to produce the same JSON file as the JSON graph's writer.
        assertEquals(Files.readString(Path.of("target/formats/people.json")),
                Files.readString(Path.of("target/formats/common.json")));
        // A doubled dot in the field path is rejected, with the operator alias and the path in the
        // message.
        assertRun(runAndCollect(variant("json.xml", "value=\"info.age\"", "value=\"info..age\"")), "FAILURE",
                "01001100.msg: reader, info..age");
        // After "age" is renamed, the writer finds no age column and lists the columns it did get.
        assertRun(runAndCollect(variant("json.xml", "value=\"age\"", "value=\"years\"")), "FAILURE",
                "There is no column 'age' in the input [name, years, city]!");
        assertRun(runAndCollect(variant("common.xml", "value=\"dataBytes\"", "value=\"bytes\"")), "FAILURE",
                "alias=writer, state=FAILURE");
    }

    @Test
    void yamlWriterAndReader() throws Exception {
        // The first person's expected line gains the reader's extra columns and the stream name of
        // the YAML input. For Cid, firstTag is expected to be null.
        assertRun(runAndCollect(DIR + "yaml.xml"), "FINISHED", PEOPLE[0].replace("\"Oslo, Norway\"",
                "\"Oslo, Norway\",firstTag:\"a\",title:\"staff\",streamName:\"lfs://fs/" + DIR + "people.yml\""),
                "console: name:\"Cid\",age:45,city:\"Rome\",firstTag:null,title:\"staff\"");
        List<Map<String, Object>> written = new Yaml().load(Files.readString(Path.of("target/formats/people.yml")));
        // The writer nests age and city under info, as the second entry shows for Bob.
        assertEquals("{name=Bob, info={age=27, city=Lima}}", written.get(1).toString());
        // The reader needs a mapping at the document's root; the writer's file is a sequence.
        assertRun(runAndCollect(variant("yaml.xml", DIR + "people.yml", "target/formats/people.yml")), "FAILURE",
                "ClassCastException");
        // Removing the filePath parameter leaves the YAML operator without a path.
        assertRun(runAndCollect(variant("yaml.xml", "<parameter name=\"filePath\" value=\"target/formats/people.yml\"/>", "")),
                "FAILURE", "The filePath is null!");
    }

    @Test
    void excelWriterAndReader() throws Exception {
        assertRun(runAndCollect(DIR + "excel.xml"), "FINISHED", "location=lfs://fs/target/formats/people.xlsx, count=3,", "console: name:\"Bob\",age:27,city:\"Lima\",streamName:\"lfs://fs/target/formats/people.xlsx#partition\\u003dPeople\"");
        // Renames the sheet where hasHead and nameAsData follow it, and the reader fails.
        assertRun(runAndCollect(variant("excel.xml", "value=\"People\"/>\n      <parameter name=\"hasHead\" value=\"true\"/>\n      <parameter name=\"nameAsData\"",
                "value=\"Staff\"/>\n      <parameter name=\"hasHead\" value=\"true\"/>\n      <parameter name=\"nameAsData\"")),
                "FAILURE", "alias=reader, state=FAILURE");
    }

    @Test
    void protoBufWriterAndReader() throws Exception {
        assertRun(runAndCollect(DIR + "protobuf.xml"), "FINISHED", PEOPLE);
        // An unknown message type makes the dynamic schema creation fail.
        assertRun(runAndCollect(variant("protobuf.xml", "value=\"demo.Person\"", "value=\"demo.Nobody\"")), "FAILURE",
                "error=org.gardavan.sengee.exception.OperationRuntimeException: Create dynamic schema failed!");
    }

    @Test
    void orcAndParquetReaders() throws Exception {
        for (String format : new String[] {"orc", "parquet"}) {
            // Both readers must print Bob with age and city as a nested JSON object, and a score
            // of 2.7.
            assertRun(runAndCollect(DIR + format + ".xml"), "FINISHED",
                    "console: name:\"Bob\",info:{\n  \"age\": 27,\n  \"city\": \"Lima\"\n},score:2.7");
            assertRun(runAndCollect(variant(format + ".xml", "value=\"score\"", "value=\"email\"")), "FAILURE",
                    "alias=reader, state=FAILURE");
        }
    }

    @Test
    void objectReaderFlattensJsonAndXmlObjects() throws Exception {
        // The row batch size of 3 matches ObjectRows' three people per cycle.
        assertRun(runAndCollect(DIR + "object.xml", "ctx.rowBatchSize=3"), "FINISHED", "jsonConsole: name:\"Bob\",age:27,city:\"Lima\"",
                "xmlConsole: name:\"Cid\",age:45,city:\"Rome\"");
        // An unterminated "[" in the attribute path makes the XML reader fail.
        assertRun(runAndCollect(variant("object.xml", "value=\"@name\"", "value=\"@name[\""), "ctx.rowBatchSize=3"), "FAILURE",
                "01001100.msg: xmlReader, @name[");
    }

    @Test
    void readersAndBlocksTakeStreamsFromAFileInput() throws Exception {
        assertRun(runAndCollect(DIR + "streams.xml"), "FINISHED");
        assertTrue(Files.readString(Path.of("target/formats/stream.json")).contains(
                "\"city\": \"Lima\",\n  \"streamName\": \"lfs://local/" + DIR + "people.csv\""));
        for (String format : new String[] {"orc", "parquet"}) {
            String[] run = runAndCollect(DIR + format + "-streams.xml");
            assertRun(run, "FINISHED", "console: name:\"Cid\",score:4.5");
            // Splitting on the console prefix gives one more piece than there are matches, so
            // minus 1 counts six printed rows.
            assertEquals(6, run[1].split("console: name:").length - 1, run[1]);
        }
        assertRun(runAndCollect(DIR + "blocks.xml"), "FINISHED");
        // The blocks output must be the exact bytes of people.csv followed by people.yml.
        assertEquals(Files.readString(Path.of(DIR + "people.csv")) + Files.readString(Path.of(DIR + "people.yml")),
                Files.readString(Path.of("target/formats/blocks.out")));
        // An unknown charset in the options, with the bin setting changed to txt, makes reading
        // people.csv fail.
        assertRun(runAndCollect(variant("blocks.xml", "value=\"{}\"", "value=\"{&quot;charset&quot;:&quot;nope&quot;}\"",
                "value=\"bin\"", "value=\"txt\"")), "FAILURE", "Read stream 'lfs://local/" + DIR + "people.csv' failed!");
    }
}

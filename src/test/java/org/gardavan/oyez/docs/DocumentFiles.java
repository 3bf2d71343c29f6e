/*
 * Writes the binary inputs for the document graph tests into one folder: two Word files, two PDFs,
 * two minimal Visio packages, two solid-colour PNGs, and three broken files. `write` is the entry
 * point, used both by `main` and by DocumentOperatorsTest before the node starts. `png` builds
 * image bytes that `docx` and `pdf` also embed, so one colour can be traced from a generator call
 * to the image an operator later extracts. `broken.docx` is cut from `alpha.docx`, so `alpha.docx`
 * has to be written first.
 */
package org.gardavan.oyez.docs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.util.Units;

/**
 * Writes the binary test documents (Word, PDF, Visio, PNG) that the document graphs read, into a
 * folder: {@code java -cp "target/classes:target/lib/*:target/test-classes" org.gardavan.oyez.docs.DocumentFiles target/docs-in}.
 */
public class DocumentFiles {
    public static void main(String[] args) throws Exception {
        // With no argument the files go to target/docs-in, the same folder DocumentOperatorsTest
        // fills and its graphs read.
        write(Path.of(args.length > 0 ? args[0] : "target/docs-in"));
    }

    public static void write(Path dir) throws Exception {
        // Creates any missing parent folders, so both a fresh checkout and a folder left by an
        // earlier run are accepted; existing files of the same names are overwritten.
        Files.createDirectories(dir);
        // The row counts matter to the tests: beta's 3 rows make its last cell "Beta r2c1", and
        // alpha's and beta's colours only set the embedded picture.
        docx(dir.resolve("alpha.docx"), "Alpha", 2, Color.RED);
        docx(dir.resolve("beta.docx"), "Beta", 3, Color.BLUE);
        pdf(dir.resolve("two.pdf"), "Two", 2, Color.GREEN);
        // A null colour leaves three.pdf without an image, so of the two PDFs only two.pdf yields
        // an extracted image.
        pdf(dir.resolve("three.pdf"), "Three", 3, null);
        vsdx(dir.resolve("plan.vsdx"), "Start", "Check input", "End");
        vsdx(dir.resolve("flow.vsdx"), "Read", "Write");
        Files.write(dir.resolve("red.png"), png(Color.RED, 40, 30));
        Files.write(dir.resolve("blue.png"), png(Color.BLUE, 20, 10));
        // A Word file cut short (its zip is broken) and files that only carry a document's name.
        Files.write(dir.resolve("broken.docx"), java.util.Arrays.copyOf(Files.readAllBytes(dir.resolve("alpha.docx")), 200));
        Files.writeString(dir.resolve("broken.pdf"), "plain text, not a PDF document\n");
        Files.writeString(dir.resolve("broken.vsdx"), "plain text, not a Visio package\n");
    }

    static byte[] png(Color color, int width, int height) throws Exception {
        // TYPE_INT_RGB has no alpha channel, so every pixel is the opaque colour given.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        // Fills the full width and height, so a 40 by 30 call gives an image whose every pixel is
        // the colour, and whose measured size is 40 by 30.
        g.fillRect(0, 0, width, height);
        // The graphics context is released before the image is encoded.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Two paragraphs, a table of rows x 2 cells, and a picture. */
    static void docx(Path file, String name, int rows, Color color) throws Exception {
        // Both the document and the file stream are closed by try-with-resources, so the file is
        // complete once the method returns.
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = Files.newOutputStream(file)) {
            doc.createParagraph().createRun().setText(name + " first paragraph.");
            doc.createParagraph().createRun().setText(name + " second paragraph.");
            // The table gets rows by 2 cells; for beta (rows 3) that is 6 cells, r0c0 through
            // r2c1.
            XWPFTable table = doc.createTable(rows, 2);
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < 2; c++) {
                    // Cells of the first row get their properties (tcPr), a width; the others have none.
                    if (r == 0) {
                        table.getRow(r).getCell(c).setWidth("2400");
                    }
                    table.getRow(r).getCell(c).setText(name + " r" + r + "c" + c);
                }
            }
            // The 16 by 16 PNG is given a display size of 16 by 16 converted with Units.toEMU, and
            // is stored under the name plus ".png".
            doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(png(color, 16, 16)),
                    Document.PICTURE_TYPE_PNG, name + ".png", Units.toEMU(16), Units.toEMU(16));
            doc.write(out);
        }
    }

    /** A page of text each; with a colour, an image on the first page. */
    static void pdf(Path file, String name, int pages, Color color) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // Page numbers start at 1 in the text, so "Three" writes "Three page 1" to "Three page
            // 3".
            for (int p = 1; p <= pages; p++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                // Each page's content stream is closed before the next page is added and before
                // the save.
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 14);
                    // Places the text 72 points from the left and 700 from the bottom of the
                    // default page.
                    content.newLineAtOffset(72, 700);
                    content.showText(name + " page " + p);
                    content.endText();
                    // Only the first page gets the image, and only when a colour is given: two.pdf
                    // has one 24 by 24 image and three.pdf has none.
                    if (color != null && p == 1) {
                        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png(color, 24, 24)));
                        // LosslessFactory keeps the pixels unchanged, so the image read back is
                        // still a solid colour.
                        content.drawImage(LosslessFactory.createFromImage(doc, image), 72, 600);
                    }
                }
            }
            doc.save(file.toFile());
        }
    }

    /** A .vsdx package of one page whose shapes hold the texts. */
    static void vsdx(Path file, String... texts) throws Exception {
        // Builds the single page's XML as text; the texts are appended as given, one Shape per
        // text with IDs counting from 1.
        StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<PageContents xmlns=\"http://schemas.microsoft.com/office/visio/2012/main\"><Shapes>");
        for (int i = 0; i < texts.length; i++) {
            page.append("<Shape ID=\"").append(i + 1).append("\" Type=\"Shape\"><Text>").append(texts[i]).append("</Text></Shape>");
        }
        page.append("</Shapes></PageContents>");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // The package holds only an empty content types part and one page part.
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<?xml version=\"1.0\"?><Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>".getBytes(StandardCharsets.UTF_8));
            // Opening the next entry closes the previous one, so only this last entry needs an
            // explicit closeEntry.
            zip.putNextEntry(new ZipEntry("visio/pages/page1.xml"));
            zip.write(page.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}

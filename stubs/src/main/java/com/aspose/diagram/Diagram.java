// Stand-in for Aspose.Diagram's Diagram (not on Maven Central): only the members this project calls.
package com.aspose.diagram;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A Visio drawing read from its .vsdx package (a zip of XML parts): each page (visio/pages/pageN.xml)
 * keeps the texts of its shapes. Saving writes those texts in the target format: HTML, SVG, PDF
 * (PDFBox) or an image (PNG, JPEG, BMP, GIF), a page after another. The binary formats (.vsd ...)
 * and the other save formats are refused. Load formats: 7 = .vsdx; save formats as the codes of
 * VisioConvertor's mapping.
 */
public class Diagram {
    protected static final int LOAD_VSDX = 7;
    protected static final Pattern PAGE = Pattern.compile("visio/pages/page(\\d+)\\.xml");

    protected final List<List<String>> pages = new ArrayList<List<String>>();

    public Diagram(InputStream inputStream, int loadFileFormat) throws Exception {
        // This stub accepts only load format 7 and throws for any other, unlike Aspose.Diagram,
        // which also reads the binary .vsd and other Visio formats.
        if (loadFileFormat != LOAD_VSDX) {
            throw new IllegalArgumentException(String.format("Load format %d is not supported: the stand-in reads .vsdx packages only!", loadFileFormat));
        }
        TreeMap<Integer, List<String>> byNumber = new TreeMap<Integer, List<String>>();
        ZipInputStream zis = new ZipInputStream(inputStream);
        for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
            Matcher m = PAGE.matcher(entry.getName());
            if (m.matches()) {
                // Only each page's trimmed, non-empty Text elements are kept, and shapes, geometry
                // and styles are dropped, whereas Aspose.Diagram loads the whole drawing.
                byNumber.put(Integer.valueOf(m.group(1)), readShapeTexts(zis.readAllBytes()));
            }
        }
        if (byNumber.isEmpty()) {
            throw new IOException("The stream is no .vsdx package: it holds no visio/pages/pageN.xml!");
        }
        pages.addAll(byNumber.values());
    }

    protected List<String> readShapeTexts(byte[] pageXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(pageXml));
        NodeList texts = document.getElementsByTagNameNS("*", "Text");
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < texts.getLength(); i++) {
            String text = texts.item(i).getTextContent().trim();
            if (!text.isEmpty()) {
                result.add(text);
            }
        }
        return result;
    }

    /**
     * In this stub every save format writes only each page's texts, one line after another, unlike
     * Aspose.Diagram, whose saves draw the shapes themselves; any save code other than the eight
     * handled here throws.
     */
    public void save(OutputStream outputStream, int saveFileFormat) throws Exception {
        switch (saveFileFormat) {
        case 11:
            outputStream.write(toHtml().getBytes(StandardCharsets.UTF_8));
            break;
        case 12:
            outputStream.write(toSvg().getBytes(StandardCharsets.UTF_8));
            break;
        case 8:
            writePdf(outputStream);
            break;
        case 4:
            ImageIO.write(toImage(BufferedImage.TYPE_INT_ARGB), "png", outputStream);
            break;
        case 5:
            ImageIO.write(toImage(BufferedImage.TYPE_INT_RGB), "bmp", outputStream);
            break;
        case 7:
            ImageIO.write(toImage(BufferedImage.TYPE_INT_RGB), "jpeg", outputStream);
            break;
        case 10:
            ImageIO.write(toImage(BufferedImage.TYPE_INT_RGB), "gif", outputStream);
            break;
        default:
            throw new IllegalArgumentException(String.format("Save format %d is not supported by the stand-in!", saveFileFormat));
        }
    }

    protected String toHtml() {
        StringBuilder sb = new StringBuilder("<html><body>\n");
        for (int i = 0; i < pages.size(); i++) {
            sb.append("<div class=\"page\"><h2>Page ").append(i + 1).append("</h2>\n");
            for (String text : pages.get(i)) {
                sb.append("<p>").append(escape(text)).append("</p>\n");
            }
            sb.append("</div>\n");
        }
        return sb.append("</body></html>\n").toString();
    }

    protected String toSvg() {
        StringBuilder sb = new StringBuilder();
        int y = 20;
        for (List<String> page : pages) {
            for (String text : page) {
                sb.append("<text x=\"10\" y=\"").append(y).append("\">").append(escape(text)).append("</text>\n");
                y += 20;
            }
            y += 20;
        }
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"600\" height=\"" + y + "\">\n" + sb + "</svg>\n";
    }

    protected void writePdf(OutputStream outputStream) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (List<String> texts : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    content.newLineAtOffset(50, 740);
                    for (String text : texts) {
                        // The standard font has WinAnsi glyphs only.
                        content.showText(text.replaceAll("[^\\x20-\\x7e]", "?"));
                        content.newLineAtOffset(0, -18);
                    }
                    content.endText();
                }
            }
            document.save(outputStream);
        }
    }

    protected BufferedImage toImage(int type) {
        int lines = 0;
        for (List<String> page : pages) {
            lines += page.size() + 1;
        }
        BufferedImage image = new BufferedImage(600, 20 + lines * 20, type);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        int y = 20;
        for (List<String> page : pages) {
            for (String text : page) {
                g.drawString(text, 10, y);
                y += 20;
            }
            y += 20;
        }
        g.dispose();
        return image;
    }

    protected static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

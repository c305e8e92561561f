/*
 * Stand-in: tool of stubs/server (the stand-in of the app's REST host). Makes the still images
 * and the PDF that the stand-in serves (brand logo, section image, document image, document PDF).
 * Run by stubs/server/tools/make-media.sh; the files it writes are committed under
 * stubs/server/data, so the server itself needs neither this tool nor its fonts.
 *
 *   java -Djava.awt.headless=true stubs/server/tools/MakeMedia.java stubs/server/data
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MakeMedia {

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
        File media = new File(data, "media");
        File documents = new File(data, "documents");
        media.mkdirs();
        documents.mkdirs();

        logo(new File(media, "logo.png"));
        sectionImage(new File(media, "section-written.png"), "Section 1", "Written questions",
                new Color(0x2E7D32));
        sectionImage(new File(media, "section-recorded.png"), "Section 2", "Recorded questions",
                new Color(0x6A1B9A));
        chart(new File(documents, "sales-chart.png"));
        pdf(new File(documents, "case-study.pdf"));
    }

    private static Graphics2D g(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void logo(File out) throws IOException {
        BufferedImage img = new BufferedImage(320, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = g(img);
        g.setColor(new Color(0x1F6FB2));
        g.fillRoundRect(0, 0, 320, 96, 24, 24);
        g.setColor(Color.WHITE);
        g.fillOval(16, 20, 56, 56);
        g.setColor(new Color(0x1F6FB2));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        g.drawString("N", 34, 59);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString("Northwind", 88, 50);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        g.drawString("Talent (stand-in logo)", 90, 74);
        g.dispose();
        ImageIO.write(img, "png", out);
    }

    static void sectionImage(File out, String title, String subtitle, Color color) throws IOException {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = g(img);
        g.setColor(color);
        g.fillRect(0, 0, 640, 360);
        g.setColor(new Color(255, 255, 255, 60));
        for (int i = 0; i < 6; i++) {
            g.fillOval(420 + i * 18, 40 + i * 40, 160, 160);
        }
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        g.drawString(title, 40, 160);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 30));
        g.drawString(subtitle, 40, 210);
        g.setFont(new Font(Font.SANS_SERIF, Font.ITALIC, 16));
        g.drawString("Stand-in section image", 40, 320);
        g.dispose();
        ImageIO.write(img, "png", out);
    }

    static void chart(File out) throws IOException {
        BufferedImage img = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = g(img);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 500);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString("Quarterly sales by region (units)", 40, 50);
        g.setStroke(new BasicStroke(2));
        g.drawLine(80, 430, 760, 430);
        g.drawLine(80, 430, 80, 90);
        String[] regions = {"North", "South", "East", "West"};
        int[][] values = {{120, 150, 170, 210}, {90, 80, 110, 130}, {200, 180, 160, 190}, {60, 95, 140, 175}};
        Color[] quarters = {new Color(0x90CAF9), new Color(0x42A5F5), new Color(0x1E88E5), new Color(0x0D47A1)};
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        for (int r = 0; r < regions.length; r++) {
            int x0 = 110 + r * 165;
            for (int q = 0; q < 4; q++) {
                int h = values[r][q] * 300 / 220;
                g.setColor(quarters[q]);
                g.fillRect(x0 + q * 32, 430 - h, 28, h);
            }
            g.setColor(Color.DARK_GRAY);
            g.drawString(regions[r], x0 + 30, 455);
        }
        for (int q = 0; q < 4; q++) {
            g.setColor(quarters[q]);
            g.fillRect(560 + q * 50, 470, 14, 14);
            g.setColor(Color.DARK_GRAY);
            g.drawString("Q" + (q + 1), 578 + q * 50, 483);
        }
        g.dispose();
        ImageIO.write(img, "png", out);
    }

    /** A two-page PDF 1.4 with Helvetica text, written by hand. */
    static void pdf(File out) throws IOException {
        String[][] pages = {
                {"Case study: Northwind Talent (stand-in document)",
                        "",
                        "Northwind runs four regional warehouses. Last year the North",
                        "warehouse grew fastest while the South lagged behind.",
                        "",
                        "Read this brief, then answer the questions that refer to it.",
                        "Page 1 of 2"},
                {"Questions to consider",
                        "",
                        "1. What would you change first in the South region?",
                        "2. How would you measure the result after one quarter?",
                        "",
                        "This PDF was generated by stubs/server/tools/MakeMedia.java.",
                        "Page 2 of 2"}
        };
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            kids.append(4 + i * 2).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.length + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.length; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + i * 2) + " 0 R >>");
            StringBuilder content = new StringBuilder("BT\n/F1 22 Tf\n72 700 Td\n");
            boolean first = true;
            for (String line : pages[i]) {
                if (!first) {
                    content.append("0 -28 Td\n");
                }
                content.append("(").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") Tj\n");
                if (first) {
                    content.append("/F1 14 Tf\n");
                }
                first = false;
            }
            content.append("ET\n");
            String c = content.toString();
            objects.add("<< /Length " + c.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + c + "endstream");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(bytes.size());
            bytes.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = bytes.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) {
            tail.append(String.format("%010d 00000 n \n", off));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        bytes.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        Files.write(out.toPath(), bytes.toByteArray());
    }
}

/*
 * Runs PDFWatermark.Main in a child JVM and checks that an image given on the command line is
 * drawn beneath the existing text of every page of a two-page PDF. It also checks that wrong
 * arguments or a missing input file end with exit status 1 and an error message.
 */
package PDFWatermark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path dir;

    // main() calls System.exit, so it runs in a child JVM on the test's class path
    private String run(int status, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "PDFWatermark.Main"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(status, p.waitFor(), out);
        return out;
    }

    @Test
    void imageGoesBeneathEveryPage() throws Exception {
        String in = dir.resolve("in.pdf").toString(), out = dir.resolve("out.pdf").toString();
        File image = dir.resolve("mark.png").toFile();
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(in));
        doc.open();
        doc.add(new Paragraph("page one"));
        doc.newPage();
        doc.add(new Paragraph("page two"));
        doc.close();
        // A plain 40 by 30 RGB image is enough; only its presence and placement are checked.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);

        // Arguments are input, output, image, then x and y, here 10 and 20.
        run(0, in, out, image.getPath(), "10", "20");

        PdfReader reader = new PdfReader(out);
        assertEquals(2, reader.getNumberOfPages());
        for (int i = 1; i <= 2; i++) {
            PdfDictionary xobjects = reader.getPageN(i).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            // Takes the first XObject key, assuming the image is the only XObject on the page.
            PdfName name = (PdfName) xobjects.getKeys().iterator().next();
            assertEquals(PdfName.IMAGE, ((PdfDictionary) PdfReader.getPdfObject(xobjects.get(name))).get(PdfName.SUBTYPE));
            // ISO-8859-1 maps each byte to one char, so operators in the content stream survive
            // decoding.
            String content = new String(reader.getPageContent(i), "ISO-8859-1");
            int drawn = content.indexOf("10 20 cm " + name + " Do");
            // The image must be placed at 10 20 and drawn before the first BT text block, which
            // puts it underneath the text.
            assertTrue(drawn >= 0 && drawn < content.indexOf("BT"), content);
        }
    }

    @Test
    void wrongArgumentsExitWithError() throws Exception {
        // Two arguments instead of five must fail with status 1.
        assertTrue(run(1, "in.pdf", "out.pdf").contains("ERROR: Invalid number of arguments!!"));
        String missing = dir.resolve("missing.pdf").toString();
        assertTrue(run(1, missing, dir.resolve("out.pdf").toString(), "mark.png", "0", "0").contains("IOException"));
    }
}

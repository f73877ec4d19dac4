/*
 * Runs the two signing programs, pdfsign.Main and selderel.Main, as child JVMs against a keystore
 * built with keytool and a PDF built with the com.lowagie library, all inside a per-test temp
 * directory. Each test builds its inputs first, because their helpers return the command-line
 * options that sign() passes on. It then reopens the fixed out.pdf to check the single signature
 * and, where asked for, its field rectangle. Every run must exit with status 0, even when the
 * arguments are wrong.
 */
package pdfsign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfEncryptor;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Runs pdfsign.Main and selderel.Main, the two copies of the signing program. */
class MainTest {
    @TempDir
    Path dir;

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    private String dest() {
        return "--filedest=" + path("out.pdf");
    }

    /**
     * Stderr is merged into stdout, so error messages come back in the returned text. The output
     * is read to the end before waitFor, so a full pipe cannot stall the child. Any non-zero exit
     * fails the test and shows the output as the message.
     */
    private String exec(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    // main() calls System.exit and keeps its arguments in static fields, so it runs in a child JVM
    private String sign(String main, String... args) throws Exception {
        // The child uses the same java binary and class path as the test JVM, so both Main classes
        // resolve without packaging.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(List.of(args));
        return exec(cmd);
    }

    /**
     * Builds an RSA key under alias mykey at the fixed path ks with store password secret123;
     * extra keytool options such as store type or key password are appended. It returns the
     * --keystore option for sign().
     */
    private String keystore(String... options) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=Tester",
                "-keystore", path("ks"), "-storepass", "secret123"));
        cmd.addAll(List.of(options));
        exec(cmd);
        return "--keystore=" + path("ks");
    }

    /**
     * Writes a document of the given page count to in.pdf; the last-page test needs pdf(3) to
     * yield exactly three pages.
     */
    private String pdf(int pages) throws Exception {
        Document doc = new Document();
        PdfWriter.getInstance(doc, new FileOutputStream(path("in.pdf")));
        doc.open();
        for (int i = 1; i <= pages; i++) {
            doc.newPage();
            doc.add(new Paragraph("page " + i));
        }
        doc.close();
        return path("in.pdf");
    }

    /** The output's only signature, checked against the document. */
    private PdfPKCS7 signature() throws Exception {
        AcroFields fields = new PdfReader(path("out.pdf")).getAcroFields();
        assertEquals(1, fields.getSignatureNames().size());
        // verifySignature rebuilds the PKCS#7 object from the named field, and verify() checks it
        // against the signed bytes.
        PdfPKCS7 pkcs7 = fields.verifySignature((String) fields.getSignatureNames().get(0));
        assertTrue(pkcs7.verify());
        return pkcs7;
    }

    /** The page and rectangle of the output's only signature, which verifies. */
    private float[] visibleSignature() throws Exception {
        signature();
        AcroFields fields = new PdfReader(path("out.pdf")).getAcroFields();
        // getFieldPositions returns page, llx, lly, urx, ury for the field.
        return fields.getFieldPositions((String) fields.getSignatureNames().get(0));
    }

    @ParameterizedTest
    @ValueSource(strings = {"pdfsign.Main", "selderel.Main"})
    void signsWithTheStorePassword(String main) throws Exception {
        sign(main, dest(), keystore(), "--storepassword=secret123", "--reason=Approved", "--location=Lisboa", pdf(1));
        PdfPKCS7 pkcs7 = signature();
        assertEquals("Approved", pkcs7.getReason());
        assertEquals("Lisboa", pkcs7.getLocation());
    }

    @ParameterizedTest
    @ValueSource(strings = {"pdfsign.Main", "selderel.Main"})
    void opensTheKeyWithKeyPasswordAndKeystoreType(String main) throws Exception {
        String keystore = keystore("-storetype", "JCEKS", "-keypass", "keysecret");
        sign(main, dest(), keystore, "--storepassword=secret123", "--keypassword=keysecret", "--keystoretype=JCEKS", pdf(1));
        signature();
    }

    @ParameterizedTest
    @ValueSource(strings = {"pdfsign.Main", "selderel.Main"})
    void signsAProtectedPdfWithItsOwnerPassword(String main) throws Exception {
        String in = pdf(1);
        // The file gets no user password and the owner password owner, so it opens but needs that
        // password to be changed; signing it must go through --pdfpassword.
        PdfEncryptor.encrypt(new PdfReader(in), new FileOutputStream(path("protected.pdf")), null,
                "owner".getBytes(), PdfWriter.ALLOW_PRINTING, true);
        sign(main, dest(), keystore(), "--storepassword=secret123", "--pdfpassword=owner", path("protected.pdf"));
        signature();
    }

    @Test
    void seldeRelPutsTheVisibleSignatureOnPageNumber() throws Exception {
        sign("selderel.Main", dest(), keystore(), "--storepassword=secret123", "--visivel", "--pagina=2",
                "--x=50", "--y=60", "--whith=250", "--height=160", pdf(3));
        // The rectangle is expected as llx 50, lly 60, urx 250, ury 160, so the whith and height
        // values land as the upper-right corner rather than as sizes.
        assertArrayEquals(new float[] {2, 50, 60, 250, 160}, visibleSignature());
    }

    @Test
    void pdfSignPutsTheVisibleSignatureOnTheLastPage() throws Exception {
        sign("pdfsign.Main", dest(), keystore(), "--storepassword=secret123", "--visivel", "--pagina=last", pdf(3));
        // Without position options, the box is expected at 100,100 to 200,200 on page 3, the last
        // of three.
        assertArrayEquals(new float[] {3, 100, 100, 200, 200}, visibleSignature());
    }

    @ParameterizedTest
    @ValueSource(strings = {"pdfsign.Main", "selderel.Main"})
    void wrongArgumentsPrintUsageAndWriteNothing(String main) throws Exception {
        String in = pdf(1);
        // Each bad call still has to exit with 0 because exec asserts it; only the printed message
        // tells the cases apart.
        assertTrue(sign(main, dest(), in, "other.pdf").contains("ERROR: Unknown argument \"other.pdf\""));
        assertTrue(sign(main, dest()).contains("ERROR: No filename specified"));
        assertTrue(sign(main, in).contains("ERROR: No file destination specified"));
        // None of the three runs may leave out.pdf behind.
        assertFalse(Files.exists(dir.resolve("out.pdf")));
    }
}

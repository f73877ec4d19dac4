/*
 * Signs a PDF with a key from a Java KeyStore and writes the signed copy to a separate output
 * file. main first hands the arguments to getargs, which fills the static fields that both methods
 * share. main then opens the keystore, takes the private key and certificate chain of its first
 * alias, and stamps a self-signed signature carrying the reason, location and contact text. With
 * --visivel the signature also gets a box on a chosen page. getargs calls usage, which prints help
 * and exits, when the input or destination file is missing or a second bare argument appears.
 */
package pdfsign;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class Main {
    
    /**
     * Option values filled by getargs; each stays null unless its option appears, and a null
     * reason, location or contact is passed to the signature appearance unchanged.
     */
    private static String pdfpass, keystorename, reason, location, file, filedest, contact, timestampurl, pagina;
    /**
     * Kept as char arrays because KeyStore.load and getKey take char[]; a null keypass makes main
     * reuse the store password for the key.
     */
    private static char[] storepass, keypass;
    /**
     * Rectangle takes lower-left and upper-right corners, so whith and height act as the
     * upper-right x and y. With the defaults the box runs from (100,100) to (200,200), a 100 by
     * 100 square. pag stays 1 unless --pagina changes it.
     */
    private static int x = 100, y = 100, whith = 200, height = 200, pag = 1;
    /**
     * Set by --visivel; while false, no box is drawn and the signature is invisible on every page.
     */
    private static boolean visivel = false;
    
    /**
     * Passed to KeyStore.getInstance; --keystoretype can replace it, for example with pkcs12.
     */
    private static String keystoretype = "JKS";
    private static String keystoreprovider = null;
    private static String keyalias = "mykey";
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) 
        throws KeyStoreException,
               NoSuchAlgorithmException,
               CertificateException,
               UnrecoverableKeyException {
        
        // Reads all arguments passed
        getargs(args);
        
        // Only DocumentException and IOException are caught here, and they are just printed;
        // keystore and key exceptions declared on main, and runtime exceptions, propagate out of
        // main.
        try {
            // get keystore
            KeyStore ks = KeyStore.getInstance(keystoretype);
            // The store password is used to check the keystore's integrity. The alias used next is
            // whichever one the store enumerates first, and the key password falls back to the
            // store password when --keypassword is absent.
            ks.load( new FileInputStream(keystorename), storepass );
            // get first available alias
            String alias = ks.aliases().nextElement();
            // get private key for this alias using the key password, or the store password when none is given
            PrivateKey key = (PrivateKey) ks.getKey(alias, keypass != null ? keypass : storepass);
            // get certificate chain
            Certificate[] chain = ks.getCertificateChain( alias );
            // file to be signed
            PdfReader reader = new PdfReader(file, pdfpass == null ? null : pdfpass.getBytes());
            // create the signed output file
            FileOutputStream fout = new FileOutputStream(filedest);
            // initialize PdfStamper
            PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
            // the signature stuff
            PdfSignatureAppearance sap = stp.getSignatureAppearance();
            // associate the key and certificate chain to the signature
            sap.setCrypto(key, chain, null, PdfSignatureAppearance.SELF_SIGNED);
            // The stamper was created with '\0', which keeps the input's PDF version, and
            // SELF_SIGNED with a null CRL list selects the self-sign handler. These text fields
            // must be set before close, because close is when the signature is written.
            sap.setReason(reason);
            sap.setLocation(location);
            sap.setContact(contact);
            // The page only matters for a visible signature: "last" resolves to the page count,
            // e.g. 5 for a five-page file; other values are parsed as integers; without --pagina
            // the default 1 remains.
            if (visivel) {
                if ("last".equals(pagina)) {
                    pag = reader.getNumberOfPages();
                } else if (pagina != null) {
                    // A non-numeric value throws NumberFormatException, which neither catch below
                    // handles.
                    pag = Integer.parseInt(pagina);
                }
                // A null field name lets the library create a new signature field with a name of
                // its own.
                sap.setVisibleSignature(new Rectangle(x, y, whith, height), pag, null);
            }
            // Closing the stamper computes the signature over the finished document and writes it
            // to fout; until then the output file is incomplete.
            stp.close();
            
        } catch (DocumentException de) {
            System.err.println(de.getMessage());
        } catch (IOException ioe) {
            System.err.println(ioe.getMessage());
        }
    }
    
    /**
     * Scans the arguments once, left to right, so a repeated option keeps its last value. Options
     * are matched by prefix in the order below, and the first bare argument becomes the input
     * file.
     */
    private static void getargs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--pdfpassword=")) {
                pdfpass = args[i].substring("--pdfpassword=".length());
            } else if (args[i].startsWith("--keypassword=")) {
                keypass = args[i].substring("--keypassword=".length()).toCharArray();
            } else if (args[i].startsWith("--storepassword=")) {
                storepass = args[i].substring("--storepassword=".length()).toCharArray();
            } else if (args[i].startsWith("--reason=")) {
                reason = args[i].substring("--reason=".length());
            } else if (args[i].startsWith("--location=")) {
                location = args[i].substring("--location=".length());
            } else if (args[i].startsWith("--keyalias=")) {
                keyalias = args[i].substring("--keyalias=".length());
            } else if (args[i].startsWith("--keystore=")) {
                // The trailing '=' keeps "--keystoretype=..." out of this branch, since 't'
                // follows "keystore" there.
                keystorename = args[i].substring("--keystore=".length());
            } else if (args[i].startsWith("--keystoretype=")) {
                keystoretype = args[i].substring("--keystoretype=".length());
            } else if (args[i].startsWith("--filedest=")) {
                filedest = args[i].substring("--filedest=".length());
            } else if (args[i].startsWith("--contact=")) {
                contact = args[i].substring("--contact=".length());
            } else if (args[i].startsWith("--x=")) {
                // Coordinates go through Integer.parseInt, so a non-numeric value throws
                // NumberFormatException before main reaches its try block.
                x = Integer.parseInt(args[i].substring("--x=".length()));
            } else if (args[i].startsWith("--y=")) {
                y = Integer.parseInt(args[i].substring("--y=".length()));
            } else if (args[i].startsWith("--whith=")) {
                whith = Integer.parseInt(args[i].substring("--whith=".length()));
            } else if (args[i].startsWith("--height=")) {
                height = Integer.parseInt(args[i].substring("--height=".length()));
            } else if (args[i].startsWith("--pagina=")) {
                pagina = args[i].substring("--pagina=".length());
            } else if (args[i].startsWith("--visivel")) {
                // Takes no value: any argument starting with --visivel, with or without text after
                // it, turns the box on.
                visivel = true;
            } else if (file == null) {
                // The first argument that matches no option is the PDF to sign; any later such
                // argument goes to usage.
                file = args[i];
            } else {
                usage("Unknown argument \"" + args[i] + "\"");
            }
        }
        // usage never returns, so after these two checks both file and filedest are non-null.
        if (file == null) {
            usage("No filename specified");
        }
        if (filedest == null) {
            usage("No file destination specified");
        }
    }
    
    /**
     * Prints the error and the option help to standard error, then ends the process with exit
     * status 0, so the caller never resumes.
     */
    private static void usage(String errorstring) {
        System.err.println("ERROR: " + errorstring);
        System.err.println("Usage: java -jar PdfSign.jar --keystore=<keystore file name>");
        System.err.println("                 --storepassword=<keystore password>");
        System.err.println("                 [--keyalias=<private key alias>]");
        System.err.println("                 [--keypassword=<private key password>]");
        System.err.println("                 [--keystoretype=<KeyStore type>]");
        System.err.println("                 [--keystoreprovider=<KeyStore provider>]");
        System.err.println("                 [--timestampserver=<url>]");
        System.err.println("                 [--location=<location comment>]");
        System.err.println("                 [--reason=<reason comment>] Input.pdf");
        System.err.println();
        System.err.println(
            "--keystore          The filename of the KeyStore containing the private");
        System.err.println(
            "                    key to sign the PDF document with");
        System.err.println(
            "--storepassword     The password required to open the keystore.");
        System.err.println(
            "--x                 (optional) The x location to the signature.  Defaults to \"100\"");
        System.err.println(
            "--y                 (optional) The y location to the signature. Defaults to \"100\"");
        System.err.println(
            "--whith             (optional) The whith of the signature. Defaults to \"200\"");
        System.err.println(
            "--height            (optional) The height of the signature. Defaults to \"200\"");
        System.err.println(
            "--visivel           (optional) Make signature visible.");
        System.err.println(
            "--pagina            (optional) The page where the signature whill appear. Defaults to \"1\"");
        System.err.println(
            "--keyalias          (optional) The name of the private key in the keystore.");
        System.err.println(
            "                    Defaults to \"mykey\"");
        System.err.println(
            "--keypassword       (optional) The password used to access the private key.");
        System.err.println(
            "                    defaults to the value of the \"storepassword\" option");
        System.err.println(
            "--timestampserver   The optional URL of an RFC3161 Timestamping server");
        System.err.println(
            "--keystoretype      (optional) The type of KeyStore. Defaults to \"JKS\", for");
        System.err.println(
            "                    \"Java KeyStore\". Other types like \"pkcs12\" may be");
        System.err.println(
            "                    used provided an appropriate JCE provider is available");
        System.err.println(
            "--reason            (optional) The reason the document is being signed");
        System.err.println(
            "--location          (optional) The location the document is being signed at");
        System.err.println(
            "--contact           (optional) The contact");
        System.err.println();
        System.err.println(
            "Signs a PDF document read from standard-in, and writes it to \"Sign.pdf\".");
        System.err.println(
            "To create a self-signed JKS keystore called \"testkeystore\" suitable for use");
        System.err.println(
            "with the Adobe self-sign handler, run the following command:");
        System.err.println();
        System.err.println(
            "  keytool -genkey -keyalg RSA -sigalg MD5withRSA -keystore testkeystore");
        
        System.exit(0);
    }
}

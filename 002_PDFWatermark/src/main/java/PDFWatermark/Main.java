/*
 * Stamps one image beneath the content of every page of a PDF and writes the result to a new file,
 * taking input path, output path, image path and the image's x and y position from five
 * command-line arguments; it exits with status 1 on a wrong argument count or a document or I/O
 * error, and 0 otherwise.
 */
package PDFWatermark;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.FileOutputStream;
import java.io.IOException;

public class Main {
    private static float x, y;

    public static void main(String[] args) {
	System.out.println("Add watermarks");

        // usage ends the process, so the parsing below only runs with exactly five arguments.
        if (args.length != 5) usage("Invalid number of arguments!!");

        // Non-numeric text here throws NumberFormatException, which neither catch below handles.
        x = Float.valueOf(args[3]);
        y = Float.valueOf(args[4]);

	try {
	    PdfReader reader = new PdfReader(args[0]);
	    int n = reader.getNumberOfPages();
	    PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(args[1]));

	    int i = 0;
	    Image img = Image.getInstance(args[2]);

	    BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
	    img.setAbsolutePosition(x, y);

	    // place the image beneath the existing content of every page
	    while (i < n) {
		// Incrementing first gives PdfStamper's 1-based page numbers: with n = 3 the pages stamped
		// are 1, 2 and 3.
		i++;
		PdfContentByte under = stamp.getUnderContent(i);
		under.addImage(img);
	    }
	    // Closing the stamper is what writes the stamped pages to the output file.
	    stamp.close();
	}
	catch (DocumentException de) {
	    System.err.println("DocumentException");
	    System.err.println(de.getMessage());
	    System.exit(1);
	}
	catch (IOException ioe) {
	    System.err.println("IOException");
	    System.err.println(ioe.getMessage());
	    System.exit(1);
	}

	System.exit(0);
    }

    private static void usage(String errorstring) {
	System.err.println("ERROR: " + errorstring);
	System.err.println("Usage: java -jar PDFWatermark.jar in.pdf out.pt watermark.jpg x y");
	System.err.println();
	System.err.println("Add watermarks \"watermark.jpg\" to a PDF document \"in.pdf\", and writes it to \"out.pdf\".");
	System.exit(1);
    }

}

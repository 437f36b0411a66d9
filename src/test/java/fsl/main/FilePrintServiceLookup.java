/*
 * Offers a single print service while a file path is set, so printing can be tested without a
 * printer: the lookup hands out one lazily created FilePrintService, and each job it creates draws
 * page 0 of the document onto a white image the size of the page format and writes it to that path
 * as PNG. Pageable and Printable print data are both accepted; any failure while printing comes
 * back as PrintException. Attributes, listeners and the service UI are not supported and give
 * empty, null or false results.
 */
package fsl.main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.FileOutputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/**
 * A printer for tests, found by java.awt.print.PrinterJob through
 * META-INF/services when the system property fxc.test.print.file names a
 * file: it renders the first page of what is printed into that file as a
 * PNG image (72 dots an inch).
 */
public class FilePrintServiceLookup extends PrintServiceLookup {
	/**
	 * Read once when the class loads; null means no service is offered.
	 */
	private static final String FILE = System.getProperty("fxc.test.print.file");
	private static PrintService service;

	/**
	 * Creates the one service on the first call, under the class lock so concurrent lookups share
	 * one instance; stays null while FILE is unset.
	 */
	private static synchronized PrintService service() {
		if (service == null && FILE != null) {
			service = new FilePrintService();
		}
		return service;
	}

	/**
	 * Ignores the flavor and attributes and returns the same list as getPrintServices().
	 */
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return getPrintServices();
	}

	public PrintService[] getPrintServices() {
		// Zero or one entry, and an empty array rather than null when no file is set.
		return (service() == null ? new PrintService[0] : new PrintService[] {service()});
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	/**
	 * null when no file is set.
	 */
	public PrintService getDefaultPrintService() {
		PrintService[] services = getPrintServices();
		return (services.length == 0 ? null : services[0]);
	}

	static class FilePrintService implements PrintService {
		private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};

		public String getName() { return "File"; }
		/**
		 * Returns a copy so callers cannot change the shared array.
		 */
		public DocFlavor[] getSupportedDocFlavors() { return FLAVORS.clone(); }

		/**
		 * True for exactly the two flavors in FLAVORS.
		 */
		public boolean isDocFlavorSupported(DocFlavor flavor) {
			return FLAVORS[0].equals(flavor) || FLAVORS[1].equals(flavor);
		}

		public DocPrintJob createPrintJob() {
			return new DocPrintJob() {
				public PrintService getPrintService() { return FilePrintService.this; }
				public PrintJobAttributeSet getAttributes() { return null; }
				// Listeners are accepted and ignored, so no job events are ever sent.
				public void addPrintJobListener(PrintJobListener listener) {}
				public void removePrintJobListener(PrintJobListener listener) {}
				public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {}
				public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {}

				public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
					try {
						// A Pageable supplies its own format and painter for page 0; a plain
						// Printable is drawn on a default PageFormat. Only page 0 is rendered.
						Object data = doc.getPrintData();
						PageFormat format = (data instanceof Pageable ? ((Pageable)data).getPageFormat(0) : new PageFormat());
						Printable printable = (data instanceof Pageable ? ((Pageable)data).getPrintable(0) : (Printable)data);
						// Points map one to one onto pixels, so a page 612 by 792 points becomes a
						// 612 by 792 image.
						BufferedImage image = new BufferedImage((int)format.getWidth(), (int)format.getHeight(), BufferedImage.TYPE_INT_RGB);
						Graphics2D g = image.createGraphics();
						// White fill first, so anything the printable leaves unpainted comes out
						// white rather than black.
						g.setColor(Color.white);
						g.fillRect(0, 0, image.getWidth(), image.getHeight());
						printable.print(g, format, 0);
						g.dispose();
						// Each job overwrites the file.
						OutputStream out = new FileOutputStream(FILE);
						ImageIO.write(image, "png", out);
						out.close();
					} catch (Exception e) {
						// Any failure, such as a class cast or an I/O error, is passed on as
						// PrintException.
						throw new PrintException(e);
					}
				}
			};
		}

		public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {}
		public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {}
		/**
		 * An empty set rather than null.
		 */
		public PrintServiceAttributeSet getAttributes() { return new HashPrintServiceAttributeSet(); }
		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) { return null; }
		public Class<?>[] getSupportedAttributeCategories() { return new Class<?>[0]; }
		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) { return false; }
		public Object getDefaultAttributeValue(Class<? extends Attribute> category) { return null; }
		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) { return null; }
		public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) { return false; }
		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) { return null; }
		public ServiceUIFactory getServiceUIFactory() { return null; }
	}
}

package fsl.util;

import java.awt.Graphics;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;

/**
 * Maintains stroke-font symbol data read from font files and draws symbols
 * from that data onto a Graphics object.
 */
public class SymbolStructure
{
    private static final String FILES[] =
	{ "afosascii.bin", "afosfonts.bin", "font2syms.bin", "largefont.bin",
          "standard.bin"};

    private static SymbolStructure symbolStructure;

    private byte header[][], fontData[][];
    private int numchar[], minchar[];
    public int cheight[], cwidth[];

    /**
     * Get a reference to the one and only SymbolStructure object.
     */
    public static synchronized SymbolStructure getSymbolStructure()
    {
	if (symbolStructure == null)
	    symbolStructure = new SymbolStructure(FILES);

	return symbolStructure;
    }

    /**
     * Create the maintainer of symbols and read files of symbol data.
     * @param fontList list of font file names to read
     */
    private SymbolStructure(String[] fontList)
    {
	int numf = fontList.length;

	numchar = new int[numf];
	minchar = new int[numf];
	cheight = new int[numf]; 
	cwidth = new int[numf];

	header = new byte[numf][512];
	fontData = new byte[numf][];

	File file;

	FileInputStream ins;
	int j, mt, numB;

	for (int i = 0; i < numf; i++) {

	    file = new File(
	      System.getProperty("fxc.home", "../..") + "/fsl/data/fonts/" +
	      fontList[i]);

	    numB = (int)file.length();

	    try {

		fontData[i] = new byte[numB-512];
		ins = new FileInputStream(file);
		ins.read(header[i], 0, 512);
		ins.read(fontData[i], 0, numB-512);
		ins.close();

		j = (int)header[i][20];

		if (j < 0)
		    j += 256;

		mt = (int)header[i][16];

		if (mt < 0)
		    mt += 256;

		numchar[i] = j - mt;
		minchar[i] = mt;
		cheight[i] = (int)header[i][4] - (int)header[i][0] + 1;
		cwidth[i] = (int)header[i][8] - (int)header[i][12] + 1;

		cheight[i] = (cheight[i] * 2) / 3;
		cwidth [i] = (cwidth [i] * 2) / 3;
	    }
	    // a font file that can't be read is skipped
	    catch (Exception ignored) {
	    }
	}
    }

    /**
     * Draw a symbol from its symbol data.
     * @param g Graphics object on which to draw
     * @param font font index at which to find symbol
     * @param text text array from which to use symbol characters
     * @param start starting index of characters to draw in array
     * @param size number characters to draw
     * @param scale factor by which to multiply width and height of symbol
     * @param point point at which to start drawing first character
     */
    public void drawSymbol (Graphics g, int font, byte[] text, int start,
      int size, double scale, Point point)
    {
	int itext, ch, row, col, bump;

	for (itext = start; itext < start+size; itext++) {

	    ch = (int)text[itext] - minchar[font];

	    if (ch < 0)
		ch=256+ch;

	    ch %= numchar[font];
	    row = ch / 16;
	    col = ch - (row * 16);
	    bump = (int)(scale + 0.5);

	    if (bump < 1)
		bump = 1;

	    for (int ipt = 0; ipt < 256; ipt+=4) {

		int pX[] = new int[2],
		    pY[] = new int[2];

		pX[0] = point.x + (int)(fontData[font][(4096*row)+(256*col)+ipt] *
		  scale * 2.0/3.0 + 0.5);
		pY[0] = point.y + (int)(fontData[font][(4096*row)+(256*col)+ipt+1] *
		  scale * 2.0/3.0 + 0.5);
		pX[1] = point.x + (int)(fontData[font][(4096*row)+(256*col)+ipt+2] *
		  scale * 2.0/3.0 + 0.5);
		pY[1] = point.y + (int)(fontData[font][(4096*row)+(256*col)+ipt+3] *
		  scale * 2.0/3.0 + 0.5);

		if ( (pX[0] != pX[1]) || (pY[1] != pY[0]) )
		    g.drawLine(pX[0], pY[0], pX[1], pY[1]);
	    }

	    point.x += (int)(cwidth[font] * scale * 2.0/3.0 + 0.5) + bump;
	}
    }
}

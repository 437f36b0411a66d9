import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

/*
 *	gridDepictKeys file conversion utility
 *
 *	java GridKeyConversion <locationID> <key_range_start_key-end_key>
 *
 *	where <key_range_start_key-end_key> is, for example
 *	"HAILPROB_2-SPECT_RATEW_2_1_DC" (key-key); the start key must be
 *	10 characters long. Output goes to <locationID>depictKeys.txt.
 */

public class GridKeyConversion {

    static File file = new File("/awips/fxa/data/localizationDataSets/FSL/gridDepictKeys.txt");

	public GridKeyConversion(String IDr, String Rng) {

		int len, needOpen, start, write_flag;
		len = 0;
		needOpen = 1;
		start = 0;
		write_flag = 0;
		String WFO, line = new String(), data, cc;
		String Key = new String();
		cc = new String();
		byte[] bl = new byte[600];
		FileWriter wrote = null;
		File ff;

		int numBytes = (int) file.length(); // how big is this file?
		int numLines,lineCount,linesWritten,sc,sc1,pk;
		numLines = lineCount = linesWritten = sc = sc1 = pk = 0;

		WFO = IDr;							// station ID (WFO)
		ff = new File(WFO.concat("depictKeys.txt"));

		String st = "|".concat(WFO).concat(" ");	// WFO has to be appended with blank
        int rLen = Rng.indexOf("-");		// get the range string from user

		if (rLen != 10) {
			System.err.println("Range string is not valid : no hyphen or key");
			return;
		}

		String startKey = Rng.substring(0,10);	// key start in file
		String endKey = Rng.substring(11);		// key end (inclusive)

		byte[] b = new byte[numBytes + 1];		// create a buffer to hold the file
		try {
			FileInputStream ins = new FileInputStream(file);
			ins.read(b, 0, numBytes);			// read as bytes
		} catch (Exception es) {
			System.err.println("File Exception: " + es.toString());
		}

		for (int i = 0; i <= numBytes; i++) {	// byte by byte, parse into lines
			if (b[i] != 10) {					// if not eoln, continue building line
				bl[len] = b[i];
				len++;
			} else {
			    try {
					line = new String(bl, 0, len);
					len = 0;
					for (int j = 0; j < len; j++)
						bl[j] = 32;	   // blank
					len = 0;
				} catch (Exception es) {
					System.err.println("Source file error: " + es.toString());
				}
				write_flag = 0;
				int pipe = line.indexOf("|");
				if (pipe > 0) {				// look for pipe
					data = line.substring(pipe - 1,pipe);
					if (data.equals(" ")) {	// set pipe to proper position
						pipe = pipe - 1;
					}
					Key = line.substring(0,pipe);	// Key : "LAPPSLYR1-TOZONEE"
					pk = line.indexOf(st);
					sc = pk+st.length() - 1;
					sc1 = line.indexOf(" ",sc + 1 );
					pk = line.indexOf("(", pk);

					// need to check for "_" starting the level, if present do nothing
					if (line.startsWith("_", sc + 1)) {
						write_flag = -1;
					}
				}
				if (line.indexOf(st) > 0) {						// so, some line for data

					numLines++;

					try {
						cc = line.substring(sc + 1,sc1);
					} catch (Exception es) {
						cc = " ";
					}

					if (pk < 0) {
						write_flag = -1;
					}

					if (cc.indexOf("MB") > 0) {
						// filter out MB levels other than 500MB
						write_flag = -1;
					}
					if (cc.equals("500MB")) {
						write_flag = 500;
					}
					if (cc.indexOf("MB-")>0) {
						write_flag = 500;
					}

					if (cc.indexOf("AllLON")> 0) {		// all remove LON, LAT, *, spatial-MB, spatial-K, Img, Filter
						write_flag = -1;
					}
					if (cc.indexOf("AllLAT")> 0) {
						write_flag = -1;
					}
					if (cc.indexOf("*")> 0) {
						write_flag = -1;
					}
					if (cc.indexOf("spatial-MB")> 0) {
						write_flag = -1;
					}
					if (cc.indexOf("spatial-K")> 0) {
						write_flag = -1;
					}
					if (line.indexOf(" Img")> 0) {
						write_flag = -1;
					}
					if (line.indexOf("Filter")> 0) {
						write_flag = -1;
					}

					// change point-A to pointA
					int pa = line.indexOf("point-A");
					if (pa > 0) {
						line = line.substring(0,pa).concat("pointA").concat(line.substring(pa + 7));
						pk -= 1;
					}

					String pa2 = "?";
					if(line.indexOf("point_")>0 ) {
						pa2 = "H";
					} else if (line.indexOf("|sounding") > 0) {
						pa2 = "T";
					} else if (line.indexOf("TSer")> 0) {
						pa2 = "S";
					} else if (line.indexOf("baseline_") > 0) {
						pa2 = "X";
					} else {
						pa2 = "P";
					}

					// start writing once the start key is reached
					if (start == 0 && Key.equals(startKey)) {
						start = 1;
					}

					if (start != 0 && write_flag > -1) {
						// output line: Key, type letter and quoted description
						String wrt = (Key + "   " + pa2 + "     \"").concat(line.substring(sc+1, pk));
						wrt = wrt.replace('|',' ');
						wrt = wrt.trim();
						wrt = wrt.concat("\"");
						try {
							if (needOpen != 0) {
								wrote = new FileWriter(ff);		// need to open the file
							}
							wrote.write(wrt, 0, wrt.length());
							wrote.write(10);
							needOpen = 0;
						} catch (Exception ew) {
							System.err.println(ew);
						}
						linesWritten++;
					}

					// stop writing after the end key (inclusive)
					if (start != 0 && Key.equals(endKey)) {
						start = 0;
					}
				}

				lineCount++;
				if (lineCount % 1000 == 0) {
					System.out.println(lineCount);
				}
			}
		}

		// Exit and print information
		int ratio = numLines > 0 ? linesWritten * 100/numLines : 0;
		System.out.println("Total number of lines written is: " + linesWritten + " (" + ratio + "%)");
		System.out.println("start line number : " + startKey);
		System.out.println("end   line number : " + endKey);
		System.out.println("Total number of lines read is: " + numLines);
		try {
			wrote.close();
		} catch (Exception ew) {
			System.out.println(ew);
		}
	}

	public static void main( String[] args ) {
		new GridKeyConversion(args[0], args[1]);
	}
}

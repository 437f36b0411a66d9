/*
 * Prints up to ten lines of a file to standard error, starting at a given line number. The line
 * terminator byte is chosen by platform type, '\n' for HP and '\r' for PC. The whole file is read
 * into one buffer and walked byte by byte into a 250-byte line buffer that is refilled with blanks
 * after each terminator.
 */
import java.io.File;
import java.io.FileInputStream;

/*
 *   Quick program to print out lines of code from file.
 *       HP  uses newline for a line-feed/carriage-return
 *       PC  uses CR 'blank' CR 
 *
 */


class CountLines {


   public CountLines(File f, int lineSpecified, String type) {
      final int STRING =   0;
      final int FILE = 250;
      final int LINE = 0;;		int j = 0;  int k = 0;

      String comment = null;
      byte[] data = null;
      int len = (int)f.length();
      int m=0;
      int CR = 0;
      int lineCount = 0;
      String sd = null;
      // This buffer is one byte longer than the file, and the extra byte stays zero, so the last
      // loop pass at m == len reads it without counting a line.
      byte[] extraData = new byte[len+1];


      data = new byte[FILE];
      for (j=0; j<FILE; ++j) data[j] = (byte)' ';

      if(type.equals("HP"))       CR= (int)'\n';
      else if  (type.equals("PC")) CR= (int)'\r';
      else        {
                    System.err.println("Please specify HP or PC");
                    // Any other type prints a prompt and exits with status 0.
                    System.exit(0);}

      System.err.println("Reading file: "+f);

      try {
          FileInputStream fs = new FileInputStream(f);

          fs.read(extraData, LINE, len);
         }
      catch (Exception e) { System.err.println("File exception: "+e.toString()); }

      for (m=0; m<=len; ++m) {
         if (extraData[m] != CR) { 

            // Bytes past 250 in a long line are dropped, though k keeps counting.
            if (k < FILE) data[k] = extraData[m]; 
            k=k+1; 
         }
         else { 
            lineCount += 1;
            if (lineCount >= lineSpecified && lineCount < lineSpecified+10) {
               try { sd = new String(data, LINE+1, STRING+60); }
               catch (Exception e)  { System.err.println("String error: "+e); }
               System.err.println(sd);
            }
            for (j=0; j<FILE; ++j) data[j] = (byte)' ';
            k=0; 
         }
      }
   }


   public static void main(String[] args) throws NumberFormatException {

      int f = 0;
       File file = null;
      String type = null;

      if (args.length == 0) {
         System.err.println("Specify: filename, desired line, HP or PC");
         }

      else {
         file  = new File(args[0]);
         f = Integer.parseInt(args[1]);
         type = args[2];
         CountLines cl = new CountLines(file, f, type);
      }
   }
}

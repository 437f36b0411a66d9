/*
 * Walks a fixed list of source subdirectories under a root given on the command line. Each file
 * whose name contains ".java" has every line classified as code, comment or blank by its first
 * non-blank character. Per-file counts are printed as a tab-separated row, added to running totals
 * and then reset. A totals row with the file count ends the report.
 */
import java.io.File;
import java.io.FileInputStream;

/*
 *   Quick program to count lines (any type) of code by traversing
 *   several directories.
 *
 */


class CountCode {
   /**
    * Paths are relative to the root, and each ends in a slash so a file name can be appended
    * directly.
    */
   String[] dirs = { 
         "ucar/multiarray/",
         "ucar/netcdf/",
         "fsl/broadcast/","fsl/chat/","fsl/dispatch/","fsl/gui/","fsl/main/",
         "fsl/support/","fsl/util/",
         "fsl/bundle/","fsl/depict/","fsl/fac/",
         "fsl/tools/baseline/","fsl/tools/glyph/","fsl/tools/point/",
         "fsl/tools/scribble/","fsl/tools/slide/"
                   };

   public CountCode(String fxaRoot) {
      final int SIZE = 0;
      final int FILE = 250;
      final int LINE = 0;;       int cnt = 0;

      final int SPACE = (int)' ';
      final int TAB   = (int)'\t';
      final int CR    = (int)'\n';
      final int STAR  = (int)'*';
      final int SLASH = (int)'/';

      int files = 0;
      int tCodeLines = 0;
      int tBlankLines = 0;
      int codeLine = 0;
      int commentLine = 0;
      int blankLine = 0;
      int tCommentLines = 0;

      String path = null;
      String[] names = new String[FILE];

      System.out.println("Code\tComm\tBlnk\tFile");
      System.out.println("---------------------------------------\n");

      String fDir = fxaRoot;
      int length  = fDir.length();
      String endd = fDir.substring(length,length);
          if(endd != "/") fDir = fDir + "/";

      String[] jfiles;

      for (int d=0; d<dirs.length; ++d) {
            jfiles   = new File(fDir+dirs[d]).list();

            for (int j=0; j<jfiles.length; ++j) {

               String ending = jfiles[j];
               int end = ending.indexOf(".java");
               // indexOf > 0 needs at least one character before ".java", so a bare ".java" is
               // skipped while "A.java.bak" is counted.
               if(end > 0) {
                  path = fDir+dirs[d]+jfiles[j];
                  File jfile = new File(path);
                  int len = (int)jfile.length();
                  // The whole file is read into one buffer sized from its length.
                  byte[] data = new byte[len];

                     ++files;
                     try {
                        FileInputStream fs = new FileInputStream(path);
                        fs.read(data);
                     } catch (Exception e) {
                         System.out.println("File exception: "+e.toString());
                     }

                     // true while only blanks have been seen on the current line
                     boolean code = true;
                     // Only the first non-blank byte of each line is examined: '/' or '*' marks a
                     // comment line, a newline marks a blank line, and anything else a code line;
                     // bytes are then skipped until the next newline sets code back to true. For
                     // example "  // x" counts as comment, a tab followed by a newline as blank,
                     // and "int a; // c" as code.
                     for (int l=0; l<len; ++l) {
                        if(code == true & (data[l] == SPACE|| data[l] == TAB))
                                         code       = true;
                        else if(code==true& (data[l] == SLASH||data[l]== STAR))
                                        {commentLine+=1;
                                           code     = false;}
                        else if(code==true&  data[l] == (byte)CR)
                                         blankLine  +=1;
                        else if(code == true)
                                        {codeLine   +=1;
                                           code     = false;}
                        else if(data[l] == (byte)CR)  

                                           code     = true;
                     }

                     System.out.println(codeLine+"\t"+commentLine+"\t"+
                                blankLine+"\t"+jfiles[j]);
                  }
                  // This runs for every directory entry; for non-Java names the per-file counters
                  // are already zero, so nothing is added.
                  tCodeLines =   tCodeLines + codeLine;
                  tBlankLines = tBlankLines + blankLine;
                  tCommentLines = tCommentLines + commentLine;

                  // Clearing here keeps each printed row per-file rather than cumulative.
                  commentLine = 0;
                  codeLine = 0;
                  blankLine = 0;
               }
      }
      System.out.println("----------------------------------");
      System.out.println( 
                          tCodeLines      + "\t" +
                          tCommentLines   + "\t" + 
                          tBlankLines     + "\t" +
                          "TOTAL FILES ("+files+")");
      System.out.println("Code\tComm\tBlnk");

   }



   public static void main(String[] args) throws NumberFormatException {

      if (args.length == 0) {
         System.out.println("Specify: FXC root directory");
      }
      else {
         CountCode ce = new CountCode(args[0]);
      }
   }
}

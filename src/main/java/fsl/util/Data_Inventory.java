package fsl.util;

import java.io.File;
import java.util.Arrays;

/**
 *  Builds an inventory of the products in the workstation to load products.
**/

public class Data_Inventory{
  String[] list = null;

  /** Lists the product file names in the given directory and sorts them */

  public Data_Inventory(File file){
     list = list;
     // File.list returns null when the path is not a readable directory. list then stays null, and
     // get_filename reports it.
     list = file.list();

     if(list != null){
       long[] longarray = new long[list.length];
 
       int n = 0;
       for( int i = 0; i < list.length; i++){
         // Names shorter than 17 characters are skipped. Characters 0 to 7 and 9 to 12 join into a
         // 12-digit number, dropping the separator at index 8. Names that do not parse are
         // skipped.
         if(list[i].length() < 17 ) continue;

         String name = list[i].substring(0,8) + list[i].substring(9,13);

         try{
           longarray[n] = (new Long( name )).longValue();
           n++;
         }catch(NumberFormatException e){
         }
       }

       // Trims to the parsed names. The rebuilt list holds only the 8-digit, underscore, 4-digit
       // stem, so two files sharing a stem both appear.
       longarray = Arrays.copyOf(longarray, n);
       list = new String[n];

       sort_files(longarray);
       
       for( int i = 0; i < list.length; i++){
         list[i] = (new Long(longarray[i])).toString();
         list[i] = list[i].substring(0,8) + "_" +  list[i].substring(8,12);
       }

     }

  }

  //--------------------------------------------------------------------
  // sort_files()
  // This function sorts the file names of the products in ascending
  // order
  //--------------------------------------------------------------------

  void sort_files( long[] a){
     // Insertion sort, ascending and in place.
     for(int p = 1; p < a.length; p++){
       int p_prime = p;

       long tmp = a[p];
       while(p_prime > 0 && a[p_prime-1] > tmp){
         a[p_prime] = a[p_prime - 1];

         p_prime--;
       }

       a[p_prime] = tmp;
     }
  }

  /** Returns the file name of the product specified by offset
  **/

  public String get_filename( int int1, int int2){
      int count = 0;

      if(list == null){
        Logger.logProblem("Data directory does not exist");
        return("Product Not Loaded");
      }

      // Counts back from the end of the sorted list. With 10 names, int1 = 0 and int2 = 3 give
      // index 7. A negative index returns "Product Not Loaded".
      int actual_value = list.length - int2 + int1;

      // if no files found
      if(list.length == 0){
        Logger.logProblem("No data files found");
        return("Product Not Loaded");
      }

      // if not enough files for requested position
      if (actual_value < 0){
        Logger.logProblem("Insufficient number of data files");
        return("Product Not Loaded");
      }

      // make sure the file name is correct
      if( (list[actual_value]).length() < 13 ){
        Logger.logProblem("Incorrect data file name for "+list[actual_value]);
        return("Product Not Loaded");
      }
  
      return( list[ list.length - int2 + int1]  );
  }


}

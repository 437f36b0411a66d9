package fsl.util;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
* This class is used to parse a String of discrete Integers and ranges of
* integers, and then to check whether an input value is a member of the set.  
**/
public class NumberSet implements Serializable, Cloneable {

   protected int[] data = null;

/**
* Constructor creating an empty set.
**/
   public NumberSet() {
   }

/**
* Constructor to parse a String containing discrete Integers and/or ranges of
* integers.  
**/
   public NumberSet(String args) throws IllegalArgumentException{
      if(args.equals("-"))
         return;

      int k = 0, n = 0;
      StringTokenizer st = new StringTokenizer(args, ",");
      String[] list = new String[st.countTokens()];

      while(st.hasMoreTokens()) {
         list[k] = st.nextToken();
         n += (list[k++].indexOf('-') == -1) ? 1 : 3;
      }

      data = new int[n];
      int ptr = 0;

      for(n = 0; n < list.length; n++) {
         k = list[n].indexOf('-');

         try {
            if(k == -1)
               data[ptr++] = Integer.parseInt(list[n]);
            else {
               data[ptr++] = Integer.parseInt(list[n].substring(0, k));
               data[ptr++] = -1;
               data[ptr++] = Integer.parseInt(list[n].substring(k+1));
                                                                                
                                                                                
               if(data[ptr-3] < 0 || data[ptr-1] < 0)
                  throw new Exception();
            }
           }catch(Exception e){
            data = null;
            throw new IllegalArgumentException();
           }
        }
     }

/**
* Determine whether the given value is a member of the set or not.
*
* @param val value to check
*
* @return whether or not the integer is a member of the set
**/
   public boolean isMember(int val){
      if(data == null)
         return false;

      for(int k = 0; k < data.length; k++) {
        if(k + 2 < data.length && data[k+1] == -1) {
               /* we are within a range */
           if(val >= data[k] && val <= data[k+2])
              return true;
           else
              k += 2;
        }else if(val == data[k]) /* check discrete value */
                 return true;
      }

      return false;
   }

}

/*
 * Compresses data files in place and expands encoded byte arrays back, choosing the scheme from an
 * integer code held by each cached instance. Callers get an instance from getPacker, then call
 * encodeData on a file or decodeData on bytes read from an encoded file; each dispatches through a
 * switch on the stored code to a private encode or decode pair. The schemes are run-length, 4x4
 * block averaging, gzip and difference coding, plus two composites that gzip the output of
 * run-length or averaging. The averaging and difference schemes expect an eight-byte header at the
 * start of the data, and the composite decoders undo the steps in reverse order.
 */
package fsl.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
* Packer allows files to be encoded and byte arrays to be decoded using a
* variety of algorithms.
**/
public class Packer {

   /**
    * Scheme codes accepted by getPacker; NONE, GIF and any other value make encodeData do nothing
    * and decodeData return its input unchanged.
    */
   public static final int NONE = 0, RUN = 1, AVE = 2, GIF = 3, GZIP = 4,
                           DIFF = 5, RUNZ = 6, AVEZ = 7;

   /**
    * Cache of one Packer per scheme code, filled lazily and shared by all callers; the only
    * per-instance state is the code itself.
    */
   private static HashMap<Integer, Packer> packers = new HashMap<Integer, Packer>();
   /**
    * Scheme code fixed at construction; it selects the branch taken in encodeData and decodeData.
    */
   private int which;

/**
* Method to return an instance of Packer.
*
* @param w the type of packer to return 
* @return the Packer
**/
   public static Packer getPacker(int w) {
      // Locking the map makes the lookup and insert one step, so two threads asking for the same
      // code get the same instance.
      synchronized(packers) {
         Packer p = packers.get(w);
         if(p == null) {
            p = new Packer(w);
            packers.put(w, p);
         }
   
         return p;
      }
   }

   private Packer(int w) {
      which = w;
   }

   /**
   * This method encodes the data using the variant data compression/coding scheme.
   * @param f the file to encode
   **/
      public void encodeData(File f){
         // Each encoder reads the whole file and overwrites it with the encoded bytes, so a file
         // should be encoded once with one scheme.
         switch(which) {
            case RUN:
               encodeRunLength(f);
               break;
            case AVE:
               encodeAverage(f);
            break;
            case GZIP:
               encodeGZIP(f);
               break;
            case DIFF:
               encodeDifference(f);
               break;
            case RUNZ:
               encodeRunZip(f);
               break;
            case AVEZ:
               encodeAveZip(f);
               break;
            default: // don't do anything
               break;
         }
   
       }
   
   /**
   * This method decodes the data using the variant data compression/coding scheme
   * associated with this compressor's method.
   * @param b is the encoded data
   * @return the decoded data
   **/
      public byte[] decodeData(byte[] b){
         // Decoders return a new array, or null where a decoder gives up after logging an error.
         switch(which) {
            case RUN:
               return decodeRunLength(b);
           case AVE:
              return decodeAverage(b);
           case GZIP:
              return decodeGZIP(b);
           case DIFF:
              return decodeDifference(b);
           case RUNZ:
              return decodeRunZip(b);
           case AVEZ:
              return decodeAveZip(b);
            default:
               return b;
         }
      }
   
   /**
   * This method encodes the data using the run-length compression scheme.
   * Note that the data can only be compressed this way once - otherwise it
   * may expand because up front bits are not reserved to distinguish between
   * compressed and uncompressed data.  
   * @param file the file to encode
   **/
      private void encodeRunLength(File file){
         // The whole file is held in memory; its length is cast to int, so the file must fit in
         // one array.
         byte[] buf = new byte[(int)file.length()];
         FileInputStream fin = null;
         BufferedOutputStream fout = null; 
   
         try {
            fin = new FileInputStream(file);
            fin.read(buf, 0, buf.length);
            fin.close();
         }catch(Exception e){
            Logger.logBug("Error while reading in file to be compressed.", e);
            return;
         }
   
         try {
            // The same file is reopened for output, which truncates it; that is why the content is
            // read fully and the input closed before this point.
            fout = new BufferedOutputStream(new FileOutputStream(file), 100000);
                                                                                
            // Output is a sequence of (count, value) byte pairs, with count read back as unsigned.
            // Example: bytes A A A B become 3 A 1 B.
            int cnt = 1;
            byte loc = buf[0];
                                                                                
            // The loop compares each byte with the next; loc holds the byte of the current run and
            // cnt its length so far.
            for(int k = 0; k < buf.length-1; k++) {
               if(buf[k+1] == loc){ // seeking a run
                  cnt++;
               }else{
                  // write(int) keeps only the low eight bits, so a count of 255 is stored as the
                  // byte 0xFF and decoded back to 255.
                  fout.write(cnt);
                  fout.write(loc);
                  loc = buf[k+1];
                  cnt = 1;
               }
   
               // A run is flushed when it reaches 255, the largest count one byte holds, and also
               // on the last step so the final run is written. Tracing A A A B: at k=2 the B ends
               // the A run (3 A is written), then k equals length-2 so 1 B is flushed.
               if(cnt == 255 || k == buf.length-2) {
                  fout.write(cnt);
                  fout.write(loc);
                  // Resetting to zero lets the next matching byte start a fresh run at count 1.
                  cnt = 0;
               }
                                                                                
            }
   
            fout.flush();
            fout.close();
         }catch(Exception e) {
            Logger.logBug("Error while writing out compressed file.", e);
         }
      }
   
      /**
      * This method decodes the run-length encoded byte array.
      * @param b is the input data
      * @return the decoded data
      **/
         private byte[] decodeRunLength(byte[] b){
            // Output is collected in up to 200 chunks of 200000 bytes each, so at most 40,000,000
            // decoded bytes fit; idx is the chunk in use and ptr the fill position inside it.
            byte[][] data = new byte[200][];
            int idx = 0;
            data[0] = new byte[200000];
            int ptr = 0;		// index into the buffer to store unpacked data
            Logger.logVerbose("Decoding "+b.length+" bytes.");
            // Input is read as (count, value) pairs; an odd final byte without a partner is
            // ignored.
            for(int k = 0; k < b.length - 1; k += 2) {
                                                                                
               int cnt;
               // Bytes are signed in Java, so a negative count is shifted by 256 to recover 128 to
               // 255.
               if(b[k] < 0)
                  cnt = b[k] + 256;
               else
                  cnt = b[k]; // #copies of next char
                                                                                
               // When the run would pass the end of the current chunk, it is split: the chunk is
               // filled to 200000 and the excess goes into a new chunk.
               if(cnt + ptr > 200000) {   // overflow condition
                                                                                
                  int excess = (cnt + ptr) - 200000;
                  // Example: ptr 199990 and count 30 give excess 20; ten copies finish this chunk
                  // and twenty start the next.
                  while(ptr < 200000)
                     data[idx][ptr++] = b[k+1];
                     // With every chunk slot used the decode stops, logs the problem and returns
                     // null.
                     if(idx == data.length - 1) {
                        Logger.logBug("Ran out of buffer space.", new Exception());
                        return null;
                     }
                     ptr = 0;
                     // A new chunk is allocated only when bytes remain to be written, either from
                     // this run or from later pairs.
                     if(excess > 0 || k < b.length - 2){
   			            Logger.logVerbose("Creating buffer #" + (idx+2));
                        idx++;
                        data[idx] = new byte[200000];
                                                                                
                     }
                     // The excess part of the split run is copied into the start of the fresh
                     // chunk.
                     while(ptr < excess)
                        data[idx][ptr++] = b[k+1];
                                                                                
                  }else{ //normal processing
                     // The normal path copies count copies of the value straight into the current
                     // chunk.
                     int ub = ptr+cnt;
                     while(ptr < ub)
                        data[idx][ptr++] = b[k+1];
                     }
                                                                                
            }
                                                                                
                                                                                
         byte[] data2;
         if(idx > 0) { //must concatenate all sub-buffers
            // Full chunks number idx and the last one holds ptr bytes, giving the total length.
            // Example: idx 2 and ptr 500 give 400500 bytes.
            int len = 200000 * idx + ptr;
            Logger.logVerbose("Total number of buffers is "+(idx+1)+" plus "+"an extra "+ptr+" bytes, for a total of "+len+" bytes.");
            data2 = new byte[len];
            int k = 0;
            // Full chunks are copied at multiples of 200000; when the loop ends k equals idx, so
            // the next copy takes the partly filled last chunk.
            for(; k < idx; k++)
               System.arraycopy(data[k], 0, data2, k*200000, 200000);
               if(ptr > 0)
                  System.arraycopy(data[k], 0, data2, k*200000, ptr);
               data = null; // hint to garbage collector
               System.gc();
            }else{ // only one sub-buffer
               // With a single chunk the result is trimmed to the ptr bytes actually written.
               data2 = new byte[ptr];
               System.arraycopy(data[0], 0, data2, 0, ptr);
               }
                                                                                
                                                                                
       return data2;
       }
   
   
      /**
      * This method encodes the data using an averaging data compression/coding scheme
      * which takes the average of 4x4 blocks.
      * @param file the file to encode
      **/
         private void encodeAverage(File file){
            // k is the header size; ptr starts just after it, so encoded block averages follow the
            // copied eight-byte header.
            int k = 8, ptr = k, ret = 0, len = 0;
            len = (int)file.length();
            byte[] buf = new byte[len];
            FileInputStream fin = null;
   
            Logger.logVerbose("Reading data file \""+file+"\", "+len+"bytes total.");
            try {
               fin = new FileInputStream(file);
               fin.read(buf, 0, len); // read in header and all levels
            }catch(Exception e) {
               Logger.logBug("Error.", e);
            }
   
            int b0 = buf[0], b1 = buf[1], b2 = buf[2], b3 = buf[3],
                b4 = buf[4], b5 = buf[5], b6 = buf[6], b7 = buf[7];
   
               if(b0 < 0) b0+= 256; if(b1 < 0) b1 += 256; if(b2 < 0) b2 += 256;
               if(b3 < 0) b3 += 256; if(b4 < 0) b4 += 256; if(b5 < 0) b5 += 256;
               if(b6 < 0) b6 += 256; if(b7 < 0) b7 += 256;
   
               // Width and height are read as unsigned 32-bit big-endian values from header bytes
               // 0-3 and 4-7. Example: bytes 0 0 1 0 give 256.
               int wide = b3+b2*256+b1*65536+b0*16777216;
               int higt = b7+b6*256+b5*65536+b4*16777216;
               Logger.logVerbose("Wide="+wide+" Heigh="+higt);
   
               // The output array is sized for the full grid plus slack, though only the header
               // and one byte per block are written back.
               byte[] data = new byte[wide*higt + 10];
               // The header is copied unchanged so the decoder can read the same width and height.
               for(int i = 0; i < k; i++)
                  data[i] = buf[i];
   
                  int i = 0, j = 0;
                  int wide2 = 2*wide, wide3 = 3*wide;
                                                                                
                  // Rows are taken in groups of four; rows left over when the height is not a
                  // multiple of four are not encoded.
                  for(i = 0; i <= higt-4; i+=4) {
                     int middle = i*wide+k;
                     for(int m = middle; m < middle + wide; m += 4) {
                                                                                
                        int tot = 0;
   
                        // Sums the 16 samples of a 4x4 block as unsigned values, each negative
                        // byte adjusted by 256, using offsets of one, two and three rows of width
                        // wide.
                        for(j = 0; j < 4; j++) {
                           tot += buf[m+j];
                           if(buf[m+j] < 0) tot+= 256;
                           tot += buf[m+j+wide];
                           if(buf[m+j+wide] < 0) tot+= 256;
                           tot += buf[m+j+wide2];
                           if(buf[m+j+wide2] < 0) tot+= 256;
                           tot += buf[m+j+wide3];
                           if(buf[m+j+wide3] < 0) tot+= 256;
                        }
   
                        // Integer division floors the mean. Example: a block of eight 10s and
                        // eight 13s sums to 184, giving 11.
                        int ave = tot / 16;
   
                        // Values above 127 are moved into the signed byte range so the cast keeps
                        // the same eight bits.
                        if(ave > 127) ave -= 256;
                        data[ptr] = (byte)ave;
                        ptr++;
                  }
               }
   
               try {
                  fin.close();
                  FileOutputStream fout = new FileOutputStream(file);
                  // Only the header and the ptr bytes of averages are written, which replaces the
                  // file with the smaller encoded form.
                  fout.write(data, 0, ptr);
                  Logger.logVerbose("Wrote "+ptr+" bytes.");
                  fout.close();
               }catch(Exception e){
                  Logger.logBug("Error.", e);
               }
                data = null;
                System.gc();
             }
   
         /**
         * This method decodes the averaging encoded byte array.
         * @param buf is the input data
         * @return the decoded data
         **/
            private byte[] decodeAverage(byte[] buf) {
               // ptr begins at the first average byte after the eight-byte header, matching the
               // layout written by encodeAverage.
               int k = 8, ptr = k, ret = 0;
   
               int b0 = buf[0], b1 = buf[1], b2 = buf[2], b3 = buf[3],
                   b4 = buf[4], b5 = buf[5], b6 = buf[6], b7 = buf[7];
   
                  if(b0 < 0) b0+= 256; if(b1 < 0) b1 += 256; if(b2 < 0) b2 += 256;
                  if(b3 < 0) b3 += 256; if(b4 < 0) b4 += 256; if(b5 < 0) b5 += 256;
                  if(b6 < 0) b6 += 256; if(b7 < 0) b7 += 256;
   
                  int wide = b3+b2*256+b1*65536+b0*16777216;
                  int higt = b7+b6*256+b5*65536+b4*16777216;
                  Logger.logVerbose("Wide="+wide+" Heigh="+higt);
   
                  byte[] data = new byte[wide*higt+10];
                  for(int i = 0; i < k; i++)
                     data[i] = buf[i];
   
                     int i = 0, j = 0, m = 0;
                     int wide2 = 2*wide, wide3 = 3*wide;
                                                                                
                     // Walks the same 4x4 block grid as the encoder, so averages are consumed in
                     // the order they were written.
                     for(i = 0; i <= higt-4; i+=4) {
                        int middle = i*wide+k;
                        for(m = middle; m < middle + wide; m += 4) {
                           // Each average is copied into all 16 positions of its block, rebuilding
                           // a grid of width wide and height higt after the header.
                           data[m] = buf[ptr];
                           data[m+1] = buf[ptr];
                           data[m+2] = buf[ptr];
                           data[m+3] = buf[ptr];
                           data[m+wide] = buf[ptr];
                           data[m+1+wide] = buf[ptr];
                           data[m+2+wide] = buf[ptr];
                           data[m+3+wide] = buf[ptr];
                           data[m+wide2] = buf[ptr];
                           data[m+1+wide2] = buf[ptr];
                           data[m+2+wide2] = buf[ptr];
                           data[m+3+wide2] = buf[ptr];
                           data[m+wide3] = buf[ptr];
                           data[m+1+wide3] = buf[ptr];
                           data[m+2+wide3] = buf[ptr];
                           data[m+3+wide3] = buf[ptr];
                     ptr++;
                  }
               }
               // The blocky result is softened before being returned, which also replaces the
               // block edges with mixed values.
               return smoothAverage(data, wide, higt);
            }
   
   
            /**
            * Smooths the decoded data by averaging each value with its four neighbours.
            **/
            private byte[] smoothAverage(byte[] buf, int wide, int higt) {
               int k = 8, ret = 0;
               int len2 = buf.length;
                                                                                
               int centerWeight = 1;
               int combo = centerWeight + 4;
               byte[] data2 = new byte[len2];
                                                                                
                                                                                
               // The header, the first image row and one more byte are copied unchanged because
               // their upward neighbour lies outside the grid.
               for(int i = 0; i < k+wide+1; i++)
                  data2[i] = buf[i];
               // The final wide bytes are copied unchanged because their downward neighbour would
               // run past the array.
               for(int i = len2-wide; i < len2; i++)
                  data2[i] = buf[i];
                                                                                
               // Left and right neighbours are the adjacent bytes, so at a row edge the neighbour
               // comes from the next or previous row.
               for(int i = k+wide+1; i < len2-wide-1; i++) {
                  int val = buf[i];
                  if(val < 0)
                  val += 256;
                  int val2 = buf[i-1];
                  if(val2 < 0)
                  val2 += 256;
                  int val3 = buf[i+1];
                  if(val3 < 0)
                  val3 += 256;
                  int val4 = buf[i-wide];
                  if(val4 < 0)
                  val4 += 256;
                  int val5 = buf[i+wide];
                  if(val5 < 0)
                  val5 += 256;
   
                  // Each interior value becomes the floor of the equal-weight mean of itself and
                  // its four neighbours. Example: centre 10 with neighbours 20, 20, 30 and 30
                  // gives 110/5 = 22.
                  data2[i] = (byte)((val*centerWeight+val2+val3+val4+val5)
                  /combo);
               }
               System.gc();
               return data2;
            }
   
   
         /**
         * This method encodes the data using gzip.
         * @param file the file to encode
         **/
            private void encodeGZIP(File file){
   
              try {
                 byte[] b = new byte[(int)file.length()];
                 FileInputStream fin = new FileInputStream(file);
                 fin.read(b, 0, b.length);
                 fin.close();
                                                                                
                 FileOutputStream fout = new FileOutputStream(file);
                 // The gzip stream wraps the file output stream, and closing it also closes the
                 // file after writing the gzip trailer.
                 GZIPOutputStream gzip = new GZIPOutputStream(fout);
                                                                                
                 gzip.write(b, 0, b.length);
                 gzip.flush();
                 gzip.close();
                }catch(IOException e){
                 Logger.logBug("Error.", e);
              }
          }
   
            /**
            * This method decodes the gzip encoded byte array.
            * @param b the input data
            * @return the decoded data
            **/
               private byte[] decodeGZIP(byte[] b){
                  byte[] ret = null;
                                                                                
                  try {
                     ByteArrayInputStream fin = new ByteArrayInputStream(b);
                     GZIPInputStream gzip = new GZIPInputStream(fin);
                                                                                
                     ArrayList alloc = new ArrayList();
                     ArrayList lens = new ArrayList();
                                                                                
                     int len = 0, actual = 0;
                     // Data is read in 4096-byte pieces until the stream reports nothing left or a
                     // read returns no bytes; each piece and its real length are kept.
                     while(gzip.available() != 0) {
                        byte[] b2 = new byte[4096];
                        actual = gzip.read(b2, 0, 4096);
                        if(actual < 1) break;
                        alloc.add(b2);
                        lens.add(actual);
                        len += actual;
                     }
                                                                                
                     gzip.close();
                                                                                
                     // The pieces are concatenated in read order into one array of the summed
                     // length.
                     ret = new byte[len];
                     int offset = 0;
                     while(alloc.size() > 0) {
                        actual = (Integer)lens.get(0);
                        byte[] b3 = (byte[])alloc.get(0);
                        len -= actual;
                        alloc.remove(0);
                        lens.remove(0);
                        System.arraycopy(b3, 0, ret, offset, actual);
                        b3 = null;
                        offset += actual;
                     }
                     System.gc();
                                                                                
                  }catch(IOException e){
                     Logger.logBug("Error.", e);
                  }
                  return ret;
            }
   
            /**
            * This method encodes the data using difference coding.
            * @param file the file to encode
            **/
               private void encodeDifference(File file){
                  int k = 0, len = 0;
                  len = (int)file.length();
                  byte[] buf = new byte[len];
   
                  Logger.logVerbose("Reading data file \""+file+"\", "+len+"bytes total.");
                  try {
                     FileInputStream fin = new FileInputStream(file);
                     fin.read(buf, 0, len); // read in header and all levels
                     fin.close();
                  }catch(Exception e){}
                                                                                
                  // Byte 8 is the first reference value; bytes 0-7 are left as they are, and
                  // coding starts at byte 9.
                  int n1 = buf[8], ret = 0, val = 0;
                  if(n1 < 0) n1 += 256;
                  for(k = 9; k < len; k++) {
                     val = buf[k];
                     if(val < 0) val += 256;
                     // Values are rounded down to even, so the low bit of the stored difference is
                     // free to mark the sign.
                     if(val % 2 > 0) val--;
   
                     // The difference is taken from the previous rounded value. Example: previous
                     // 100 and value 97 rounded to 96 give -4.
                     int diff = val - n1;
                     // Differences below -127 are wrapped by 256 so they are stored as positive
                     // steps.
                     if(diff < -127) diff += 256;
                     // Negative differences are stored as their magnitude plus one, which is odd:
                     // -4 becomes 5, while positive differences stay even.
                     if(diff < 0)
                        diff = Math.abs(diff)+1;
                                                                                
                     n1 = val;
                     buf[k] = (byte)diff;
                  }
                                                                                
                  try {
                     FileOutputStream fout = new FileOutputStream(file);
                     // The difference bytes, header included, are gzipped, which is why
                     // decodeDifference starts by gunzipping.
                     GZIPOutputStream gzip = new GZIPOutputStream(fout);
                     gzip.write(buf, 0, buf.length);
                     gzip.flush();
                     gzip.close();
                     fout.close();
                  }catch(Exception e){
                     Logger.logBug("Write error.", e);
                  }
                  buf = null;
                  System.gc();
               }
                                                                                
               /**
               * This method decodes the difference-coded byte array.
               * @param buf is the input data
               * @return the decoded data
               **/
                  private byte[] decodeDifference(byte[] buf){
   
                     // Gunzips first, undoing the last step of encodeDifference, then rebuilds
                     // values in place.
                     byte[] data = decodeGZIP(buf);
                     int len = data.length;
                                                                                
                     // Byte 8 seeds the running value that each later difference is added to.
                     int offset = data[8], ret = 0, val = 0;
                     if(offset < 0) offset += 256;
                                                                                
                     for(int k = 9; k < len; k++) { // start at 9
                        int n1 = data[k];
                        // An odd byte marks a negative step: 5 becomes 4 and then -4.
                        if(n1 % 2 > 0) {
                           n1 -= 1;
                           n1 = -n1;
                        }
                        // The running total is stored back as a byte. Example: 100 plus -4 gives
                        // 96, the rounded value the encoder saw.
                        offset += n1;
                        data[k] = (byte)offset;
                     }
                     return data;
               }
   
            /**
             * Run-length must come first; the decoder reverses the order, gunzipping before
             * run-length decoding.
             */
            private void encodeRunZip(File f) {
               encodeRunLength(f);
               encodeGZIP(f);
            }
            /**
             * Gunzip first, then expand the (count, value) pairs.
             */
            private byte[] decodeRunZip(byte[] b) {
               return decodeRunLength(decodeGZIP(b));
            }
   
            /**
             * Averaging runs first and its result is then gzipped; decodeAveZip undoes these in
             * reverse.
             */
            private void encodeAveZip(File f) {
               encodeAverage(f);
               encodeGZIP(f);
            }
            /**
             * Gunzips, then expands and smooths the block averages.
             */
            private byte[] decodeAveZip(byte[] b) {
               return decodeAverage(decodeGZIP(b));
            }
}

/*
 * Turns a minute-resolution GMT file timestamp into a start/end window in epoch seconds, and
 * converts Timestamp lists to whole seconds. extractNetCdfTime parses the stamp, shifts it to each
 * window edge, then reparses the formatted edges.
 */
package fsl.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WFSTimeUtil {
		
	private String netCdfFileTime;
    private SimpleDateFormat dateFormatter; 

    public List<Long> extractNetCdfTime(String timeStringInSeconds){
    	
    	Long timeStart,timeEnd,timeInSeconds;
    	String timeStartString, timeEndString;
    	
    	List<Long> timeList=new ArrayList<Long>(); 
    	dateFormatter= new SimpleDateFormat("yyyyMMdd_HHmm"); 
    	try {
    		// Parse the file timestamp as GMT
    		dateFormatter.getCalendar().clear();
    	    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    	    // The parsed instant is loaded into the formatter's own calendar so the add calls
    	    // below shift it in place.
    	    dateFormatter.getCalendar().setTimeInMillis(dateFormatter.parse(timeStringInSeconds).getTime());
    	    // Start is 14 minutes before the stamp; adding 59 next puts the end 45 minutes after,
    	    // so 1200 gives 1146 to 1245.
    	    dateFormatter.getCalendar().add(Calendar.MINUTE, -14);
    	    timeStartString = dateFormatter.format(dateFormatter.getCalendar().getTime());
    		    
    	     dateFormatter.getCalendar().add(Calendar.MINUTE, 59);
    	     timeEndString = dateFormatter.format(dateFormatter.getCalendar().getTime());
    	    
    	     timeStart = dateFormatter.parse(timeStartString).getTime()/1000;   
    	     timeEnd = dateFormatter.parse(timeEndString).getTime()/1000;
    	 	 timeInSeconds=new Timestamp(0).getTime();
        	 timeInSeconds = dateFormatter.parse(timeEndString).getTime();
     		 timeList.add(timeStart);
     		 timeList.add(timeEnd);

		} catch (ParseException e) {
			// A malformed stamp leaves the list empty instead of holding two values.
			Logger.logBug("Exception in WFSTimeUtil ",e);
		}
    	return timeList;
    }
    
    // Converts each timestamp to seconds, stripping off milliseconds
    public List<Long> convertTimestampToSeconds(List<Timestamp> list){
    	
    	List<Long> l_ll = new ArrayList<Long>();
    	for (Timestamp ts : list) {
    		// Integer division drops leftover milliseconds, so 1500 ms becomes 1.
    		l_ll.add(ts.getTime()/1000);
    	}
    	
    	return l_ll;
    }
  
}

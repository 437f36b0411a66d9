package fsl.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * TimeConversion utility class.
 * <p>Provides access to convert between the various times used at System, and
 *    GUI levels.
 */
public class TimeConversion {

    // Class variables:
    private int se, mt, hr, dy, mo, yr;
    private boolean isGMT;

    String[] months;
    int[] ndays;
   

    /**
     * Constructor that creates a TimeConversion object with default contents.
     */
    public TimeConversion() {

	  se = 0;

	  mt = 0;

	  hr = 0;

	  dy = 0;

	  mo = 0;

	  yr = 0;

	  isGMT = true;

	  // mo indexes both arrays from zero (0 = January), while dy counts from 1. ndays holds 28 for
	  // February, and leap days are added where it is used.
	  months = new String[]
	       {"Jan","Feb","Mar","Apr","May","Jun",
				   "Jul","Aug","Sep","Oct","Nov","Dec"};

	  ndays = new int[]
	       {31,28,31,30,31,30,31,31,30,31,30,31};
	  
	  
    }

    
   
    
    /**
     * Set the TimeConversion object to the time represented by the given Date.
     * @param date the Date to parse
     */
    public void setDate(Date date) {

	    setDate(date, 0, 0);

    }
    

    
    /**
     * Set the TimeConversion object to the time represented by the given Date,
     *    truncated to a given span.
     * <p>When "span" is not zero, the time of day is stepped forward in
     *    seconds from "spanOffset" by "span" until it is reached, and the
     *    step before that one becomes the new time of day.
     * @param date the Date to parse
     * @param spanOffset the seconds offset for truncation onto "span".
     * @param span the seconds of span to truncate onto; 0 for no truncation
     */
    public void setDate(Date date, int spanOffset, int span) {
	  
	  String str;
	  String dateString = "0000";
		  
	  // Date.toString has the fixed layout "EEE MMM dd HH:mm:ss zzz yyyy", so each field is cut by
	  // position and the year is the last four characters.
	  str = date.toString();
	  
	  // The zone name in the Date string decides whether the stored time is treated as GMT.
	  if (str.indexOf("GMT") > 0) {
		isGMT = true;
	  }
	  else {
		isGMT = false;
	  }
	  
	  try {
	    
	    // Set values from Date String.
	    
	    // Set string values from string.
	    dateString = str.substring((str.length() - dateString.length() - 1) + 1);                  
	    String month = str.substring(4, 7);
	    String day   = str.substring(8,10);
	    String hour  = str.substring(11,13);
	    String min   = str.substring(14,16);
	    String sec   = str.substring(17,19);
	    
	    //Set int values from string values
	    yr = Integer.valueOf(dateString).intValue();
	    
	    for (int i = 0; i < 12; i++) {
	      if ( month.equals(months[i]) ) {
	        mo = i;
	      }
	    }
	    
	    dy = Integer.valueOf(day).intValue();
	    hr = Integer.valueOf(hour).intValue();
	    mt = Integer.valueOf(min).intValue();
	    se = Integer.valueOf(sec).intValue();
	  
	  }
	  catch (Exception e) {
        // Fields parsed before a failure keep their new values, and the rest keep their old ones.
        Logger.logBug("Error.", e);
      }
	  
	  //Now set hours, min and secs by truncating onto the span
	  if( span != 0 ) {

		  // Steps run from spanOffset by span until they reach the time of day. Example: offset 0,
		  // span 3600, 10:30:00 (37800 s) stops at 39600, so isec is 36000, giving 10:00:00.
		  int done, isec;

		  // step forward until reaching the time of day
	    for (done=spanOffset; done < (hr*3600 + mt*60 + se); done += span) {
	    }
	    
	    // A time exactly on a step gives the step before it. With span 3600, 10:00:00 becomes
	    // 09:00:00.
	    isec = done - span;

	    // the step before lies on the previous day
	    if (isec < 0) {
	      // Example: offset 1800, span 3600, time 00:10 makes the first step 1800, so isec is
	      // -1800 and the result is 23:30 on the previous day.
	      hr = 0;
	      mt = 0;
	      se = 0;
	      backupSeconds(-isec);
	      return;
	    }
	  
	    // Compute hours, mins and secs
	    hr  = isec / 3600; 
	    mt  = (isec%3600)/60;
	    se  = (isec%3600)%60;
	  }

    }

    /**
     * Set the TimeConversion object to the time represented by the given strings.
     * @param year year
     * @param month month
     * @param day day
     * @param hour hour
     * @param minute minute
     * @param isGMT is it a GMT time
     */
    public void setDate(String year, String month, String day, String hour, 
      String minute, boolean isGMT) {
		// The month is stored as given. Elsewhere mo is read as a zero-based index into months and
		// ndays.
		yr = (new Integer(year)).intValue();
		mo = (new Integer(month)).intValue();
		dy = (new Integer(day)).intValue();
		hr = (new Integer(hour)).intValue();
		mt = (new Integer(minute)).intValue();
		se = 0;    // don't bother with this one
		this.isGMT = isGMT;
    }
    
    /**
     * Convert the time stored in this TimeConversion object from local time
	 * to GMT.
     * <p>The daylight saving offset is applied if daylight saving time is in
     *    effect now.
     * <p>If the time is already set in GMT, it will not be changed - a 
     *    message will be logged.
     * @return the GMT hour of the day
     */
    public int convertLocalToGMT() {

	  // get the time offset
	  TimeZone tz = TimeZone.getDefault();

	  // getRawOffset is in milliseconds and is positive east of GMT, so a local time ahead of GMT
	  // is moved back. The daylight check uses the current moment, not the stored time.
	  int offset = tz.getRawOffset()/1000;
	  
      if (tz.inDaylightTime(new java.util.Date())) {
         offset = offset + 3600;
      }

	  //Convert time to GMT if necessary
      if (isGMT) {
            Logger.logVerbose("GMT time is already set");
      }
      else {
            // Example: an offset of -18000 (five hours west) advances the time by 5 hours. An
            // offset of 0 advances by nothing.
            if (offset > 0) {
              backupSeconds(offset);
            }
            else {
              advanceSeconds(-offset);
            }
            isGMT = true;
      }
      return hr;

    }

    /**
     * Advance the TimeConversion object by a given number of seconds.
     * <p>Note that the method can only handle values of up to 23 hours, 0
     *    minutes, and 0 seconds; larger values are rejected.
     * @param advance the seconds by which to advance
     */
    public void advanceSeconds(int advance) {

	  int  iadvhr, iadvmt, iadvsc;

	  // make sure numbers are good
	  if (advance > 82800) {
		Logger.logBug("Hours must not exceed 23", null);
		return;
	  }

	  // compute advance
	  iadvhr = advance/3600;     // hours to advance
	  iadvmt = (advance%3600)/60;       // minutes to advance
	  iadvsc = (advance%3600)%60;
	  // Each part is under 60, so each carry below is at most one. Example: 23:50:30 plus 1230 s
	  // gives se 60, mt 71 and hr 24, which become 00:11:00 on the next day.
	  hr  = hr + iadvhr;
	  mt  = mt + iadvmt;
	  se  = se+ iadvsc;
	  if (se > 59) {
		se = se-60;
		mt = mt + 1;
	  }
	  if (mt > 59) {
		mt = mt-60;
		hr = hr + 1;
	  }

	  // check if roll over
	  if (hr > 23) {             // roll the days
		hr = hr-24;
		++dy;

		int lim = ndays[mo];
		// February gets one extra day when the year is divisible by 4.
		if(mo == 1) {  // if February 
		  int mod = yr % 4;
		  if(mod == 0) // is the year a leap year?
		    ++lim;
		}

		// A day past the month's end rolls to the 1st of the next month, and December rolls to
		// January of the next year.
		if(dy > lim) {
			  dy = 1;

		  ++mo;

		  if(mo > 11) { //make sure this is a year change
			mo = 0;
			++yr;
		  }
		}
	  }//updates date

    }

    /**
     * Move the TimeConversion object back by a given number of seconds.
     * <p>Note that the method can only handle values of up to 23 hours, 0
     *    minutes, and 0 seconds; larger values are rejected.
     * @param backup the seconds by which to back up
     */
    public void backupSeconds(int backup) {

	  int  iadvhr, iadvmt, iadvsc;

	  // make sure numbers are good
	  if (backup > 82800) {
		Logger.logBug("Hours must not exceed 23", null);
		return;
	  }

	  // compute backup
	  iadvhr = backup/3600;             // hours to back up
	  iadvmt = (backup%3600)/60;        // minutes to back up
	  iadvsc = (backup%3600)%60;        // seconds to backup
	  hr  = hr - iadvhr;
	  mt  = mt - iadvmt;
	  se  = se - iadvsc;
	  if (se < 0) {
		se = se+60;
		mt = mt-1;
	  }
	  if (mt < 0) {
		mt = mt+60;
		hr = hr-1;
	  }

	  // check if roll over
	  if (hr < 1) {             // roll the days
        hr = hr+24;
        if (hr==24) {
          hr = 0;
          ++dy;
        }
		--dy;

		if(dy < 1) {
		  --mo;

		  if(mo < 0) { //make sure this is a year change
			mo = 11;
			--yr;
		  }

			  // After stepping back a month, the day becomes that month's last day.
			  dy = ndays[mo];
			  if(mo == 1 && yr % 4 == 0) { // if February & a leap year
				++dy;    // then increment
			  }
		}
	  }//updates date

    }

    /**
     * Get the NWS CCFP string format for this time (YYYYMMDD_HHMM).
     * <p>Single digit fields are padded by prefixing with a "0".
     * @return this time in NWS CCFP format string
     */
    public String getCCFPformat() {

        // mo+1 gives the calendar month. Example: 5 March 2004 09:30 gives "20040305_0930".
        String month = Integer.toString(mo+1);
        String day   = Integer.toString(dy);
        String hour  = Integer.toString(hr);
        String min   = Integer.toString(mt);

        if (month.length() == 1) { month = "0".concat(month); }
        if (day.length() == 1)   { day = "0".concat(day);     }
        if (hour.length() == 1)  { hour = "0".concat(hour);   }
        if (min.length() == 1)   { min = "0".concat(min);     }

        return Integer.toString(yr) + month + day + "_" + hour + min;

    }

    /**
     * Get the NWS LAPS string format for this time (DD-MON-YYYY.HHMM).
     * <p>Single digit fields are padded by prefixing with a "0".
     * @return this time in NWS LAPS format string
     */
    public String getLAPSformat() {

        String month = months[mo];
        String day   = Integer.toString(dy);
        String hour  = Integer.toString(hr);
        String min   = Integer.toString(mt);
    
        // Example: "05-MAR-2004.0930".
        month = month.toUpperCase();

        if (day.length() == 1)   { day = "0".concat(day);     }
        if (hour.length() == 1)  { hour = "0".concat(hour);   }
        if (min.length() == 1)   { min = "0".concat(min);     }

        return day + "-" + month + "-" + Integer.toString(yr) + "." + hour + min;

    }

    /**
     * Get the NWS D-2-D string format for this time (YYYYMMDD_HHMM).
     * <p>Single digit fields are padded by prefixing with a "0"; this is the
     *   same as NWS CCFP format.
     * @return this time in NWS D-2-D format string
     */
    public String getD2Dformat() {

        String month = Integer.toString(mo+1);
        String day   = Integer.toString(dy);
        String hour  = Integer.toString(hr);
        String min   = Integer.toString(mt);

        if (month.length() == 1) { month = "0".concat(month); }
        if (day.length() == 1)   { day = "0".concat(day);     }
        if (hour.length() == 1)  { hour = "0".concat(hour);   }
        if (min.length() == 1)   { min = "0".concat(min);     }

        return Integer.toString(yr) + month + day + "_" + hour + min;

    }

    /**
     * Get the NWS GUI string format for this time (HH:MMZ DD-Mon-YY).
     * <p>Single digit fields are padded by prefixing with a "0".
     * @return this time in NWS GUI format string
     */
    public String getGUIformat() {

        String year  = Integer.toString(yr);
        String month = Integer.toString(mo+1);
        String day   = Integer.toString(dy);
        String hour  = Integer.toString(hr);
        String min   = Integer.toString(mt);

        if (month.length() == 1) { "0".concat(month); }
        if (day.length() == 1)   { day = "0".concat(day);     }
        if (hour.length() == 1)  { hour = "0".concat(hour);   }
        if (min.length() == 1)   { min = "0".concat(min);     }

        // year.substring(2) keeps the last two digits of a four-digit year, e.g. "09:30Z
        // 05-Mar-04".
        return hour + ":" + min + "Z " + day + "-" + months[mo] +
          "-" + year.substring(2);

    }

    /**
     * Get the ARPS DRT string format for this time (seconds since 01/01/1970).
     * @return this time string in DRT format string
     */
    public String getDRTformat() {

        long seconds;
        long secondsOnMonth;
        int rem = 0;


        // First, compute the seconds in the whole years since 1970,
        // counting leap years from 1968:

        int leap = 0;              // is it a leap year
        // Leap years are counted from 1968. A leap yr is excluded here because its own leap day is
        // added with the months below. Example: 1972 counts 0 leap years (2 x 365 days); 1973
        // counts 1 (366 + 2 x 365).
        if(((yr - 1968) % 4) == 0) {
            leap = 1;   // yes; its leap day is added with the months below
        }
        int leapYears = (yr - 1968) / 4;

        if( leap != 0 ) leapYears -= 1;

        seconds = (leapYears * 24 * 366 * 60 * 60) +
          ((yr - 1970 - leapYears) * 24 * 365 * 60 * 60);

        // Now, find the number of seconds from month beginning to this date:

        rem = 0;
        // The leap day of the current year is added only for months after February.
        if ((yr % 4) == 0) rem = 1;   // remainder 0 is leap year
        secondsOnMonth = 0;

        for (int i = 0; i < mo; i++) {     // counting months before this one
            secondsOnMonth += ndays[i] * 24 * 60 * 60;
        }

        // Add a day if past February

        if(((mo > 1) & (rem > 0))) secondsOnMonth += 24*60*60;

        // Now add days and hours and minutes on:

        secondsOnMonth += (dy-1) * 24 * 60 * 60;
        // Seconds are not included, so the result is in whole minutes.
        secondsOnMonth += (hr-0) * 60 * 60;
        secondsOnMonth += (mt-0) * 60;

        seconds += secondsOnMonth;

        // return DRT seconds string format
	
        return Long.toString(seconds);
    }
}

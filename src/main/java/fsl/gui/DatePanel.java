/*
 * A Swing panel for picking a GMT date and hour, plus a minute when the seconds flag is set, kept
 * between an earliest and a latest date. initialize lays out a GridBag grid: spacer panels fill
 * the even rows and columns, and the controls sit in the odd cells. The controls are optional
 * radio buttons or a label, then an hour line and a day/month/year line of spinners. One shared
 * ChangeListener reacts to year, month, day and hour edits. It swaps the month list and narrows
 * the day, hour and minute ranges so the spinners cannot leave the bounds. getDate reads the
 * spinners, or the clock when the real-time button is selected.
 */
package fsl.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DatePanel extends JPanel implements ParameterComponent
{
   /**
    * The array index is the 0-based Calendar month number, and these strings are the values of the
    * month spinner, so getSelectedMonth and setDate convert through this array.
    */
   private static final String[] MONTHS =
   { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

   /**
    * Returns the number of days in the given (0-based) month of the given year.
    * Any month number other than February or a 30-day month yields 31.
    */
   private int getDayCountForMonthAndYear(int monthNumber, int year)
   {
      switch (monthNumber)
      {
         case 0:
         case 2:
         case 4:
         case 6:
         case 7:
         case 9:
         case 11:
            return 31;
         case 3:
         case 5:
         case 8:
         case 10:
            return 30;
         case 1: // February
            // Gregorian leap rule: 2024 gives 29, and 1900 is divisible by 4 and by 100 but not by
            // 400, so it gives 28, while 2000 gives 29.
            return (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 29 : 28;
         default:
            return 31;
      }
   }

   /**
    * Bounds in GMT with seconds and milliseconds zeroed, and minutes zeroed too when there is no
    * minute spinner; the listener compares the spinner values against their fields.
    */
   private GregorianCalendar earliest;
   private GregorianCalendar latest;

   /**
    * Month names offered for years strictly between the earliest and latest year; when both bounds
    * share a year, this same list object is also used for earliestMonths and latestMonths.
    */
   private ArrayList<String> months;

   /**
    * Months from the earliest month through December, used while the year spinner shows the
    * earliest year.
    */
   private ArrayList<String> earliestMonths;

   /**
    * Months from January through the latest month, used while the year spinner shows the latest
    * year.
    */
   private ArrayList<String> latestMonths;

   /**
    * Created only when there are no radio buttons and a setText is given, so the width accessors
    * below do nothing otherwise.
    */
   private JLabel	 			descriptiveLabel;
   private JRadioButton 	realTime;
   private JRadioButton 	setTime;

   /**
    * Created and added only when useLed is true.
    */
   private ReadyUnreadyLED led;

   private SpinnerNumberModel 	minuteModel;
   private SpinnerNumberModel 	hourModel;
   private SpinnerNumberModel 	dayModel;
   private SpinnerListModel 	monthModel;
   private SpinnerNumberModel 	yearModel;

   /**
    * JSpinners and JLabels that are enabled only while a specified time is used.
    */
   private ArrayList<JComponent> timeComponents = new ArrayList<JComponent>();

   /**
    * Set while the listener adjusts models, because each setValue, setList, setMinimum or
    * setMaximum it calls fires the same listener again.
    */
   private boolean changeEventBeingProcessed = false;

   /**
    * The date time values are specified in GMT
    * so have no daylight saving time hanky-panky.
    * Note that this means you can be in GMT-5 and say it is 5h55.
    */
   public DatePanel(ParameterUser user, String title, boolean seconds, Date earliestDate, Date latestDate, Date defaultDate,
                    boolean currentButtonSelected)
   {
      // Radio-button variants: the user chooses between the current time and the spinners.
      initialize(user, title, null, true, seconds, earliestDate, latestDate, defaultDate, currentButtonSelected, false);
   }
   
   public DatePanel(ParameterUser user, String title, boolean seconds, Date earliestDate, Date latestDate, Date defaultDate,
        boolean currentButtonSelected, boolean useLed)
   {
     initialize(user, title, null, true, seconds, earliestDate, latestDate, defaultDate, currentButtonSelected, useLed);
   }

   public DatePanel(ParameterUser user, String title, String setText, boolean seconds, Date earliestDate, Date latestDate,
                    Date defaultDate)
   {
      // No radio buttons are shown, but setTime still starts selected because
      // currentButtonSelected is false, so getDate always reads the spinners.
      initialize(user, title, setText, false, seconds, earliestDate, latestDate, defaultDate, false, false);
   }

   public DatePanel(ParameterUser user, String title, String setText, boolean seconds, Date earliestDate, Date latestDate,
                    Date defaultDate, boolean useLed)
   {
      initialize(user, title, setText, false, seconds, earliestDate, latestDate, defaultDate, false, useLed);
   }

   /**
    * The panel keeps no users, so this call has no effect.
    */
   public void addUser(ParameterUser user)
   {
   }

   /**
    * The spinners are re-enabled only when the specified-time button is selected; while real time
    * is chosen, they stay disabled.
    */
   public void enableOrDisable(boolean enabled)
   {
      realTime.setEnabled(enabled);
      setTime.setEnabled(enabled);
      if (setTime.isSelected())
         enableTimeComponents(enabled);
   }

   public int getDescriptiveLabelWidth()
   {
      if (descriptiveLabel != null)
         return descriptiveLabel.getPreferredSize().width;
      return 0;
   }

   /**
    * Replaces only the preferred width and keeps the label's preferred height.
    */
   public void setDescriptiveLabelWidth(int width)
   {
      if (descriptiveLabel != null)
      { 
         Dimension d = descriptiveLabel.getPreferredSize();
         d.width = width;
         descriptiveLabel.setPreferredSize(d);
      }
   }

   public Date getDate()
   {
      GregorianCalendar calendar = null;

      // The radio button, not the enabled state of the spinners, decides which source is used.
      if (setTime.isSelected())
      {
         // The minute falls back to 0 without a minute spinner, and this constructor leaves
         // seconds and milliseconds at zero.
         calendar = new GregorianCalendar(((Integer)yearModel.getValue()).intValue(), getSelectedMonth(),
            (((Integer)dayModel.getValue()).intValue()), ((Integer)hourModel.getValue()).intValue(), (minuteModel == null) ? 0
            : ((Integer)minuteModel.getValue()).intValue());
         // Applied before getTime resolves the fields, so the spinner values are read as GMT
         // rather than in the default zone.
         calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      else
      {
         calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
         calendar.setTime(new Date());
         // Without a minute spinner, the current time is cut to the start of the hour to match
         // what the spinners could show; with one, seconds are kept.
         if (minuteModel == null)
         {
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
         }
      }
      return calendar.getTime();
   }
   
   /**
    * Fields are read in GMT. Each setValue fires the listener, which updates the month list after
    * the year changes and then narrows the day range to the new month before the day is set. The
    * radio selection is left unchanged.
    */
   public void setDate(Date date)
   {
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
      calendar.setTime(date);
      yearModel.setValue(calendar.get(Calendar.YEAR));
      monthModel.setValue(MONTHS[calendar.get(Calendar.MONTH)]);
      dayModel.setValue(calendar.get(Calendar.DATE));
      hourModel.setValue(calendar.get(Calendar.HOUR_OF_DAY));
      if (minuteModel != null)
      { 
        minuteModel.setValue(calendar.get(Calendar.MINUTE));
      }
   }

   public boolean isDateSelectedCurrent()
   {
      return realTime.isSelected();
   }
   
   /**
    * setSelected fires no ActionEvent, so the radio listeners do not run and the spinners are
    * enabled or disabled here directly.
    */
   public void setDateSelectedCurrent(boolean selectedCurrent)
   {
     if (selectedCurrent)
     {
        setTime.setSelected(false);
        realTime.setSelected(true);
        enableTimeComponents(false);
     }
     else
     {
        setTime.setSelected(true);
        realTime.setSelected(false);
        enableTimeComponents(true);
     }
   }

   private void initialize(ParameterUser user, String title, String setText, boolean useRadioButtons, boolean seconds,
                           Date earliestDate, Date latestDate, Date defaultDate, boolean currentButtonSelected, boolean useLed)
   {
      // Clamps the default into the closed range, so a default before earliestDate starts the
      // spinners at earliestDate.
      if (defaultDate.compareTo(earliestDate) < 0)
         defaultDate = earliestDate;
      if (defaultDate.compareTo(latestDate) > 0)
         defaultDate = latestDate;

      // An empty title counts as no title: no border is drawn, and the outer spacers shrink to 1
      // pixel.
      if (title != null && title.equals(""))
         title = null;

      if (title != null)
         setBorder(BorderFactory.createTitledBorder(title));

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      setLayout(gridbag);

      /**
       * Even rows = spacers between the rows of controls.
       */
      gbc.gridx = 0;
      // Spacer heights for rows 0, 2, 4 and 6. With radio buttons and a title they are 4, 10, 4,
      // 10. With neither, they are 0, 1, 4, 1.
      for(int x = 0; x < 7; x += 2)
      {
         JPanel s = new JPanel();
         s.setPreferredSize(new Dimension(0, ((x == 0) ? (useRadioButtons ? ((title == null) ? 1 : 4) : 0) : ((x == 2)
            ? (useRadioButtons ? 10 : ((title == null) ? 1 : 4)) : ((x == 4) ? 4 : ((title == null) ? 1 : 10))))));
         gbc.gridy = x;
         gridbag.setConstraints(s, gbc);
         add(s);
      }

      /**
       * Even columns = spacers between the columns of controls.
       */
      gbc.gridy = 0;
      for(int x = 0; x < 7; x += 2)
      {
         JPanel s = new JPanel();

         // Widths for columns 0 and 6 are 1 without a title or 10 with one. Column 2 is 5 when a
         // button or label sits left of the spinners, and column 4 is 5 only before an LED.
         s.setPreferredSize(new Dimension(((x == 2) ? ((useRadioButtons || (setText != null)) ? 5 : 0) : ((x == 4) ? (useLed ? 5 : 0)
            : ((title == null) ? 1 : 10))), 0));
         gbc.gridx = x;
         // Column 4 takes all extra horizontal width, which pushes the controls left. The WEST
         // anchor set here stays in gbc for every later control.
         if (x == 4)
         {
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 1;
         }
         else
            gbc.weightx = 0;
         gridbag.setConstraints(s, gbc);
         add(s);
      }

      // The real-time button spans columns 1 to 3 of row 1.
      gbc.gridx = 1;
      gbc.gridy = 1;
      gbc.gridwidth = 3;
      gbc.anchor = GridBagConstraints.WEST;

      ButtonGroup timeButtonGroup = new ButtonGroup();

      // Both buttons are always created and grouped, even when they are not added, because
      // getDate, isDateSelectedCurrent and enableOrDisable query them.
      realTime = new JRadioButton("Use current real time", currentButtonSelected);
      timeButtonGroup.add(realTime);
      if (useRadioButtons)
      {
         gridbag.setConstraints(realTime, gbc);
         add(realTime);
      }

      gbc.gridy = 3;
      gbc.gridwidth = 1;
      // Exactly one of the two buttons starts selected, the opposite of realTime.
      setTime = new JRadioButton((setText == null) ? "Use specified time:" : setText, !currentButtonSelected);
      timeButtonGroup.add(setTime);
      if (useRadioButtons)
      {
         gridbag.setConstraints(setTime, gbc);
         add(setTime);
      }
      else if (setText != null)
      {
         descriptiveLabel = new JLabel(setText + " ");
         gridbag.setConstraints(descriptiveLabel, gbc);
         add(descriptiveLabel);
      }

      // The default date is resolved in GMT and, without a minute spinner, cut to the whole hour.
      GregorianCalendar defaultDateGC = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      defaultDateGC.setTime(defaultDate);
      if (!seconds)
      {
         defaultDateGC.set(Calendar.MINUTE, 0);
         defaultDateGC.set(Calendar.SECOND, 0);
         defaultDateGC.set(Calendar.MILLISECOND, 0);
      }

      earliest = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      earliest.setTime(earliestDate);
      if (!seconds)
         earliest.set(Calendar.MINUTE, 0);
      // Only the minute reset depends on the seconds flag; seconds and milliseconds are zeroed in
      // every case.
      earliest.set(Calendar.SECOND, 0);
      earliest.set(Calendar.MILLISECOND, 0);

      latest = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      latest.setTime(latestDate);
      if (!seconds)
         latest.set(Calendar.MINUTE, 0);
      latest.set(Calendar.SECOND, 0);
      latest.set(Calendar.MILLISECOND, 0);

      months = new ArrayList<String>();

      // Same year: a single list from the earliest to the latest month. For example, Mar (2) to
      // Jun (5) runs q from 0 to 3 and gives Mar, Apr, May, Jun.
      if (earliest.get(Calendar.YEAR) == latest.get(Calendar.YEAR))
      {
         int minM = earliest.get(Calendar.MONTH);
         int maxM = latest.get(Calendar.MONTH);

         int q = 0;
         while (q + minM < maxM + 1)
            months.add(MONTHS[q++ + minM]);

         earliestMonths = months;
         latestMonths = months;
      }
      else
      {
         // Different years: all twelve months in between. With an earliest month of Oct (9),
         // earliestMonths is Oct, Nov, Dec; with a latest month of Feb (1), latestMonths is Jan,
         // Feb.
         for(int q = 0; q < 12; q++)
            months.add(MONTHS[q]);

         int minM = earliest.get(Calendar.MONTH);
         earliestMonths = new ArrayList<String>();
         int q = 0;
         while (q + minM < 12)
            earliestMonths.add(MONTHS[q++ + minM]);

         int maxM = latest.get(Calendar.MONTH);
         latestMonths = new ArrayList<String>();
         q = 0;
         while (q < maxM + 1)
            latestMonths.add(MONTHS[q++]);
      }

     /**
      * New JPanel to hold the time of day specification controls
      * The FlowLayout makes them align to the left immediately
      */
      JPanel timeLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      // The hour spinner starts at the full 0–23 range; the listener narrows it later.
      hourModel = createNumberSpinnerForPanel(defaultDateGC.get(Calendar.HOUR_OF_DAY), 0, 23, "00", timeLine);
      if (seconds)
      {
         createLabelForPanel(" : ", timeLine);
         minuteModel = createNumberSpinnerForPanel(defaultDateGC.get(Calendar.MINUTE), 0, 59, "00", timeLine);
         createLabelForPanel("   GMT", timeLine);
      }
      else
      {
         // Without a minute spinner, the label shows that minutes are fixed at zero.
         createLabelForPanel(" :00 GMT", timeLine);
      }
      // Goes to column 3 of row 3, beside the set-time button, since gridy is still 3.
      gbc.gridx = 3;
      gridbag.setConstraints(timeLine, gbc);
      add(timeLine);
      if (useLed)
      {
        // Column 5 lies between spacer columns 4 and 6.
        led = new ReadyUnreadyLED(true);
        gbc.gridx += 2;
        gridbag.setConstraints(led, gbc);
        add(led);
      }

      /**
       * New JPanel to hold the date specification controls
       * The FlowLayout makes them align to the left immediately
       */
      JPanel dateLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

      // The day spinner initially allows the full length of the default month; the listener
      // applies the bound days later.
      int dc = getDayCountForMonthAndYear(defaultDateGC.get(Calendar.MONTH), defaultDateGC.get(Calendar.YEAR));
      dayModel = createNumberSpinnerForPanel(defaultDateGC.get(Calendar.DAY_OF_MONTH), 1, dc, "00", dateLine);
      createLabelForPanel("   ", dateLine);
      // Starts with all twelve names; the listener swaps in a narrower list when the year is an
      // edge year.
      monthModel = createListSpinnerForPanel(MONTHS, MONTHS[defaultDateGC.get(Calendar.MONTH)], dateLine);
      createLabelForPanel("   ", dateLine);
      // The year range is fixed at construction to the years of the two bounds.
      yearModel = createNumberSpinnerForPanel(defaultDateGC.get(Calendar.YEAR), earliest.get(Calendar.YEAR), latest
         .get(Calendar.YEAR), "0000", dateLine);

      gbc.gridx = 3;
      gbc.gridy = 5;
      gridbag.setConstraints(dateLine, gbc);
      add(dateLine);

      // Shared by the year, month, day and hour models. It narrows each finer field from coarser
      // ones, moving each value into its new range before setting the bound.
      ChangeListener changeListener = new ChangeListener()
      {
         public void stateChanged(ChangeEvent arg0)
         {
            // the model changes made below fire events again; those are ignored
            if (changeEventBeingProcessed)
               return;

            changeEventBeingProcessed = true;
            
            int currentYear = ((Integer)yearModel.getValue()).intValue();
            int currentMonth = getSelectedMonth();
            String currentMonthS = (String)monthModel.getValue();
            boolean currentYearIsEarliestYear = (currentYear == earliest.get(Calendar.YEAR));
            boolean currentYearIsLatestYear = (currentYear == latest.get(Calendar.YEAR));

            // Only a year change swaps the month list. An absent month snaps to the nearest
            // allowed end: the first month in the earliest year, the last month in the latest
            // year.
            if (arg0.getSource() == yearModel)
            {
               if (currentYearIsEarliestYear)
               {
                  int index = earliestMonths.indexOf(currentMonthS);
                  monthModel.setList(earliestMonths);
                  monthModel.setValue((index == -1) ? (earliestMonths.get(0)) : (earliestMonths.get(index)));
               }
               else if (currentYearIsLatestYear)
               {
                  int index = latestMonths.indexOf(currentMonthS);
                  monthModel.setList(latestMonths);
                  monthModel.setValue((index == -1) ? (latestMonths.get(latestMonths.size() - 1)) : (latestMonths.get(index)));
               }
               else if (monthModel.getList().size() != months.size())
               {
                  int index = months.indexOf(currentMonthS);
                  monthModel.setList(months);
                  monthModel.setValue(months.get(index));
               }
            }

            // Read again because the block above may have changed the month.
            int selectedMonth = getSelectedMonth();
            boolean selectedMonthIsEarliestMonth = (currentYearIsEarliestYear && (selectedMonth == earliest.get(Calendar.MONTH)));
            boolean selectedMonthIsLatestMonth = (currentYearIsLatestYear && (selectedMonth == latest.get(Calendar.MONTH)));

            // VITAL TO START WITH THE LOWER BOUNDS:
            // AVOIDS POSSIBLE ERROR EXCEPTION: java.lang.IllegalArgumentException:
            // MAXIMUM < PREVIOUS VALUE

            int earliestDay = (selectedMonthIsEarliestMonth) ? earliest.get(Calendar.DATE) : 1;
            // For example, earliest 15 Mar 2010: in Mar 2010 the minimum day becomes 15, and a day
            // of 3 moves up to 15.
            Integer minimum = new Integer(earliestDay);
            if (((Integer)dayModel.getValue()).intValue() < earliestDay)
               dayModel.setValue(minimum);
            dayModel.setMinimum(minimum);
            
            // Outside the latest month, the maximum is the month's length. Switching from Jan 31
            // to Feb 2023 moves the day to 28.
            int latestDay = (selectedMonthIsLatestMonth) ? latest.get(Calendar.DATE) : getDayCountForMonthAndYear(selectedMonth,
               currentYear);
            Integer maximum = new Integer(latestDay);
            if (((Integer)dayModel.getValue()).intValue() > latestDay)
               dayModel.setValue(maximum);
            dayModel.setMaximum(maximum);
            
            int currentDay = ((Integer)dayModel.getValue()).intValue();
            boolean currentDayIsEarliestDay = (selectedMonthIsEarliestMonth && (currentDay == earliest.get(Calendar.DATE)));
            boolean currentDayIsLatestDay = (selectedMonthIsLatestMonth && (currentDay == latest.get(Calendar.DATE)));
            
            // The hour is bounded only on the exact earliest or latest day; otherwise it spans
            // 0–23.
            int earliestHour = (currentDayIsEarliestDay) ? earliest.get(Calendar.HOUR_OF_DAY) : 0;
            minimum = new Integer(earliestHour);
            if (((Integer)hourModel.getValue()).intValue() < earliestHour)
               hourModel.setValue(minimum);
            hourModel.setMinimum(minimum);
            
            int latestHour = (currentDayIsLatestDay) ? latest.get(Calendar.HOUR_OF_DAY) : 23;
            maximum = new Integer(latestHour);
            if (((Integer)hourModel.getValue()).intValue() > latestHour)
               hourModel.setValue(maximum);
            hourModel.setMaximum(maximum);
            
            if (minuteModel != null)
            { 
              int currentHour = ((Integer)hourModel.getValue()).intValue();
              boolean currentHourIsEarliestHour = (currentDayIsEarliestDay && (currentHour == earliest.get(Calendar.HOUR_OF_DAY)));
              boolean currentHourIsLatestHour = (currentDayIsLatestDay && (currentHour == latest.get(Calendar.HOUR_OF_DAY)));
  
              // The hour-named variables are reused here for minute bounds, which apply only in
              // the exact earliest or latest hour.
              earliestHour = (currentHourIsEarliestHour) ? earliest.get(Calendar.MINUTE) : 0;
              minimum = new Integer(earliestHour);
              if (((Integer)minuteModel.getValue()).intValue() < earliestHour)
                 minuteModel.setValue(minimum);
              minuteModel.setMinimum(minimum);
              
              latestHour = (currentHourIsLatestHour) ? latest.get(Calendar.MINUTE) : 59;
              maximum = new Integer(latestHour);
              if (((Integer)minuteModel.getValue()).intValue() > latestHour)
                 minuteModel.setValue(maximum);
              minuteModel.setMaximum(maximum);
            }
            changeEventBeingProcessed = false;
         }
      };

      // The hour listener is needed only to re-bound minutes, so it is skipped without a minute
      // spinner. Minute changes constrain nothing and get no listener.
      if (minuteModel != null)
        hourModel.addChangeListener(changeListener);
      dayModel.addChangeListener(changeListener);
      monthModel.addChangeListener(changeListener);
      yearModel.addChangeListener(changeListener);
      // provoke an event so day limits are checked:
      yearModel.setValue(new Integer(-5000));
      yearModel.setValue(new Integer(defaultDateGC.get(Calendar.YEAR)));

      // The spinners start disabled when real time is selected initially.
      if (currentButtonSelected)
      {
         enableTimeComponents(false);
      }
      // The radio buttons toggle spinner enablement through action events; programmatic changes go
      // through setDateSelectedCurrent.
      realTime.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            enableTimeComponents(false);
         }
      });
      setTime.addActionListener(new ActionListener()
      {
           public void actionPerformed(ActionEvent e)
           {
              enableTimeComponents(true);
           }
      });
   }

   /**
    * Each spinner joins timeComponents so enableTimeComponents can switch it along with the
    * labels.
    */
   private SpinnerNumberModel createNumberSpinnerForPanel(int number, int minimum, int maximum, String format,
                                                          JPanel panel)
   {
      SpinnerNumberModel model = new SpinnerNumberModel(number, minimum, maximum, 1);
      JSpinner spinner = new JSpinner(model);
      timeComponents.add(spinner);

      // set a value that differs from the initial one before restoring it
      int temp = minimum;
      if (number == minimum)
         temp++;
      // The formatted editor is installed before the value detour, so it sees both change events,
      // since a SpinnerNumberModel fires only when the value differs. For number 0 and minimum 0,
      // temp is 1.
      spinner.setEditor(new JSpinner.NumberEditor(spinner, format));
      model.setValue(new Integer(temp));

      model.setValue(new Integer(number));
      panel.add(spinner);
      return model;
   }

   /**
    * The selected value must be an element of the list.
    */
   private SpinnerListModel createListSpinnerForPanel(Object[] list, Object selected, JPanel panel)
   {
      SpinnerListModel model = new SpinnerListModel(list);
      JSpinner spinner = new JSpinner(model);
      timeComponents.add(spinner);
      // The month spinner starts on the default month.
      model.setValue(selected);
      panel.add(spinner);
      return model;
   }

   /**
    * Labels also join timeComponents, so they grey out with the spinners.
    */
   private void createLabelForPanel(String text, JPanel panel)
   {
      JLabel label = new JLabel(text);
      timeComponents.add(label);
      panel.add(label);
   }

   /**
    * Applies to every spinner and label on both the time line and the date line, but not to the
    * radio buttons.
    */
   private void enableTimeComponents(boolean enable)
   {
      for(int x = 0; x < timeComponents.size(); x++)
         timeComponents.get(x).setEnabled(enable);
   }

   /**
    * Looks the name up in the full MONTHS array, so it gives the Calendar month even while the
    * model holds a shorter list; it returns -1 only for a name outside MONTHS.
    */
   private int getSelectedMonth()
   {
      for(int x = 0; x < MONTHS.length; x++)
      {
         if (monthModel.getValue().equals(MONTHS[x]))
            return x;
      }
      return -1;
   }

   /**
    * Reports true unconditionally.
    */
   public boolean hasValidParameters()
   {
      return true;
   }

}

/*
 * Builds the Swing form for a chemical dispersion run and turns its contents into shell command
 * lines. The form collects a start time, a run length, an optional weather model choice and a list
 * of releases. Each release is a chemical, an amount, a duration and a location. Each row of the
 * release list is a ReleaseDataSet made by createDataSet from the current sub-panel values.
 * getStringsToExecute later groups those rows by location or by release parameters and emits one
 * command per group. It uses the shared validity check from ModelParameterPanel and the client
 * name from the InfoProvider.
 */
package fsl.model;

import fsl.gui.ChoiceExtraPanel;
import fsl.gui.ChoicePanel;
import fsl.gui.ContainerPanel;
import fsl.gui.DataSetListPanel;
import fsl.gui.DatePanel;
import fsl.gui.LocationPanel;
import fsl.gui.NumberPanel;
import fsl.gui.ParameterComponent;
import fsl.util.LatLong;
import fsl.util.LocationProducer;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import javax.swing.JPanel;

public class DispersionModelPanel
  extends ModelParameterPanel
  implements DataSetListPanel.User
{

  /**
   * The first entry is the default selection; the list is only offered to users whose name
   * contains neither LEOC nor SEOC.
   */
  private static final String[] MODEL_CHOICES = {"wrf", "nam12", "gfs"};

  /**
   * The order matters: createDataSet compares the amount choice against indexes 0, 1 and 2, and
   * anything else is treated as a rate.
   */
  private static final String[] AMOUNT_CHOICES = {"Weight (lbs)", "Volume (gal)", "Estimate", "Rate (lbs/hr)"};
  private static final String[] ESTIMATE_STRINGS = {"container (1 gal)", "cylinder (18 gal)", "small truck (3000 gal)", "large truck (8000 gal)", "facility (6100 gal)", "small railcar (14000 gal)", "large railcar (33000 gal)"};
  /**
   * Parallel to ESTIMATE_STRINGS by index: getStringsToExecute finds the label's index and reads
   * the gallons here, so "cylinder (18 gal)" at index 1 gives 18.0.
   */
  private static final double[] ESTIMATE_GALLONS = {1.0, 18.0, 3000.0, 8000.0, 6100.0, 14000.0, 33000.0};

  private static final DecimalFormat LAT_LONG_FORMAT = new DecimalFormat("##0.0000");
  private static final DecimalFormat HEIGHT_FORMAT = new DecimalFormat("0.0");

  private static final String AMOUNT_FORMAT_STRING = "0.00";
  private static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("0.00");

  /**
   * The client name, trimmed, with spaces replaced by underscores and upper-cased; it is checked
   * for LEOC or SEOC both when building the form and when building commands.
   */
  private String UserName;

  private ModelParameterPanel.InfoProvider infoProvider;

  private DatePanel startTimePanel;
  private NumberPanel runTimePanel;

  private ChoicePanel modelSubpanel;

  private ChoicePanel chemicalSubpanel;
  private NumberPanel weightSubpanel;
  private NumberPanel volumeSubpanel;
  private ChoicePanel estimateSubpanel;
  private ChoiceExtraPanel amountSubpanel;
  private NumberPanel durationSubpanel;
  private NumberPanel rateSubpanel;
  private LocationPanel locationSubpanel;

  private DataSetListPanel releasesPanel;

  private NumberPanel maxHeightPanel;
  private ChoicePanel verticalMotionPanel;

  /**
   * One row of the release list. Exactly one of weight, volume and rate holds a real value, or
   * none does and estimate holds a label; unused numeric amounts are -1.0 and an unused estimate
   * is null.
   */
  private class ReleaseDataSet
    implements DataSetListPanel.DataSet
  {
    private String model;

    private String chemical;
    private double weight;
    private double volume;
    private double rate;
    private String estimate;

    private double duration;

    private LatLong latLong;
    private double height;

    public ReleaseDataSet(String chemical, double weight, double volume, double rate, String estimate, double duration, LatLong latLong, double height)
    {
      this.chemical = chemical;
      this.weight = weight;
      this.volume = volume;
      this.rate = rate;
      this.estimate = estimate;
      this.duration = duration;
      this.latLong = latLong;
      this.height = height;
    }

    public String getChemical()
    {
      return chemical;
    }

    public double getWeight()
    {
      return weight;
    }

    public double getVolume()
    {
      return volume;
    }

    public double getRate()
    {
      return rate;
    }

    public String getEstimate()
    {
      return estimate;
    }

    public double getDuration()
    {
      return duration;
    }

    public LatLong getLatLong()
    {
      return latLong;
    }

    public double getHeight()
    {
      return height;
    }

    public int getColumnCount()
    {
      return 6;
    }

    /**
     * Columns follow the header order set in the constructor: chemical, amount, duration,
     * latitude, longitude and height.
     */
    public Object getDisplayableElementForColumn(int column)
    {
      if(column == 0)
      {
        return chemical;
      }
      else if(column == 1)
      {
        // Shows the first amount that is not the -1.0 sentinel; when all three are -1.0 the
        // release was entered as an estimate, so its label is shown as is.
        if(weight != -1.0)
          return AMOUNT_FORMAT.format(weight) + " lbs";
        else if(volume != -1.0)
          return AMOUNT_FORMAT.format(volume) + " gal";
        else if(rate != -1.0)
          return AMOUNT_FORMAT.format(rate) + " lbs/hr";
        else
          return estimate;
      }
      else if(column == 2)
      {
        return AMOUNT_FORMAT.format(duration) + " hrs";
      }
      else if(column == 3)
      {
        // The sign becomes a hemisphere letter: -35.5 shows as 35.5000S, and zero counts as N.
        return LAT_LONG_FORMAT.format(Math.abs(latLong.lat)) + (latLong.lat < 0.0f ? "S" : "N");
      }
      else if(column == 4)
      {
        return LAT_LONG_FORMAT.format(Math.abs(latLong.lon)) + (latLong.lon < 0.0f ? "W" : "E");
      }
      else
      {
        return HEIGHT_FORMAT.format(height) + "m";
      }
    }
  }

  /**
   * Called by the release list to snapshot the sub-panels into a new row. Only the amount matching
   * the current amount choice is read; the others keep the -1.0 or null sentinels that the display
   * and rate logic rely on.
   */
  public DataSetListPanel.DataSet createDataSet(DataSetListPanel source)
  {
    double weight = -1.0;
    double volume = -1.0;
    double rate = -1.0;
    String estimate = null;

    if(amountSubpanel.getChoice().equals(AMOUNT_CHOICES[0]))
    {
      weight = weightSubpanel.getDouble();
    }
    else if(amountSubpanel.getChoice().equals(AMOUNT_CHOICES[1]))
    {
      volume = volumeSubpanel.getDouble();
    }
    else if(amountSubpanel.getChoice().equals(AMOUNT_CHOICES[2]))
    {
      estimate = (String)estimateSubpanel.getChoice();
    }
    else
    {
      rate = rateSubpanel.getDouble();
    }

    // Height comes from the location panel's height field, so every release carries its own
    // vertical position.
    return new ReleaseDataSet((String)chemicalSubpanel.getChoice(), weight, volume, rate, estimate, durationSubpanel.getDouble(), locationSubpanel.getLatLong(), locationSubpanel.getHeightValue());
  }
  
  /**
   * Lays out two nested GridBag grids. The outer grid has the start time in row 0, run time and
   * model in row 2, and the releases container in row 4. Empty JPanels in the odd rows act as
   * vertical spacers.
   */
  public DispersionModelPanel(ModelParameterPanel.InfoProvider infoProvider, LocationProducer locationProducer)
  {
    super();

    this.infoProvider = infoProvider;
    
    // Requires the info provider to return client info with a non-null name at construction time.
    this.UserName = infoProvider.getClientInfo().getName().trim().replace(' ','_');
    this.UserName = this.UserName.toUpperCase();
    
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    this.setLayout(layout);

    JPanel pad;
    constraints.gridx = 0;
    // Adds the 13-pixel spacer rows at y = 1 and y = 3, between the start time, run time and
    // releases rows.
    for(int y = 1; y < 4; y += 2)
    {
      pad = new JPanel();
      pad.setPreferredSize(new Dimension(0, 13));
      constraints.gridy = y;
      layout.setConstraints(pad, constraints);
      this.add(pad);
    }

    // This column-1 pad carries weightx 1.0, so it absorbs extra width between the left-anchored
    // and right-anchored components.
    pad = new JPanel();
    pad.setPreferredSize(new Dimension(20, 0));
    constraints.gridx = 1;
    constraints.weightx = 1.0;
    layout.setConstraints(pad, constraints);
    this.add(pad);

    Date curTime = new Date();
    // The selectable start range runs from 24 hours before now to a fixed millisecond offset after
    // now, and the default is the current time.
    this.startTimePanel = new DatePanel(this, "Start Time", true, new Date(System.currentTimeMillis() - (long)24 * 60 * 60 * 1000), new Date(System.currentTimeMillis() + 631152000000L), curTime, true);
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridwidth = 3;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    layout.setConstraints(this.startTimePanel, constraints);
    this.add(this.startTimePanel);
    this.registerParameterComponent(this.startTimePanel);

    this.runTimePanel = new NumberPanel(this, null, "Total Run Time (hrs):", 1, 192, 1, 12);
    constraints.gridy = 2;
    constraints.fill = GridBagConstraints.NONE;
    layout.setConstraints(this.runTimePanel, constraints);
    this.add(this.runTimePanel);
    this.registerParameterComponent(this.runTimePanel);

    // LEOC and SEOC users get no model panel, so modelSubpanel stays null for them;
    // getStringsToExecute repeats this same name test before it reads the panel.
    if(this.UserName.indexOf("LEOC") < 0 )  {
      if(this.UserName.indexOf("SEOC")<0 ) {
	// Allow them to select a model
	this.modelSubpanel = new ChoicePanel(null, null, "Model:", MODEL_CHOICES, MODEL_CHOICES[0], false, true);
	// The model panel shares row 2 with the run time panel; it is anchored to the right while run
	// time stays on the left.
	constraints.anchor = GridBagConstraints.NORTHEAST;
	layout.setConstraints(this.modelSubpanel, constraints);
	this.add(this.modelSubpanel);
	this.registerParameterComponent(this.modelSubpanel);
      }
    }

    ContainerPanel emissionsPanel = new ContainerPanel("Releases");
    GridBagLayout emissionsLayout = new GridBagLayout();
    GridBagConstraints emissionsConstraints = new GridBagConstraints();
    emissionsPanel.setLayout(emissionsLayout);

    emissionsConstraints.gridy = 0;
    emissionsConstraints.gridx = 0;
    emissionsConstraints.fill = GridBagConstraints.HORIZONTAL;
    emissionsConstraints.weightx = 1.0;
    emissionsConstraints.anchor = GridBagConstraints.NORTHWEST;

    // Adds the 10-pixel spacers at rows 1, 3 and 5 of the releases grid, between
    // chemical/duration, location and the release list.
    for(int y = 1; y < 7; y += 2)
    {
      pad = new JPanel();
      pad.setPreferredSize(new Dimension(0, 10));
      emissionsConstraints.gridy = y;
      emissionsLayout.setConstraints(pad, emissionsConstraints);
      emissionsPanel.add(pad);
    }

    pad = new JPanel();
    pad.setPreferredSize(new Dimension(20, 0));
    emissionsConstraints.gridx = 1;
    emissionsLayout.setConstraints(pad, emissionsConstraints);
    emissionsPanel.add(pad);

    emissionsConstraints.gridy = 0;
    emissionsConstraints.gridx = 0;

    // These sub-panels are handed to the release list rather than registered here, so their values
    // feed new rows instead of being checked directly by areParametersReady.
    HashSet releaseParameterComponents = new HashSet();

    DispersionPollutantsInfo pollutants = DispersionPollutantsInfo.getDispersionPollutantsInfo();
    String[] chemicalStrings = new String[pollutants.getPollutantCount()];
    for(int i = 0; i < chemicalStrings.length; ++i)
      chemicalStrings[i] = pollutants.getPollutant(i);
    // The first pollutant is the default, so the pollutant info must hold at least one entry.
    this.chemicalSubpanel = new ChoicePanel(null, null, "Chemical:", chemicalStrings, chemicalStrings[0], false, true);
    releaseParameterComponents.add(this.chemicalSubpanel);
    emissionsLayout.setConstraints(this.chemicalSubpanel, emissionsConstraints);
    emissionsPanel.add(this.chemicalSubpanel);

    emissionsConstraints.gridy += 2;
    this.durationSubpanel = new NumberPanel(null, null, "Duration (hrs):", 0.01, 240.0, 1.0, 1.0, AMOUNT_FORMAT_STRING);
    releaseParameterComponents.add(this.durationSubpanel);
    emissionsLayout.setConstraints(this.durationSubpanel, emissionsConstraints);
    emissionsPanel.add(this.durationSubpanel);

    // The amount selector sits in column 2 and spans rows 0 to 2, beside both the chemical and
    // duration panels.
    emissionsConstraints.gridx = 2;
    emissionsConstraints.gridy = 0;
    emissionsConstraints.gridheight = 3;
    ParameterComponent[] amountSubpanels = new ParameterComponent[4];
    amountSubpanels[0] = this.weightSubpanel = new NumberPanel(null, null, null, 0.01, 1000000000, 100.0, 1.0, AMOUNT_FORMAT_STRING);
    releaseParameterComponents.add(this.weightSubpanel);
    amountSubpanels[1] = this.volumeSubpanel = new NumberPanel(null, null, null, 0.01, 1000000000, 100.0, 1.0, AMOUNT_FORMAT_STRING);
    releaseParameterComponents.add(this.volumeSubpanel);
    amountSubpanels[2] = this.estimateSubpanel = new ChoicePanel(null, null, null, ESTIMATE_STRINGS, ESTIMATE_STRINGS[0]);
    releaseParameterComponents.add(this.estimateSubpanel);
    amountSubpanels[3] = this.rateSubpanel = new NumberPanel(null, null, null, 0.01, 10000000000L, 1.0, 1.0, AMOUNT_FORMAT_STRING);
    releaseParameterComponents.add(this.rateSubpanel);
    // Pairs each AMOUNT_CHOICES label with the sub-panel at the same index, so the order must
    // match AMOUNT_CHOICES.
    this.amountSubpanel = new ChoiceExtraPanel(null, null, null, AMOUNT_CHOICES, amountSubpanels, AMOUNT_CHOICES[0]);
    releaseParameterComponents.add(this.amountSubpanel);
    emissionsLayout.setConstraints(this.amountSubpanel, emissionsConstraints);
    emissionsPanel.add(this.amountSubpanel);

    emissionsConstraints.gridx = 0;
    // gridy is still 0 here, so this moves the location panel to row 4 below the amount block; the
    // release list then goes to row 6.
    emissionsConstraints.gridy += 4;
    emissionsConstraints.gridheight = 1;
    emissionsConstraints.gridwidth = 3;
    emissionsConstraints.fill = GridBagConstraints.HORIZONTAL;
    emissionsConstraints.weightx = 1.0;

    this.locationSubpanel = new LocationPanel(null, locationProducer, null, "Lat/lon in degrees, height in meters AGL", "0.0", 0.0, 1000.0, false);
    releaseParameterComponents.add(this.locationSubpanel);
    emissionsLayout.setConstraints(this.locationSubpanel, emissionsConstraints);
    emissionsPanel.add(this.locationSubpanel);
    emissionsConstraints.gridy += 2;

    FontMetrics metrics = emissionsPanel.getFontMetrics(emissionsPanel.getFont());
	// Picks the index of the longest pollutant name; on ties the earlier index is kept because
	// only a strictly longer name replaces it.
	int longest = 0;
	int len = pollutants.getPollutant(0).length();
	for(int i=1; i<chemicalStrings.length; i++)    {
		int tmplen = pollutants.getPollutant(i).length();
		if( tmplen > len)    {
			len = tmplen;
			longest = i;
		}
	}
    // Each column's width is the pixel width of a sample string in the panel font; the chemical
    // column uses the longest name from character 8 onward.
    String[] widthStrings = new String[] { pollutants.getPollutant(longest).substring(8), "XXXXXXXXXXX", "XXXXXXXXXX", "XXXXXXXXXX", "XXXXXXXXXX", "XXXXXXX"};
    int[] colWidths = new int[widthStrings.length];
    for(int i = 0; i < colWidths.length; ++i)
      colWidths[i] = metrics.stringWidth(widthStrings[i]);

    String[] columnHeaders = new String[] { "Chemical", "Amount", "Duration", "Latitude", "Longitude", "Height"};
    // The release list is the only part of the releases section registered with the parent, so its
    // validity alone decides whether the releases are ready.
    this.releasesPanel = new DataSetListPanel(this, "Release Information:", releaseParameterComponents, 1, 10, colWidths, columnHeaders, 5, false);
    emissionsLayout.setConstraints(this.releasesPanel, emissionsConstraints);
    emissionsPanel.add(this.releasesPanel);
    this.registerParameterComponent(this.releasesPanel);

    constraints.gridy = 4;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    layout.setConstraints(emissionsPanel, constraints);
    this.add(emissionsPanel);

  }
  
  /**
   * Returns null when any registered component is invalid. Otherwise it returns one command per
   * group: each location with several releases, and each set of identical release parameters
   * shared by single-release locations. Example: A and B at P1, C at P2 and D at P3 where C and D
   * are identical gives two commands.
   */
  public String[] getStringsToExecute()
  {
    if(!areParametersReady())
      return null;

    // Calendar fields are read in GMT, so the -t values do not depend on the host time zone.
    GregorianCalendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    start.setTime(this.startTimePanel.getDate());

    ArrayList dataSets = this.releasesPanel.getDataSets();
    HashMap byLocation = new HashMap();
    for(int i = 0; i < dataSets.size(); ++i)
    {
      ReleaseDataSet data = (ReleaseDataSet)dataSets.get(i);
      // Releases group together only when latitude, longitude and height all produce identical
      // text.
      String latLonToken = data.getLatLong().lat + ";" + data.getLatLong().lon + ";" + data.getHeight();
      ArrayList list = (ArrayList)byLocation.get(latLonToken);
      if(list == null)
      {
        list = new ArrayList();
        byLocation.put(latLonToken, list);
      }
      list.add(data);
    }
    // locations with a single release are regrouped by their release parameters

    ArrayList singletonParams = new ArrayList();
    // Keys are collected first and removed after the loop, so the map is never modified while its
    // key set is iterated.
    Iterator iter = byLocation.keySet().iterator();
    ArrayList singletonKeys = new ArrayList();
    while(iter.hasNext())
    {
      String latLonToken = (String)iter.next();
      ArrayList list = (ArrayList)byLocation.get(latLonToken);
      if(list.size() == 1)
      {
        singletonKeys.add(latLonToken);
        singletonParams.add(list.get(0));
      }
    }
    for(int i = 0; i < singletonKeys.size(); ++i)
      byLocation.remove(singletonKeys.get(i));

    HashMap byChemical = new HashMap();
    for(int i = 0; i < singletonParams.size(); ++i)
    {
      ReleaseDataSet data = (ReleaseDataSet)singletonParams.get(i);
      // The grouping key is everything except the location, so in the A–D example C and D share
      // one key and become a single command.
      String chemicalToken = data.getChemical() + ";" + data.getWeight() + ";" + data.getVolume() + ";" + data.getRate() + ";" + data.getEstimate() + ";" + data.getDuration();
      ArrayList list = (ArrayList)byChemical.get(chemicalToken);
      if(list == null)
      {
        list = new ArrayList();
        byChemical.put(chemicalToken, list);
      }
      list.add(data);
    }

    DispersionPollutantsInfo pollutants = DispersionPollutantsInfo.getDispersionPollutantsInfo();
    // One slot per remaining location group plus one per parameter group; HashMap iteration order
    // is unspecified, so command order need not follow input order.
    String[] toReturn = new String[byLocation.size() + byChemical.size()];
    int posInToReturn = 0;

    // Pass 0 handles location groups: one location and every release at it. Pass 1 handles
    // parameter groups: every location and one release, since all releases in the group have
    // identical parameters.
    for(int k = 0; k < 2; ++k)
    {
      HashMap map = k == 0 ? byLocation : byChemical;
      iter = map.keySet().iterator();
      while(iter.hasNext())
      {
        ArrayList list = (ArrayList)map.get(iter.next());
        StringBuffer command = new StringBuffer(256);
        command.append("runConcNoCtrl.csh ");
        // The raw client name is used here, with underscores but not upper-cased, unlike UserName.
        command.append(this.infoProvider.getClientInfo().getName().trim().replace(' ', '_')+" ");
        command.append(System.getProperty("fxc.localization", "") + " ");
	if(UserName.indexOf("LEOC")<0  && UserName.indexOf("SEOC")<0 ) 
	  command.append(this.modelSubpanel.getChoice() + " ");
	else
	  command.append("nam12 "); // LEOC and SEOC users always run nam12

        // Two-digit year and 1-based month: 15:30 on 7 March 2024 GMT gives "-t 24 3 7 15 30".
        command.append("-t " + (start.get(Calendar.YEAR) % 100) + " " + (start.get(Calendar.MONTH) + 1) + " " + start.get(Calendar.DAY_OF_MONTH) + " " + start.get(Calendar.HOUR_OF_DAY) + " " + start.get(Calendar.MINUTE) + " ");
        // The -lh count must equal the number of lat/lon/height triples that follow it.
        command.append("-lh " + (k == 0 ? 1 : list.size()) + " ");
        for(int i = 0; i < (k == 0 ? 1 : list.size()); ++i)
        {
          ReleaseDataSet data = (ReleaseDataSet)list.get(i);
          command.append(data.getLatLong().lat + " " + data.getLatLong().lon + " " + data.getHeight() + " ");
        }
        command.append("-r " + this.runTimePanel.getInteger() + " "); // run time
        command.append("-ty average ");	// type parameter is hardcoded
        // The -p count must equal the number of pollutant triples that follow it.
        command.append("-p " + (k == 1 ? 1 : list.size()) + " ");
        for(int i = 0; i < (k == 1 ? 1 : list.size()); ++i)
        {
          ReleaseDataSet data = (ReleaseDataSet)list.get(i);
          double hours = data.getDuration();
          double poundsPerHour;
          double weightOfGallon = pollutants.getWeightOfGallon(data.getChemical());
          // The tests use > 0.0 rather than the -1.0 sentinel. This works because weight, volume
          // and rate panels accept no value below 0.01.
          if(data.getWeight() > 0.0)
          {
            // Spreads the total evenly over the duration: 10 lbs over 0.5 hours gives 20 lbs/hr.
            poundsPerHour = data.getWeight() / hours;
          }
          else if(data.getVolume() > 0.0)
          {
            poundsPerHour = data.getVolume() * weightOfGallon / hours;
          }
          else if(data.getRate() > 0.0)
          {
            poundsPerHour = data.getRate();
          }
          else
          {
            // Maps the stored estimate label back to its gallon figure through its index in
            // ESTIMATE_STRINGS.
            int index = -1;
            for(int i2 = 0; i2 < ESTIMATE_STRINGS.length; ++i2)
              if(ESTIMATE_STRINGS[i2].equals(data.getEstimate()))
              {
                index = i2;
                break;
              }
            poundsPerHour = ESTIMATE_GALLONS[index] * weightOfGallon / hours;
          }
          // Each pollutant triple is the chemical identifier, the emission rate converted from
          // lbs/hr at 453592.37 mg per pound, and the duration in hours; 20 lbs/hr becomes
          // 9071847.4.
          command.append(pollutants.getIdentifier(data.getChemical()) + " " + (poundsPerHour  * 453592.37) + " " + hours + " ");
        }
        // trim removes the trailing space left after the last appended token.
        toReturn[posInToReturn++] = command.toString().trim();
      }
    }

    return toReturn;
  }
}

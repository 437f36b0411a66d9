/*
 * Reads the pollutant table DispersionPollutants.txt from the config directory under the fxc.home
 * property, or "../.." if it is unset. It then serves each pollutant's name in file order, its
 * identifier and its weight per gallon in pounds. Blank lines are skipped. Malformed lines,
 * repeated names or identifiers, and unparsable or non-positive weights are logged and dropped.
 */
package fsl.model;

import fsl.util.ConfigTable;
import fsl.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DispersionPollutantsInfo
{

  /**
   * Created on the first call to the getter below; later calls reuse it.
   */
  private static DispersionPollutantsInfo info = null;

  public static synchronized DispersionPollutantsInfo getDispersionPollutantsInfo()
  {
    if(info == null)
      info = new DispersionPollutantsInfo();
    return info;
  }

  /**
   * Accepted names in file order; each is a key in both maps.
   */
  private ArrayList<String> pollutants;

  private HashMap<String, String> pollutantIdentifiers;
  private HashMap<String, Double> pollutantGallonWeights;

  public DispersionPollutantsInfo()
  {
    this.pollutants = new ArrayList<String>();
    this.pollutantIdentifiers = new HashMap<String, String>();
    this.pollutantGallonWeights = new HashMap<String, Double>();

    ConfigTable pollutantFile = new ConfigTable(new File(System.getProperty("fxc.home", "../..") + "/fsl/data/config", "DispersionPollutants.txt"));

    // Duplicate checks; a line's name and identifier are recorded only once the whole line is
    // accepted.
    HashSet allPollutants = new HashSet();
    HashSet allIdentifiers = new HashSet();

    for(int i = 0; i < pollutantFile.getLineCount(); ++i)
    {
      String[] line = pollutantFile.getLine(i);
      if(line == null || line.length == 0)
        continue;
      if(line.length != 3)
      {
        printErrorMessage(i, "pollutant specification syntax error: should be \"pollutantName identifier weightOfGallonInPounds\".");
        continue;
      }

      String name = line[0].trim();
      if(allPollutants.contains(name))
      {
        printErrorMessage(i, "duplicate pollutant name specified.");
        continue;
      }
      String identifier = line[1].trim();
      if(allIdentifiers.contains(identifier))
      {
        printErrorMessage(i, "duplicate pollutant ID specified.");
        continue;
      }
      // A parse failure keeps -1, so bad text and weights such as "0" hit the same rejection.
      double weightOfGallon = -1.0;
      try { weightOfGallon = Double.parseDouble(line[2].trim()); }
      catch(Exception e) { }
      if(weightOfGallon <= 0.0)
      {
        printErrorMessage(i, "weight must be positive number.");
        continue;
      }

      allPollutants.add(name);
      allIdentifiers.add(identifier);

      this.pollutants.add(name);
      this.pollutantIdentifiers.put(name, identifier);
      this.pollutantGallonWeights.put(name, weightOfGallon);
    }
  }

  public int getPollutantCount()
  {
    return this.pollutants.size();
  }

  /**
   * Index must be 0 to getPollutantCount()-1, else IndexOutOfBoundsException.
   */
  public String getPollutant(int index)
  {
    return this.pollutants.get(index);
  }

  public String getIdentifier(String pollutant)
  {
    return this.pollutantIdentifiers.get(pollutant);
  }

  public double getWeightOfGallon(String pollutant)
  {
    // An unknown name yields null here, so unboxing throws NullPointerException.
    return this.pollutantGallonWeights.get(pollutant).doubleValue();
  }

  private void printErrorMessage(int lineIndex, String message)
  {
    Logger.logProblem("line " + (lineIndex + 1) + ": " + message);
  }

}

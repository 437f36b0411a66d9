package fsl.bundle;

import java.io.File;
import java.io.Serializable;

/**
 * Slide Bundle. An entry in the <code>BundleManager</code>.
 */
public class SlideBundle implements Bundle, Serializable, Cloneable
{
  private String description;
  private String[] fileNames;
  private String textFileName;
  private String[] cacheFileNames;
  private int dwell;

  /**
   * Constructor.
   */
  public SlideBundle(String description, int dwell, String[] fileNames, String textFileName, String[] cacheFileNames)
  {
    this.description = description;
    this.dwell = dwell;
    this.fileNames = fileNames;
    this.textFileName = textFileName;
    this.cacheFileNames = cacheFileNames;
  }

  /**
   * Returns a string representation.
   */
  @Override
  public String toString()
  {
    return description;
  }

  /**
   * Returns the description text (optional); provides a name for the bundle,
   * meant for a human listing/selecting the bundle; or null.
   */
  @Override
  public String getDescription()
  {
    return description;
  }

  /**
   * Returns the dwell for the bundle.
   */
  public int getDwell()
  {
    return dwell;
  }

  /**
   * Returns the number of slides in the bundle.
   */
  public int getNumberOfSlides()
  {
    return (fileNames == null ? 0 : fileNames.length);
  }

  /**
   * Returns the file names for the slides in the bundle.
   */
  public String[] getFileNamesForSlides()
  {
    return fileNames;
  }

  /**
   * Returns the cache file names for the slides in the bundle.
   */
  public String[] getCacheFileNamesForSlides()
  {
    return cacheFileNames;
  }

  /**
   * Returns the file object to a slide at the given location. The first parameter
   * is the index of the file, the second is the path that prefixes the file name.
   */
  public File getFileForSlide(int i, String filePath)
  {
    return (fileNames == null ? null : new File(filePath, fileNames[i]));
  }

  /**
   * Returns the file object to the accompanying text in the bundle. The parameter
   * is the file path that prefixes the file name.
   */
  public File getFileForText(String filePath)
  {
    return (textFileName == null ? null : new File(filePath, textFileName));
  }

  /**
   * Returns the file name for the accompanying text in the bundle.
   */
  public String getFileNameForText()
  {
    return textFileName;
  }

  /**
   * Sets the dwell for the bundle itself.
   */
  public void setDwell(int dwell)
  {
    this.dwell = dwell;
  }
}

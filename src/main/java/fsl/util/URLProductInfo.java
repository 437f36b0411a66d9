/*
 * Extends ProductInfo with URL strings and a remote-sourced flag, both set once in the constructor
 * and read through getters.
 */
package fsl.util;

import fsl.depict.ProductVisualInfo;

public class URLProductInfo extends ProductInfo
{
    protected String[] urls;
    protected boolean remoteSourced;

    public URLProductInfo(long key, boolean hasAreal, boolean hasTimeSeries,
      int timeRelativeoffset, int timeRelativeSpan, String menuLabel,
      ProductVisualInfo visualInfo, ProductModel model, String[] urls,
      boolean remoteSourcedParam)
    {
	super(key, hasAreal, hasTimeSeries, timeRelativeoffset,
	  timeRelativeSpan, menuLabel, visualInfo, model);

	// The caller's array reference is kept, not copied, so getURLs returns that same array and
	// changes to it on either side show through.
	this.urls = urls;
	this.remoteSourced = remoteSourcedParam;
    }

    public String[] getURLs()
    {
	return urls;
    }

    public boolean isRemoteSourced()
    {
	return remoteSourced;
    }
}

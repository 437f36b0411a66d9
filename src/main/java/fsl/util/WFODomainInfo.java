package fsl.util;

import java.io.File;
import java.util.ArrayList;

/**
 * The domains of forecast offices: each line of the WFODomains.txt file
 * names the WFO identifiers of one domain, the offices whose areas of
 * responsibility are drawn together.
 */
public class WFODomainInfo {
	protected static final File WFO_DOMAIN_FILE =
		new File(System.getProperty("fxc.home", "../..")
			+ "/fsl/data/config", "WFODomains.txt");

	protected static WFODomainInfo wfoDomainInfo = null;

	protected ArrayList<ArrayList<String>> domains = new ArrayList<ArrayList<String>>();

	public static synchronized WFODomainInfo getWFODomainInfo() {
		if (wfoDomainInfo == null) {
			wfoDomainInfo = new WFODomainInfo();
			ConfigTable domainTab = new ConfigTable(WFO_DOMAIN_FILE);
			for (int i = 0; i < domainTab.getLineCount(); i++) {
				if (domainTab.getColumnCount(i) == 0) // Skip blank lines
					continue;
				String[] wfos = domainTab.getLine(i);
				ArrayList<String> domain = new ArrayList<String>();
				for (int j = 0; j < wfos.length; j++)
					domain.add(wfos[j]);
				wfoDomainInfo.domains.add(domain);
			}
		}
		return wfoDomainInfo;
	}

	/**
	 * Returns the WFO identifiers of the domain holding the given WFO, in
	 * the order of the file, or null if no domain holds it.
	 */
	public ArrayList<String> getDomainFor(String localization) {
		for (ArrayList<String> domain : domains)
			if (domain.contains(localization))
				return new ArrayList<String>(domain);
		Logger.logVerbose("No WFO domain holds \"" + localization + "\".");
		return null;
	}
}

package com.alnolix.eft;

/**
 * Expected exit statuses of the download process; the panel reports any other value, including -1,
 * as an unknown response.
 */
public interface EftConst
{
	/** The EFTDlls have reported a successful load of EFT. */
	public final static int EFT_LOAD_SUCCESS = 0;
	/** The EFTDlls have entered the state of EFT versions loaded successfully. */
	public final static int EFT_VERSIONS_LOADED = 1;
	/** The EFTDlls have ended with a time out. */
	public final static int EFT_TIMEOUT = 2;
	/** Location of the log4j configuration file. */
	public final static String EFT_LOG4JCFGFILE = "res/configlog.xml";
}

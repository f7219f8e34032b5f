// Stand-in for the card-payment terminal's JavaPOS Form control, a device that these machines
// lack. It keeps the device's open, claimed and enabled state and prints what the terminal's
// screen would show on standard output. Only the members that the panel calls are here.
package jpos;

import jpos.loader.JposServiceLoader;

public class Form
	{
	private String m_sLogicalName;
	private boolean m_bClaimed;
	private boolean m_bEnabled;

	public int getState() throws JposException
		{
		return m_sLogicalName == null ? JposConst.JPOS_S_CLOSED : JposConst.JPOS_S_IDLE;
		}

	public void open(String logicalName) throws JposException
		{
		if (!JposServiceLoader.getManager().getEntryRegistry().hasJposEntry(logicalName))
			throw new JposException(JposConst.JPOS_E_NOEXIST, "No JavaPOS entry named " + logicalName);
		m_sLogicalName = logicalName;
		}

	public boolean getClaimed() throws JposException
		{
		return m_bClaimed;
		}

	public void claim(int timeout) throws JposException
		{
		if (m_sLogicalName == null)
			throw new JposException(JposConst.JPOS_E_CLOSED, "The device is not open");
		m_bClaimed = true;
		}

	public boolean getDeviceEnabled() throws JposException
		{
		return m_bEnabled;
		}

	public void setDeviceEnabled(boolean deviceEnabled) throws JposException
		{
		if (!m_bClaimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The device is not claimed");
		m_bEnabled = deviceEnabled;
		}

	public void displayTextAt(int row, int column, String text, int attribute) throws JposException
		{
		checkEnabled();
		System.out.println(m_sLogicalName + " screen [" + row + "," + column + "] " + text);
		}

	public void clearScreen() throws JposException
		{
		checkEnabled();
		System.out.println(m_sLogicalName + " screen cleared");
		}

	public void close() throws JposException
		{
		if (m_sLogicalName == null)
			throw new JposException(JposConst.JPOS_E_CLOSED, "The device is not open");
		m_sLogicalName = null;
		m_bClaimed = false;
		m_bEnabled = false;
		}

	private void checkEnabled() throws JposException
		{
		if (!m_bEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED, "The device is not enabled");
		}
	}

package com.alnolix.eft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import jpos.Form;
import jpos.JposConst;

import org.junit.After;
import org.junit.Test;

/** Builds the panel as main does and presses its buttons. */
public class EftDownloaderTestPanelTest
	{
	private EftDownloaderTestPanel m_Panel;

	@After
	public void tearDown()
		{
		if (m_Panel != null)
			m_Panel.dispose();
		}

	private EftDownloaderTestPanel startPanel()
		{
		EftDownloaderTestPanel.main(new String[0]);
		Frame[] frames = Frame.getFrames();
		m_Panel = (EftDownloaderTestPanel) frames[frames.length - 1];
		return m_Panel;
		}

	private Object field(String name) throws Exception
		{
		Field field = EftDownloaderTestPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(m_Panel);
		}

	private JButton button(String name) throws Exception
		{
		return (JButton) field(name);
		}

	/** Presses Start Download and waits for the download thread to end. */
	private String download() throws Exception
		{
		button("m_btnStartEft").doClick();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().endsWith("EFT Download"))
				thread.join(20000);
		return ((JLabel) field("m_jlbProgress")).getText();
		}

	@Test
	public void startShowsRegistryValuesAndButtons() throws Exception
		{
		startPanel();
		assertTrue(m_Panel.isVisible());
		// The settings grid: headings, then the L file and version, then the P file and version.
		Container settings = (Container) ((Container) m_Panel.getContentPane().getComponent(0)).getComponent(0);
		assertEquals("EFTL0105", ((JLabel) settings.getComponent(2)).getText());
		assertEquals("0105", ((JComboBox<?>) settings.getComponent(3)).getSelectedItem());
		assertEquals("EFTP0207", ((JLabel) settings.getComponent(4)).getText());
		assertEquals("0207", ((JComboBox<?>) settings.getComponent(5)).getSelectedItem());
		assertTrue(button("m_btnStartEft").isEnabled());
		assertFalse(button("m_btnOpen").isEnabled());
		assertFalse(button("m_btnClose").isEnabled());
		}

	@Test
	public void openAndCloseDriveTheForm() throws Exception
		{
		startPanel();
		download();
		assertTrue(button("m_btnOpen").isEnabled());
		Form form = (Form) field("m_Form");
		PrintStream out = System.out;
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(screen, true));
		try
			{
			button("m_btnOpen").doClick();
			assertEquals(JposConst.JPOS_S_IDLE, form.getState());
			assertTrue(form.getClaimed() && form.getDeviceEnabled());
			assertTrue(screen.toString().contains("Opened, Claimed and Enabled."));
			assertTrue(button("m_btnClose").isEnabled());
			assertFalse(button("m_btnOpen").isEnabled());

			button("m_btnClose").doClick();
			assertTrue(screen.toString().contains("cleared"));
			assertEquals(JposConst.JPOS_S_CLOSED, form.getState());
			assertTrue(button("m_btnOpen").isEnabled());
			assertFalse(button("m_btnClose").isEnabled());

			button("m_btnOpen").doClick();
			assertTrue(form.getDeviceEnabled());
			}
		finally
			{
			System.setOut(out);
			}
		}
	}

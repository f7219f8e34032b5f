/*
 * Drives the EFT downloader panel end to end: each test launches it through main, takes the newest
 * frame as the panel, and reaches its buttons, labels and Form by field name through reflection. A
 * terminal on a port is simulated by a file under stubs named after that port, into which a
 * successful download writes the loaded versions. Tests create that file, and tearDown deletes it.
 * Tests that change the Form_6780 registry entry restore it in finally blocks, so later tests see
 * the original file names and port.
 */
package com.alnolix.eft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import jpos.Form;
import jpos.JposConst;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Test;

/** Builds the panel as main does and presses its buttons. */
public class EftDownloaderTestPanelTest
	{
	/** The stand-in terminal on COM1, present while the file exists. */
	private static final File COM1 = new File("stubs/COM1");
	private EftDownloaderTestPanel m_Panel;

	@After
	public void tearDown()
		{
		// m_Panel stays null when a test fails before startPanel, so the check avoids a
		// NullPointerException; deleting a COM1 file that was never created just returns false.
		if (m_Panel != null)
			m_Panel.dispose();
		COM1.delete();
		}

	private static String read(File file) throws Exception
		{
		return new String(Files.readAllBytes(file.toPath()));
		}

	private void startPanel()
		{
		EftDownloaderTestPanel.main(new String[0]);
		Frame[] frames = Frame.getFrames();
		// Assumes the frame that main just created is last in the array; if another frame came
		// later, this cast would fail.
		m_Panel = (EftDownloaderTestPanel) frames[frames.length - 1];
		}

	private Object field(String name) throws Exception
		{
		Field field = EftDownloaderTestPanel.class.getDeclaredField(name);
		// Lets the test read the panel's fields whatever their declared access; renaming a field
		// makes getDeclaredField throw NoSuchFieldException.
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
		// The download runs on its own thread, found here by name; join waits at most 20 seconds
		// for each, and a thread that has already ended is no longer listed.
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
		// The Form stub prints the terminal's screen to standard output; autoflush makes each line
		// visible to toString at once.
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

	@Test
	public void downloadReportsEachExitStatus() throws Exception
		{
		startPanel();
		// No COM1 file exists yet, so no terminal answers and the download fails.
		assertEquals("EFT Failed", download());
		assertTrue(COM1.createNewFile());
		assertEquals("EFT Success", download());
		assertEquals("L0105 P0207\n", read(COM1));
		String output = ((JTextArea) field("m_taText")).getText();
		assertTrue(output.endsWith("\nSending EFTL0105 (" + new File("stubs/EFTL0105").length() + " bytes)\n"
			+ "Sending EFTP0207 (" + new File("stubs/EFTP0207").length() + " bytes)\n"
			+ "EFT versions L0105 and P0207 loaded\n"));
		// Another run on the same port, with these versions already written there, reports a
		// different status.
		assertEquals("EFT versions loaded", download());
		}

	@Test
	public void startCommandCollectsEachStreamWhole() throws Exception
		{
		assertTrue(COM1.createNewFile());
		startPanel();
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		String[] cmd = { "cmd.exe", "/c", " ibmeftdl.exe /l0999,EFTL0999 /p0207,EFTP0207 /c1 /b9600" };
		// The command exits with 3 because EFTL0999 is missing; each buffer must hold its whole
		// stream, one line each.
		assertEquals(3, m_Panel.startCommand(cmd, null, new File("stubs"), stdout, stderr));
		assertEquals("Loading EFT L 0999 (EFTL0999) and P 0207 (EFTP0207) on COM1 at 9600 baud\n", stdout.toString());
		assertEquals("EFT file EFTL0999 not found\n", stderr.toString());
		}

	@Test
	public void registryEntryDecidesTheDownload() throws Exception
		{
		JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("Form_6780");
		assertTrue(COM1.createNewFile());
		// The P file property is missing only while the panel starts and reads the entry; the
		// finally restores it even if startup throws.
		Object eftpfile = entry.removeProperty("eftpfile");
		try
			{
			startPanel();
			}
		finally
			{
			entry.addProperty("eftpfile", eftpfile);
			}
		// The -1 result means no download is attempted: the status stays Unknown, the text area
		// stays empty and nothing is written to COM1.
		assertEquals(-1, m_Panel.startEftDownload());
		assertEquals("Unknown", download());
		assertEquals("", ((JTextArea) field("m_taText")).getText());
		assertEquals("", read(COM1));
		m_Panel.dispose();

		File com3 = new File("stubs/COM3");
		// addProperty replaces the port, so the same download targets COM3; the finally puts COM1
		// back for later tests.
		entry.addProperty("portName", "COM3");
		try
			{
			assertTrue(com3.createNewFile());
			startPanel();
			assertEquals("EFT Success", download());
			assertEquals("L0105 P0207\n", read(com3));
			}
		finally
			{
			entry.addProperty("portName", "COM1");
			com3.delete();
			}
		}
	}

/*
 * Builds a Swing frame that reads EFT download settings from a JavaPOS registry entry, runs an
 * external download application through cmd.exe, and lets the user open and close a JavaPOS Form
 * device. The constructor copies the registry properties into fields, keeping each default but
 * clearing m_bValidParameters when a property is missing. The Start button runs startEftDownload
 * on a new thread; it formats the command line and hands it to startCommand. startCommand starts
 * the process in the resource directory, copies its stdout and stderr into the text area through
 * two RedirectInput threads, and returns the exit code, which the thread maps onto the EftConst
 * codes. Open is enabled only once a download has finished, and Open and Close then enable each
 * other in turn.
 */
package com.alnolix.eft;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import jpos.Form;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * A simple panel class for testing an EFT download.
 *
 * The <i>ibmeftdl.exe</i> application is executed with the download parameters
 * and the panel waits for its response.
 * <br>
 * <br>
 *
 */
public class EftDownloaderTestPanel extends JFrame implements ActionListener, EftConst
	{
	/**
	 * Created once by bGetServiceObject and shared by the open and close handlers.
	 */
	private Form m_Form;
	private JposEntry m_JposEntry;
	/**
	 * The default Form logical device name from the jpos.xml file
	 */
	private String m_sLogicalName = "Form_6780";
	/** Offline eft download application invoked within the system */
	private Process m_Process = null;
	/**
	 * Placed first on the command line built by startEftDownload.
	 */
	private String m_sEftdlApp = "ibmeftdl.exe";
	/**
	 * Working directory of the download process: user.dir unless the registry sets ResPath.
	 */
	private String m_sResPath;
	/** Series of eft download properties from the jpos.xml file */
	private String m_sEftLver = "0000";
	private String m_sEftPver = "0000";
	private String m_sEftLfileName = "EFTL0000";
	private String m_sEftPfileName = "EFTP0000";
	/**
	 * These become the /c and /b switches, so the defaults give "/c1 /b115200".
	 */
	private int m_nPortNumber = 1;
	private int m_nBaudRate = 115200;

	/**
	 * Cleared when any of the seven registry properties read below is missing; startEftDownload
	 * then returns -1 without starting a process.
	 */
	private boolean m_bValidParameters = true;

	private static Logger s_Logger = Logger.getLogger(EftDownloaderTestPanel.class);
	private JTextArea m_taText;
	private JButton m_btnStartEft;
	private JButton m_btnOpen;
	private JButton m_btnClose;

	private JProgressBar m_jpbProgress;
	private JLabel m_jlbProgress;
	
	/**
	 * The constructor to derive a default JPOS.Form device from the jpos.xml
	 * registry.
	 */
	public EftDownloaderTestPanel()
		{
		super("EftDownloaderTestPanel");
		setSize(400, 400);

		//Enable log4j
		DOMConfigurator.configure(EFT_LOG4JCFGFILE);
		
		//Get a jpos handle to the jpos.xml
		m_JposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(m_sLogicalName);
		// The result is not checked here; if construction fails, m_Form stays null.
		bGetServiceObject();
		m_sResPath = System.getProperty("user.dir");
		if (m_JposEntry.hasPropertyWithName("ResPath"))
			m_sResPath = (String) m_JposEntry.getPropertyValue("ResPath");
		else
			m_bValidParameters = false;

		if (m_JposEntry.hasPropertyWithName("eftlver"))
			m_sEftLver = (String) m_JposEntry.getPropertyValue("eftlver");
		else
			m_bValidParameters = false;

		if (m_JposEntry.hasPropertyWithName("eftpver"))
			m_sEftPver = (String) m_JposEntry.getPropertyValue("eftpver");
		else
			m_bValidParameters = false;
		if (m_JposEntry.hasPropertyWithName("eftlfile"))
			m_sEftLfileName = (String) m_JposEntry.getPropertyValue("eftlfile");
		else
			m_bValidParameters = false;
		if (m_JposEntry.hasPropertyWithName("eftpfile"))
			m_sEftPfileName = (String) m_JposEntry.getPropertyValue("eftpfile");
		else
			m_bValidParameters = false;
		// A port name COM<n> maps to port n. Any other port name leaves the number at its default
		// of 1.
		if (m_JposEntry.hasPropertyWithName("portName"))
			{
			String sPortname = (String) m_JposEntry.getPropertyValue("portName");
			if (sPortname.equals("COM1"))
				m_nPortNumber = 1;
			// For "COM12", substring(3) yields "12", so the port number becomes 12.
			if (sPortname.matches("COM[0-9]+"))
				m_nPortNumber = Integer.parseInt(sPortname.substring(3));
			}
		else
			m_bValidParameters = false;
		// Parsed as a decimal integer; a non-numeric value throws NumberFormatException out of the
		// constructor.
		if (m_JposEntry.hasPropertyWithName("baudRate"))
			m_nBaudRate = Integer.parseInt((String) m_JposEntry.getPropertyValue("baudRate"));
		else
			m_bValidParameters = false;

		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.X_AXIS));

		JPanel settingsPanel = new JPanel();
		settingsPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		// Filled row by row: the two headers, the L file and its version, the P file and its
		// version, then the progress label and bar.
		settingsPanel.setLayout(new GridLayout(4, 2, 5, 5));

		settingsPanel.add(new JLabel("EFT File Names"));
		settingsPanel.add(new JLabel("EFT Versions"));

		settingsPanel.add(new JLabel(m_sEftLfileName));
		JComboBox combo = new JComboBox();
		combo.addItem(m_sEftLver);
		settingsPanel.add(combo);

		settingsPanel.add(new JLabel(m_sEftPfileName));
		combo = new JComboBox();
		combo.addItem(m_sEftPver);
		settingsPanel.add(combo);
		

		//Wire in a progress bar
		m_jlbProgress = new JLabel("");
		settingsPanel.add(m_jlbProgress);
		// The download thread only switches this bar in and out of indeterminate mode.
		m_jpbProgress = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1000);
		m_jpbProgress.setIndeterminate(false);
		settingsPanel.add(m_jpbProgress);
		
	  northPanel.add(settingsPanel);

		JPanel radioButtonsPanel = new JPanel();
		radioButtonsPanel.setLayout(new BoxLayout(radioButtonsPanel, BoxLayout.Y_AXIS));
		radioButtonsPanel.setBorder(new TitledBorder(new EtchedBorder(), "Options"));
		// The group lets at most one of the three buttons be selected; none of them has a
		// listener.
		ButtonGroup group = new ButtonGroup();
		JRadioButton button = new JRadioButton("______");
		group.add(button);
		radioButtonsPanel.add(button);
		button = new JRadioButton("______");
		group.add(button);
		radioButtonsPanel.add(button);
		button = new JRadioButton("______");
		group.add(button);
		radioButtonsPanel.add(button);

		northPanel.add(radioButtonsPanel);

		getContentPane().add(northPanel, BorderLayout.NORTH);

		JPanel textPanel = new JPanel(new BorderLayout());
		textPanel.setBorder(new TitledBorder(new EtchedBorder(), "Output Buffer"));
		m_taText = new JTextArea(5, 30);
		JScrollPane scrollpane = new JScrollPane(m_taText);
		m_taText.setLineWrap(true);
		textPanel.add(scrollpane, BorderLayout.CENTER);

		getContentPane().add(textPanel, BorderLayout.CENTER);

		JPanel filePanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(1, 3, 5, 5));
		m_btnStartEft = new JButton("Start Download");
		m_btnOpen = new JButton("Open");
		m_btnClose = new JButton("Close");

		//Load Windows specific code
		if (m_JposEntry.hasPropertyWithName("eftlver"))
			if (System.getProperty("os.name").lastIndexOf("Windows") != -1)
				{
				m_btnStartEft.setActionCommand("eftdwnld");
				m_btnStartEft.addActionListener(this);

				m_btnOpen.setActionCommand("open");
				m_btnOpen.addActionListener(this);
				m_btnOpen.setEnabled(false);

				m_btnClose.setActionCommand("close");
				m_btnClose.addActionListener(this);
				m_btnClose.setEnabled(false);
				
				buttonPanel.add(m_btnStartEft);
				buttonPanel.add(m_btnOpen);
				buttonPanel.add(m_btnClose);
				}

		filePanel.add(buttonPanel);

		getContentPane().add(filePanel, BorderLayout.SOUTH);
		}

	public void actionPerformed(ActionEvent e)
		{
		if (e.getActionCommand().equals("eftdwnld"))
			{
			// The download runs off the event thread because startCommand blocks in waitFor; Start
			// stays disabled until a result is shown, so a second run cannot be started meanwhile.
			Thread thread = new Thread("TAG_INGENICO_TestApp. EFT Download")
				{
				public void run()
					{
					m_btnStartEft.setEnabled(false);
					m_jlbProgress.setText("EFT Downloading...");
					m_jpbProgress.setIndeterminate(true);
					// 0 means success, 1 versions already loaded, 2 timeout; any other value,
					// including -1 from startEftDownload, shows "Unknown".
					int nResponse = startEftDownload();
					if (nResponse == EFT_TIMEOUT)
						{
						m_jlbProgress.setText("EFT Failed");
						s_Logger.info("DOWNLOAD_FAILED");
						}
					else if (nResponse == EFT_VERSIONS_LOADED)
						{
						m_jlbProgress.setText("EFT versions loaded");
						s_Logger.info("DOWNLOAD_ALREADY_LOADED");
						}
					else if (nResponse == EFT_LOAD_SUCCESS)
						{
						m_jlbProgress.setText("EFT Success");
						s_Logger.info("DOWNLOAD_SUCCESS");
						}
					else
						{
						m_jlbProgress.setText("Unknown");
						s_Logger.info("DOWNLOAD_UNKNOWN RESPONSE=" + nResponse);
						}
					m_jpbProgress.setIndeterminate(false);
					m_btnStartEft.setEnabled(true);
					// Enabled after every outcome, failures included.
					m_btnOpen.setEnabled(true);
					}
				};
			thread.start();
			}
		else if (e.getActionCommand().equals("open"))
			{
			try
				{
				// Each step runs only if the device is not yet in that state.
				if (m_Form.getState() == jpos.JposConst.JPOS_S_CLOSED)
					{
					m_Form.open(m_sLogicalName);
					}

				if (m_Form.getClaimed() == false)
					{
					// Claims the device with a 100 ms timeout.
					m_Form.claim(100);
					}

				if (m_Form.getDeviceEnabled() == false)
					{
					m_Form.setDeviceEnabled(true);
					}
				m_Form.displayTextAt(4, 4, "Ingenico Form Control", 5);
				m_Form.displayTextAt(7, 6, "Opened, Claimed and Enabled.", 3);
				m_Form.displayTextAt(8, 6, "____________________________", 3);
				}
			catch (JposException JE)
				{
				// On failure the exception is only logged, and the buttons below still switch, so
				// Close becomes available.
				s_Logger.fatal(JE.getMessage(), JE);
				}
			m_btnOpen.setEnabled(false);
			m_btnClose.setEnabled(true);
			}
		else if (e.getActionCommand().equals("close"))
			{
			try
				{
				// If clearScreen throws, close is skipped, but the buttons still switch back.
				m_Form.clearScreen();
				m_Form.close();
				}
			catch (JposException JE)
				{
				s_Logger.fatal(JE.getMessage(), JE);
				}
			m_btnOpen.setEnabled(true);
			m_btnClose.setEnabled(false);
			}
		}

	/**
	 * Start the download of the EFT files found in the resource directory.
	 * @return the exit status of the download application, -1 when the
	 * parameters are invalid or the application could not be started.
	 */
	public int startEftDownload()
		{
		// Replaced only by startCommand's result, so if building the parameters throws, 1 is
		// returned and the caller reports it as EFT_VERSIONS_LOADED.
		int nReturn = 1;
		String sParams;
		if (!m_bValidParameters)
			return -1;

		try {
			Object[] params = {m_sEftdlApp,m_sEftLver,m_sEftLfileName,m_sEftPver,m_sEftPfileName,"/c"+m_nPortNumber,"/b"+m_nBaudRate};
			// With the defaults this gives the application name followed by "/l0000,EFTL0000
			// /p0000,EFTP0000 /c1 /b115200 /d8 /tn /s2 /rto90 /prto90".
			sParams = MessageFormat.format(" {0} /l{1},{2} /p{3},{4} {5} {6} /d8 /tn /s2 /rto90 /prto90", params);
			s_Logger.info("Params=" + sParams);
			
			// The whole line goes as one argument after /c, so cmd.exe parses it and finds the
			// application relative to the working directory.
			String[] cmd = { "cmd.exe",	"/c", sParams };
			StringBuffer stdout = new StringBuffer();
			StringBuffer errbuf = new StringBuffer();
			nReturn = startCommand(cmd,null,new File(m_sResPath),stdout,errbuf);
			}
		catch (Exception e)
			{
			s_Logger.error("Download failure", e);
			}
		s_Logger.info("Return response=" + nReturn);
		return nReturn;
		}

	/** Copies the non-empty lines of a process stream into the output buffer text area and sbfr. */
	public class RedirectInput extends Thread
		{
		/**
		 * The process stream this thread reads to its end.
		 */
		InputStream inputStream;
		StringBuffer sbfr;
				
		
		public RedirectInput(String str_redirect, InputStream inst, StringBuffer sbfr)
			{
			this.inputStream = inst;
			this.sbfr = sbfr;
			}
		public void run()
			{
			try
				{
				// readLine returns null once the process closes its side of the stream, which ends
				// the loop.
				BufferedReader bfrIn = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				while ((line = bfrIn.readLine()) != null)
					{
					// Blank lines are dropped from both the text area and the buffer.
					if (!line.equals(""))
						{
						// The stdout and stderr readers both append to this area, each line whole
						// with its newline in one call.
						m_taText.append(line + "\n");
						sbfr.append(line + "\n");
						}
					}
				bfrIn.close();
				}
			catch (IOException ex)
				{
				s_Logger.error("Error on output buffer", ex);
				}
			}
		}

/**
 * Returns the process exit status, or -1 when exec throws or waitFor is interrupted before it
 * returns.
 */
protected int startCommand(String cmdLine[], String[] environ, File workingDir,
	StringBuffer stdout, StringBuffer errorBuffer)
	{
	int exitStatus = -1;
	try
		{
		m_Process = Runtime.getRuntime().exec(cmdLine, environ, workingDir);
		}
	catch (IOException ioe)
		{
		s_Logger.error("Unable to execute command ", ioe);
		return exitStatus;
		}

	// Both streams are drained on their own threads while this thread waits, so the child cannot
	// stall on a full output pipe.
	RedirectInput errorGobbler = new RedirectInput("EFTDownload STDERR", m_Process
		.getErrorStream(), errorBuffer);

	RedirectInput outputGobbler = new RedirectInput("EFTDownload STDOUT", m_Process
		.getInputStream(), stdout);

	errorGobbler.start();
	outputGobbler.start();

	try
		{
		// The readers are joined after the exit, so all output has been appended before the
		// buffers are logged below.
		exitStatus = m_Process.waitFor();
		errorGobbler.join();
		outputGobbler.join();

		m_Process.getErrorStream().close();
		m_Process.getInputStream().close();
		m_Process.getOutputStream().close();
		}
	catch (IOException ioe)
		{
		s_Logger.error("Unable to process output stream", ioe);
		}
	catch (InterruptedException ie)
		{
		s_Logger.error("Process was interrupted", ie);
		}

	// Stderr is logged only when it captured something; stdout is always logged.
	if ((errorBuffer != null) && (errorBuffer.toString().length() > 0))
		s_Logger.error("Error on STDERR " + errorBuffer);
	s_Logger.error("STDOUT " + stdout);

	// Called after waitFor, by which time the process has normally exited.
	m_Process.destroy();
	return exitStatus;
	}

	/**
	 * Validate that a JPOS.Form object has been added to the registry.
	 * @return A success flag
	 */
	public boolean bGetServiceObject()
		{
		// The Form is created only once; later calls return true at once.
		if (m_Form != null)
			return true;
		try
			{
			// Throwable is caught so that errors raised while constructing the Form, not only
			// exceptions, are logged and reported as false.
			m_Form = new Form();
			s_Logger.debug("Initialized jpos.Form");
			return true;
			}
		catch (Throwable t)
			{
			s_Logger.fatal("Could not initialize jpos.Form", t);
			m_Form = null;
			return false;
			}
		}
	
	/**
	 * Provide a main entry interface to the application.
	 * @param args System argument parameters.
	 */
	public static void main(String[] args)
		{
		// The constructor reads the registry and builds the whole window before it is shown.
		EftDownloaderTestPanel frame = new EftDownloaderTestPanel();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		}
	}

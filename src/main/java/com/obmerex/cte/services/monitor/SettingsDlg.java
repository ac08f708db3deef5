package com.obmerex.cte.services.monitor;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Dialog for editing the monitor's refresh interval, line limit and log file.
 */
public class SettingsDlg extends JDialog {
	private JButton ivjCancelButton = null;
	IvjEventHandler ivjEventHandler = new IvjEventHandler();
	private JTextField ivjIntervalTextField = null;
	private JPanel ivjJDialogContentPane = null;
	private JLabel ivjJLabel1 = null;
	private JLabel ivjJLabel2 = null;
	private JTextField ivjMaxLineTextField = null;
	private JButton ivjOKButton = null;
	private MonitorMainFrame monitor = null;
	private JCheckBox jCheckBox = null;
	private JTextField jTextField = null;

	/**
	 * One listener serves both buttons and tells them apart by event source; this works because
	 * each getter returns the same lazily created button every time.
	 */
	class IvjEventHandler implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (e.getSource() == SettingsDlg.this.getCancelButton()) {
				connEtoM1(e);
			}
			if (e.getSource() == SettingsDlg.this.getOKButton()) {
				connEtoC1(e);
			}
		}
	};

	/**
	 * Builds the content with no owner, leaving monitor null; main uses this constructor.
	 */
	public SettingsDlg() {
		super();
		initialize();
	}

	public SettingsDlg(java.awt.Dialog owner) {
		super(owner);
	}

	public SettingsDlg(java.awt.Dialog owner, String title) {
		super(owner, title);
	}

	public SettingsDlg(java.awt.Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public SettingsDlg(java.awt.Dialog owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * Creates the dialog for the given monitor frame.
	 */
	public SettingsDlg(java.awt.Frame owner) {
		super(owner);
		// The owner must be a MonitorMainFrame; any other Frame fails this cast with
		// ClassCastException before the dialog is built.
		monitor = (MonitorMainFrame) owner;
		initialize();
	}

	public SettingsDlg(java.awt.Frame owner, String title) {
		super(owner, title);
	}

	public SettingsDlg(java.awt.Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public SettingsDlg(java.awt.Frame owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * OK button pressed: apply the settings.
	 */
	private void connEtoC1(java.awt.event.ActionEvent arg1) {
		try {
			// Any exception while applying the settings, such as a NumberFormatException from
			// non-numeric text, goes to handleException and is ignored, so the dialog stays open.
			oKButton_ActionPerformed();
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Cancel button pressed: close the dialog.
	 */
	private void connEtoM1(java.awt.event.ActionEvent arg1) {
		try {
			this.dispose();
		}
		catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Return the CancelButton property value.
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		if (ivjCancelButton == null) {
			try {
				ivjCancelButton = new JButton();
				ivjCancelButton.setName("CancelButton");
				ivjCancelButton.setText(MonitorMainFrame.getResource("CancelButton"));
				ivjCancelButton.setBounds(215, 134, 85, 27);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCancelButton;
	}
	/**
	 * This method returns the interval of checking messages.
	 * @return java.lang.String
	 */
	public java.lang.String getInterval() {
		return getIntervalTextField().getText();
	}
	/**
	 * Return the IntervalTextField property value.
	 * @return javax.swing.JTextField
	 */
	private JTextField getIntervalTextField() {
		if (ivjIntervalTextField == null) {
			try {
				ivjIntervalTextField = new JTextField();
				ivjIntervalTextField.setName("IntervalTextField");
				ivjIntervalTextField.setBounds(166, 9, 126, 20);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjIntervalTextField;
	}
	/**
	 * Return the JDialogContentPane property value.
	 * @return javax.swing.JPanel
	 */
	private JPanel getJDialogContentPane() {
		if (ivjJDialogContentPane == null) {
			try {
				ivjJDialogContentPane = new JPanel();
				ivjJDialogContentPane.setName("JDialogContentPane");
				// With no layout manager, each component is placed only by the setBounds call in
				// its own getter.
				ivjJDialogContentPane.setLayout(null);
				// These nested getJDialogContentPane() calls return the field assigned above
				// instead of recursing, so that assignment must stay before them.
				getJDialogContentPane().add(
					getIntervalTextField(),
					getIntervalTextField().getName());
				getJDialogContentPane().add(
					getMaxLineTextField(),
					getMaxLineTextField().getName());
				getJDialogContentPane().add(getOKButton(), getOKButton().getName());
				getJDialogContentPane().add(
					getCancelButton(),
					getCancelButton().getName());
				getJDialogContentPane().add(getJLabel1(), getJLabel1().getName());
				getJDialogContentPane().add(getJLabel2(), getJLabel2().getName());
				ivjJDialogContentPane.add(getJCheckBox(), null);
				ivjJDialogContentPane.add(getJTextField(), null);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialogContentPane;
	}
	/**
	 * Return the JLabel1 property value.
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabel1() {
		if (ivjJLabel1 == null) {
			try {
				ivjJLabel1 = new JLabel();
				ivjJLabel1.setName("JLabel1");
				ivjJLabel1.setText(MonitorMainFrame.getResource("JLabel1_refreshInterval"));
				ivjJLabel1.setBounds(53, 14, 95, 16);
				ivjJLabel1.setForeground(SystemColor.controlText);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel1;
	}
	/**
	 * Return the JLabel2 property value.
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabel2() {
		if (ivjJLabel2 == null) {
			try {
				ivjJLabel2 = new JLabel();
				ivjJLabel2.setName("JLabel2");
				ivjJLabel2.setText(MonitorMainFrame.getResource("JLabel2_maxLine"));
				ivjJLabel2.setBounds(17, 48, 130, 17);
				ivjJLabel2.setForeground(SystemColor.controlText);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJLabel2;
	}
	/**
	 * This method returns the maximum lines limit of the main list of monitor.
	 * @return java.lang.String
	 */
	public java.lang.String getMaxLine() {
		return getMaxLineTextField().getText();
	}
	/**
	 * Return the MaxLineTextField property value.
	 * @return javax.swing.JTextField
	 */
	private JTextField getMaxLineTextField() {
		if (ivjMaxLineTextField == null) {
			try {
				ivjMaxLineTextField = new JTextField();
				ivjMaxLineTextField.setName("MaxLineTextField");
				ivjMaxLineTextField.setBounds(166, 47, 126, 20);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMaxLineTextField;
	}
	/**
	 * Return the OKButton property value.
	 * @return javax.swing.JButton
	 */
	private JButton getOKButton() {
		if (ivjOKButton == null) {
			try {
				ivjOKButton = new JButton();
				ivjOKButton.setName("OKButton");
				ivjOKButton.setText(MonitorMainFrame.getResource("Ok_btn"));
				ivjOKButton.setBounds(111, 134, 85, 27);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjOKButton;
	}
	/**
	 * Silently ignores exceptions raised while building or driving the dialog.
	 * @param exception java.lang.Throwable
	 */
	private void handleException(java.lang.Throwable exception) {
	}
	/**
	 * Initializes connections
	 * @exception java.lang.Exception The exception description.
	 */
	private void initConnections() throws java.lang.Exception {
		getCancelButton().addActionListener(ivjEventHandler);
		getOKButton().addActionListener(ivjEventHandler);
	}
	/**
	 * Initialize the class.
	 */
	private void initialize() {
		try {
			setName("SettingsDlg");
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setTitle(MonitorMainFrame.getResource("SettingsDlg_set"));
			setVisible(true);
			setModal(true);
			setSize(418, 202);
			setResizable(false);
			setContentPane(getJDialogContentPane());
			initConnections();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
		// center horizontally, place in the upper third of the screen
		Dimension dm = this.getSize();
		// The extra 20 pixels carry into setBounds below, so the dialog ends up 418 x 222.
		dm.height += 20;
		// On a 1280 x 1024 screen: x = (1280 - 418) / 2 = 431, y = (1024 - 222) / 3 = 267.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		this.setBounds(
			(d.width - dm.width) / 2,
			(d.height - dm.height) / 3,
			dm.width,
			dm.height);
	}
	/**
	 * Starts the application.
	 * @param args an array of command-line arguments
	 */
	public static void main(java.lang.String[] args) {
		try {
			SettingsDlg aSettingsDlg = new SettingsDlg();
			aSettingsDlg.setModal(true);
			aSettingsDlg.addWindowListener(
				new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
			aSettingsDlg.show();
			// Insets are known once the dialog is displayed; adding them grows the window by its
			// borders so the content area keeps its size.
			java.awt.Insets insets = aSettingsDlg.getInsets();
			aSettingsDlg.setSize(
				aSettingsDlg.getWidth()
					+ insets.left
					+ insets.right,
				aSettingsDlg.getHeight()
					+ insets.top
					+ insets.bottom);
			aSettingsDlg.setVisible(true);
		} catch (Throwable exception) {
			System.err.println(
				"Exception occurred in main() of javax.swing.JDialog");
			exception.printStackTrace(System.out);
		}
	}
	/**
	 * Applies the entered settings to the monitor and closes the dialog.
	 */
	public void oKButton_ActionPerformed() {
		// An empty field leaves the monitor unchanged and the dialog open; spaces are not empty
		// and reach parseInt, which throws.
		if(getInterval().length() <= 0 || getMaxLine().length() <= 0)
			return;
		
		// The field holds seconds and the monitor takes milliseconds: 5 becomes 5000. Above
		// 2147483 seconds the int product wraps. If this line succeeds and the next throws, the
		// new interval stays applied.
		monitor.setCheckInterval(Integer.parseInt(getInterval()) * 1000);
		monitor.setMaxLines(Integer.parseInt(getMaxLine()));
		// An unchecked box clears the monitor's file name; a checked box passes the text as it is,
		// even when empty.
		if(getJCheckBox().isSelected())
			monitor.setFileName(getFile());
		else
			monitor.setFileName(null);
		this.dispose();
	}
	
	/**
	 * This method sets the interval of checking messages.
	 */
	public void setInterval(int interval) {
		// The text is read back as seconds on OK, so callers pass seconds here.
		getIntervalTextField().setText(String.valueOf(interval));
	}
	/**
	 * This method sets the maximum lines limit of the main list of monitor.
	 */
	public void setMaxLine(int maxLine) {
		getMaxLineTextField().setText(String.valueOf(maxLine));
	}
	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBox() {
		if (jCheckBox == null) {
			jCheckBox = new JCheckBox();
			jCheckBox.setBounds(23, 82, 124, 21);
			jCheckBox.setText(MonitorMainFrame.getResource("save_to_disk"));
			// Unchecking takes effect at once: the monitor's file name is cleared before OK, and
			// Cancel does not restore it.
			jCheckBox.addItemListener(new ItemListener(){

				public void itemStateChanged(ItemEvent e) {
					if(getJCheckBox().isSelected())
						getJTextField().setEditable(true);
					else {
						getJTextField().setEditable(false);
						getJTextField().setText("");
						monitor.setFileName(null);
					}
				}
				
			});
		}
		return jCheckBox;
	}
	/**
	 * This method initializes jTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JTextField();
			jTextField.setBounds(166, 84, 220, 19);
			// Editable only while the check box is selected; the check box listener keeps the two
			// in step.
			jTextField.setEditable(false);
		}
		return jTextField;
	}
	
	/**
	 * This method sets the stored file name in the jTextField.
	 */
	public void setFile(String fileName) {
		// A null name leaves the check box and field as they are.
		if(fileName != null) {
			// Selecting fires the check box listener, which makes the field editable.
			getJCheckBox().setSelected(true);
			getJTextField().setText(fileName);
		}
	}
	
	/**
	 * This method gets the file name from the jTextField.
	 * @return java.lang.String
	 */
	public String getFile() {
		return getJTextField().getText();
	}
}

/*
 * Modal Swing dialog that lets the user pick one of two reload operations for the server selected
 * in the owning MonitorMainFrame, fetch the candidate items, tick some of them and send the choice
 * back. A radio button sets opType and enables the load button, which sends a 7001 or 7006 request
 * through monitor.sendreloadpara. iniSettings turns a '#'-separated reply into absolutely placed
 * AttrField or JCheckBox rows on the checkbox panel, recorded in components, and enables Submit.
 * submitButton_ActionPerformed then joins the ticked rows into a 7002 or 7007 message, while
 * showMessage appends time-stamped status lines to the area below. Widgets are built lazily by
 * their getters, and exceptions routed to handleException are dropped.
 */
package com.obmerex.cte.services.monitor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReloadSettingsDlg extends JDialog {

	private JButton ivjCancelButton = null;

	private JPanel ivjJDialogContentPane = null;

	private JButton ivjSubmitButton = null;

	/**
	 * Server this dialog works on; the Frame constructor reads it from the owner's selection, and
	 * it is embedded in every request and in the title.
	 */
	private String serverName = null;

	/**
	 * One listener shared by Submit and Cancel; it tells them apart by comparing the event source
	 * with the lazily built buttons, which always return the same instances.
	 */
	class IvjEventHandler implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (e.getSource() == ReloadSettingsDlg.this.getCancelButton()) {
				connEtoM1(e);
			}
			if (e.getSource() == ReloadSettingsDlg.this.getSubmitButton())
				connEtoC1(e);
		}
	}

	IvjEventHandler ivjEventHandler = new IvjEventHandler();

	/**
	 * lines counts messages shown since the text area was last cleared; maxLines is the count
	 * above which showMessage clears it.
	 */
	private int lines = 0;

	private int maxLines = 12;

	public MonitorMainFrame monitor = null;

	private JTextArea ivjMessageArea = null;

	private JScrollPane ivjJScrollPane1 = null;

	private JPanel ivjCheckboxPannel = null;

	private JPanel ivjJPanel1 = null;

	private JPanel ivjJPanel2 = null;

	private String pkg = null;

	/**
	 * Rows currently placed on the checkbox panel, in reply order; iniSettings empties and refills
	 * it, and submitButton_ActionPerformed casts each element back to the type its opType
	 * produced.
	 */
	private Vector components = new Vector(10);

	private JScrollPane ivjJScrollPane2 = null;

	private JPanel ivjJPanel3 = null;

	/**
	 * "limitop", "rcFile", or empty when no radio button is selected; only the radio button
	 * listeners change it.
	 */
	private String opType = "";

	private JRadioButton jRadioButton = null;

	private JButton jButton = null;

	private JRadioButton jRadioButton3 = null;

	/**
	 * ReloadSettingsDlg constructor comment.
	 */
	public ReloadSettingsDlg() {
		// With this constructor monitor and serverName stay null, so the built dialog has no
		// server to address.
		super();
		initialize();
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Dialog
	 */
	public ReloadSettingsDlg(java.awt.Dialog owner) {
		super(owner);
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Dialog
	 * @param title
	 *            java.lang.String
	 */
	public ReloadSettingsDlg(java.awt.Dialog owner, String title) {
		super(owner, title);
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Dialog
	 * @param title
	 *            java.lang.String
	 * @param modal
	 *            boolean
	 */
	public ReloadSettingsDlg(java.awt.Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Dialog
	 * @param modal
	 *            boolean
	 */
	public ReloadSettingsDlg(java.awt.Dialog owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Frame
	 */
	public ReloadSettingsDlg(java.awt.Frame owner) {
		super(owner);
		// The cast requires the owner to be a MonitorMainFrame; any other Frame throws
		// ClassCastException here.
		monitor = (MonitorMainFrame) owner;
		// serverName must be set before initialize, which puts it into the title.
		serverName = monitor.getSellectedServer();
		// Registers this dialog on the user info object of the selected server.
		monitor.getUserInfo(serverName)
				.setMonitorReloadSettingDlg(this);
		initialize();
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Frame
	 * @param title
	 *            java.lang.String
	 */
	public ReloadSettingsDlg(java.awt.Frame owner, String title) {
		super(owner, title);
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Frame
	 * @param title
	 *            java.lang.String
	 * @param modal
	 *            boolean
	 */
	public ReloadSettingsDlg(java.awt.Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/**
	 * ReloadSettingsDlg constructor comment.
	 * 
	 * @param owner
	 *            java.awt.Frame
	 * @param modal
	 *            boolean
	 */
	public ReloadSettingsDlg(java.awt.Frame owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * connEtoC1: (SubmitButton.action.actionPerformed(java.awt.event.ActionEvent)
	 * --> ReloadSettingsDlg.submitButton_ActionPerformed()V)
	 * 
	 * @param arg1
	 *            java.awt.event.ActionEvent
	 */
	private void connEtoC1(java.awt.event.ActionEvent arg1) {
		try {
			this.submitButton_ActionPerformed();
		} catch (java.lang.Throwable ivjExc) {
			// handleException has an empty body, so any failure from the submit logic is discarded
			// and the dialog stays open.
			handleException(ivjExc);
		}
	}

	/**
	 * connEtoM1: (CancelButton.action.actionPerformed(java.awt.event.ActionEvent) -->
	 * ReloadSettingsDlg.dispose()V)
	 * 
	 * @param arg1
	 *            java.awt.event.ActionEvent
	 */
	private void connEtoM1(java.awt.event.ActionEvent arg1) {
		try {
			// Cancel only disposes the dialog; nothing is sent to the server.
			this.dispose();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
	}

	/**
	 * Return the CancelButton property value.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getCancelButton() {
		// Created on the first call only; later calls return the same button, which the event
		// handler's identity test relies on.
		if (ivjCancelButton == null) {
			try {
				ivjCancelButton = new JButton();
				ivjCancelButton.setName("CancelButton");
				ivjCancelButton.setText(MonitorMainFrame.getResource("CancelButton_exit"));
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCancelButton;
	}

	/**
	 * Return the CheckboxPannel property value.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getCheckboxPannel() {
		if (ivjCheckboxPannel == null) {
			try {
				ivjCheckboxPannel = new JPanel();
				ivjCheckboxPannel.setName("CheckboxPannel");
				// Null layout: rows are positioned with absolute setLocation and setSize, so this
				// panel's preferred size is what tells the surrounding scroll pane how far it can
				// scroll; the 790 x 0 value is replaced in initialize and again by each list
				// build.
				ivjCheckboxPannel.setPreferredSize(new java.awt.Dimension(790, 0));
				ivjCheckboxPannel.setBorder(new javax.swing.border.EtchedBorder());
				ivjCheckboxPannel.setLayout(null);
				ivjCheckboxPannel.setBounds(0, 0, 723, 256);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjCheckboxPannel;
	}

	/**
	 * An invalid pattern makes the SimpleDateFormat constructor throw, and null is returned
	 * instead of a string.
	 */
	private String getCurrentDateTime(String format) {
		try {
			java.util.Calendar calendar = java.util.Calendar.getInstance();
			java.util.Date date = calendar.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat(format);
			String str = formatter.format(date);
			return str;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Return the JDialogContentPane property value.
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJDialogContentPane() {
		if (ivjJDialogContentPane == null) {
			try {
				// The field is assigned before the nested getJDialogContentPane calls below, so
				// those calls return it instead of recursing.
				ivjJDialogContentPane = new JPanel();
				ivjJDialogContentPane.setName("JDialogContentPane");
				ivjJDialogContentPane.setLayout(new java.awt.BorderLayout());
				// Messages and buttons go South, the scrollable rows fill the centre, and the
				// radio buttons sit North.
				getJDialogContentPane().add(getJPanel1(), "South");
				getJDialogContentPane().add(getJScrollPane2(), "Center");
				getJDialogContentPane().add(getJPanel3(), "North");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJDialogContentPane;
	}

	/**
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel1() {
		if (ivjJPanel1 == null) {
			try {
				ivjJPanel1 = new JPanel();
				ivjJPanel1.setName("JPanel1");
				// Fixed 120 px height for the message area plus button bar; BorderLayout South
				// stretches the width.
				ivjJPanel1.setPreferredSize(new java.awt.Dimension(3, 120));
				ivjJPanel1.setBorder(new javax.swing.border.CompoundBorder());
				ivjJPanel1.setLayout(new java.awt.BorderLayout());
				getJPanel1().add(getJScrollPane1(), "Center");
				getJPanel1().add(getJPanel2(), "South");
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel1;
	}

	/**
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel2() {
		if (ivjJPanel2 == null) {
			try {
				ivjJPanel2 = new JPanel();
				ivjJPanel2.setLayout(new java.awt.FlowLayout());
				// Button bar order is load, Submit, Cancel.
				ivjJPanel2.add(getJButton(), null);
				ivjJPanel2.add(getSubmitButton(), null);
				ivjJPanel2.add(getCancelButton(), null);
				ivjJPanel2.setName("JPanel2");
				ivjJPanel2.setPreferredSize(new java.awt.Dimension(0, 40));
				ivjJPanel2.setBorder(new javax.swing.border.EtchedBorder());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel2;
	}

	/**
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel3() {
		if (ivjJPanel3 == null) {
			try {
				ivjJPanel3 = new JPanel();
				// One-row grid, so the two radio buttons share the width equally.
				GridLayout layGridLayout1 = new GridLayout();
				layGridLayout1.setRows(1);
				ivjJPanel3.setLayout(layGridLayout1);
				ivjJPanel3.add(getJRadioButton2(), null);
				ivjJPanel3.add(getJRadioButton3(), null);
				ivjJPanel3.setName("JPanel3");
				ivjJPanel3.setPreferredSize(new java.awt.Dimension(0, 30));
				ivjJPanel3.setBorder(new javax.swing.border.CompoundBorder());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJPanel3;
	}

	/**
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane1() {
		if (ivjJScrollPane1 == null) {
			try {
				ivjJScrollPane1 = new JScrollPane();
				ivjJScrollPane1.setName("JScrollPane1");
				getJScrollPane1().setViewportView(getMessageArea());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane1;
	}

	/**
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane2() {
		if (ivjJScrollPane2 == null) {
			try {
				ivjJScrollPane2 = new JScrollPane();
				ivjJScrollPane2.setName("JScrollPane2");
				ivjJScrollPane2.setPreferredSize(new java.awt.Dimension(516, 82));
				getJScrollPane2().setViewportView(getCheckboxPannel());
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjJScrollPane2;
	}

	/**
	 * Return the MessageArea property value.
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getMessageArea() {
		if (ivjMessageArea == null) {
			try {
				ivjMessageArea = new JTextArea();
				ivjMessageArea.setName("MessageArea");
				// Read-only log area filled only by showMessage.
				ivjMessageArea.setLineWrap(false);
				ivjMessageArea.setBorder(new javax.swing.border.CompoundBorder());
				ivjMessageArea.setBounds(0, 0, 492, 78);
				ivjMessageArea.setEditable(false);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjMessageArea;
	}

	/**
	 * Return the SubmitButton property value.
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getSubmitButton() {
		if (ivjSubmitButton == null) {
			try {
				ivjSubmitButton = new JButton();
				ivjSubmitButton.setName("SubmitButton");
				ivjSubmitButton.setText(MonitorMainFrame.getResource("SubmitButton"));
				// Submit starts disabled and is enabled only after iniSettings builds a list; each
				// radio button change disables it again.
				ivjSubmitButton.setEnabled(false);
			} catch (java.lang.Throwable ivjExc) {
				handleException(ivjExc);
			}
		}
		return ivjSubmitButton;
	}

	/**
	 * Called whenever the part throws an exception.
	 * 
	 * @param exception
	 *            java.lang.Throwable
	 */
	private void handleException(java.lang.Throwable exception) {
	}

	/**
	 * Rebuilds the selection list from a '#'-separated server reply,
	 * according to the currently selected operation type.
	 */
	public boolean iniSettings(String message) {
		// Old rows are removed one by one with per-row failures ignored, then the vector is
		// cleared so it matches the panel again.
		try {
			// remove old components;
			if (components != null) {
				for (int i = 0; i < components.size(); i++) {
					try {
						getCheckboxPannel().remove((Component) components.elementAt(i));
					} catch (Exception e) {
					}
				}
				components.clear();
			}
			// A null or blank reply leaves the panel empty and Submit unchanged but still reports
			// success.
			if (message == null || message.trim().length() == 0) {
				return true;
			}
			// Any other opType, including the empty one, leaves the panel empty.
			if (opType != null) {
				if (opType.endsWith("limitop")) {
					initOpList(message);
				} else if (opType.endsWith("rcFile")) {
					initResouceFile(message);
				}
			}
			return true;

		} catch (Exception e) {
			// Any failure, such as an odd token count in initOpList, prints the trace, closes the
			// dialog and returns false.
			e.printStackTrace();
			this.dispose();
			return false;
		}

	}

	private void initResouceFile(String message) {

		// Each '#'-separated token becomes one checkbox labelled with it. Rows start 10 px inside
		// the panel's location, advance 370 px per column and wrap 25 px down once fewer than 250
		// px remain to the right edge. With the panel at (0,0) and 723 wide: x 10 fits, x 380
		// leaves 343 and fits, x 750 leaves -27, so the third box wraps to x 10, y 35, giving two
		// columns.
		int x = (int) getCheckboxPannel().getLocation().getX() + 10, y = (int) getCheckboxPannel().getLocation()
				.getY()
				+ 10;
		StringTokenizer tk = new StringTokenizer(message, "#");
		int tmpX = 0, tmpY = 0;
		while (tk.hasMoreElements()) {
			// tmpX keeps the largest column start used and tmpY the row of the latest box; for
			// three rows of two they end at 380 and 60.
			if (tmpX <= x)
				tmpX = x;
			tmpY = y;
			String name = (String) tk.nextElement();
			JCheckBox field = new JCheckBox();
			field.setText(name);
			field.setSize(300, 20);
			field.setLocation(x, y);
			components.add(field);
			this.getCheckboxPannel().add(field);
			x += 370;
			if ((int) getCheckboxPannel().getLocation().getX()
					+ getCheckboxPannel().getWidth() - x < 250) {
				x = (int) getCheckboxPannel().getLocation().getX() + 10;
				y += 25;
			}
		}
		// Adds 50 px of margin, so the three-row example gets 430 x 110 and the scroll pane can
		// reach the last row; validate and repaint make the new boxes appear.
		getCheckboxPannel().setPreferredSize(new Dimension(tmpX + 50, tmpY + 50));
		getSubmitButton().setEnabled(true);
		getCheckboxPannel().validate();
		getCheckboxPannel().repaint();

	}

	/**
	 * Same grid and size tracking as initResouceFile, but tokens are consumed in pairs, an
	 * operation name then its value, each pair becoming one AttrField. With an odd token count the
	 * second nextElement throws NoSuchElementException, which iniSettings catches.
	 */
	private void initOpList(String message) {
		int x = (int) getCheckboxPannel().getLocation().getX() + 10, y = (int) getCheckboxPannel().getLocation()
				.getY()
				+ 10;
		StringTokenizer tk = new StringTokenizer(message, "#");
		int tmpX = 0, tmpY = 0;
		while (tk.hasMoreElements()) {
			if (tmpX <= x)
				tmpX = x;
			tmpY = y;
			String op = (String) tk.nextElement();
			String value = (String) tk.nextElement();
			AttrField field = new AttrField();
			field.setOp(op, value);
			field.setSize(300, 20);
			field.setLocation(x, y);
			components.add(field);
			this.getCheckboxPannel().add(field);
			x += 370;
			if ((int) getCheckboxPannel().getLocation().getX()
					+ getCheckboxPannel().getWidth() - x < 250) {
				x = (int) getCheckboxPannel().getLocation().getX() + 10;
				y += 25;
			}
		}
		getCheckboxPannel().setPreferredSize(new Dimension(tmpX + 50, tmpY + 50));
		// Besides the preferred size this also sets the actual size; validate and repaint are not
		// called here.
		getCheckboxPannel().setSize(tmpX + 50, tmpY + 50);
		getSubmitButton().setEnabled(true);
	}

	/**
	 * Initializes connections
	 * 
	 * @exception java.lang.Exception
	 */
	private void initConnections() throws java.lang.Exception {
		// Both buttons are created by their getters before the shared listener is attached.
		this.getCancelButton().addActionListener(ivjEventHandler);
		this.getSubmitButton().addActionListener(ivjEventHandler);
	}

	/**
	 * Initialize the class.
	 */
	private void initialize() {
		try {
			// Title and size set here are partly overridden below, and the steps after the catch
			// run even if this block failed.
			setName("ReloadSettingsDlg");
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setSize(726, 442);
			setTitle(MonitorMainFrame.getResource("ReloadSettingsDlg_server"));
			setContentPane(getJDialogContentPane());
			initConnections();
		} catch (java.lang.Throwable ivjExc) {
			handleException(ivjExc);
		}
		// This title replaces the one set above and includes serverName.
		setTitle(MonitorMainFrame.getResource("ReloadSettingsDlg1_server") + serverName + MonitorMainFrame.getResource("ReloadSettingsDlg2_server"));
		// The row panel starts at the scroll pane's preferred 516 x 82 less 30 in height, i.e. 516
		// x 52, until a list is built.
		Dimension dx = getJScrollPane2().getPreferredSize();
		getCheckboxPannel().setPreferredSize(
				new Dimension((int) dx.getWidth(), (int) dx.getHeight() - 30));
		// Height grows by 20, and the dialog is centred horizontally and placed a third of the way
		// down: on a 1920 x 1080 screen, 726 x 462 gives x 597 and y 206.
		Dimension dm = getSize();
		dm.height += 20;
		java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		this.setBounds((d.width - dm.width) / 2, (d.height - dm.height) / 3, dm.width, dm.height);
		this.setResizable(false);
		this.setModal(true);
		// The group makes the two radio buttons exclusive; neither starts selected, so opType
		// stays empty and the load button disabled until the user chooses.
		ButtonGroup group = new ButtonGroup();
		group.add(getJRadioButton2());
		group.add(getJRadioButton3());
	}

	/**
	 * Starts the application.
	 * 
	 * @param args
	 *            java.lang.String[] An array of command-line arguments
	 */
	public static void main(java.lang.String[] args) {
		try {
			ReloadSettingsDlg aReloadSettingsDlg;
			// Standalone launch with the no-argument constructor; closing the window exits the
			// JVM.
			aReloadSettingsDlg = new ReloadSettingsDlg();
			aReloadSettingsDlg.setModal(true);
			aReloadSettingsDlg.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					System.exit(0);
				}
			});
			aReloadSettingsDlg.show();
			java.awt.Insets insets = aReloadSettingsDlg.getInsets();
			aReloadSettingsDlg.setSize(aReloadSettingsDlg.getWidth() + insets.left
					+ insets.right, aReloadSettingsDlg.getHeight() + insets.top + insets.bottom);
			aReloadSettingsDlg.setVisible(true);
		} catch (Throwable exception) {
			System.err
					.println("Exception occurred in main() of javax.swing.JDialog");
			exception.printStackTrace(System.out);
		}
	}

	public void setPkg(String pkgName) {
		pkg = pkgName;
	}

	/**
	 * Show text messages and time stamp to the Text Area on the Window
	 * 
	 * @param message
	 *            the text to show
	 */
	public void showMessage(String message) {
		// After 12 messages the 13th clears the area and resets the count to 0 before being
		// appended, so later cycles show up to 13 lines before the next clear.
		this.lines++;
		if (lines > maxLines) {
			lines = 0;
			this.getMessageArea().setText("");
		}
		// Each line is the current time as yyyy-MM-dd HH:mm:ss, a colon and two spaces, then the
		// message.
		String tmp = (getCurrentDateTime("yyyy-MM-dd HH:mm:ss") + ":  ") + message
				+ "\n";
		getMessageArea().append(tmp);
	}

	public void submitButton_ActionPerformed() {

		// Nothing is sent unless a type is chosen and a list has been built.
		if (opType == null || components == null || components.isEmpty())
			return;

		StringBuffer buffer = new StringBuffer();
		// Builds "#name#value" for each ticked AttrField, drops the first '#', and sends the
		// result after the 7002 code and server; ticking A=1 and B=2 yields 7002|srv|A#1#B#2.
		if (opType.equals("limitop")) {
			for (int i = 0; i < components.size(); i++) {
				AttrField field = (AttrField) components.elementAt(i);
				if (field.isSelected()) {
					buffer.append("#" + field.getOpName() + "#" + field.getOpValue());
				}
			}

			// When nothing is ticked the buffer is empty and deleteCharAt throws
			// StringIndexOutOfBoundsException; connEtoC1 discards it and no message is sent.
			buffer.deleteCharAt(0);
			monitor.sendreloadpara("7002|" + serverName + "|" + buffer.toString(),
					serverName);
		}

		else if (opType.equals("rcFile")) {
			// Each ticked checkbox adds its label, so ticking a and b sends 7007|server|a#b; with
			// none ticked the same exception as above applies.
			for (int i = 0; i < components.size(); i++) {
				JCheckBox field = (JCheckBox) components.elementAt(i);
				if (field.isSelected()) {
					buffer.append("#" + field.getText());
				}
			}
			buffer.deleteCharAt(0);
			monitor.sendreloadpara("7007|" + serverName + "|" + buffer.toString(),
					serverName);
		}

	}

	/**
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButton2() {
		if (jRadioButton == null) {
			jRadioButton = new JRadioButton();
			jRadioButton.setText(MonitorMainFrame.getResource("operLImit_title"));
			jRadioButton.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Any selection change disables Submit until the next list is built; selecting
					// sets opType to limitop and enables loading, deselecting clears opType and
					// disables it.
					getSubmitButton().setEnabled(false);

					if (getJRadioButton2().isSelected()) {
						opType = "limitop";
						getJButton().setEnabled(true);
					} else {
						opType = "";
						getJButton().setEnabled(false);
					}
				}
			});

		}
		return jRadioButton;
	}

	/**
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText(MonitorMainFrame.getResource("load_btn_content"));
			jButton.setName("jButton");
			jButton.setEnabled(false);
			jButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Requests the item list for the current type, 7001 for limitop and 7006 for
					// rcFile, each followed by the server name; an empty opType sends nothing.
					if (opType != null) {
						if (opType.equals("limitop"))
							monitor.sendreloadpara("7001|" + serverName, serverName);
						else if (opType.equals("rcFile"))
							monitor.sendreloadpara("7006|" + serverName, serverName);
					}
				}
			});
		}
		return jButton;
	}

	/**
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadioButton3() {
		if (jRadioButton3 == null) {
			jRadioButton3 = new JRadioButton();
			jRadioButton3.setText(MonitorMainFrame.getResource("resource_file_load"));
			jRadioButton3.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Mirrors the other radio button for the resource file operation, setting
					// opType to rcFile when selected and clearing it otherwise.
					getSubmitButton().setEnabled(false);
					if (getJRadioButton3().isSelected()) {
						getJButton().setEnabled(true);
						opType = "rcFile";
					} else {
						getJButton().setEnabled(false);
						opType = "";
					}
				}
			});
		}
		return jRadioButton3;
	}

}

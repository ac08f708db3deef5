package com.obmerex.cte.base;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.lang.reflect.Constructor;

public class ProgressIndicator extends java.awt.Frame implements java.awt.event.WindowListener {
	private java.awt.Panel ivjContentsPane = null;
	private ProgressCanvas ivjProgressCanvas1 = null;
	private java.awt.Label ivjMsg = null;

public ProgressIndicator() {
	super();
	initialize();
}

public ProgressIndicator(String title) {
	super(title);
	initialize();
	setTitle(title);
}
/**
 * connEtoC1:  (ProgressIndicator.window.windowClosing(java.awt.event.WindowEvent) --> ProgressIndicator.dispose()V)
 * @param arg1 java.awt.event.WindowEvent
 */
private void connEtoC1(java.awt.event.WindowEvent arg1) {
	try {
		this.dispose();
	} catch (java.lang.Throwable ivjExc) {
		handleException(ivjExc);
	}
}
/**
 * Return the ContentsPane property value.
 * @return java.awt.Panel
 */
private java.awt.Panel getContentsPane() {
    if (ivjContentsPane == null) {
	try {
	    ivjContentsPane = new java.awt.Panel();
	    ivjContentsPane.setName("ContentsPane");
	    ivjContentsPane.setLayout(null);
	    ivjContentsPane.setBackground(java.awt.Color.lightGray);
	    // The recursive getContentsPane calls do not loop: ivjContentsPane is already assigned
	    // above, so they return the new panel.
	    getContentsPane().add(getProgressCanvas1(), getProgressCanvas1().getName());
	    getContentsPane().add(getMsg(), getMsg().getName());
	} catch (java.lang.Throwable ivjExc) {
	    handleException(ivjExc);
	}
    }
    return ivjContentsPane;
}
/**
 * Return the Msg property value.
 * @return java.awt.Label
 */
private java.awt.Label getMsg() {
    if (ivjMsg == null) {
	try {
	    ivjMsg = new java.awt.Label();
	    ivjMsg.setName("Msg");
	    ivjMsg.setText("");
	    ivjMsg.setBounds(14, 8, 406, 20);
	} catch (java.lang.Throwable ivjExc) {
	    handleException(ivjExc);
	}
    }
    return ivjMsg;
}
/**
 * Return the ProgressCanvas1 property value.
 * @return ProgressCanvas
 */
private ProgressCanvas getProgressCanvas1() {
    if (ivjProgressCanvas1 == null) {
	try {
	    ivjProgressCanvas1 = new ProgressCanvas();
	    ivjProgressCanvas1.setName("ProgressCanvas1");
	    ivjProgressCanvas1.setBounds(10, 38, 422, 36);
	} catch (java.lang.Throwable ivjExc) {
	    handleException(ivjExc);
	}
    }
    return ivjProgressCanvas1;
}

/**
 * Exceptions passed here are discarded, so a getter whose construction throws returns whatever was
 * assigned before the failure, possibly null.
 */
private void handleException(Throwable exception) {
}

private void initConnections()  {
	this.addWindowListener(this);
}

private void initialize()  {
	setName("ProgressIndicator");
	setLayout(new BorderLayout());
	setSize(440, 94);
	setTitle("进度指示");
	add(getContentsPane(), "Center");
	initConnections();
	// Replaces the 440x94 size set above. The centring below uses this 450x110 size.
	this.setSize(450, 110);
	Dimension dm=getSize();
	
	// centre horizontally, place in the upper third vertically
	Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
	// For example, on a 1280x1024 screen: x = (1280-450)/2 = 415 and y = (1024-110)/3 = 304.
	setBounds((d.width-dm.width)/2, (d.height-dm.height)/3, dm.width, dm.height);
}

static Class windowClass;
public static void main(java.lang.String[] args) {
	try {
			ProgressIndicator aProgressIndicator;
			aProgressIndicator = new ProgressIndicator();
		try {
			// The closer class is looked up by reflection. If it or its Window constructor is
			// missing, the catch below ignores that and the frame is still shown.
			Class aCloserClass = Class.forName("com.ibm.uvm.abt.edit.WindowCloser");
			Class[] cs=new Class[1];
			// windowClass caches the java.awt.Window Class object across calls to main.
			Class c = windowClass;
						if (c == null) {
						  try {
							c = Class.forName("java.awt.Window");
						  } catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						  }
						  windowClass = c;
						}
			cs[0]=c;
			Class[] parmTypes = cs;
			Object[] parms = { aProgressIndicator };
			Constructor aCtor = aCloserClass.getConstructor(parmTypes);
			aCtor.newInstance(parms);
		} catch (java.lang.Throwable exception) {
			/* WindowCloser not available; continue without it */
		}

		aProgressIndicator.setVisible(true);
	} catch (java.lang.Throwable exception) {
		System.err.println("Exception occurred in main() of ProgressIndicator:");
		exception.printStackTrace(System.out);
	}
}

public void setTotal(int total) {
	getProgressCanvas1().setTotal(total);
	// Every new total resets the shown progress to 0 and repaints, so it restarts the bar.
	this.getProgressCanvas1().showProgress(0);
	this.getProgressCanvas1().repaint();
}

public void showMessage(String msg) {
	getMsg().setText(msg);
	}

public void showProgress(int  progress) {
	getProgressCanvas1().showProgress(progress);
	}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowActivated(java.awt.event.WindowEvent e) {}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowClosed(java.awt.event.WindowEvent e) {}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowClosing(java.awt.event.WindowEvent e)  {
	// Only closing events whose source is this frame dispose it.
	if (e.getSource() == this) 
		connEtoC1(e);
}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowDeactivated(java.awt.event.WindowEvent e) {}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowDeiconified(java.awt.event.WindowEvent e) {}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowIconified(java.awt.event.WindowEvent e) {}
/**
 * Method to handle events for the WindowListener interface.
 * @param e java.awt.event.WindowEvent
 */
public void windowOpened(java.awt.event.WindowEvent e) {}
}

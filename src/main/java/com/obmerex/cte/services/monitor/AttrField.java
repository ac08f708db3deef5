/*
 * Shows one option as a row: a check box labelled with an operation name beside a small text field
 * holding its value, and the field can be edited only while the box is ticked. setOp fills both
 * parts, and getOpName, getOpValue and isSelected read them back, so a caller can collect the
 * ticked name/value pairs.
 */
package com.obmerex.cte.services.monitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class AttrField extends JPanel {

	private JCheckBox jCheckBox1 = null;
	private JTextField jTextField = null;
	/**
	 * This is the default constructor
	 */
	public AttrField() {
		super();
		initialize();
	}

	/**
	 * Unlike the default constructor, this one and the next two skip initialize, so the accessors
	 * still build the check box and text field lazily but never add them to the panel.
	 */
	public AttrField(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	public AttrField(LayoutManager layout) {
		super(layout);
	}

	public AttrField(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(275, 23);
		this.setLayout(new BorderLayout());
		this.add(getJCheckBox1(), java.awt.BorderLayout.CENTER);
		this.add(getJTextField(), java.awt.BorderLayout.EAST);
		this.setBackground(java.awt.SystemColor.control);
		this.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
	}

	/**
	 * This method initializes jCheckBox1	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJCheckBox1() {
		if (jCheckBox1 == null) {
			jCheckBox1 = new JCheckBox();
			jCheckBox1.setText("");
			jCheckBox1.setName("jCheckBox1");
			jCheckBox1.setHorizontalAlignment(SwingConstants.LEFT);
			// ChangeListener fires on every button-model change, such as press or rollover, not
			// only on selection, so it just copies the current isSelected state into the field's
			// editability.
			jCheckBox1.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent e) {
					if(getJCheckBox1().isSelected()){
						getJTextField().setEditable(true);
					}else{
						getJTextField().setEditable(false);
					}
				}
			});
		}
		return jCheckBox1;
	}

	/**
	 * This method initializes jTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJTextField() {
		if (jTextField == null) {
			jTextField = new JTextField();
			jTextField.setName("jTextField");
			jTextField.setPreferredSize(new Dimension(50, 19));
			jTextField.setEditable(false);
		}
		return jTextField;
	}

	public void setOp(String opName,String value){
		// The operation name is stored as the component name as well as the visible label, and
		// getOpName reads the component name, not the label text.
		this.getJCheckBox1().setName(opName);
		this.getJCheckBox1().setText(opName);
		this.getJTextField().setText(value);
	}

	public String getOpName(){
		return this.getJCheckBox1().getName();
	}

	public String getOpValue(){
		return this.getJTextField().getText();
	}

	public boolean isSelected(){
		return this.getJCheckBox1().isSelected();
	}
}

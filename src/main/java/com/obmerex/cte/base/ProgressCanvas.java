/*
 * AWT canvas that draws a bevelled frame and fills it with coloured blocks in proportion to
 * progress over total. showProgress stores the count and paints at once when a graphics context
 * exists; setTotal only stores the divisor for the next paint. main shows the canvas in a frame,
 * falling back to a plain Frame if the test frame class cannot be loaded.
 */
package com.obmerex.cte.base;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;

public class ProgressCanvas extends java.awt.Canvas {
   /**
    * Divisor for the fill ratio; the default of 100 makes progress a percentage.
    */
   private int total = 100;
   private int progress = 0;

Color forColor=Color.blue;

public ProgressCanvas() {
	super();
	initialize();
}

private void handleException(Throwable exception) {
}

private void initialize() {
	setName("ProgressCanvas");
	setBackground(Color.lightGray);
	setSize(405, 33);
}

public static void main(String[] args) {
	try {
		Frame frame;
		try {
			Class aFrameClass = Class.forName("com.ibm.uvm.abt.edit.TestFrame");
			frame = (Frame) aFrameClass.newInstance();
		} catch (java.lang.Throwable ivjExc) {
			frame = new Frame();
		}
		ProgressCanvas aProgressCanvas;
		aProgressCanvas = new ProgressCanvas();
		frame.add("Center", aProgressCanvas);
		frame.setSize(aProgressCanvas.getSize());
		frame.setVisible(true);
	} catch (java.lang.Throwable exception) {
		System.err.println("Exception occurred in main() of com.nt.ETeller.Base.ProgressCanvas");
		exception.printStackTrace(System.out);
	}
}

public void paint(java.awt.Graphics g) {
   Dimension d = getSize();
	g.setColor(Color.black);
	g.drawRect(3, 3, d.width - 7, d.height - 7);
	g.setColor(Color.white);
	g.drawRect(4, 4, d.width - 7, d.height - 7);
	g.setColor(Color.darkGray);
	g.drawRect(7, 7, d.width - 14, d.height - 14);
	g.setColor(Color.white);
	g.drawLine(7, d.height - 7, d.width - 7, d.height - 7);
	g.drawLine(d.width - 7, 7, d.width - 7, d.height - 7);
   int statuLength=d.width-16;
   int width=0;
   int percent=0;
   // A zero total is replaced by the bar width so that the division cannot fail; the replacement
   // stays in the field.
   if(total==0) total=statuLength;
   // Example: canvas width 405 gives statuLength 389, and progress 50 of 100 gives width 19450/100
   // = 194.
   width=statuLength*progress/total;
   if(width>statuLength)
      { width=statuLength;
      percent=100;
      }
   else
      percent=100*width/statuLength;
 
   // progress is drawn as blocks of 13 pixels every 16 pixels
   g.setColor(forColor);
   // Only whole blocks are drawn: 194/16 = 12 blocks, and progress narrower than 16 pixels shows
   // no fill.
   for(int i=0;i<width/16;i++)
      g.fillRect(8+i*16,8,13,d.height-16);

	}

public void setTotal(int total) {
	this.total = total;
}

public void showProgress(int progress) {
	this.progress = progress;
	// getGraphics returns null while the canvas is not displayable; in that case only the field is
	// updated.
	Graphics g=getGraphics();
	if (g!=null) 
		paint(getGraphics());


}
}

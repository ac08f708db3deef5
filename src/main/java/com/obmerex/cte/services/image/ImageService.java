/*
 * Builds a JFreeChart from tabular data held in a request Context. persistentFrom copies five
 * attribute values from a configuration node into fields. Those values are not chart data but the
 * keys under which createChart later looks up the row collection, the chart type, the title and
 * the two axis labels in the Context it is given, so configuration must be loaded before any chart
 * is requested. createChart reads each row into a pie or category dataset and calls the
 * ChartFactory method whose name matches the type case-insensitively. It turns every lookup or
 * conversion failure into a TranFailException with its own code.
 */
package com.obmerex.cte.services.image;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 利用JFreeChart库函数在服务器产生图表
 * 数据取自iCollName指定的变量，该变量为一集合类型，即IndexedCollection类型的变量 
 */

public class ImageService extends Service {

	/**
	 * imageType用来区分所要产生图形的种类
	 * 支持的包括PieChart,PieChart3D,BarChart,BarChart3D,LineChart,StackedBarChart,StackedBarChart3D
	 * 其中PieChart,PieChart3D为饼形图形,BarChart,BarChart3D为柱状图
	 * LineChart为曲线图形,StackedBarChart,StackedBarChart3D为多序列柱状图即所有条形图简叠状图形
	 */
	private String imageType;
	/**
	 * Context key of the IndexedCollection whose elements, each a KeyedCollection, supply the
	 * chart rows.
	 */
	private String iCollName;
	/**
	 * Context key of the title string; imageDomain and imageRange below are likewise keys of the
	 * axis label strings, and only the category chart types read them.
	 */
	private String imageTitle;
	private String imageDomain;
	private String imageRange;
	
	private String errorCode = null;
		
	/**
	 * Constructor for ImageService.
	 */
	public ImageService() {
		super();
	}
	
	/**
	 * Constructor for ImageService.
	 * @param name
	 */
	public ImageService(String name) {
		super(name);
	}
	
	public void setEnv(){
	}

  /**
   * Resolves the configured keys in ctx and returns the chart, or null when the type value matches
   * none of the chart names tested below. The collection is resolved first, then the type, then
   * the title, and their failures carry the codes ImageService001 to ImageService003. Failures
   * while filling the dataset or reading the axis labels come out as ImageService004.
   */
  public JFreeChart createChart(Context ctx) throws TranFailException{
	JFreeChart chart = null;
  	IndexedCollection iColl = null;
  	String Type = null, title = null;
  	
  	try {
			// A missing collection is turned into a CTEException so that it is reported under
			// ImageService001, the same code as a failed cast.
			iColl = (IndexedCollection) ctx.getElementAt(iCollName);
			CTEException ctee=
			new CTEException("ImageService.createChart(...)提供的参数中存在系统无法识别的数据集合类型！");
			if(iColl == null) throw ctee;		
		} catch (Exception e) {
			throw new TranFailException("ImageService001",
																	"ImageService.createChart()",
																	e.getMessage(),
																	CTEConstance.getExceptionStackMsg(e));
		}

		try{Type = (String)ctx.getValueAt(imageType);}
		catch(Exception e){
			throw new TranFailException("ImageService002",
																	"ImageService002.createChart()",
									"ctx.getValueAt(imageType)" + e.getMessage(),
																	CTEConstance.getExceptionStackMsg(e));
		}
		
		try{title = (String)ctx.getValueAt(imageTitle);}
		catch(Exception e){
			throw new TranFailException("ImageService003",
																	"ImageService.createChart()",
									"ctx.getValueAt(imageTitle)" + e.getMessage(),
																	CTEConstance.getExceptionStackMsg(e));
		}
		
		try{
			// A null type value fails here and is reported as ImageService004.
			if(Type.equalsIgnoreCase("PieChart")){
				DefaultPieDataset dataset = new DefaultPieDataset();
				for(int i = 0; i < iColl.size(); i++){
					KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
					// Column 0 must hold a numeric string and column 1 the slice key; e.g. a row
					// ("30", "North") adds a slice North worth 30.0. A non-numeric string makes
					// Double.valueOf throw, which ends the whole chart with ImageService004.
					Number value = Double.valueOf((String)kcoll.getValueAt(0));
					String key =  (String)kcoll.getValueAt(1);		  		
		  		dataset.setValue(key, value);
		  	}
				// The booleans after the dataset switch the legend on and tooltips and URLs off.
				chart = ChartFactory.createPieChart(title,dataset,true,false,false);
			}else if(Type.equalsIgnoreCase("PieChart3D")){
				DefaultPieDataset dataset = new DefaultPieDataset();
				for(int i = 0; i < iColl.size(); i++){
					KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
					Number value = Double.valueOf((String)kcoll.getValueAt(0));
					String key =  (String)kcoll.getValueAt(1);		  		
		  		dataset.setValue(key, value);
		  	}
				chart = ChartFactory.createPieChart3D(title,dataset,true,false,false);
			}else if(Type.equalsIgnoreCase("BarChart")){
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				for(int i = 0; i < iColl.size(); i++){
					KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
					// Category rows use three columns: value, series and category. E.g. ("12.5",
					// "Sales", "Q1") puts 12.5 in series Sales at category Q1, so rows that share
					// a series form one bar group or line.
					Number value = Double.valueOf((String)kcoll.getValueAt(0));
					String series =  (String)kcoll.getValueAt(1);		  		
					String category =  (String)kcoll.getValueAt(2);
		  		dataset.addValue(value, series, category);
		  	}
				// The axis labels are looked up inside the outer try, so a missing label key
				// surfaces as ImageService004 rather than as a separate code.
				String Domain = (String)ctx.getValueAt(imageDomain);
				String Range = (String)ctx.getValueAt(imageRange);
				// Vertical orientation with legend and tooltips on and URLs off; the five category
				// branches differ only in the factory method they call.
				chart = ChartFactory.createBarChart(title,Domain,Range,dataset,PlotOrientation.VERTICAL,true,true,false);
			}else if(Type.equalsIgnoreCase("BarChart3D")){
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				for(int i = 0; i < iColl.size(); i++){
					KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
					Number value = Double.valueOf((String)kcoll.getValueAt(0));
					String series =  (String)kcoll.getValueAt(1);		  		
					String category =  (String)kcoll.getValueAt(2);
		  		dataset.addValue(value, series, category);
		  	}
				String Domain = (String)ctx.getValueAt(imageDomain);
				String Range = (String)ctx.getValueAt(imageRange);
				chart = ChartFactory.createBarChart3D(title,Domain,Range,dataset,PlotOrientation.VERTICAL,true,true,false);
			}else if(Type.equalsIgnoreCase("LineChart")){
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				for(int i = 0; i < iColl.size(); i++){
					KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
					Number value = Double.valueOf((String)kcoll.getValueAt(0));
					String series =  (String)kcoll.getValueAt(1);		  		
					String category =  (String)kcoll.getValueAt(2);
		  		dataset.addValue(value, series, category);
		  	}
				String Domain = (String)ctx.getValueAt(imageDomain);
				String Range = (String)ctx.getValueAt(imageRange);
				chart = ChartFactory.createLineChart(title,Domain,Range,dataset,PlotOrientation.VERTICAL,true,true,false);
			}else if(Type.equalsIgnoreCase("StackedBarChart")){
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				for(int i = 0; i < iColl.size(); i++){
					KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
					Number value = Double.valueOf((String)kcoll.getValueAt(0));
					String series =  (String)kcoll.getValueAt(1);		  		
					String category =  (String)kcoll.getValueAt(2);
		  		dataset.addValue(value, series, category);
		  	}
				String Domain = (String)ctx.getValueAt(imageDomain);
				String Range = (String)ctx.getValueAt(imageRange);
				chart = ChartFactory.createStackedBarChart(title,Domain,Range,dataset,PlotOrientation.VERTICAL,true,true,false);
			}else if(Type.equalsIgnoreCase("StackedBarChart3D")){
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				for(int i = 0; i < iColl.size(); i++){
					KeyedCollection kcoll = (KeyedCollection)iColl.getElementAt(i);
					Number value = Double.valueOf((String)kcoll.getValueAt(0));
					String series =  (String)kcoll.getValueAt(1);		  		
					String category =  (String)kcoll.getValueAt(2);
		  		dataset.addValue(value, series, category);
		  	}
				String Domain = (String)ctx.getValueAt(imageDomain);
				String Range = (String)ctx.getValueAt(imageRange);
				chart = ChartFactory.createStackedBarChart3D(title,Domain,Range,dataset,PlotOrientation.VERTICAL,true,true,false);
			}
   	}catch(Exception e){
   			chart = null;
   			Trace.trace("Exception from ImageService.createChart() [ ] exception: " + e);
   			throw new TranFailException("ImageService004",
																	"ImageService.createChart()",
																	e.getMessage(),
																	CTEConstance.getExceptionStackMsg(e));
   	 }
   		return chart;
  }   	

	/**
	 * Copies the attributes whose names end with one of the five field names, so a prefixed name
	 * such as ns:imageType also matches. A field whose attribute is absent keeps its previous
	 * value, and the service itself is returned.
	 */
	public Object persistentFrom(Node aNode) {
		NamedNodeMap attrMap = aNode.getAttributes();
		int len = attrMap.getLength();

		for (int i = 0; i < len; i++) {
			Node tmpNode = attrMap.item(i);
			String nodeName = tmpNode.getNodeName().trim();
			String nodeValue = tmpNode.getNodeValue();
			
			if (nodeName.endsWith("imageType")) {imageType = nodeValue;}
			if (nodeName.endsWith("iCollName")) {iCollName = nodeValue;}
			if (nodeName.endsWith("imageTitle")) {imageTitle = nodeValue;}
			if (nodeName.endsWith("imageDomain")) {imageDomain = nodeValue;}
			if (nodeName.endsWith("imageRange")) {imageRange = nodeValue;}
		}
		return this;
	}
			
}

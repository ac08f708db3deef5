/*
 * Builds a chart through a configured image service and stores it in the context. The
 * ImageSrvDefine parameter names the service, the Chart parameter names the context field that
 * receives the result, and the service's createChart works on the whole context. Each failing step
 * records a CTEException and returns its own code: 1 and 2 for the parameters, 3 for the service
 * lookup, 5 for chart creation; 0 means the chart was stored.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.image.ImageService;

import org.jfree.chart.JFreeChart;

public class CreateChartAction extends CTEAction {
    public CreateChartAction()  {
    }

    public int execute(Context context) throws Exception {
        String SrvDef = null,chartObj=null;
        ImageService srv = null;
        Context ctx = null;
        TranFailException ctee= null;

        try
        { SrvDef = (String)this.getParams().getValueAt("ImageSrvDefine");        }
        catch(Exception e)
        {
          context.setValueAt("CTEException",
                             new TranFailException("CreateChartAction001",
                                                   "CreateChartAction.execute()",
                                                   "Fail to get ImageSrvDefine."+e.getMessage(),
                                                   CTEConstance.getThrowableStackMsg(e)));
          return 1;
        }

        try
        { chartObj = (String)this.getParams().getValueAt("Chart");    }
        catch(Exception e)
        {
          context.setValueAt("CTEException",
                             new TranFailException("CreateChartAction002",
                                                   "CreateChartAction.execute()",
                                                   "Fail to get Chart."+e.getMessage(),
                                                   CTEConstance.getThrowableStackMsg(e)));
          return 2;
        }

        try
        { srv = (ImageService)context.getService(SrvDef); ctx=context;     }
        catch(Exception e)
        {
          context.setValueAt("CTEException",
                             new TranFailException("CreateChartAction003",
                                                   "CreateChartAction.execute()",
                                                   "Fail to getService("+SrvDef+")"+e.getMessage(),
                                                   CTEConstance.getThrowableStackMsg(e)));
          return 3;
        }

        try
        {
          // The exception is built before the call, so the same fixed message is recorded whether
          // createChart returns null, throws, or storing the chart fails; the caught exception's
          // own message is not passed on.
          ctee = new TranFailException("CreateChartAction005",
                                             "CreateChartAction.execute()",
                                             "Fail to create chart object!",
                                             "");
          JFreeChart chart = srv.createChart(ctx);

          if(chart==null) throw ctee;

          context.setValueAt(chartObj,chart);
        }
        catch(Exception e)
        {
          context.setValueAt("CTEException",ctee);
          return 5;
        }

        return 0;
    }

}

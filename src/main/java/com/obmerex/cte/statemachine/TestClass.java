/*
 * Command-line run that times loading settings from a fixed path, then reads the state machine
 * named creditCardsProc, builds a context from its action flow context, executes it and prints it.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;

public class TestClass{

    public static void main(String[] a)
        {

        try
        {
        	System.out.println("Beg: "+ System.currentTimeMillis());
            Configs.reset("c:\\cte\\server\\settings.xml");
            System.out.println("End: "+ System.currentTimeMillis());
        	CTEStateMachine sm = (CTEStateMachine)(CTEStateMachine.readObject("creditCardsProc"));
            Context sCtx = Context.readObject(sm.getActionFlowContext());
            sm.execute(sCtx);
            System.out.println(sm);
        }
        catch(Exception e)
        {System.out.println(e);}

        // Reached whether or not an exception occurred, since failures are only printed.
        System.exit(0);
    }
}

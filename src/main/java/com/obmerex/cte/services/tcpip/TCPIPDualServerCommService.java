/*
 * Runs a TCP server on one port and writes replies back on the stream each request arrived on.
 * start() builds a ListenThread that delivers received packages either to a configured
 * ServerPackageProcessor or to this service. In the second case, newPackageReceived asks the
 * PackageProcessor for a reply, wraps it with the InputProcessor and writes it to the client's
 * stream. The listener is created by the full constructor or at the end of persistentFrom, and
 * settings changed later are read only by the next start().
 */
package com.obmerex.cte.services.tcpip;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.ServiceMonitorInterface;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TCPIPDualServerCommService extends Service implements PackageReceiver,ServiceMonitorInterface{
    PackageProcessor packageProcessor = null;
    InputProcessor inputProcessor = null;
    ServerPackageProcessor srvPackageProcessor = null;
	int port ;
    boolean keepAlive = true;
    int backLog = 0;
    int maxThreads = 0;
    ListenThread listenThread = null;
	public TCPIPDualServerCommService (){
	}
	/**
	 * Starts listening at once with maxThreads 0 and no ServerPackageProcessor, since this
	 * constructor leaves those fields at their defaults.
	 */
	public TCPIPDualServerCommService (int port,InputProcessor inputProcessor,PackageProcessor packageProcessor,boolean keepAlive){
        this.port = port;
        this.inputProcessor = inputProcessor;
        this.packageProcessor = packageProcessor;
        this.keepAlive = keepAlive;
		start();
	}

	public TCPIPDualServerCommService (String arg1) throws IOException {
		super(arg1);
	}

	
	/**
	 * Port falls back to 1888 unless the tag sets it. The listener starts only after all
	 * attributes are read, so it sees every value.
	 */
	public Object persistentFrom(Node aTag) {
		port = 1888;
		NamedNodeMap attrs = aTag.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node att = (Node) attrs.item(i);
            String attName = att.getNodeName();

            String attValue = att.getNodeValue();
			if (attName.equals("id")){
                setName(attValue);
            }else if (attName.equals("port")){
				port = (new Integer(att.getNodeValue())).intValue();
            }else if(attName.equals("keepAlive")){
                if(attValue.equals("true")){
                    keepAlive = true;
                }else{
                    keepAlive = false;
                }
            }else if(attName.equals("backLog")){
                backLog = Integer.parseInt(attValue);
            }else if(attName.equals("inputProcessor")){
                try{
                    String className = attValue;
                    inputProcessor = (InputProcessor)Class.forName(className).newInstance();
                }catch(Exception e){
                }
            }else if(attName.equals("packageProcessor")){
                try{
                    String className = attValue;
                    packageProcessor = (PackageProcessor)Class.forName(className).newInstance();
                }catch(Exception e){
                }
            }else if(attName.equals("serverPackageProcessor")){
                try{                    
                    srvPackageProcessor = (ServerPackageProcessor)Class.forName(attValue).newInstance();
                }catch(Exception e){
                }
            }else if(attName.equals("maxThreads")){
                maxThreads = Integer.parseInt(attValue);
            }
		}
        start();
		return this;
	}
	
	/**
	 * A null reply, or no PackageProcessor, sends nothing back. A failure wrapping or writing the
	 * reply is printed with its stack trace and not rethrown.
	 */
	public void newPackageReceived(byte msg[],OutputStream out)
	throws Exception{
        if(this.packageProcessor !=null){
            byte[] resMsg = this.packageProcessor.processNewPackage(msg,out);
            if(resMsg !=null){
                try{
                    byte[] wrapedMsg = this.inputProcessor.wrapeMessagePackage(resMsg);
                    out.write(wrapedMsg);
                }catch(Exception e){
                    System.out.println("Failed to write to out!");
                    e.printStackTrace();
                }
            }
        }
	}
	
    /**
     * When set, a ServerPackageProcessor takes the place of this service as receiver, so
     * newPackageReceived is bypassed. maxThreads is copied into the listener after it is
     * constructed.
     */
    private void start(){
        listenThread = null;
        if(srvPackageProcessor != null){
            listenThread = new ListenThread(port,inputProcessor,srvPackageProcessor,keepAlive);
        }else{
            listenThread = new ListenThread(port,inputProcessor,this,keepAlive);
        }    
        listenThread.maxThreads = this.maxThreads;
    }
	public void terminate() throws CTEException {
		if(listenThread != null) listenThread.stop();
	}

	/**
	 * Returns a count of 4, then four groups of key, label, value and a yes/no flag. It reads
	 * listenThread, so start() must have run first.
	 */
	public Vector getServiceStatus() {
		
		Vector ve = new Vector();
		
		ve.addElement("keepAlive");			
			ve.addElement("连接标志位");
			ve.addElement(String.valueOf(keepAlive));
			ve.addElement("yes");

			ve.addElement("port");			
				ve.addElement("端口");
				ve.addElement(String.valueOf(port));
				ve.addElement("no");

			ve.addElement("maxThreads");			
				ve.addElement("最大的并发处理线程数");
				ve.addElement(String.valueOf(maxThreads));
				ve.addElement("yes");
				
			ve.addElement("activeThreads");			
				ve.addElement("当前活动的线程数");
				ve.addElement(String.valueOf(listenThread.currentThreadSize));
				ve.addElement("no");
				
			//count of the parameters
		ve.insertElementAt("4",0);
		return ve;		
	}

	/**
	 * reset changes only the maxThreads field; the running listener keeps the copy taken in
	 * start(). A missing cmd or missing parameters make the result fail.
	 */
	public String executeCommand(Hashtable hParams)
		{
			String ctrl	;
			try
			{
				ctrl = (String)hParams.get("cmd")		;
				if(ctrl.equalsIgnoreCase("release"))			
				{		
				}else if(ctrl.equalsIgnoreCase("enable")){
					this.setEnable(true);				
				}else if(ctrl.equalsIgnoreCase("disable")){
					this.setEnable(false);	
				}else if(ctrl.equalsIgnoreCase("reset"))
				{
					maxThreads = Integer.parseInt((String)hParams.get("maxThreads"));
					String tf = (String)hParams.get("keepAlive");				
					if(tf.equals("true")){
						keepAlive = true ;
					}else{
						keepAlive = false ;
					}
				}
			}catch(Exception e){
				return "fail";
			}
			return "OK";
		}

    /**
     * These setters change fields read by start(); they do not touch a listener that is already
     * running.
     */
    public void setInputProcessor(InputProcessor inputProcessor) {
        this.inputProcessor = inputProcessor;
    }
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }
    public void setPackageProcessor(PackageProcessor packageProcessor) {
        this.packageProcessor = packageProcessor;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public void setSrvPackageProcessor(
        ServerPackageProcessor srvPackageProcessor) {
        this.srvPackageProcessor = srvPackageProcessor;
    }
    public void setBackLog(int backLog) {
        this.backLog = backLog;
    }
}

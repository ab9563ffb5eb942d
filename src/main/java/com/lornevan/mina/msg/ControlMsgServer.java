/*
 * Server side of the control link. startServer binds an acceptor with the control codec and the
 * handler given earlier, and close disposes it. runStarted records whether a bind succeeded, so a
 * second start only logs and returns true. A private helper finds the process that holds the port
 * through netstat and kills it.
 */
package com.lornevan.mina.msg;

import com.lornevan.mina.MinaConstants;
import com.lornevan.mina.code.MessageCodecFactory;
import com.lornevan.mina.code.control.ControlMessageDecoder;
import com.lornevan.mina.code.control.ControlMessageEncoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlMsgServer {

    private static Logger log=LoggerFactory.getLogger(ControlMsgServer.class);
	/**
	 * With the one-argument constructor the server listens on all IPv4 interfaces.
	 */
	private String ip="0.0.0.0";
	private  int port=0;
	private NioSocketAcceptor ioAcceptor ;
	private boolean runStarted=false;
	private IoHandlerAdapter ioHandlerAdapter;

	public ControlMsgServer(int port){
        this.port=port;
	}

	public ControlMsgServer(String ip, int port){
        this.ip=ip;
        this.port=port;
	}

	public void setIoHandlerAdapter(IoHandlerAdapter ioHandlerAdapter) {
		this.ioHandlerAdapter =ioHandlerAdapter;
	}

	public boolean startServer(){
		boolean z=false;
		if(port==0){
			log.info("error : port is 0");
		}else if(ioHandlerAdapter == null){
			log.info("not set ioHandlerAdapter");
		}else if(runStarted){
			log.info("Repeat the bind port["+port+"]");
			z=runStarted;
		}else{
            try{
            	ioAcceptor = new NioSocketAcceptor(10);
            	ioAcceptor.getFilterChain().addLast("codec",new ProtocolCodecFilter(
            			new MessageCodecFactory(
            					new ControlMessageDecoder(MinaConstants.charset),
            					new ControlMessageEncoder(MinaConstants.charset)
            	)));
            	ioAcceptor.getSessionConfig().setReadBufferSize(8192);//设置读取数据缓冲区大小
            	ioAcceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, Integer.MAX_VALUE);
                // The handler is fixed on the acceptor here, so calling setIoHandlerAdapter after
                // a successful start does not change the running acceptor.
                ioAcceptor.setHandler(ioHandlerAdapter);
                // bind throws on failure, for example when the port is in use; the catch then
                // disposes the partly built acceptor and returns false with runStarted still
                // false.
                ioAcceptor.bind(new InetSocketAddress(ip, port));
                runStarted=true;
            	log.info("Start config server success and now listening on port ["+port+"].");
        		z=runStarted;
            }catch (Exception e){
                log.error("Start config server failed: ip:"+ip+"--port:"+port, e);
                if(ioAcceptor != null){
                	ioAcceptor.dispose();
                }
                z=runStarted;
            }
		}
        return z;
	}

	public void close() {
	        if (ioAcceptor!=null){
	            ioAcceptor.dispose();
	            // Nulling the acceptor and clearing runStarted lets a later startServer build and
	            // bind a new one.
	            ioAcceptor=null;
	        }
	        runStarted=false;
	        log.info("server is stopped.");
	}

	private void stopPort() {
        BufferedReader reader;
        InputStream in;
        try {
			Process p ;
			boolean isWindowsOS=isWindowsOS();
			// netstat -nao on Windows prints the PID as the last column; netstat -altnp prints it
			// there as pid/program.
			if(isWindowsOS){
	            p = Runtime.getRuntime().exec("netstat -nao");
			}else{
	            p = Runtime.getRuntime().exec("netstat -altnp");
			}
			in = p.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in));
            String tmp = "";
            while ((tmp = reader.readLine()) != null) {
                // This substring test is coarse, since port 80 also matches a line with 8080; the
                // exact comparison of the text after the colon below filters such lines out.
                if (tmp.indexOf("" + port) != -1) {
                    // Splitting on single spaces leaves empty tokens between runs of spaces, and
                    // the trim check skips them.
                    String[] strs = tmp.split(" ");
                    for (int i = 0; i < strs.length; i++) {
                        String val = strs[i].trim();
                        if (val.equals(""))
                            continue;
                        if (val.indexOf(":") != -1) {
                            String[] ips = val.split(":");
                            if (ips[1].trim().equals("" + port)) {
                                String cmd;
                                if(isWindowsOS){
                                    int pid = Integer.parseInt(strs[strs.length - 1]);
                                    cmd = String.format("cmd.exe /c taskkill/pid %s /F",pid);
                                }else{
                                    int pid = Integer.parseInt(strs[strs.length - 1].split("/")[0]);
                                    cmd = "kill -9 " + pid;
                                }
                                // 执行杀PID进程
                                Runtime.getRuntime().exec(cmd).waitFor();
                                // break leaves only the token loop, so later lines that match the
                                // port can kill more processes.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A non-numeric last token makes parseInt throw, which lands here and ends the whole
            // scan.
            log.error("stop port " + port + " error ", e);
        }

    }

	private boolean isWindowsOS() {
		boolean isWindowsOS = false;
		String osName = System.getProperty("os.name");
		if (osName.toLowerCase().indexOf("windows") > -1) {
			isWindowsOS = true;
		}
		return isWindowsOS;
	}

	public boolean isRunStarted() {
		return runStarted;
	}

}

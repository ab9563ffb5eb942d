/*
 * Runs a TCP server on Apache MINA that decodes and encodes messages with the transmit codec and
 * passes each session's events to a handler supplied by the caller. The caller builds it with a
 * port, and optionally an IP that defaults to all interfaces. The caller must call
 * setIoHandlerAdapter before startServer, and can later call close to shut every managed session
 * and release the acceptor. The runStarted flag is shared by startServer, close and isRunStarted,
 * so a second start without close only logs and returns true.
 */
package com.lornevan.mina.msg;

import com.lornevan.mina.MinaConstants;
import com.lornevan.mina.code.transmit.TransmitMessageCodecFactory;
import com.lornevan.mina.code.transmit.TransmitMessageDecoder;
import com.lornevan.mina.code.transmit.TransmitMessageEncoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 长链接服务(NIOServer based on Mina)
 * 
 */
public class TransmitMsgServer
{
	private static Logger log = LoggerFactory.getLogger(TransmitMsgServer.class);

	private String ip = "0.0.0.0";

	private int port = 0;

	private IoHandlerAdapter ioHandlerAdapter;

	private ExecutorFilter ef ;
	
	private NioSocketAcceptor ioAcceptor;
	
	private boolean runStarted = false;
	

    /**
     * @param port 端口
     */
	public TransmitMsgServer(int port)
	{
		this.port = port;
	}
	
    /**
     * @param ip ip
     * @param port 端口
     */
	public TransmitMsgServer(String ip , int port)
	{
		this.ip = ip;
		this.port = port;
	}
	

	/**
	 * 设置IoHandlerAdapter
	 * 
	 * @param ioHandlerAdapter 业务数据处理器
	 */
	public void setIoHandlerAdapter(IoHandlerAdapter ioHandlerAdapter)
	{
		this.ioHandlerAdapter = ioHandlerAdapter;
	}

	public boolean startServer()
	{
		boolean result = false;
		// The checks run in order. A zero port or a missing handler returns false without binding,
		// and a server already started returns true without binding again.
		if (port == 0)
			log.info("error : port is 0");
		else if (ioHandlerAdapter == null)
			log.info("not set ioHandlerAdapter");
		else if (runStarted)
		{
			log.info("Repeat the bind port[" + port + "]");
			result = runStarted;
		} else
		{
			try
			{
				// The acceptor uses 5 I/O processors. If any step below throws, the acceptor is
				// disposed and runStarted stays false, so the method returns false.
				ioAcceptor = new NioSocketAcceptor(5);
				
				 // 设置解码器
		        ioAcceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(
		                new TransmitMessageCodecFactory(new TransmitMessageDecoder(MinaConstants.charset), new TransmitMessageEncoder(MinaConstants.charset))
		                ));
		        
		        //设置idel，一般用不上
		        ioAcceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE , Integer.MAX_VALUE) ;
				ioAcceptor.setHandler(ioHandlerAdapter);
				
				ioAcceptor.bind(new java.net.InetSocketAddress(ip,port));
				runStarted = true;
				log.info("Start config server success and now listening on port ["+port+"].") ;
			} catch (Exception e)
			{
				log.error("Start config server failed: ", e);
			    if (ioAcceptor != null)ioAcceptor.dispose();
			}
			result = runStarted;
		}
		return result;
	}
	
	
	public IoSession getIosession()
	{
		// Returns whichever managed session the key iterator yields first, or null when no client
		// is connected. With several clients, which one comes back depends on the map's order.
		// This needs a started server, because ioAcceptor is null before startServer and after
		// close.
		Map<Long, IoSession> sessionMap = ioAcceptor.getManagedSessions();
		Iterator<Long> iters = sessionMap.keySet().iterator();
		return iters.hasNext() ? sessionMap.get(iters.next()) : null ;
	}
	
	
	
	public void close()
	{
		
		// Every session is closed at once with close(true) before the acceptor is disposed. The
		// acceptor is then set to null, so a later startServer builds a new one.
		if (ioAcceptor != null)
		{
			Map<Long, IoSession> sessionMap = ioAcceptor.getManagedSessions();
			Iterator<Long> iters = sessionMap.keySet().iterator();
			while(iters.hasNext())
			{
				long id = iters.next();
				IoSession session = sessionMap.get(id);
				if (session != null)session.close(true);
			}
		}
		
		if(ef != null)ef.destroy();
		
		if (ioAcceptor != null)
		{
			ioAcceptor.dispose();
			ioAcceptor = null;
		}
		runStarted = false ;
		log.info("server is stopped.");
	}
	
	/**
	 * 杀掉占用的port
	 */
	private void stopPort()
	{
		try
		{
			boolean isWindowsOS = isWindowsOS();

			Process p;
			if (isWindowsOS)
				p = Runtime.getRuntime().exec("netstat -nao");

			else
				p = Runtime.getRuntime().exec("netstat -altnp");

			InputStream in = p.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String tmp;
			while ((tmp = reader.readLine()) != null)
				if (tmp.indexOf("" + port) != -1)
				{
					String[] strs = tmp.split(" ");
					for (int i = 0; i < strs.length; i++)
					{
						String val = strs[i].trim();
						if (!val.equals("") && val.indexOf(":") != -1)
						{
							if (val.split(":")[1].trim().equals("" + port))
							{
								int pid;
								String cmd;
								if (isWindowsOS)
								{
									pid = Integer.parseInt(strs[strs.length - 1]);
									cmd = String.format("cmd.exe /c taskkill/pid %s /F", pid);
								} else
								{
									pid = Integer.parseInt(strs[strs.length - 1].split("/")[0]);
									cmd = "kill -9 " + pid;
								}

								Runtime.getRuntime().exec(cmd).waitFor();
								// Stops after the first matching token of a line. A pid that does
								// not parse as a number throws, is logged below, and ends the
								// scan.
								break;
							}
						}
					}
				}
		} catch (Exception e)
		{
			log.error("stop port " + port + " error ", e);
		}
	}
	
	private boolean isWindowsOS()
	{
		boolean isWindowsOS = false;
		String osName = System.getProperty("os.name");
		// Matches any os.name that contains "windows", ignoring case.
		if (osName.toLowerCase().indexOf("windows") > -1)
			isWindowsOS = true;

		return isWindowsOS;
	}
	
	
	public boolean isRunStarted()
	{
		    
		return this.runStarted;
	}

}

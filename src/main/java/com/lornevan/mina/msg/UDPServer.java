/*
 * Starts a MINA UDP listener that uses the control message codec and routes decoded messages to a
 * handler supplied by the caller. setIoHandlerAdapter must be called before startUDPServer. The
 * runStates flag keeps a second call from binding again.
 */
package com.lornevan.mina.msg;

import com.lornevan.mina.MinaConstants;
import com.lornevan.mina.code.MessageCodecFactory;
import com.lornevan.mina.code.control.ControlMessageDecoder;
import com.lornevan.mina.code.control.ControlMessageEncoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPServer
{
  private final static long serialVersionUID = 1L;
  private static Logger log = LoggerFactory.getLogger(ControlMsgServer.class);
  
  private IoHandlerAdapter ioHandlerAdapter;
  
  private int port = 10001;
  
  private boolean runStates = false ;
  
  public UDPServer(int port)
  {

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

	/**
	 * 启动UDP 服务器
	 * 
	 * @throws IOException
	 */
	public boolean startUDPServer() throws IOException
	{
		boolean result = false ;
		// A zero port or a missing handler returns false without binding. An earlier successful
		// start returns true without binding again.
		if(port == 0)log.info("error : port is 0");
	  else if(ioHandlerAdapter == null)log.info("not set ioHandlerAdapter");
	  else if(runStates)
	  {
        log.info("Repeat the bind port["+port+"]") ;
        result = runStates;
	  }
	  else
	  {
	  	NioDatagramAcceptor acceptor = new NioDatagramAcceptor();
	  	acceptor.setHandler(this.ioHandlerAdapter);
	  	Executor threadPool = Executors.newFixedThreadPool(1500) ; 
	  	// The executor filter comes first in the chain, so logging and decoding of received
	  	// datagrams run on the 1500-thread pool instead of on the I/O thread.
	  	acceptor.getFilterChain().addLast("exector", new ExecutorFilter(threadPool)); 
	  	acceptor.getFilterChain().addLast("logger", new LoggingFilter());   

	  	acceptor.getFilterChain().addLast("codec", 
			  new ProtocolCodecFilter(new MessageCodecFactory(new ControlMessageDecoder(MinaConstants.charset), new ControlMessageEncoder(MinaConstants.charset))));
		
	  	DatagramSessionConfig dcfg = acceptor.getSessionConfig();  
	  	// The read buffer is 4096 bytes, while the socket receive and send buffers are 1024 bytes
	  	// each. Address reuse lets the port be bound again while it lingers.
	  	dcfg.setReadBufferSize( 4096 );
	  	dcfg.setReceiveBufferSize(1024) ;  
	  	dcfg.setSendBufferSize(1024);   
	  	dcfg.setReuseAddress(true);
	  	// Binds on all interfaces. If the bind fails, an IOException leaves this method before
	  	// runStates is set, so a later call may try again.
	  	acceptor.bind( new InetSocketAddress( port ) ); 
	  	log.info("start udp listen ,port:"+port);
	  	runStates = true;
	  	result = true;
	  }
	  return result;
  }

}

/*
 * Follows the same connect-and-send flow as the control client, but with the transmit codec. The
 * constructor fixes the address and builds the connector, and setHandler must come before
 * createConnect. sendMsg writes only while the session is non-null, connected and not closing.
 * Unlike the control client, no connect timeout is set here, and createConnect waits without a
 * limit of its own.
 */
package com.lornevan.mina.msg;

import com.lornevan.mina.MinaConstants;
import com.lornevan.mina.code.transmit.TransmitMessageCodecFactory;
import com.lornevan.mina.code.transmit.TransmitMessageDecoder;
import com.lornevan.mina.code.transmit.TransmitMessageEncoder;
import com.lornevan.mina.common.ControlDataStructure;
import com.lornevan.mina.common.DataStructureManage;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransmitMsgClient {

    private static Logger log=LoggerFactory.getLogger(TransmitMsgClient.class);
	private NioSocketConnector connector;
	private InetSocketAddress inetSocketAddress;
	private IoSession ioSession;
	private String ip="";
	private int port=0;
	private IoHandlerAdapter ioHandlerAdapter;

	public TransmitMsgClient(String ip,int port){
		this.ip=ip;
		this.port=port;
		init();
	}

	private void init(){
		// The host is resolved here, only once; a port outside 0 to 65535 makes the constructor
		// throw.
		inetSocketAddress=new InetSocketAddress(ip, port);
		connector =new NioSocketConnector(10); //设置线程数
		connector.getSessionConfig().setReadBufferSize(512);
		connector.getFilterChain().addLast("codec",new ProtocolCodecFilter(
				new TransmitMessageCodecFactory(
					new TransmitMessageDecoder(MinaConstants.charset),
					new TransmitMessageEncoder(MinaConstants.charset)
		)));
		// Idle time is in seconds; Integer.MAX_VALUE keeps sessionIdle from firing in practice.
		connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, Integer.MAX_VALUE);
	}

	public void setHandler(IoHandlerAdapter ioHandlerAdapter){
		this.ioHandlerAdapter=ioHandlerAdapter;
		connector.setHandler(this.ioHandlerAdapter);
	}

	public boolean createConnect(){
		boolean z=false;
		System.out.println("********************************");
		try {
			if(ip == null || ip.equals("")){
				log.info("not set ip");
			}else if(port == 0){
				log.info("not set port");
			}else if(ioHandlerAdapter == null){
				log.info("not set ioHandlerAdapter");
			}else if(!(ioSession !=null && !ioSession.isClosing() && ioSession.isConnected())){
				ConnectFuture future = connector.connect(inetSocketAddress);
				// With no timeout argument, the call blocks until the attempt succeeds or fails,
				// so only the connector's own connect timeout bounds the wait.
				future.awaitUninterruptibly();// 等待是否连接成功，相当于是转异步执行为同步执行。
				if(future.isConnected()){
					ioSession = future.getSession();
					log.info("connect ip["+ip+"] port["+port+"] success");
					z=true;
				}else{
					log.info("connect ip["+ip+"] port["+port+"] Failure");
				}
			}else{
				z=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return z;
	}

	public boolean sendMsg(Object msg) {
		boolean z=false;
		if(ioSession !=null && ioSession.isConnected() && !ioSession.isClosing()){
			// write is asynchronous, so true means the message was queued, not delivered.
			ioSession.write(msg);
			z=true;
		}else{
			log.info("connect is closed");
			// Here msg must be a ControlDataStructure, or the cast throws ClassCastException; it
			// is released through DataStructureManage instead of being sent.
			DataStructureManage.reUse((ControlDataStructure) msg);
		}
		return z;
	}

    public void close() {
        log.info("client close ");
        if(connector!=null){
        	connector.setConnectTimeoutMillis(1L);
            // A disposed connector cannot connect again, so a closed client must be replaced
            // rather than reconnected.
            connector.dispose();
        }
    }

    public IoSession getIoSession() {
    	return ioSession;
    }

    public boolean isConnect() {
    	boolean z=false;
    	z = (ioSession != null && !ioSession.isClosing() && ioSession.isConnected())?true:false;
    	return z;
    }

}

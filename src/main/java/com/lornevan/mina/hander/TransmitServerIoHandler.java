/*
 * Relays each message received on a session to remoteIosession, and closes the session instead
 * when the remote one is missing, disconnected or closing. Closing the handled session also closes
 * the remote one at once.
 */
package com.lornevan.mina.hander;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class TransmitServerIoHandler extends IoHandlerAdapter{

	private IoSession remoteIosession;

	public TransmitServerIoHandler(){}

	public TransmitServerIoHandler(IoSession remoteIosession){
		this.remoteIosession=remoteIosession;
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		System.err.println("----transmit receive a connect"+session+"|remoteSession:["+remoteIosession+"]");
	}

    @Override
	public void sessionClosed(IoSession session) throws Exception {
        // Any exception here, including one from a null remoteIosession, is ignored so the
        // listener below is still added.
        try {
        	//关闭对端会话
            remoteIosession.close(true);
        } catch (Exception e) {}

	 	CloseFuture closeFuture = session.getCloseFuture();
		// On completion the listener calls setClosed on the session's close future.
		closeFuture.addListener(new IoFutureListener<IoFuture>() {
			@Override
			public void operationComplete(IoFuture future) {
			    if (future instanceof CloseFuture) {
			        ((CloseFuture) future).setClosed();
			    }
			}
		});
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// The check runs for every message, so a session set later through setRemoteIosession is
		// used from the next message on.
		if(remoteIosession==null || !remoteIosession.isConnected() || remoteIosession.isClosing()){
			session.close(true);
		}else{
			remoteIosession.write(message);
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		System.out.println("---"+session+" timeout");
	}

	public void setRemoteIosession(IoSession remoteIosession) {
		this.remoteIosession = remoteIosession;
	}
}

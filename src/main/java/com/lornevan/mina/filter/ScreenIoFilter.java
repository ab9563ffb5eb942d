/*
 * Runs a two-message handshake before passing traffic on. The first message received is written
 * back on the same session. The second marks the session as ready and is stored as its header
 * info. Later messages go on to the next filter.
 */
package com.lornevan.mina.filter;

import com.lornevan.mina.MinaConstants;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

public class ScreenIoFilter extends IoFilterAdapter {

	/**
	 * The counter lives on the filter instance, so all sessions passing through one instance share
	 * it.
	 */
	int index=1;

	@Override
	public void exceptionCaught(IoFilter.NextFilter nextFilter, IoSession session,
			Throwable cause) throws Exception {
		super.exceptionCaught(nextFilter, session, cause);
	}

	@Override
	public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws Exception {
		if(index<3){
			if(index==1){
				//把首次服务端返回的消息回写给客户端
				session.write(message);
			}else if(index==2){
				System.out.println("handshake ok");
				//服务器端第二次返回数据后,把会话状态改为可传输多媒体数据状态
				session.setAttribute(MinaConstants.LABLE_IOSESSION_SCREEN_STATIE, "true");
				//把握手第二次返回的消息，作为会话中头部信息，添加到会话中
				session.setAttribute(MinaConstants.LABLE_IOSESSION_SCREEN_HEARD_INFO, message);
			}
			index++;
		}else{
			//下面这行代码执行之后将把消息继续向下传递
			nextFilter.messageReceived(session, message);
		}
	}
}

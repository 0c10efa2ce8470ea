/*
 * Contract for handling a MINA session's incoming message and its closing.
 */
package com.alrifen.iot.service;

import org.apache.mina.core.session.IoSession;

public interface MsgHandlerService{

	public void MsgHandler(IoSession session, Object message);
	
	public void sessionClosed(IoSession session);

	
}

/*
 * Thin MINA adapter that routes received messages and session closes to one static
 * MsgHandlerService, which a server main must assign before any session event.
 */
package com.alrifen.iot.server;

import com.alrifen.iot.service.MsgHandlerService;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerIoHandler extends IoHandlerAdapter {
    /**
     * Static and shared by all handler instances; it stays null until MainServer or MinaServer
     * sets it.
     */
    protected static  MsgHandlerService msgHandlerService=null;
    public static final Logger LOGGER = LoggerFactory.getLogger(ServerIoHandler.class);


    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Only the message is logged; the session is left open.
        LOGGER.error(cause.getMessage());
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // Handler errors are logged and swallowed here, so they never reach exceptionCaught.
        try {
            msgHandlerService.MsgHandler(session, message);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e.getMessage());
        }
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        System.out.println("IDLE Count:" + session.getIdleCount(status));
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        // Keeps the text before the first colon of the remote address, which is the host part.
        String ip = session.getRemoteAddress().toString().split("\\:")[0];
        LOGGER.info(ip + " connection is open!");
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        msgHandlerService.sessionClosed(session);
    }
}

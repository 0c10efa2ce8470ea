/*
 * Contract each device protocol class fulfils: recognise a login frame, log in, parse data,
 * heartbeat, run server commands, and log out.
 */
package com.alrifen.iot.protocal;

import com.alrifen.iot.bean.ReturnObj;

import org.apache.mina.core.session.IoSession;

/**
 * @Description 协议实现接口
 */


public interface Iprotocal {

    /**
     * Returns true when this protocol claims the login frame; callers stop at the first match.
     */
    public boolean match(IoSession session, byte[] data, String msg);

    public void loginProtocal(IoSession session, byte[] data, String msg, ReturnObj obj);

    public void analysisData(IoSession session, byte[] data, String msg);

    public void handbert(IoSession session);

    public void execServer(IoSession session, byte[] data, String msg);

    public void logout(IoSession session);
}

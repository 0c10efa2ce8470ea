package com.alrifen.iot.server;

/**
 * UDP 处理: 数据报与 TCP 消息交给同一个 MsgHandlerService
 */
public class UdpSeverHandler extends ServerIoHandler {
}

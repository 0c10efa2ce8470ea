/*
 * Shared static maps live for the whole process: device code to MINA session, key to Timer, and
 * device code to the time a forward request was seen.
 */
package com.alrifen.iot.common;

import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

public class Cache {
    //缓存sessionId和session 字节流交互
    public static Map<String, IoSession> nodeIdsessionMap = new ConcurrentHashMap<String, IoSession>();
    //缓存Timer
    public static Map<String, Timer> timerTaskMap = new ConcurrentHashMap<String, Timer>();
    //发送数据时用
    public static Map<String, Long> deviceMap = new ConcurrentHashMap<String, Long>();

}

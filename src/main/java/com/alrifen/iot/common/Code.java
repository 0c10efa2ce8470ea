/*
 * Status-code constants: an HTTP-style OK, a device-offline code, and the 0/1 node status that
 * Util sends in IotNodeInfo.
 */
package com.alrifen.iot.common;

/**
 * @Description 平台状态码
 */

public class Code {

    public static class ResponseCode {
        public static final Integer OK = 200;
    }

    public static class DEVICE_STATUS {
        //节点不在线
        public static final int OFFLINE = 401;
    }

    public static class IOT_NODE_STATUS {
        public static final Integer offline = 0;
        public static final Integer online = 1;
    }
}

/*
 * Holds fixed keys used as session attribute names, the encoding names, and the HTTP endpoints of
 * the platform built on the configured server address.
 */
package com.alrifen.iot.common;

/**
 * @Description 服务器静态变量
 */

public class Constants {
    public final static String IOT_LPM_TYPE = "IOT_SERVER_LPM";
    public final static String DEVICECODE = "deviceId";

    //协议类型
    public final static String PROTOCOL_CATEGORY = "ProtocolCategory";

    //设备参数
    public final static String DEVICE_PARAM = "DeviceParam";
    //短连接设备替代透传线程
    public final static String DEVICE_TRANSFER = "deviceTransfer";
    //透传标志
    public final static String DEVICE_FLAG = "deviceFlag";
    //短连接设备替代透传线程session
    public final static String DEVICE_SESSION = "deviceSession";
    //设备信息
    public final static String NODE_INFO = "nodeInfo";
    //线程编号
    public final static String THREAD_HASH_CODE = "threadHashCode";

    //传输过程中的数据缓存
    public final static String DATA_CACHE = "dataCache";


    /**
     * Tags for how a payload is encoded: hex bytes or plain text.
     */
    public static class CODE_TYPE {
        public static final String HEX = "hex";
        public static final String STR = "STR";
    }

    /**
     * The endpoint strings are built once, when this nested class is first used, from whatever
     * Config.IOT_URL holds at that moment.
     */
    public static class URL {
        public static String SYNC_NODE = Config.IOT_URL + "/service/node/data/sync.json";
        public static String SENSORS_DATA = Config.IOT_URL + "/service/sensors/realtime/update.json";
        public static String NODE_INFO = Config.IOT_URL + "/service/node/status.json";
        public static String SAVE_NODE_DATA = Config.IOT_URL + "/service/save/node/data.json";
    }
}

/*
 * Holds settings read once from the bundled properties when the class loads, and lets
 * loadExtenalConfig overwrite them from another file. MQTT client id and topic are built from the
 * device key, and loadExtenalConfig rebuilds them so they follow a changed key.
 */
package com.alrifen.iot.common;

import com.alrifen.iot.utils.PropertiesUtil;

import java.util.Properties;

public class Config {

    //用户key
    public static String IOT_USER_KEY = PropertiesUtil.getProperty("iot.userKey");

    //设备端口
    public static Integer IOT_PORT = Integer.parseInt(PropertiesUtil.getProperty("iot.port"));

    //Udp端口号
    public static Integer IOT_UDP_PORT = Integer.parseInt(PropertiesUtil.getProperty("iot.udp.port"));
    //Udp 是否开启
    public static boolean IOT_UDP_SWITCH = PropertiesUtil.getProperty("iot.udp.switch").equalsIgnoreCase("true");


    //服务器地址
    public static String IOT_URL = PropertiesUtil.getProperty("iot.url");

    //设备号
    public static String IOT_LPM_KEY = PropertiesUtil.getProperty("iot.lpm.key");

    //协议配置
    public static String IOT_PROTOCAL = "ProtocalHj212";


    //mqtt地址
    public static String IOT_MQTT_HOST = PropertiesUtil.getProperty("iot.mqtt.host");

    //clientId
    public static String IOT_MQTT_CLIENTID = IOT_LPM_KEY;

    //mqttTopic
    public static String IOT_MQTT_TOPIC = "/lpm/" + IOT_LPM_KEY + ",/transmit/device";

    //mqtt用户名
    public static String IOT_MQTT_USERNAME = PropertiesUtil.getProperty("iot.mqtt.userName");

    //mqtt密码
    public static String IOT_MQTT_PASSWORD = PropertiesUtil.getProperty("iot.mqtt.password");

    //设备透传校验盐值
    public static String IOT_TRANSFER_SALT = PropertiesUtil.getProperty("iot.transfer.salt");


    //args[0]: 外部配置文件, 其中的值替换 config.properties 的值
    public static void loadExtenalConfig(String[] args) {
        // Needs at least one argument; an empty args array throws ArrayIndexOutOfBoundsException
        // before any value changes.
        Properties p = PropertiesUtil.getProperties(args[0]);
        IOT_USER_KEY = p.getProperty("iot.userKey", IOT_USER_KEY);
        // Each key falls back to the current value as text, so a key missing from the external
        // file keeps the loaded value, e.g. port 9000 stays "9000".
        IOT_PORT = Integer.parseInt(p.getProperty("iot.port", IOT_PORT + ""));
        IOT_UDP_PORT = Integer.parseInt(p.getProperty("iot.udp.port", IOT_UDP_PORT + ""));
        // Only a case-insensitive "true" turns UDP on; any other text turns it off.
        IOT_UDP_SWITCH = p.getProperty("iot.udp.switch", IOT_UDP_SWITCH + "").equalsIgnoreCase("true");
        IOT_URL = p.getProperty("iot.url", IOT_URL);
        IOT_LPM_KEY = p.getProperty("iot.lpm.key", IOT_LPM_KEY);
        IOT_MQTT_HOST = p.getProperty("iot.mqtt.host", IOT_MQTT_HOST);
        // Client id and topic are derived, not read, so they are recomputed after the key may have
        // changed.
        IOT_MQTT_CLIENTID = IOT_LPM_KEY;
        IOT_MQTT_TOPIC = "/lpm/" + IOT_LPM_KEY + ",/transmit/device";
        IOT_MQTT_USERNAME = p.getProperty("iot.mqtt.userName", IOT_MQTT_USERNAME);
        IOT_MQTT_PASSWORD = p.getProperty("iot.mqtt.password", IOT_MQTT_PASSWORD);
        IOT_TRANSFER_SALT = p.getProperty("iot.transfer.salt", IOT_TRANSFER_SALT);
    }

}

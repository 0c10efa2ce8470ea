package com.alrifen.iot.common;

import com.alrifen.iot.utils.PropertiesUtil;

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


    public static void loadExtenalConfig(String[] args) {

    }

    ;

}

/*
 * Static front door for device traffic. loginProtocal works out which protocol or mode a new
 * connection uses: first the configured protocols' match, then a "code,token" forward request,
 * then a device-code login checked against the platform. analysisData and execServer later look up
 * the protocol stored in the session's PROTOCOL_CATEGORY attribute and pass the work to the
 * Iprotocal instance that ProtocalFactory returns for it.
 */
package com.alrifen.iot.protocal;

import com.alrifen.iot.bean.IotNodeInfoBO;
import com.alrifen.iot.bean.ReturnObj;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.common.Config;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.server.ServerIoHandler;
import com.alrifen.iot.utils.MD5Util;
import com.alrifen.iot.utils.ObjectUtil;
import com.alrifen.iot.utils.Util;

import org.apache.mina.core.session.IoSession;

/**
 * @Description Iot Server 工厂类
 */


public class Protocal {

    /**
     * Prints the first 6 characters of the MD5 of "user" with an empty salt.
     */
    public static void main(String[] args) {
        String str = "user";
        System.out.println(MD5Util.MD5Encode(str, "").subSequence(0, 6));
    }

    public static void loginProtocal(IoSession session, byte[] data, String msg) {
        String protocals = Config.IOT_PROTOCAL;
        String[] protocal = protocals.split(",");
        // Config.IOT_PROTOCAL is a comma-separated list of class names under protocal.impl.
        if (ObjectUtil.isEmpty(protocal)) {
            return;
        }
        // Protocols are tried in list order; the first one whose match returns true handles the
        // login and later ones are skipped.
        for (String subProtocal : protocal) {
            boolean flag = ProtocalFactory.getInstance(subProtocal).match(session, data, msg);
            if (flag) {
                ProtocalFactory.getInstance(subProtocal).loginProtocal(session, data, msg, null);
                return;
            }
        }



        //设备透传
        if (data.length > 300) {
            // Frames over 300 bytes are dropped here without any reply or closing the session.
            return;
        }

        if (msg.contains(",")) {
            String[] deviceInfos = msg.split(",");

            // A forward request is "deviceCode,token", where the token is the first 6 characters
            // of MD5(deviceCode + salt); for example "D01,ab12cd" passes only if ab12cd equals
            // that prefix.
            if (deviceInfos[1].equals(MD5Util.MD5Encode(deviceInfos[0] + Config.IOT_TRANSFER_SALT, "").substring(0, 6))) {
                IoSession transferSession = Cache.nodeIdsessionMap.get(deviceInfos[0]);
                // The target device must be online and not already linked to another forwarding
                // session; otherwise "failure" is written back.
                if (!ObjectUtil.isEmpty(transferSession) && !ObjectUtil.isNotEmpty(transferSession.getAttribute(Constants.DEVICE_FLAG))) {
                    //设备透传 设置透传标识
                    session.setAttribute(Constants.DEVICE_TRANSFER, 1);
                    // The two sessions point at each other through DEVICE_SESSION, and
                    // DEVICE_TRANSFER / DEVICE_FLAG mark which side is the forwarder and which the
                    // device.
                    session.setAttribute(Constants.DEVICE_SESSION, transferSession);

                    transferSession.setAttribute(Constants.DEVICE_FLAG, 1);
                    transferSession.setAttribute(Constants.DEVICE_SESSION, session);
                    Util.mina.writeStr(session, "success");
                    return;
                } else {
                    Util.mina.writeStr(session, "failure");
                    return;
                }
            }
        }

        // Otherwise the whole message is taken as the device code.
        String deviceCode = msg;
        if (ObjectUtil.isNotEmpty(deviceCode)) {
            ServerIoHandler.LOGGER.info("Login Code: " + deviceCode);
            ReturnObj obj = Util.NodeDevice.loginReturn(deviceCode);

            // The session is closed when the platform returns nothing, a status other than OK, or
            // no node data.
            if (obj == null || obj.getStatus() != Code.ResponseCode.OK + 0 || !ObjectUtil.isNotEmpty(obj.getData())) {
                session.close(true);
            } else {
                IotNodeInfoBO nodeInfo = obj.getData();
                // The node's protocol category from the platform picks the implementation; with no
                // category, the session stays open and nothing else happens.
                if (ObjectUtil.isNotEmpty(nodeInfo.getIot_protocal_category())) {
                    try {
                        ProtocalFactory.getInstance(nodeInfo.getIot_protocal_category()).loginProtocal(session, data, msg, obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Expects the PROTOCOL_CATEGORY attribute already set on the session; if it is absent,
     * toString throws.
     */
    public static void analysisData(IoSession session, byte[] data, String msg) {
        // 将数据采集逻辑转交至相关类中处理
        String deviceCategory = session.getAttribute(Constants.PROTOCOL_CATEGORY).toString();
        ProtocalFactory.getInstance(deviceCategory).analysisData(session, data, msg);
    }


    /**
     * Expects "prefix:command,deviceCode,..." text; for "x:reset,D01", subStr is "reset,D01", the
     * command is "reset" and the device code is "D01". A message with no ":" or no second field
     * throws.
     */
    public static void execServer(IoSession session, byte[] data, String msg) {

        String subStr = msg.split(":")[1];
        String[] commands = subStr.split(",");
        String nodeDeviceCode = commands[1];
        // mqtt_control, param_mqtt_write and param_mqtt_read are recognised but do nothing;
        // mqtt_control and reset match case-sensitively, the rest ignore case.
        if ("mqtt_control".equals(commands[0])) {
        } else if ("param_mqtt_write".equalsIgnoreCase(commands[0])) {
        } else if ("param_mqtt_read".equalsIgnoreCase(commands[0])) {
        } else if ("reset".equals(commands[0])) {
            //同步数据
            IoSession sessionDeviceCode = Cache.nodeIdsessionMap.get(nodeDeviceCode);
            // A reset for an online device fetches its node data again and stores it in the
            // session under NODE_SENSORS_DATA when the status is OK.
            if (sessionDeviceCode != null) {
                ReturnObj obj = Util.NodeDevice.syncDeviceReturn(nodeDeviceCode);
                if (obj.getStatus() == Code.ResponseCode.OK + 0) {
                    sessionDeviceCode.setAttribute("NODE_SENSORS_DATA", obj.getData());
                }
            }
        } else if ("param_write".equalsIgnoreCase(commands[0])) {  //参数写
            IoSession sessionDeviceCode = Cache.nodeIdsessionMap.get(nodeDeviceCode);
            if (sessionDeviceCode != null) {
                // 将数据采集逻辑转交至相关类中处理
                String deviceCategory = sessionDeviceCode.getAttribute(Constants.PROTOCOL_CATEGORY).toString();
                // The command goes to the protocol stored on the target device's session, with
                // that session in place of the one passed in.
                ProtocalFactory.getInstance(deviceCategory).execServer(sessionDeviceCode, data, msg);
            }
        } else if ("param_read".equalsIgnoreCase(commands[0])) {  //参数读
            IoSession sessionDeviceCode = Cache.nodeIdsessionMap.get(nodeDeviceCode);
            if (sessionDeviceCode != null) {
                //将数据采集逻辑转交至相关类中处理
                String deviceCategory = sessionDeviceCode.getAttribute(Constants.PROTOCOL_CATEGORY).toString();
                ProtocalFactory.getInstance(deviceCategory).execServer(sessionDeviceCode, data, msg);
            }
        } else {
            IoSession sessionDeviceCode = Cache.nodeIdsessionMap.get(nodeDeviceCode);
            if (sessionDeviceCode != null) {
                // 将数据采集逻辑转交至相关类中处理
                String deviceCategory = sessionDeviceCode.getAttribute(Constants.PROTOCOL_CATEGORY).toString();
                // Any other command is forwarded the same way; commands for offline devices are
                // dropped.
                ProtocalFactory.getInstance(deviceCategory).execServer(sessionDeviceCode, data, msg);
            }
        }
    }

}

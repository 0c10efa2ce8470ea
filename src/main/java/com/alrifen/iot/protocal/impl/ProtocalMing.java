/*
 * Handles devices that frame every message as "S…E", matched case-insensitively. match never
 * claims a message, and loginProtocal accepts only a frame of at most 60 characters, whose inside
 * is the device code. A successful login stores the code, the node info and an empty buffer on the
 * session, replaces any older session for the same code, and replies "loginok". analysisData joins
 * buffered text, parses "sensor:port*value" items, PUTs them as readings and replies "rok".
 * execServer turns a control or param_write request into an "S…E" command sent to the device's
 * cached session. handbert and logout use the session attributes set at login.
 */
package com.alrifen.iot.protocal.impl;

import com.alibaba.fastjson.JSON;
import com.alrifen.iot.bean.IotNodeInfo;
import com.alrifen.iot.bean.IotNodeInfoBO;
import com.alrifen.iot.bean.IotSensorInfo;
import com.alrifen.iot.bean.ReturnObj;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.common.Config;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.protocal.Iprotocal;
import com.alrifen.iot.utils.CoordinateTransformUtil;
import com.alrifen.iot.utils.HttpServiceSender;
import com.alrifen.iot.utils.ObjectUtil;
import com.alrifen.iot.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IoSession;

public class ProtocalMing implements Iprotocal {

    @Override
    public boolean match(IoSession session, byte[] data, String msg) {
        return false;
    }

    @Override
    public void loginProtocal(IoSession session, byte[] data, String msg, ReturnObj obj) {
        String deviceCode = null;
        if (obj == null) {
            // Longer messages are not treated as login frames. An empty msg would throw at
            // substring(0, 1).
            if (msg.length() > 60) return;
            if (!("S".equalsIgnoreCase(msg.substring(0, 1)) && "E".equalsIgnoreCase(msg.substring(msg.length() - 1, msg.length())))) {
                return;
            }
            deviceCode = msg.substring(1, msg.length() - 1);
            obj = Util.NodeDevice.login(deviceCode);
        } else {
            deviceCode = msg;
        }
        if (obj.getStatus() == Code.ResponseCode.OK + 0) {
            session.setAttribute(Constants.DEVICECODE, deviceCode);
            session.setAttribute(Constants.NODE_INFO, obj.getData());
            session.setAttribute(Constants.DATA_CACHE, "");
            session.setAttribute(Constants.PROTOCOL_CATEGORY, this.getClass().getSimpleName());
            if (Cache.nodeIdsessionMap.containsKey(deviceCode)) {
                // The older session loses its device code before it closes. Its logout, which
                // reads that attribute, then no longer reports this code offline while the new
                // session is active.
                Cache.nodeIdsessionMap.get(deviceCode).removeAttribute(Constants.DEVICECODE);
                Cache.nodeIdsessionMap.get(deviceCode).close(true);
            }
            Cache.nodeIdsessionMap.put(deviceCode, session);
            Util.mina.writeStr(session, "loginok");
        }
    }

    @Override
    public void analysisData(IoSession session, byte[] data, String msg) {
        Object deviceCode = session.getAttribute(Constants.DEVICECODE);
        String dataCache = (String) session.getAttribute(Constants.DATA_CACHE);
        if (ObjectUtil.isNotEmpty(dataCache)) {
            msg = dataCache + msg;
            session.setAttribute(Constants.DATA_CACHE, "");
        }
        if (Cache.deviceMap.containsKey(deviceCode)) {
            Map<String, String> map = new HashMap<>();
            map.put("askii", msg);
            map.put("byte", Util.binhexoct.bytesToHex(data));
            MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
        }
        // A full frame looks like "S12:1*25.5,12:2*113.3+22.5E". It is split on ',' into items
        // such as "12:1*25.5", and items without exactly one '*' and one ':' are skipped.
        if (("S".equalsIgnoreCase(msg.substring(0, 1)) && "E".equalsIgnoreCase(msg.substring(msg.length() - 1, msg.length())))) {
            String[] subValue = msg.substring(1, msg.length() - 1).split(",");
            List<IotSensorInfo> listSensor = new ArrayList<IotSensorInfo>();
            for (int i = 0; i < subValue.length; i++) {
                // The '*' is escaped because split takes a regular expression.
                String[] tmp = subValue[i].split("\\*");
                if (tmp.length == 2) {
                    String[] s = tmp[0].split(":");
                    if (s.length == 2) {
                        IotSensorInfo sensorInfo = new IotSensorInfo();
                        sensorInfo.setDevice_code(deviceCode.toString());
                        sensorInfo.setSensor_device_id(s[0]);
                        // A non-integer port or value throws out of this method, since nothing
                        // here catches it.
                        sensorInfo.setPort_id(Integer.parseInt(s[1]));
                        if (tmp[1].contains("+")) {
                            // A value containing '+' is a coordinate pair. It is rewritten with a
                            // comma, converted by CoordinateTransformUtil.strwgs2bd and stored as
                            // a string instead of a number.
                            sensorInfo.setStr_sdata(CoordinateTransformUtil.strwgs2bd(tmp[1].replace("+", ",")));
                        } else {
                            Float sdata = Float.valueOf(tmp[1]);
                            sensorInfo.setSdata(sdata);
                            sensorInfo.setRequest_sdata(sdata);
                        }
                        listSensor.add(sensorInfo);
                    }
                }
            }
            String body = Util.json.object2Json(listSensor);
            String url = Constants.URL.SENSORS_DATA;
            String[] response = HttpServiceSender.doPut(url, Config.IOT_USER_KEY, body);
            // The second element of the PUT response is parsed as a ReturnObj. An OFFLINE status
            // asks the session to close.
            ReturnObj re = (ReturnObj) Util.json.string2Object(response[1], ReturnObj.class);
            if (re.getStatus() == Code.DEVICE_STATUS.OFFLINE) {
                session.close(true);
            }
            // "rok" is still written after a close request, because the close does not return
            // early.
            Util.mina.writeStr(session, "rok");
        } else if ("S".equalsIgnoreCase(msg.substring(0, 1))) {
            session.setAttribute(Constants.DATA_CACHE, msg);
        }
    }

    @Override
    public void handbert(IoSession session) {
        try {
            if (!session.containsAttribute(Constants.NODE_INFO)) {
                session.close(true);
                return;
            }
            IotNodeInfoBO nodeBO = (IotNodeInfoBO) session.getAttribute(Constants.NODE_INFO);
            // A null frequency throws on unboxing and the catch below closes the session. A value
            // below 1 turns off the idle check.
            if (nodeBO.getFrequency() < 1)
                return;
            // The grace is 60 seconds: a frequency of 30 allows 90,000 ms since the last read.
            if (session.getLastReadTime() + (nodeBO.getFrequency() + 60) * 1000 < (new Date().getTime())) {
                session.close(true);
            }
        } catch (Exception e) {
            session.close(true);
        }
    }

    @Override
    public void execServer(IoSession session, byte[] data, String msg) {
        // Only the text between the first and second ':' is used. For example,
        // "cmd:control,N1,3,1,1.9" gives type "control", node "N1", sensor 3, port 1 and value
        // 1.9.
        String subStr = msg.split(":")[1];
        String[] commands = subStr.split(",");
        String type = commands[0];
        String nodeDeviceCode = "";
        Integer sensorDeviceId = 0;
        Integer portId = 0;
        Float sdata = 0.0f;
        String command = "";
        if ("control".equalsIgnoreCase(type)) {
            nodeDeviceCode = commands[1];
            sensorDeviceId = Integer.parseInt(commands[2]);
            portId = Integer.parseInt(commands[3]);
            sdata = Float.parseFloat(commands[4]);
            // The value is truncated by intValue, so the example above sends "S3:1*1E".
            command = "S" + sensorDeviceId + ":" + portId + "*" + sdata.intValue() + "E";
            // The command goes to the session cached for the node code, not to the session passed
            // in.
            Util.mina.writeStr(Cache.nodeIdsessionMap.get(nodeDeviceCode), command);
        } else if ("param_write".equalsIgnoreCase(type)) {
            nodeDeviceCode = commands[1];
            sensorDeviceId = Integer.parseInt(commands[2]);
            portId = Integer.parseInt(commands[3]);
            sdata = Float.parseFloat(commands[4]);
            // param_write builds exactly the same frame as control.
            command = "S" + sensorDeviceId + ":" + portId + "*" + sdata.intValue() + "E";
            Util.mina.writeStr(Cache.nodeIdsessionMap.get(nodeDeviceCode), command);
        }
    }

    @Override
    public void logout(IoSession session) {
        IotNodeInfo iotNodeInfo = new IotNodeInfo();
        iotNodeInfo.setDevice_code(session.getAttribute(Constants.DEVICECODE) + "");
        iotNodeInfo.setIot_node_status(Code.IOT_NODE_STATUS.offline);
        iotNodeInfo.setLpmKey(Config.IOT_LPM_KEY);
        String body = Util.json.object2Json(iotNodeInfo);
        HttpServiceSender.doPut(Constants.URL.NODE_INFO, Config.IOT_USER_KEY, body);
    }

}

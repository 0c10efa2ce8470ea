/*
 * Handles a text protocol whose frames start with "##". It recognises those frames and logs a
 * device in by the code after "MN=". Each data frame's "&&"-delimited body is turned into sensor
 * readings and sent by HTTP PUT. Login stores the device code, the login result, an empty
 * reassembly buffer and the protocol name on the session, and analysisData and handbert read those
 * attributes back. A frame cut off mid-read is buffered in the session and prefixed to the next
 * read. handbert closes sessions that stay silent too long, and logout reports the node offline.
 */
package com.alrifen.iot.protocal.impl;

import com.alibaba.fastjson.JSON;
import com.alrifen.iot.bean.IotNodeInfo;
import com.alrifen.iot.bean.IotNodeInfoBO;
import com.alrifen.iot.bean.IotSensorInfoBO;
import com.alrifen.iot.bean.ReturnObj;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.common.Config;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.protocal.Iprotocal;
import com.alrifen.iot.utils.HttpServiceSender;
import com.alrifen.iot.utils.ObjectUtil;
import com.alrifen.iot.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.session.IoSession;

public class ProtocalHj212 implements Iprotocal {

    /**
     * Session attribute key that holds the login result data, which handbert reads back as an
     * IotNodeInfoBO.
     */
    private final static String nodeSensorsData = "NODE_SENSORS_DATA";

    @Override
    public boolean match(IoSession session, byte[] data, String msg) {
        // The length test comes first, so "##12345678" (10 characters) is refused even though it
        // starts with "##".
        if (msg.length() > 10 && "##".equals(msg.subSequence(0, 2))) {
            return true;
        }
        return false;
    }

    @Override
    public void loginProtocal(IoSession session, byte[] data, String msg, ReturnObj obj) {
        String deviceCode = "";
        if (obj == null) {
            // The device code is the text after the first "MN=" up to the next ';', so
            // "QN=1;MN=ABC123;CN=2" yields "ABC123". If there is no "MN=" or the code is blank,
            // the message is dropped without a login.
            String[] cmds = msg.split("MN=");
            if (cmds.length > 1) {
                deviceCode = cmds[1].split(";")[0];
            }
            if (StringUtils.isBlank(deviceCode)) {
                return;
            }
            obj = Util.NodeDevice.login(deviceCode);
        } else {
            // When a login result is supplied, msg itself is used as the device code.
            deviceCode = msg;
        }
        if (obj.getStatus() == Code.ResponseCode.OK + 0) {
            session.setAttribute(Constants.DEVICECODE, deviceCode);
            session.setAttribute(nodeSensorsData, obj.getData());
            session.setAttribute(Constants.DATA_CACHE, "");
            session.setAttribute(Constants.PROTOCOL_CATEGORY, this.getClass().getSimpleName());
            Cache.nodeIdsessionMap.put(deviceCode, session);
            // The login frame is also parsed as data, so readings it carries are not lost.
            analysisData(session, data, msg);
        }
    }

    @Override
    public void analysisData(IoSession session, byte[] data, String msg) {
        Object deviceCode = session.getAttribute(Constants.DEVICECODE);
        List<IotSensorInfoBO> sensorList = new ArrayList<IotSensorInfoBO>();
        IotSensorInfoBO sensorInfo;
        String dataCache = (String) session.getAttribute(Constants.DATA_CACHE);
        // Devices listed in Cache.deviceMap get each raw read, as text and hex, published to
        // "/sys/debug/<code>" before reassembly.
        if (Cache.deviceMap.containsKey(deviceCode)) {
            Map<String, String> map = new HashMap<>();
            map.put("askii", msg);
            map.put("byte", Util.binhexoct.bytesToHex(data));
            MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
        }
        if (ObjectUtil.isNotEmpty(dataCache)) {
            msg = dataCache + msg;
            // The buffer is cleared here and set again below if the joined text is still
            // incomplete, so the recursive call does not prefix it twice.
            session.setAttribute(Constants.DATA_CACHE, "");
        }
        try {
            // two or more frames in one read: each is taken on its own
            int next = msg.indexOf("##", 2);
            if (next > 0) {
                analysisData(session, data, msg.substring(0, next));
                msg = msg.substring(next);
            }
            // A complete frame has at least three "&&" parts, with the data list in the middle.
            // For example, "##hdr&&DataTime=X;a01=1.5,a01-Flag=N&&crc" gives three parts. Frames
            // with more than three parts are parsed and sent nowhere.
            String[] cmds = msg.split("&&");
            // incomplete frame: keep it until the rest arrives
            if (cmds.length < 3) {
                session.setAttribute(Constants.DATA_CACHE, msg);
                return;
            }
            if (cmds.length <= 3) {
                // Items read before a DataTime item keep this receive time, and only later items
                // get the parsed time.
                Date dataTime = new Date();
                String[] datas = cmds[1].split(";");
                for (String tmp : datas) {
                    sensorInfo = new IotSensorInfoBO();
                    sensorInfo.setDevice_code(deviceCode.toString());
                    if (tmp.contains("DataTime")) {
                        String dateStr = tmp.split("=")[1];
                        // A 17-digit value carries milliseconds. Any other length is parsed as the
                        // 14-digit seconds format.
                        if (dateStr.length() == 17) {
                            dataTime = Util.date.parse("yyyyMMddHHmmssSSS", dateStr);
                        } else {
                            dataTime = Util.date.parse("yyyyMMddHHmmss", dateStr);
                        }
                        // timestamps older than a day or more than a minute ahead fall back to now
                        if (dataTime.getTime() < new Date().getTime() - 1000 * 60 * 60 * 24) {
                            dataTime = new Date();
                        } else if (dataTime.getTime() > new Date().getTime() + 1000 * 60 * 1) {
                            dataTime = new Date();
                        }
                    } else {
                        String[] val;
                        // Only the text before the first comma counts, so "a01=1.5,a01-Flag=N"
                        // gives name "a01" and value "1.5".
                        if (tmp.contains(",")) {
                            val = tmp.split(",")[0].split("=");
                        } else {
                            val = tmp.split("=");
                        }
                        sensorInfo.setSensor_device_id(val[0]);
                        sensorInfo.setPort_id(0);
                        try {
                            sensorInfo.setSdata(Float.parseFloat(val[1]));
                        } catch (Exception e) {
                            continue;
                        }
                        sensorInfo.setMtime(dataTime);
                        sensorList.add(sensorInfo);
                    }
                }
                String body = Util.json.object2Json(sensorList);
                String url = Constants.URL.SENSORS_DATA;
                HttpServiceSender.doPut(url, Config.IOT_USER_KEY, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handbert(IoSession session) {
        if (session.containsAttribute(nodeSensorsData)) {
            IotNodeInfoBO nodeBO = (IotNodeInfoBO) session.getAttribute(nodeSensorsData);
            // A missing or non-positive frequency turns off the idle check.
            if (nodeBO.getFrequency() == null || nodeBO.getFrequency() < 1) return;
            // Frequency is treated as seconds plus 30 seconds of grace: 60 gives 90,000 ms allowed
            // since the last read.
            if (session.getLastReadTime() + (nodeBO.getFrequency() + 30) * 1000 < (new Date().getTime())) {
                session.close(true);
            }
        } else {
            // A session that never completed login is closed at the first check.
            session.close(true);
        }
    }

    @Override
    public void execServer(IoSession session, byte[] data, String msg) {
        //nothing to do
    }

    @Override
    public void logout(IoSession session) {
        // Reports the device code stored at login as offline. If no code was stored, the
        // concatenation sends the text "null".
        IotNodeInfo iotNodeInfo = new IotNodeInfo();
        iotNodeInfo.setDevice_code(session.getAttribute(Constants.DEVICECODE) + "");
        iotNodeInfo.setIot_node_status(Code.IOT_NODE_STATUS.offline);
        iotNodeInfo.setLpmKey(Config.IOT_LPM_KEY);
        String body = Util.json.object2Json(iotNodeInfo);
        HttpServiceSender.doPut(Constants.URL.NODE_INFO, Config.IOT_USER_KEY, body);
    }

}

/*
 * Runs one MQTT message off the callback thread, routed by topic. "/lpm" topics go to
 * Protocal.execServer as server commands. "/transmit" topics carry JSON: type 1 records the device
 * code with the current time in Cache.deviceMap, other types write the data to that device's live
 * session, or publish "error" on the device's debug topic when it is offline.
 */
package com.alrifen.iot.mqtt;

import com.alibaba.fastjson.JSON;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.dto.Brower2LpmDto;
import com.alrifen.iot.protocal.Protocal;
import com.alrifen.iot.utils.ObjectUtil;
import com.alrifen.iot.utils.Util;

import java.util.Date;

import org.apache.mina.core.session.IoSession;


public class MessageHandler implements Runnable {

    private String message;
    private String topic;
    private byte[] msg;

    public MessageHandler(byte[] msg, String message, String topic) {
        this.message = message;
        this.topic = topic;
        this.msg = msg;
    }

    @Override
    public void run() {
        try {
            // "/lpm" is tested first, so a topic containing both strings is treated as a server
            // command.
            if (topic.contains("/lpm")) {
                Protocal.execServer(null, msg, message);
            } else if (topic.contains("/transmit")) {
                Brower2LpmDto browerDto = JSON.parseObject(message, Brower2LpmDto.class);
                Integer messageType = browerDto.getMessageType();
                String deviceCode = browerDto.getDeviceCode();
                // messageType and dataType are unboxed here, so a JSON body without them throws
                // and ends in the catch below.
                if (messageType == 1) {
                    Cache.deviceMap.put(deviceCode, new Date().getTime());
                } else {
                    IoSession session = Cache.nodeIdsessionMap.get(deviceCode);
                    if (ObjectUtil.isNotEmpty(session)) {
                        Integer dataType = browerDto.getDataType();
                        if (dataType == 1) {
                            // Spaces are removed before hex parsing, so "01 03 00" is sent as the
                            // three bytes 01, 03, 00.
                            byte[] sdata = Util.protocal.hexString2ByteArray(browerDto.getData().replaceAll(" ", ""));
                            Util.mina.write(session, sdata);
                        } else {
                            Util.mina.writeStr(session, browerDto.getData());
                        }
                    } else {
                        MqttService.pubMessage("error", "/sys/debug/" + deviceCode);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged with the raw message text and the task ends; nothing is sent
            // back.
            MqttService.LOGGER.error(message, e);
        }
    }


}

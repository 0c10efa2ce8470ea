/*
 * Runs periodically to reconnect the MQTT client when it exists but is disconnected, then evicts
 * stale device timestamps.
 */
package com.alrifen.iot.service.impl.task;

import com.alrifen.iot.common.Cache;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.utils.ObjectUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

public class SysHealthExam extends TimerTask{

	@Override
	public void run() {
		try {
			if(ObjectUtil.isNotEmpty(MqttService.client) && !MqttService.client.isConnected()){
				MqttService.connect();
			}
			for(Iterator<Map.Entry<String,Long>> it = Cache.deviceMap.entrySet().iterator(); it.hasNext();){
				Map.Entry<String,Long> entry=it.next();
				// Values are epoch milliseconds; 3*60*1000 = 180000, so an entry stamped at t goes
				// once now passes t + 180000.
				if(entry.getValue()+3*60*1000<new Date().getTime()){
					// Removing through the iterator avoids ConcurrentModificationException.
					it.remove();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

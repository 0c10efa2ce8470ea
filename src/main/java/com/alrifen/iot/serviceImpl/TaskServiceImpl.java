/*
 * When run, it starts two timers. One fires NodeHeartTask immediately and then every 10 seconds,
 * and the other fires SysHealthExam immediately and then every 30 seconds.
 */
package com.alrifen.iot.serviceImpl;

import com.alrifen.iot.service.impl.task.NodeHeartTask;
import com.alrifen.iot.service.impl.task.SysHealthExam;

import java.util.Date;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskServiceImpl implements Runnable {
	private static Logger LOGGER=LoggerFactory.getLogger(TaskServiceImpl.class);

	@Override
	public void run() {
		try {
			// Each Timer has its own thread, so a slow health pass cannot delay heartbeats.
			Timer heartTimer=new Timer();
			heartTimer.schedule(new NodeHeartTask(), new Date(), 10000);
			Timer healthTimer=new Timer();
			healthTimer.schedule(new SysHealthExam(), new Date(), 30000);
		} catch (Exception e) {
			LOGGER.error("timer has error:"+e.getMessage());
		}
	}

}

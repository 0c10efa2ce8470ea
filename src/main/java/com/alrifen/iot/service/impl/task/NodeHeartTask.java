/*
 * Runs periodically over every cached node session and, for each one still connected and not
 * closing, calls handbert on the protocol instance chosen by that session's PROTOCOL_CATEGORY
 * attribute.
 */
package com.alrifen.iot.service.impl.task;

import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.protocal.ProtocalFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class NodeHeartTask extends TimerTask {

	@Override
	public void run() {
		try {
			for(Iterator<Map.Entry<String,IoSession>> it = Cache.nodeIdsessionMap.entrySet().iterator(); it.hasNext();){
				Map.Entry<String,IoSession> entry=it.next();
				IoSession session=entry.getValue();
				if (session.isConnected() && !session.isClosing()) {
					// A session without a PROTOCOL_CATEGORY attribute throws on toString, and the
					// catch below then skips every remaining session until the next run.
					ProtocalFactory.getInstance(entry.getValue().getAttribute(Constants.PROTOCOL_CATEGORY).toString()).handbert(entry.getValue());
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

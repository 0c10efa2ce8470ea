/*
 * Routes each raw message by its content and the session's attributes. Messages containing the LPM
 * type marker go to the server executor. Sessions with a device code either relay bytes to a
 * paired session or are parsed only if registered in the node cache. Transfer sessions relay, and
 * all others attempt login. On close, it unregisters the device, has its protocol log out and
 * closes any paired session.
 */
package com.alrifen.iot.serviceImpl;

import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.protocal.Protocal;
import com.alrifen.iot.protocal.ProtocalFactory;
import com.alrifen.iot.service.MsgHandlerService;
import com.alrifen.iot.utils.ObjectUtil;
import com.alrifen.iot.utils.Util;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class MsgHandlerServiceImpl implements MsgHandlerService {
	
	@Override
	public void MsgHandler(IoSession session, Object message) {
		IoBuffer ioBuffer = (IoBuffer) message;
		byte[] data = new byte[ioBuffer.limit()];
		String msg="";
		try {
			ioBuffer.get(data);
			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < data.length; i++) {
				// Each byte becomes one char by sign extension, so 0x80 to 0xFF become U+FF80 to
				// U+FFFF; only ASCII content matches the constants as expected.
				char letter = (char) data[i];
				stringBuffer.append(letter);
			}
			msg = stringBuffer.toString();
			if (ObjectUtil.isNotEmpty(msg)) {
				if (msg.contains(Constants.IOT_LPM_TYPE)) {
					Protocal.execServer(session,data,msg);
				}else if(session.containsAttribute(Constants.DEVICECODE)){
					if (session.containsAttribute(Constants.DEVICE_FLAG)) { //透传指令
						IoSession destSession=(IoSession) session.getAttribute(Constants.DEVICE_SESSION);
						Util.mina.write(destSession, data);
					}else{
						if (Cache.nodeIdsessionMap.containsKey(session.getAttribute(Constants.DEVICECODE))){
							Protocal.analysisData(session,data,msg);
						}else{
							// A device code whose session is absent from nodeIdsessionMap is
							// treated as stale, and its connection is dropped.
							session.close(true);
						}
					}
					
				}else if (session.containsAttribute(Constants.DEVICE_TRANSFER)){ //模拟透传
					IoSession destSession=(IoSession) session.getAttribute(Constants.DEVICE_SESSION);
					Util.mina.write(destSession, data);
				}else {
					Protocal.loginProtocal(session, data, msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void sessionClosed(IoSession session) {
		if(session.containsAttribute(Constants.DEVICECODE)){
			Cache.nodeIdsessionMap.remove(session.getAttribute(Constants.DEVICECODE).toString());
			String deviceCategory = session.getAttribute(Constants.PROTOCOL_CATEGORY).toString();
			ProtocalFactory.getInstance(deviceCategory).logout(session);
			session.removeAttribute(Constants.DEVICECODE);
		}
		// A relay partner is closed too, so both ends of a pass-through pair go down together.
		if (ObjectUtil.isNotEmpty(session.getAttribute(Constants.DEVICE_SESSION))){
			IoSession destSession=(IoSession) session.getAttribute(Constants.DEVICE_SESSION);
			destSession.close(true);
		}
	}
}

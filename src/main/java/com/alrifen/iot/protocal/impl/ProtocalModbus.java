/*
 * Serves devices that speak Modbus RTU over a MINA session. A device logs in with its code, and a
 * Timer per device then polls its registers or coils on a fixed period, while execServer writes
 * single registers or coils on command. Requests and replies meet through a LockResult kept in the
 * session: a writer sets its flag, sends the frame and waits on it, and analysisData stores the
 * reply under DATA, clears the flag and notifies. Decoded values are PUT over HTTP on the shared
 * thread pool, and traffic is mirrored to MQTT while the device code is in Cache.deviceMap.
 */
package com.alrifen.iot.protocal.impl;

import com.alibaba.fastjson.JSON;
import com.alrifen.iot.bean.IotNodeInfo;
import com.alrifen.iot.bean.IotNodeInfoBO;
import com.alrifen.iot.bean.IotSensorInfo;
import com.alrifen.iot.bean.IotSensorInfoBO;
import com.alrifen.iot.bean.LockResult;
import com.alrifen.iot.bean.ModbusConfig;
import com.alrifen.iot.bean.ReturnObj;
import com.alrifen.iot.common.Cache;
import com.alrifen.iot.common.Code;
import com.alrifen.iot.common.Config;
import com.alrifen.iot.common.Constants;
import com.alrifen.iot.mqtt.MqttService;
import com.alrifen.iot.protocal.Iprotocal;
import com.alrifen.iot.server.MinaServer;
import com.alrifen.iot.utils.CoordinateTransformUtil;
import com.alrifen.iot.utils.HttpServiceSender;
import com.alrifen.iot.utils.ObjectUtil;
import com.alrifen.iot.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

@SuppressWarnings("all")
public class ProtocalModbus extends TimerTask implements Iprotocal {	
	 /**
	  * Stand-alone check of GPS text parsing: the substring drops the "GPS:" prefix and the last
	  * two characters, the trailing CRLF, which is the same cut analysisData makes.
	  */
	 public static void main(String[] args) {
		 String msg="GPS:23.051302766187,112.95281793775\r\n";
		 
		 Util.protocal.StringToBytes(msg);
		 msg=msg.substring("GPS:".length(), msg.length()-2);
		 System.out.println(msg);
	 }
	 
	 
	 
	
	/**
	 * Number of times a request frame is written while waiting; with 1 there is exactly one write
	 * and one wait before the request is given up.
	 */
	public final static  Integer repeatTimes = 1; //发送次数
	/**
	 * Milliseconds a writer waits on the lock monitor for analysisData to clear the flag; 5 * 1000
	 * gives 5000 ms per attempt.
	 */
	public final static  Integer timeOut = 5 * 1000; //超时时间
	/**
	 * Session key for the per-session LockResult; its flag is true while a request is outstanding
	 * and false once a reply arrived or the wait ended.
	 */
	private final static String cmdLock = "CMD_LOCK";// 发送锁变量
	/**
	 * Session key under which analysisData stores the last accepted frame, for the waiting writer
	 * to read.
	 */
	private final static String realData = "DATA";//传感器数据
	/**
	 * 节点传感器数据
	 */
	private final static String nodeSensorsData = "NODE_SENSORS_DATA";
	
	/**
	 * Node polled when this instance runs as a TimerTask; only run uses it, and run refreshes it
	 * from the session on each tick.
	 */
	private IotNodeInfoBO  nodeInfo;
	
	@Override
	public void loginProtocal(IoSession session, byte[] data,String msg, ReturnObj obj) {
		
		// 登陆包长度不得超过100字节
		if (data.length > 100) {
			// Oversized login packets are ignored and the session is left untouched.
			return;
		}

		String deviceCode = msg;
		// When the caller passes no login result, it is fetched here by device code.
		if(obj==null) {
			obj= Util.NodeDevice.loginReturn(deviceCode);
			
		}
		// Only an OK status with node data logs the session in; otherwise the method returns and
		// the session stays unregistered, so handbert later closes it for lacking node data.
		if (obj.getStatus() == Code.ResponseCode.OK + 0
				&& ObjectUtil.isNotEmpty(obj.getData())) {
			
			session.setAttribute(Constants.DEVICECODE, deviceCode);
			session.setAttribute(Constants.PROTOCOL_CATEGORY, this.getClass().getSimpleName());
			// 初始化锁
			LockResult lockResult = new LockResult();
			// Starting with the flag false lets the first poll or control command send at once.
			lockResult.setFlag(false);
			session.setAttribute(cmdLock, lockResult);
			// 获取结点下面的传感器数据
			session.setAttribute(nodeSensorsData, obj.getData());

			// 关闭存在的连接
			if (Cache.nodeIdsessionMap.containsKey(deviceCode)) {
				// 关闭连接
				try {
					// A second login for a device that already holds a session closes the old
					// session, cancels its poller, then closes this session too; no poller is
					// started on this call.
					Cache.nodeIdsessionMap.get(deviceCode).close(true);
					// 删除定时器
					if (Cache.timerTaskMap.containsKey(deviceCode)) {
						Timer timeTask = Cache.timerTaskMap.get(deviceCode);
						if (ObjectUtil.isNotEmpty(timeTask)) {
							timeTask.cancel();
							timeTask = null;
						}
						Cache.timerTaskMap.remove(deviceCode);
					}
					session.close(true);
				} catch (Exception e) {
					e.printStackTrace();
					session.close(true);
				}
				return;
			}
			// From here on, this is the session run looks up by device code.
			Cache.nodeIdsessionMap.put(deviceCode, session);
			Timer timeTask = new Timer();
			// Only the timer's hash code is kept on the session; the Timer itself lives in
			// Cache.timerTaskMap for logout and run to cancel.
			session.setAttribute("timer", timeTask.hashCode());

			Integer frequency = obj.getData().getFrequency();
			// frequency is in seconds: 10 polls every 10000 ms starting now; null, zero or
			// negative falls back to 3000 ms.
			if (frequency !=null && frequency > 0 ) {
				// Each device gets its own ProtocalModbus instance as the task, carrying the node
				// data it will poll.
				timeTask.schedule(new ProtocalModbus(obj.getData()), new Date(), (long)(frequency * 1000));
			} else {
				timeTask.schedule(new ProtocalModbus(obj.getData()), new Date(), 3000);
			}
			Cache.timerTaskMap.put(deviceCode,timeTask);
		}
	}
	
	@Override
	public void analysisData(IoSession session, byte[] data, String msg) {
		
		// Appending "" turns a missing attribute into the text "null" instead of throwing.
		String deviceCode = session.getAttribute(Constants.DEVICECODE) + "";
		
		// Incoming traffic is mirrored as direction "2", with the text, the hex bytes and a
		// millisecond timestamp.
		if(Cache.deviceMap.containsKey(deviceCode)){
			Map<String, String> map = new HashMap<>();
			map.put("askii", msg);
			map.put("byte", Util.binhexoct.bytesToHex(data));
			map.put("direction", "2");
			map.put("time", new Date().getTime()+"");
			MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/"+deviceCode);
		}
		
		// GPS上报逻辑
		if(msg.contains("GPS:")) {
			
			// The first sensor of type 90 gets the text after "GPS:", minus the last two
			// characters, as its string value. The list is then PUT asynchronously and the method
			// returns without touching the lock. If no such sensor exists, the line falls through
			// to the frame checks.
			List<IotSensorInfoBO> sensorList = ((IotNodeInfoBO) session.getAttribute(nodeSensorsData)).getIotSensorList();
			List<IotSensorInfoBO> list = new ArrayList<>();
			for (int i = 0; i < sensorList.size();i++) {
				// 传感器类型为90的是gps类
				if (sensorList.get(i).getIot_sensor_type() == 90) {
				
					// 经纬度
					sensorList.get(i).setStr_sdata(msg.substring("GPS:".length(), msg.length()-2));

					// The numeric value is zeroed, since the position travels only as text.
					sensorList.get(i).setSdata(0f);
					list.add(sensorList.get(i));
					
					// Posting runs on the shared pool, so the MINA I/O thread is not held by the
					// HTTP call.
					MinaServer.threadPool.execute(new Runnable() {

						@Override
						public void run() {
							
							String body = Util.json.object2Json(list);
							String url = Constants.URL.SENSORS_DATA;
							HttpServiceSender.doPut(url,  Config.IOT_USER_KEY, body);
						}
					});

					return;
				}
			}
		}
		
		// 数据格式校验
		if (!ObjectUtil.isNotEmpty(data) || data.length <= 5 || data[1] <= 0 || data[1] > 6 || (data[2] & 0xFF) + 5 != data.length && data.length != 8) {
			return;
		}

		LockResult lockResult = (LockResult) session.getAttribute(cmdLock);
		synchronized (lockResult) {
			lockResult = (LockResult) session.getAttribute(cmdLock);
			// The frame is stored before the flag is cleared under the monitor, so a writer that
			// sees false also sees this frame.
			session.setAttribute(realData, data);
			lockResult.setFlag(false);
			// notify wakes the writer blocked in wait(timeOut) in execServer or run before its
			// timeout.
			lockResult.notify();
		}
	}

	
	@Override
	public void execServer(IoSession session, byte[] data, String msg) {
		
		// msg is split at the first colon, then on commas into type, a field not read here, sensor
		// device id, port id and value; JSON from the first '{' on may add a ModbusConfig.
		String subStr = msg.split(":")[1];
		String[] commands = subStr.split(",");
		String type = commands[0];
		
		String deviceCode = (String) session.getAttribute(Constants.DEVICECODE);
		
		// Server commands are dropped while the session carries deviceFlag.
		if(ObjectUtil.isNotEmpty(session.getAttribute(Constants.DEVICE_FLAG))) return;
		
		// 类型为控制
		if ("control".equalsIgnoreCase(type) || "param_write".equalsIgnoreCase(type)) {
			// Parse failures here throw out of execServer, because the try block below does not
			// cover them.
			Integer sensorDeviceId = Integer.parseInt(commands[2]);
			Integer portId = Integer.parseInt(commands[3]);
			Float datas = Float.parseFloat(commands[4]);
			
			// 例如：modbus_bg 08b2b9a7cd73% {"address":"6","saddr":"256","length":"1","order": "24","type":"int" ,"fcode":"06","scale":"6"}
			int braceIndex = msg.trim().indexOf('{');
			ModbusConfig modbus = null;
			if(braceIndex>-1) {
				modbus = JSON.parseObject(msg.trim().substring(braceIndex), ModbusConfig.class);
			}
			
			
			// The default frame is function 06, write single register; the address byte is filled
			// in below.
			byte [] command = {0,06};
			if(modbus != null && ObjectUtil.isNotEmpty (modbus.getFcode())) {
				// Read codes map to their write counterparts: 03 and 06 send 06, while 01 and 05
				// send 05 (write single coil). Any other fcode returns without sending.
				if("06".equals(modbus.getFcode()) || "03".equals(modbus.getFcode() )){
					command[1]=06;
				}else if("05".equals(modbus.getFcode()) ||"01".equals(modbus.getFcode())){
					command[1]=05;
				}else {
					return;
				}
			}
			// Only the low byte of the sensor device id is sent; 257 becomes 1.
			command[0] =  sensorDeviceId.byteValue();
       		// The register or coil address follows as 2 bytes.
       		command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(portId, 2));
			
			// For a coil write, a value of 1 becomes 65280 (0xFF00), the Modbus coil-on value;
			// other values pass unchanged, so 0 switches the coil off.
			if(datas.floatValue()==1 && command[1]==5) {
				datas=65280f;
			}
			
			// The value is truncated to an int and sent as 2 bytes; 12.7 sends 12.
			command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(datas.intValue(), 2));
			// The 2-byte CRC completes an 8-byte request: address, function, 2 address bytes, 2
			// value bytes and 2 CRC bytes.
			command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Util.crc.getCRC162Int(command,true), 2));
			
			try {
				LockResult lockResult = (LockResult) session.getAttribute(cmdLock);
				// Checks the lock up to 48 times, 48 ms apart (about 2.3 s), waiting for any
				// in-flight request to finish; if the lock never frees, the command is dropped
				// silently.
				int sleepCount = 0;
				do {
					if (lockResult.getFlag() == false) {
						// The outgoing frame is mirrored as direction "1".
						if(Cache.deviceMap.containsKey(deviceCode)){
							Map<String, String> map = new HashMap<>();
							map.put("askii", Util.binhexoct.bytesToHex(command));
							map.put("byte", Util.binhexoct.bytesToHex(command));
							map.put("direction", "1");
							map.put("time", new Date().getTime()+"");
							MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/"+deviceCode);
						}
						
						// 获取锁变量，并加锁
						synchronized (lockResult) {
							// Re-reading inside the monitor uses the session's current lock
							// object.
							lockResult = (LockResult) session.getAttribute(cmdLock);
							lockResult.setFlag(true);
							int i = repeatTimes;
							while (i-- > 0) {
								Util.mina.write(session, command);
								// wait releases the monitor so analysisData can enter, store the
								// reply and notify; it returns on notify or after timeOut.
								lockResult.wait(timeOut);
								if (lockResult.getFlag() == false) {
									break;
								}
							}
							
						}
						// 锁释放出来,判断flage为false是获取到值
						if (lockResult.getFlag() == false) {
							// The reply is whatever analysisData last stored under DATA.
							byte [] datab = (byte [])  session.getAttribute(realData);
							// 验证数据
							if (datab[0] == command[0] && datab[1] == command[1]) {
								// Reached only when the reply echoes this address and function
								// code; any other reply is discarded without a report.
								List<IotSensorInfo> list = new ArrayList<>();
								
							    int rh = 0;
							    // Bytes 4 and 5 of the echo hold the written value, at the same
							    // position as in the request.
							    rh=Integer.parseInt(Util.protocal.getOctFromHexBytes(datab, 4, 5));
								 
								 // Maps the coil-on echo 65280 back to 1, so the reported value
								 // matches what the caller sent.
								 if(datab[1]==5 && rh==65280) {
									 rh=1;
								 }
								
								
								// The report uses the device id and port from the command, not
								// from the reply.
								list.add(new IotSensorInfo(sensorDeviceId+"", portId, rh, deviceCode));
								MinaServer.threadPool.execute(new Runnable() {
									@Override
									public void run() {
										
										String body = Util.json.object2Json(list);
										String url = Constants.URL.SENSORS_DATA;
										HttpServiceSender.doPut(url,  Config.IOT_USER_KEY, body);
									}
								});
							}
						} else {
							// 释放锁
							lockResult.setFlag(false);
							
							// After a timeout the flag is cleared so the next request can go out,
							// and nothing is reported.
							return;
						}
						// One send per call; break ends the lock-polling loop whether or not a
						// reply came.
						break;
					}

					Thread.sleep(48);
				} while (sleepCount++ <= 46);
			} catch (Exception e) {
				// Any failure, including an interrupted wait, closes the session.
				if(ObjectUtil.isNotEmpty(session)) {
					session.close(true);
				}
				return;
			}
		}
	}
	
	

	@Override
	public void handbert(IoSession session) {
		try {
			// A session that never logged in has no node data and is closed on its first
			// heartbeat.
			if (!session.containsAttribute(nodeSensorsData)){
				session.close(true);
				return;
			}
			IotNodeInfoBO nodeBO = (IotNodeInfoBO) session.getAttribute(nodeSensorsData);
			// Idle limit of 4 * 30 * 1000 = 120000 ms, two minutes since the last read.
			long t = 4 * 30 * 1000L;
			// 关闭长时间不用的连接
			if (session.getLastReadTime() + t < new Date().getTime()) {
				// 平台账号密码登陆时提示重新连接
				if(session.containsAttribute(Constants.DEVICE_FLAG)) {
					// Sessions flagged with deviceFlag get two text lines before they close.
					Util.mina.writeStr(session,  "connect time out,");
					Util.mina.writeStr(session,  "please reconnect platform!");
				}
				session.close(true);
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	public boolean match(IoSession session, byte[] data, String msg) {
		// 匹配的消息模式如：modbus__5168ac9ad9e3
		if (msg.contains("modbus_")) {
			// Any text containing "modbus_", such as a login code, is taken as this protocol.
			return true;
		} 
		// 匹配的消息模式如：控制指令
    	if (data != null && data.length > 3 && (data[0] == (byte) 0xff) && (data[1] == 0) && data[2] == (byte) 0xff) {
			// Binary frames longer than 3 bytes that start 0xFF 0x00 0xFF also match.
			return true;
		} 
		return false;
	}

	
	public ProtocalModbus() {
		
	}
	/**
	 * Constructor used for the per-device timer task created at login.
	 */
	public ProtocalModbus(IotNodeInfoBO nodeInfo) {
		
		this.nodeInfo=nodeInfo;
	}
	/**
	 * 定时读取设备数据
	 */
	@Override
	public void run() {
		// Looks up the live session by device code; with no session, the else branch cancels the
		// timer.
		IoSession session = Cache.nodeIdsessionMap.get(this.nodeInfo.getDevice_code());
		try {

			if (ObjectUtil.isNotEmpty(session)) {
				String deviceCode = this.nodeInfo.getDevice_code();
				// Re-reading node data from the session on every tick picks up the latest sensor
				// list.
				this.nodeInfo = (IotNodeInfoBO) session.getAttribute(nodeSensorsData);
				
				// Two layouts. When the node's infos text is a JSON array containing "fcode", each
				// entry is a block read; otherwise each sensor is read on its own using its own
				// infos.
				if (ObjectUtil.isNotEmpty(this.nodeInfo.getInfos()) && this.nodeInfo.getInfos().contains("fcode")) {
					List<ModbusConfig> sensorConfigs = JSON.parseArray(this.nodeInfo.getInfos(), ModbusConfig.class);
					configLoop:
					for (ModbusConfig sensorConfig : sensorConfigs) {
						// Defaults to address 1 and function 03; both are replaced below.
						byte[] command = { 1, 3 };
						
						//地址
						command[0] = (byte) Integer.parseInt(sensorConfig.getAddress());
						
						// 功能码
						if ("01".equals(sensorConfig.getFcode())) {
							command[1] = 0x01;
						} else if ("04".equals(sensorConfig.getFcode())) {
							command[1] = 0x04;
						} else if ("02".equals(sensorConfig.getFcode())) {
							command[1] = 0x02;
						} else if ("03".equals(sensorConfig.getFcode())) {
							command[1] = 0x03;
						} else {
							// A missing or unknown fcode reads with 03.
							command[1] = 0x03;
						}
						
						//命令地址（可以为"0x2000"，也可以为"8192"）
						command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Integer.parseInt(sensorConfig.getSaddr()), 2));
						
						//读取长度
						command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Integer.parseInt(sensorConfig.getLength()), 2));

						// 校验
						command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Util.crc.getCRC162Int(command,true), 2));

						LockResult lockResult = (LockResult) session.getAttribute(cmdLock);
						
						// Same lock handshake as execServer, but checked at most 22 times, 100 ms
						// apart (about 2.2 s). If the lock stays busy, the whole tick ends and the
						// remaining blocks wait for the next tick.
						int sleepCount = 0;
						do {
							if(lockResult.getFlag()==false) {
								// 是否有命令锁定
								if (ObjectUtil.isNotEmpty(session.getAttribute(Constants.DEVICE_FLAG))) {
									// While deviceFlag is set, this block is skipped without
									// sending.
									continue configLoop;
								}
								if (Cache.deviceMap.containsKey(deviceCode)) {
									Map<String, String> map = new HashMap<>();
									// This mirror uses the key "ascii".
									map.put("ascii", Util.binhexoct.bytesToHex(command));
									map.put("byte", Util.binhexoct.bytesToHex(command));
									map.put("direction", "1");
									map.put("time", new Date().getTime() + "");
									MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
								}
								// 获取锁变量，并加锁
								synchronized (lockResult) {
									lockResult = (LockResult) session.getAttribute(cmdLock);
									lockResult.setFlag(true);
									int i = repeatTimes;
									while (i-- > 0) {
										Util.mina.write(session, command);
										
										// Blocks until analysisData clears the flag and notifies,
										// or until timeOut passes.
										lockResult.wait(timeOut);
										if (lockResult.getFlag() == false) {
											break;
										}
									}
								}
								// 锁释放出来,判断flage为false是获取到值
								if (lockResult.getFlag() == false) {
									byte[] data = (byte[]) session.getAttribute(realData);
									int saddr = Integer.parseInt(sensorConfig.getSaddr());
									// Accepts a reply that echoes address and function and whose
									// byte count fits either coils, (length-1)/8+1 bytes, or
									// registers, length*2 bytes. A length of 10 gives 2 bytes for
									// coils and 20 for registers.
									if (command[0] == data[0] && command[1] == data[1] && ((data[2] & 0xFF) == (Integer.parseInt(sensorConfig.getLength())-1) / 8 + 1 || (data[2] & 0xFF) == Integer.parseInt(sensorConfig.getLength()) * 2)) {
										List<IotSensorInfo> list = new ArrayList<>();
										
										// Sensors are matched against the reply by device id and
										// port.
										List<IotSensorInfoBO> sensorList = ((IotNodeInfoBO) session.getAttribute(nodeSensorsData)).getIotSensorList();
										
										//输出状态（判断1或2）
										if(data[1]==1 || data[1]==2) {
											// The byte count is capped by the bytes actually
											// present after the 3-byte header.
											int returnDataLength = Math.min(data[2] & 0xFF, data.length - 3);
											for  (int k = 0; k < returnDataLength; k++) {
												// Bit m of data byte k is port saddr + k*8 + m,
												// lowest bit first; with saddr 0, byte 1 bit 2 is
												// port 10.
												for(int m=0;m<8;m++) {
													for (int i = 0; i < sensorList.size(); i++) {
														String sensorDeviceId = sensorList.get(i).getSensor_device_id();
														Integer sensorPortId = sensorList.get(i).getPort_id();
														
														if (sensorDeviceId.equals((data[0] & 0xFF)+"") && saddr + k* 8 + m  == sensorPortId) {
															list.add(new IotSensorInfo((data[0] & 0xFF) + "",saddr + k* 8 + m, data[3 + k] >> m & 1, deviceCode));
															
															// Only the first sensor matching that device id and
															// port gets the bit; break moves on to the next bit.
															break;
														}
													}
												}
											}
										}else if(data[3]==0X24) {///GPS协议
											
											/********民用模块GPS********/
											StringBuffer stringBuffer = new StringBuffer();
											// Every byte becomes one char; chars 3 to at most 73
											// are then split on commas.
											for (int i = 0; i < data.length; i++) {
												stringBuffer.append(((char)data[i]));
											}
											String msg = stringBuffer.toString();
											String gpsdata = msg.substring(3, Math.min(73, msg.length()));
											
											String [] subval=gpsdata.split(",");
											// At least 6 fields are needed; fields 3 and 5 hold
											// the position in degree-minute form.
											if(subval.length>5) {
												String lon=subval[3];
												String lat=subval[5];
												
												// Field 5 is read as 3 degree digits plus minutes
												// and field 3 as 2 degree digits plus minutes;
												// "11257.1690" gives 112 + 57.1690/60 ≈ 112.9528.
												Float latf=Integer.parseInt(lat.substring(0,3))+(Float.parseFloat(lat.substring(3))/60);
												Float lonf=Integer.parseInt(lon.substring(0,2))+(Float.parseFloat(lon.substring(2))/60);
												
												String lonlat=latf+","+lonf;
					
												 // The joined pair goes through
												 // CoordinateTransformUtil.strwgs2bd and is reported
												 // against saddr.
												 list.add(new IotSensorInfo((data[0] & 0xFF) + "", saddr, CoordinateTransformUtil.strwgs2bd(lonlat), deviceCode));
											}
										}else {
											// Register replies: each sensor's own infos give its
											// type and word order, and empty infos become "{}".
											for (int i = 0; i < sensorList.size(); i++) {
												if(ObjectUtil.isEmpty(sensorList.get(i).getInfos())) {
													sensorList.get(i).setInfos("{}");
												}
												ModbusConfig modbus = JSON.parseObject(sensorList.get(i).getInfos(), ModbusConfig.class);
												if(ObjectUtil.isEmpty(modbus)) {
													modbus = new ModbusConfig();
												}
												
												String sensorDeviceId = sensorList.get(i).getSensor_device_id();
												Integer sensorPortId = sensorList.get(i).getPort_id();
												// A non-numeric sensor device id throws here, and
												// the outer catch then cancels the task.
												if (Integer.parseInt(sensorDeviceId) == (data[0] & 0xFF)) {
													
													// float
													if ("float".equals(modbus.getType())) {
														// 需要判断buf长度是不是够
														if (sensorPortId >= saddr && 3 + ((sensorPortId - saddr) * 2) + 6 <= data.length) {
															// A sensor's value starts at byte 3 + (port - saddr)
															// * 2; with saddr 100 and port 102 that is byte 7.
															// The check requires four data bytes plus the two
															// CRC bytes to fit in the frame.
															float rh = -1;
															// The order string picks the converter; anything
															// else, including null, uses the plain getFloat.
															if("CDAB".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getFloat3412(data, 3 + (sensorPortId - saddr) * 2);
															}else if("DCBA".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getFloat4321(data, 3 + (sensorPortId - saddr) * 2);
															}else if("BADC".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getFloat2143(data, 3 + (sensorPortId - saddr) * 2);
															}else {
																rh = Util.ByteArrayConveter.getFloat(data, 3 + (sensorPortId - saddr) * 2);
															}
															list.add(new IotSensorInfo(sensorDeviceId, sensorPortId, rh, deviceCode));
														}
														//int
													} else if ("int".equals(modbus.getType())) {
														// A 16-bit value needs two data bytes plus the CRC
														// inside the frame.
														if (sensorPortId >= saddr &&  3 + ((sensorPortId - saddr) * 2) + 4 <= data.length) {
															Integer start = 3 + ((sensorPortId - saddr) * 2);
															int rh = 0;
														    rh=Integer.parseInt(Util.protocal.getOctFromHexBytes(data, start, start + 1));	
														    // Read as signed 16-bit: 65535 becomes -1 and 32768
														    // becomes -32768.
														    if(rh>32767) {
														    	rh= 	rh-65536;
														    }
															list.add(new IotSensorInfo(sensorDeviceId, sensorPortId, rh, deviceCode));
														}
														//uint32
													} else if ("uint32".equals(modbus.getType())) {

														// uint32 and int32 take four bytes, with the same
														// order choices as float.
														if (sensorPortId >= saddr &&  3 + ((sensorPortId - saddr) * 2) + 6 <= data.length) {
															Integer start = 3 + ((sensorPortId - saddr) * 2);
															int rh = 0 ;
															if("CDAB".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getInt3412(data,start);
															}else if("DCBA".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getInt4321(data,start);
															}else if("BADC".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getInt2143(data,start);
															}else {
																rh = Util.ByteArrayConveter.getInt(data,start);
															}
															list.add(new IotSensorInfo(sensorDeviceId, sensorPortId,rh & 0xFFFFFFFFL, deviceCode));
														}
														
													} else if ("int32".equals(modbus.getType())) {

														if (sensorPortId >= saddr &&  3 + ((sensorPortId - saddr) * 2) + 6 <= data.length) {
															Integer start = 3 + ((sensorPortId - saddr) * 2);
															int rh = 0 ;
															if("CDAB".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getInt3412(data,start);
															}else if("DCBA".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getInt4321(data,start);
															}else if("BADC".equals(modbus.getOrder()) ) {
																rh = Util.ByteArrayConveter.getInt2143(data,start);
															}else {
																rh = Util.ByteArrayConveter.getInt(data,start);
															}
														    if(rh>2147483647) {
														    	long srh=rh-0x100000000l;
														    	rh= (int)srh;
														    }
															list.add(new IotSensorInfo(sensorDeviceId, sensorPortId,rh, deviceCode));
														}
														
													} else {
														// Any other type is read as an unsigned 16-bit word.
														if (sensorPortId >= saddr &&  3 + ((sensorPortId - saddr) * 2) + 4 <= data.length) {
															Integer start = 3 + ((sensorPortId - saddr) * 2);
															int rh = 0;
														    rh=Integer.parseInt(Util.protocal.getOctFromHexBytes(data, start, start + 1));	
															list.add(new IotSensorInfo(sensorDeviceId, sensorPortId, rh, deviceCode));
														}
													}
												
												}
												
											}
										}
										// One PUT per block carries every matched value, possibly
										// an empty list.
										MinaServer.threadPool.execute(new Runnable() {
											@Override
											public void run() {
												
												String body = Util.json.object2Json(list);
												String url = Constants.URL.SENSORS_DATA;
												HttpServiceSender.doPut(url,  Config.IOT_USER_KEY, body);
											}
										});
										
									}
									
								} else {
									// 释放锁
									lockResult.setFlag(false);
								}
								// A 120 ms pause after each exchange before the next block.
								Thread.sleep(120);
								// Leaves the lock-polling loop and moves to the next block.
								continue configLoop;
							}
							// Lock busy: wait 100 ms and check again.
							Thread.sleep(100);
						} while (sleepCount++ <= 20);
						// 等待锁超时
						return;
					}
				
				}else {
					List<IotSensorInfoBO>  iotSensorInfos = this.nodeInfo.getIotSensorList();
					// No sensors means nothing to poll this tick.
					if(ObjectUtil.isEmpty(iotSensorInfos)) {
						return;
					}
					sensorLoop:
					for (IotSensorInfoBO obj : iotSensorInfos) {
						// sensor_device_id
						ModbusConfig sensorConfig = JSON.parseObject(obj.getInfos(), ModbusConfig.class);
						// A sensor without parseable infos is read with a default config: function
						// 03, one register.
						if(ObjectUtil.isEmpty(sensorConfig)) {
							sensorConfig = new ModbusConfig();
						}
						byte[] command = { 1, 3 };
						
						// A sensor without a device id is not polled; the sensors after it still are.
						if(ObjectUtil.isEmpty(obj.getSensor_device_id())) {
							continue;
						}
						//地址
						command[0] = (byte) Integer.parseInt(obj.getSensor_device_id());
						
						// 功能码
						if ("01".equals(sensorConfig.getFcode())) {
							command[1] = 0x01;
						} else if ("02".equals(sensorConfig.getFcode())) {
							command[1] = 0x02;
						} else if ("04".equals(sensorConfig.getFcode())) {
							command[1] = 0x04;
						} else if ("05".equals(sensorConfig.getFcode())) {
							// Write codes poll with their read counterparts: 05 reads coils with
							// 01, and 06 reads holding registers with 03.
							command[1] = 0x01;
						} else if ("06".equals(sensorConfig.getFcode())) {
							command[1] = 0x03;
						} else {
							command[1] = 0x03;
						}
						
						//命令地址（可以为"0x2000"，也可以为"8192"）
						command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(obj.getPort_id(), 2));
						
						//读取长度
						if("float".equals(sensorConfig.getType()) || "uint32".equals(sensorConfig.getType()) || "int32".equals(sensorConfig.getType())) {
							// 32-bit types read two registers; every other type reads one.
							command = Util.protocal.append(command, (byte)0x00,(byte)0x02);
						}else {
							command = Util.protocal.append(command, (byte)0x00,(byte)0x01);
						}

						// 校验
						command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(Util.crc.getCRC162Int(command,true), 2));

						LockResult lockResult = (LockResult) session.getAttribute(cmdLock);
						
						int sleepCount = 0;
						do {
							if(lockResult.getFlag()==false) {
								// 是否有命令锁定
								if (ObjectUtil.isNotEmpty(session.getAttribute(Constants.DEVICE_FLAG))) {
									continue sensorLoop;
								}
								if (Cache.deviceMap.containsKey(deviceCode)) {
									Map<String, String> map = new HashMap<>();
									map.put("askii", Util.binhexoct.bytesToHex(command));
									map.put("byte", Util.binhexoct.bytesToHex(command));
									map.put("direction", "1");
									map.put("time", new Date().getTime() + "");
									MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
								}
								// 获取锁变量，并加锁
								synchronized (lockResult) {
									lockResult = (LockResult) session.getAttribute(cmdLock);
									lockResult.setFlag(true);
									int i = repeatTimes;
									while (i-- > 0) {
										Util.mina.write(session, command);
										
										lockResult.wait(timeOut);
										if (lockResult.getFlag() == false) {
											break;
										}
									}
								}
								// 锁释放出来,判断flage为false是获取到值
								if (lockResult.getFlag() == false) {
									byte[] data = (byte[]) session.getAttribute(realData);
									// Only address and function are checked here; the byte count
									// in data[2] decides the decoding below.
									if (data[0] == command[0] && data[1] == command[1] ) {
										List<IotSensorInfo> list = new ArrayList<>();
										
										// -999 marks "no value", and only other values are
										// reported.
										float rh = -999;
										// Each typed decoding runs only when the byte count
										// matches: 4 for the 32-bit types, 2 for int.
										if ("float".equals(sensorConfig.getType())  && data[2] == 4) {
											if ("CDAB".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getFloat3412(data, 3);
											} else if ("DCBA".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getFloat4321(data, 3);
											} else if ("BADC".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getFloat2143(data, 3);
											} else {
												rh = Util.ByteArrayConveter.getFloat(data, 3);
											}
										} else if ("int".equals(sensorConfig.getType()) && data[2] == 2) {
										    // Bytes 3 and 4 form the word; values over 32767 are
										    // shifted down by 65536, so 0xFFFE gives -2.
										    rh =Integer.parseInt(Util.protocal.getOctFromHexBytes(data, 3, 4));	
										    if(rh > 32767) {
										    	rh= 	rh-65536;
										    }
										} else if ("uint32".equals(sensorConfig.getType())  && data[2] == 4) {
										
											
											if ("CDAB".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getInt3412(data, 3) & 0xFFFFFFFFL;
											} else if ("DCBA".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getInt4321(data, 3) & 0xFFFFFFFFL;
											} else if ("BADC".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getInt2143(data, 3) & 0xFFFFFFFFL;
											}else {
												
												// Default order parses bytes 3 through 6 together as
												// one number.
												rh = Long.parseLong(Util.protocal.getOctFromHexBytes(data, 3, 6));	
											}
										} else if ("int32".equals(sensorConfig.getType()) && data[2] == 4) {

											if ("CDAB".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getInt3412(data, 3);
											} else if ("DCBA".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getInt4321(data, 3);
											} else if ("BADC".equals(sensorConfig.getOrder())) {
												rh = Util.ByteArrayConveter.getInt2143(data, 3);
											}else {
												rh = (int) Long.parseLong(Util.protocal.getOctFromHexBytes(data, 3, 6));	
											}
											if(rh>2147483647) {
										    	double srh=rh-4294967295f;
										    	rh= (float)srh;
										    	
										    }
										  
										} else if(data[2] == 1){
											//为了适配[02, 01, 01, 02, C1, 08]
											rh =(data[3] & 1); 
										}else{
											// Any other reply reads bytes 3 and 4 as an unsigned
											// word.
											rh=Integer.parseInt(Util.protocal.getOctFromHexBytes(data, 3, 4));	
										}
										if(rh!=-999) {
											list.add(new IotSensorInfo(obj.getSensor_device_id(),obj.getPort_id(),  rh, deviceCode));
										}
									
										MinaServer.threadPool.execute(new Runnable() {
											@Override
											public void run() {
												
												String body = Util.json.object2Json(list);
												String url = Constants.URL.SENSORS_DATA;
												HttpServiceSender.doPut(url,  Config.IOT_USER_KEY, body);
											}
										});
										
									}
									
								} else {
									// 释放锁
									lockResult.setFlag(false);
								}
								
								// The same 120 ms gap before the next sensor.
								Thread.sleep(120);
								continue sensorLoop;
							}
							Thread.sleep(100);
						} while (sleepCount++ <= 20);
						// 等待锁超时
						return;
					}
				}
			} else { // 关闭定时器
				// Session gone: cancel this device's Timer and remove it so polling stops.
				Timer timeTask = Cache.timerTaskMap.get(this.nodeInfo.getDevice_code());
				timeTask.cancel();
				timeTask = null;
				Cache.timerTaskMap.remove(this.nodeInfo.getDevice_code());
			}
		} catch (Exception e) {
			// On any error this task is cancelled and the session closed; the Timer entry stays in
			// timerTaskMap.
			this.cancel();
			if(ObjectUtil.isNotEmpty(session)) {
				session.close(true);
			}
		}
	}

	@Override
	public void logout(IoSession session) {
		
		//关闭定时器
		Timer timeTask = Cache.timerTaskMap.get(session.getAttribute(Constants.DEVICECODE));
		// Cancels and removes the poller if one was started for this device.
		if(ObjectUtil.isNotEmpty(timeTask)) {
			timeTask.cancel();
			timeTask = null;
			Cache.timerTaskMap.remove(session.getAttribute(Constants.DEVICECODE));
		}
		
		// 节点下线
		IotNodeInfo	 iotNodeInfo = new IotNodeInfo();
		// Reports the node offline by device code with an HTTP PUT to NODE_INFO; this runs even
		// when no timer existed.
		iotNodeInfo.setDevice_code(session.getAttribute(Constants.DEVICECODE)+"");
		iotNodeInfo.setIot_node_status(Code.IOT_NODE_STATUS.offline);
		iotNodeInfo.setLpmKey(Config.IOT_LPM_KEY);
		String body = Util.json.object2Json(iotNodeInfo);
		HttpServiceSender.doPut(Constants.URL.NODE_INFO, Config.IOT_USER_KEY, body);

	}

}

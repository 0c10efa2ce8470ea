/*
 * Polls Modbus TCP devices over a MINA session and forwards their decoded readings to an HTTP
 * service. On login, a Timer per device runs an instance of this class. On each tick it builds
 * read requests, either per configured register block or per sensor, sends each one and waits on
 * the session's LockResult until analysisData stores a matching reply and notifies it. execServer
 * uses the same lock to send single write commands, so a session has at most one request in
 * flight. Replies are matched by transaction id, decoded by type and byte order, and posted
 * through a thread pool; logout cancels the timer and reports the node offline.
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

/**
 * Instances built with node info run as timer tasks; the no-arg constructor leaves nodeInfo null,
 * and run needs it.
 */
public class ProtocalModbusTcp extends TimerTask implements Iprotocal {
	public static void main(String[] args) {
	}

	// 连接错误重复次数
	public static final Integer repeatTimes = 1;
	// 命令超出时间
	public static final Integer timeOut = 5000;

	/**
	 * Session attribute key for the LockResult whose flag is true while a request waits for its
	 * reply; senders wait on it and analysisData notifies it.
	 */
	private static final String realDataLock = "REAL_DATA";

	/**
	 * Session attribute key under which analysisData stores the latest complete reply frame for
	 * the waiting sender to read.
	 */
	private static final String realData = "DATA";

	/**
	 * Session attribute key for the IotNodeInfoBO returned at login; run rereads it on every tick
	 * and handbert checks it.
	 */
	private static final String nodeSensorsInfo = "NODE_SENSORS_INFO";

	/**
	 * Node info of a timer instance; only its device code is used to find the session, then it is
	 * replaced by the session's copy.
	 */
	private IotNodeInfoBO nodeInfo;

	/**
	 * 登录处理
	 * 
	 * */
	@Override
	public void loginProtocal(IoSession session, byte[] data, String msg, ReturnObj obj) {
		// Frames longer than 100 bytes are not taken as login messages and are ignored.
		if (data.length > 100) {
			return;
		}

		// The whole message text is used as the device code.
		String deviceCode = msg;
		if (obj == null) {
			// When the caller passes no login result, it is fetched for this device code.
			obj = Util.NodeDevice.loginReturn(deviceCode);
		}
		// Adding 0 makes the right side an int, so the check compares values rather than Integer
		// references.
		if (obj.getStatus() == (0 + Code.ResponseCode.OK)) {
			if (ObjectUtil.isNotEmpty(obj.getData())) {
				// 获得设备账号
				session.setAttribute(Constants.DEVICECODE, deviceCode);
				// 记录该设备使用何种解析数据Tcp/udp
				session.setAttribute(Constants.PROTOCOL_CATEGORY, this.getClass().getSimpleName());
				// The lock starts with its flag false so the first request can be sent without
				// waiting.
				LockResult lockResult = new LockResult();
				lockResult.setFlag(false);
				session.setAttribute(realDataLock, lockResult);
				session.setAttribute(nodeSensorsInfo, obj.getData());
				// 实现一个点的多次登录保护
				if (!Cache.nodeIdsessionMap.containsKey(deviceCode)) {
					Cache.nodeIdsessionMap.put(deviceCode, session);
				} else {
					// A second login for a code already in the map closes the existing session,
					// cancels its polling timer and closes the new session too, so the device has
					// to connect again.
					try {
						Cache.nodeIdsessionMap.get(deviceCode).close(true);
						if (Cache.timerTaskMap.containsKey(deviceCode)) {
							Timer timeTask = Cache.timerTaskMap.get(deviceCode);
							if (ObjectUtil.isNotEmpty(timeTask)) {
								timeTask.cancel();
								timeTask = null;
							}
							Cache.timerTaskMap.remove(deviceCode);
						}
						session.close(true);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						session.close(true);
						return;
					}
				}

				// The Timer runs a fresh instance holding this node's info at once, then every
				// frequency seconds, or every 3 seconds when frequency is missing or not positive;
				// e.g. frequency 10 gives a 10000 ms period.
				Timer timeTask = new Timer();
				Integer frequency = obj.getData().getFrequency();
				if (frequency != null && frequency > 0) {
					timeTask.schedule(new ProtocalModbusTcp(obj.getData()), new Date(), frequency * 1000);
				} else {
					timeTask.schedule(new ProtocalModbusTcp(obj.getData()), new Date(), 3 * 1000);
				}

				// Stored by device code so logout, a repeat login or a tick that finds no session
				// can cancel it.
				Cache.timerTaskMap.put(deviceCode, timeTask);
			}
		} 
	}

	/**
	 * Publishes each incoming frame to the device's debug MQTT topic when the device is in the
	 * debug map, then hands complete Modbus TCP replies to the waiting sender.
	 */
	@Override
	public void analysisData(IoSession session, byte[] data, String msg) {
		// 调试程序
		Object deviceCode = session.getAttribute(Constants.DEVICECODE);
		// Direction 2 marks incoming frames; outgoing copies use 1.
		if (Cache.deviceMap.containsKey(deviceCode)) {
			Map<String, String> map = new HashMap<>();
			map.put("askii", msg);
			map.put("byte", Util.binhexoct.bytesToHex(data));
			map.put("direction", "2");
			map.put("time", new Date().getTime() + "");
			MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
		}
		// 完整的应答帧：存入缓存并唤醒等待的发送线程
		if (ObjectUtil.isNotEmpty(data) && data.length > 9 && data[2] == 0x00 && data[3] == 0x00 && (data[5] & 0xFF) + 6 == data.length) {
			LockResult lockResult = (LockResult) session.getAttribute(realDataLock);
			// A reply qualifies when it has more than 9 bytes, zero protocol id bytes and a low
			// length byte that plus the 6 header bytes equals its size, e.g. an 11-byte reply
			// carries 5; storing it and clearing the flag before notify lets the sender tell a
			// reply from a timeout by the flag.
			synchronized (lockResult) {
				lockResult = (LockResult) session.getAttribute(realDataLock);
				session.setAttribute(realData, data);
				lockResult.setFlag(false);
				lockResult.notify();
			}
			return;
		}
	}

	/**
	 * Sends one Modbus write built from a command message whose second colon-separated part holds
	 * comma fields: type, a field not read here, unit id, port address and value; a ModbusConfig
	 * JSON after the first brace may pick the function code.
	 */
	@Override
	public void execServer(IoSession session, byte[] data, String msg) {

		String subStr = msg.split(":")[1];

		String[] commands = subStr.split(",");

		String type = commands[0];

		String deviceCode = (String) session.getAttribute(Constants.DEVICECODE);

		// Nothing is sent while the session carries DEVICE_FLAG.
		if (ObjectUtil.isNotEmpty(session.getAttribute(Constants.DEVICE_FLAG))) {
			return;
		}

		if ("control".equalsIgnoreCase(type) || "param_write".equalsIgnoreCase(type)) {
			// 节点id
			Integer sensorDeviceId = Integer.parseInt(commands[2]);
			// 数据id
			Integer portId = Integer.parseInt(commands[3]);
			// 数据值
			Float datas = Float.parseFloat(commands[4]);
			ModbusConfig modbus = null;
			int braceIndex = msg.trim().indexOf('{');
			if (braceIndex > -1) {
				modbus = JSON.parseObject(msg.trim().substring(braceIndex), ModbusConfig.class);
			}
			// Random transaction id 0..999, written big-endian into bytes 0-1 and compared later
			// with the reply's first two bytes.
			int vseq = (int)(Math.random() * 1000);
			byte[] seqs = Util.protocal.octInt2ByteArray(vseq, 2);
			
			// 访问序号
			byte[] command = {0x00,0x00,0x00,0x00,0x00,0x06,0x01,0x06};
			command[0] = seqs[0];
			command[1] = seqs[1];
			// Function 6, write single register, is the default; a config fcode of 06 or 03 keeps
			// it, 05 or 01 switches to 5, write single coil, and other codes leave 6.
			if(modbus != null && ObjectUtil.isNotEmpty(modbus.getFcode())) {
				if("06".equals(modbus.getFcode()) || "03".equals(modbus.getFcode())) {
					// 功能码
					command[7] = 6;
				} else if("05".equals(modbus.getFcode())|| "01".equals(modbus.getFcode())) {
					// 写单个线圈
					command[7] = 5;
				} 
			}
			// 子设备地址
			command[6] = Byte.parseByte(sensorDeviceId + "");
			// 感应器id
			command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(whole2simple(portId), 2));
			// 写线圈时值1以0xFF00发送
			if(datas == 1 && command[7] == 0x05) {
				// A coil is switched on with 0xFF00, which is 65280; a value of 0 is sent
				// unchanged.
				datas = 65280f;
			}
			// The value is truncated to an int and sent as two bytes; e.g. unit 1, port 40002 and
			// value 25 give 01 06 00 01 00 19 after the 6-byte header.
			command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(datas.intValue(), 2));
			try {
				LockResult lockResult = (LockResult) session.getAttribute(realDataLock);
				// Counts 48 ms waits while another request holds the lock; the command is dropped
				// on the 48th wait, about 2.3 s.
				int cntForFail = 0;
				while (true) {
					if (!lockResult.getFlag()) {
						// 调试程序
						if (Cache.deviceMap.containsKey(deviceCode)) {
							Map<String, String> map = new HashMap<>();
							map.put("askii", msg);
							map.put("byte", Util.binhexoct.bytesToHex(data));
							map.put("direction", "1");
							map.put("time", new Date().getTime() + "");
							MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
						}

						// Setting the flag, writing and waiting all happen under the monitor, so
						// analysisData can only store the reply and notify once wait has released
						// it.
						synchronized (lockResult) {
							lockResult = (LockResult) session.getAttribute(realDataLock);
							lockResult.setFlag(true);
							int cnt = repeatTimes;// 发送若干次
							// With repeatTimes 1, the loop writes once and waits up to timeOut,
							// 5000 ms.
							while (cnt-- > 0) {
								Util.mina.write(session, command);
								lockResult.wait(timeOut);
								if (!lockResult.getFlag()) {
									break;
								}
							}
						}
						// 如果还是没有回来那就不要了
						if (!lockResult.getFlag()) {
							byte[] datab = (byte[]) session.getAttribute(realData);
							int respVisitorSeq = Integer.parseInt(Util.protocal.getOctFromHexBytes(
									datab, 0, 1));
							// Only a reply that echoes this command's transaction id is used; an
							// older frame left in realData is ignored.
							if(respVisitorSeq == vseq) {
								List<IotSensorInfo> list = new ArrayList<IotSensorInfo>();
								
								// A write reply echoes address and value, so bytes 10-11 hold the
								// written value; for a coil reply, 0xFF00 maps back to 1.
								int rh = Integer.parseInt(Util.protocal.getOctFromHexBytes(
										datab, 10, 11));
								// 数据回复 写
								if(datab[7] == 0x05) {
									if(rh == 65280) {
										rh = 1;
									}
								}
								// The reply's unit id byte becomes the sensor device id.
								list.add(new IotSensorInfo(datab[6] + "", portId, rh, deviceCode));
								// The PUT runs on the shared thread pool, so this method does not
								// wait for the HTTP call.
								MinaServer.threadPool.execute(new Runnable() {
									@Override
									public void run() {
										String body = Util.json.object2Json(list);
										String url = Constants.URL.SENSORS_DATA;
										HttpServiceSender.doPut(url, Config.IOT_USER_KEY, body);
									}
								});
							}
						} else {
							lockResult.setFlag(false);
						}
						return;
					} else {
						Thread.sleep(48);
						if (cntForFail++ > 46) {
							// 返回系统繁忙
							return;
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including an interrupted wait or a number that does not parse,
				// closes the session.
				if (ObjectUtil.isNotEmpty(session)) {
					session.close(true);
				}
			}
		}
	}

	/**
	 * Closes sessions that got no node info at login. Nodes polling every 4 seconds or more are
	 * closed after 20 minutes, 1,200,000 ms, with no read; nodes polling faster are left open.
	 * Exceptions are swallowed.
	 */
	@Override
	public void handbert(IoSession session) {

		try {
			if (session.containsAttribute(nodeSensorsInfo)) {
				IotNodeInfoBO nodeBO = (IotNodeInfoBO)session.getAttribute(nodeSensorsInfo);
				if (nodeBO.getFrequency() < 4) {
					return;
				}
				if (session.getLastReadTime() + 20 * 60 * 1000 < new Date().getTime()) {
					session.close(true);
				}
			} else {
				session.close(true);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Always reports no match.
	 */
	@Override
	public boolean match(IoSession session, byte[] data, String msg) {
		return false;
	}

	public ProtocalModbusTcp() {

	}

	/**
	 * Used by loginProtocal for the timer task of each device.
	 */
	public ProtocalModbusTcp(IotNodeInfoBO nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

	// 定时器执行体
	@Override
	public void run() {
		// 预处理过程
		IoSession session = Cache.nodeIdsessionMap.get(nodeInfo.getDevice_code());
		//modbus tcp 发送数据方式处理
		try {
			// When the session is gone, the else branch cancels the device's Timer and removes it
			// from the map, which also stops this task.
			if (ObjectUtil.isNotEmpty(session)) {
				String deviceCode = nodeInfo.getDevice_code();
				// The node info stored on the session is read again at every tick.
				nodeInfo = (IotNodeInfoBO) session.getAttribute(nodeSensorsInfo);
				// Infos containing fcode is parsed as a JSON array of block configs, where one
				// read covers a register range and feeds every matching sensor; otherwise each
				// sensor is read on its own using its own infos.
				if(ObjectUtil.isNotEmpty(nodeInfo.getInfos()) && nodeInfo.getInfos().contains("fcode")) {
					List<ModbusConfig> sensorConfigs = JSON.parseArray(nodeInfo.getInfos(), ModbusConfig.class);
					
					// Transaction ids start at a random 0..999 and rise by one per request in this
					// tick, so each reply is tied to its own request.
					int vseq = (int)(Math.random() * 1000);
					for (ModbusConfig sensorConfig : sensorConfigs) {
						vseq++;
						byte[] seqs = Util.protocal.octInt2ByteArray(vseq, 2);
						// 访问序号
						byte[] command = {0x00,0x00,0x00,0x00,0x00,0x06,0x01,0x03};
						command[0] = seqs[0];
						command[1] = seqs[1];
						// 子设备地址
						command[6] = Byte.parseByte(sensorConfig.getAddress());
						// 功能码
						if("01".equals(sensorConfig.getFcode())) {
							// 读取线圈
							command[7] = 0x01;
						}  else if("04".equals(sensorConfig.getFcode())) {
							// 输入寄存器
							command[7] = 0x04;
						} 
						else if("02".equals(sensorConfig.getFcode())) {
							// 读取离散输入寄存器
							command[7] = 0x02;
						} else {
							// 读取保持寄存器
							command[7] = 0x03;
						}
						// Start address and quantity come from the config as decimal text, e.g.
						// saddr 100 and length 10 ask for ten items from offset 100; fcode as an
						// int selects the decoding below.
						int saddrparam = Integer.parseInt(sensorConfig.getSaddr());
						int lengthparam = Integer.parseInt(sensorConfig.getLength());
						int fcode = Integer.parseInt(sensorConfig.getFcode());
						command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(saddrparam, 2));
						command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(lengthparam, 2));
						
						// A session carrying DEVICE_FLAG skips each request, but the loop still
						// walks every config.
						if (ObjectUtil.isNotEmpty(session.getAttribute(Constants.DEVICE_FLAG))) {
							continue;
						}

						// 调试程序
						if (Cache.deviceMap.containsKey(deviceCode)) {
							Map<String, String> map = new HashMap<>();
							map.put("askii", Util.binhexoct.bytesToHex(command));
							map.put("byte", Util.binhexoct.bytesToHex(command));
							map.put("direction", "1");
							map.put("time", new Date().getTime() + "");
							MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
						}

						// Same lock exchange as execServer, but it waits 100 ms per try and ends
						// the whole tick on the 22nd try, about 2.2 s.
						LockResult lockResult = (LockResult) session.getAttribute(realDataLock);
						int cntForFail = 0;
						while (true) {
							if (!lockResult.getFlag()) {
								synchronized (lockResult) {
									lockResult = (LockResult) session.getAttribute(realDataLock);
									lockResult.setFlag(true);
									int cnt = repeatTimes;// 发送若干次
									while (cnt-- > 0) {
										Util.mina.write(session, command);
										lockResult.wait(timeOut);
										if (!lockResult.getFlag()) {
											break;
										}
									}
								}
								// 如果还是没有回来那就不要了
								if (!lockResult.getFlag()) {
									// Bytes 0-1 of the stored reply are compared with the id just
									// sent.
									byte[] data = (byte[]) session.getAttribute(realData);
									int respVisitorSeq = Integer.parseInt(Util.protocal.getOctFromHexBytes(data, 0, 1));
									if(respVisitorSeq == vseq) {
										// 数据回复 读
										List<IotSensorInfo> list = new ArrayList<IotSensorInfo>();
										
										//不同设备获取所有符合的数据
										List<IotSensorInfoBO> sensorList = ((IotNodeInfoBO)session.getAttribute(nodeSensorsInfo)).getIotSensorList();
										
										// 线圈读取处理
										if (fcode == 01 || fcode == 02 || fcode == 05) {
											// Bit replies give a byte count in byte 8; taking the
											// smaller of it and the bytes present keeps indexes
											// inside the frame.
											int returnDataLength = Math.min(data[8] & 0xFF, data.length - 9);
											// Bits are least significant first: bit m of data byte
											// k is offset saddr + 8k + m; e.g. saddr 0 and data[9]
											// = 0x05 report 1 for addresses 1 and 3 under fcode 1,
											// and 0 for the rest.
											for (int k = 0; k < returnDataLength; k++) {
												for (int m = 0; m < 8; m++) {
													for (int i = 0; i < sensorList.size(); i++) {
														String sensorDeviceId = sensorList.get(i).getSensor_device_id();
														Integer sensorPortId = sensorList.get(i).getPort_id();
														// A sensor matches when its device id equals the
														// unit id byte as text and its port equals the whole
														// address; + 0 unboxes both sides so values are
														// compared. Only the first matching sensor gets the
														// bit.
														if (sensorDeviceId.equals(data[6] + "") && simple2whole(saddrparam + k*8+m, fcode) + 0 == sensorPortId+0) {
															list.add(new IotSensorInfo(data[6] + "", simple2whole(saddrparam + k*8+m, fcode), (data[9+k] >> m) & 1, deviceCode));
															break;
														}
													}
												}
											}
											// 解析gps
										} else if (data[9] == 0x24) {
											// Each byte becomes one char; chars 9 up to 79 hold
											// the sentence.
											StringBuffer stringBuffer = new StringBuffer();
											for (int i = 0; i < data.length; i++) {
										         stringBuffer.append((char) data[i]); 
										    }
											String msg = stringBuffer.toString();
											String gpsdata = msg.substring(9, Math.min(79, msg.length()));
											String[] subval = gpsdata.split(",");
											// Fields 3 and 5 hold degrees then minutes; field 5
											// takes three degree digits and field 3 two, e.g.
											// 12130.000 gives 121 + 30/60 = 121.5. The pair, field
											// 5 value first, goes through
											// CoordinateTransformUtil.strwgs2bd under the block's
											// start address.
											if (subval.length > 5) {
												String lon = subval[3];
												String lat = subval[5];
												Float latf = (Integer.parseInt(lat.substring(0, 3)) + Float.parseFloat(lat.substring(3)) / (60f));
												Float lonf = (Integer.parseInt(lon.substring(0, 2)) + Float.parseFloat(lon.substring(2)) / (60f));
												String lonlat = latf + "," + lonf;
												list.add(new IotSensorInfo(data[6] + "", simple2whole(saddrparam, fcode), CoordinateTransformUtil.strwgs2bd(lonlat), deviceCode));
											}
										} else {
											// Register replies: each sensor whose numeric device
											// id equals the unit id byte is decoded at byte 9 + 2
											// × (its register − saddr); e.g. saddr 100 and port
											// 40103 give register 102 and offset 13.
											for (int i = 0; i < sensorList.size(); i++) {
												int sensorDeviceId = Integer.parseInt(sensorList.get(i).getSensor_device_id());
												//符合条件
												if (sensorDeviceId == data[6]) {
													// Empty infos are replaced with {} on the cached
													// sensor, so parsing yields a default config.
													if (ObjectUtil.isEmpty(sensorList.get(i).getInfos())) {
														sensorList.get(i).setInfos("{}");
													}
													ModbusConfig modbus = JSON.parseObject(sensorList.get(i).getInfos(), ModbusConfig.class);
													if (ObjectUtil.isEmpty(modbus)) {
														modbus = new ModbusConfig();
													}
													int simpleaddress = whole2simple(sensorList.get(i).getPort_id());
													if ("float".equals(modbus.getType())) {
														// A float needs four bytes from its offset inside
														// the frame; the order names pick converter
														// variants, and any other order uses getFloat.
														if (simpleaddress >= saddrparam && (9 + (simpleaddress-saddrparam)*2 + 4) <= data.length) {
															float rh = -1f;
															if ("CDAB".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getFloat3412(data, 9 + (simpleaddress-saddrparam)*2);
															} else if ("DCBA".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getFloat4321(data, 9 + (simpleaddress-saddrparam)*2);
															} else if ("BADC".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getFloat2143(data, 9 + (simpleaddress-saddrparam)*2);
															} else {
																rh = Util.ByteArrayConveter.getFloat(data, 9 + (simpleaddress-saddrparam)*2);
															}
															list.add(new IotSensorInfo(sensorList.get(i).getSensor_device_id(),
																	sensorList.get(i).getPort_id(), rh, deviceCode));
														}
													} else if ("int".equals(modbus.getType())) {
														// A 16-bit int needs two bytes; values above 0x7FFF
														// become negative by two's complement, e.g. 0xFFFE =
														// 65534 becomes −2.
														if (simpleaddress >= saddrparam && (9 + (simpleaddress-saddrparam)*2) <= data.length - 2) {
															Integer start = 9 + (simpleaddress-saddrparam)*2;
															int rh = 0;
															if ("CDAB".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getInt3412(data, start);
															} else if ("DCBA".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getInt4321(data, start);
															} else if ("BADC".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getInt2143(data, start);
															} else {
																rh = Integer.parseInt(Util.protocal.getOctFromHexBytes(data, start, start + 1));
															}
															// 判断是否为负数的算法
															if (rh > 0x7FFF) {
																rh = rh - 0x10000;
															}
															list.add(new IotSensorInfo(sensorList.get(i).getSensor_device_id(),
																	sensorList.get(i).getPort_id(), rh, deviceCode));
														}
													} else if ("uint32".equals(modbus.getType())) {
														// uint32 needs four bytes; masking with 0xFFFFFFFFL
														// passes the value as an unsigned long, e.g. int −1
														// becomes 4294967295.
														if (simpleaddress >= saddrparam && (9 + (simpleaddress-saddrparam)*2)<=data.length-4) {
															Integer start = 9 + (simpleaddress-saddrparam)*2;
															int rh = 0;
															if ("CDAB".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getInt3412(data, start);
															} else if ("DCBA".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getInt4321(data, start);
															} else if ("BADC".equals(modbus.getOrder())) {
																rh = Util.ByteArrayConveter.getInt2143(data, start);
															} else {
																rh = Util.ByteArrayConveter.getInt(data, start);
															}
															list.add(new IotSensorInfo(sensorList.get(i).getSensor_device_id(), sensorList.get(i).getPort_id(), rh & 0xFFFFFFFFL, deviceCode));
														}
													} else if ("int32".equals(modbus.getType())) {
														// int32 reads four bytes as an unsigned number and
														// subtracts 2^32 when it exceeds Integer.MAX_VALUE,
														// e.g. FFFFFFFF gives −1.
														if (simpleaddress >= saddrparam && (9 + (simpleaddress-saddrparam)*2)<=data.length-4) {
															Integer start = 9 + (simpleaddress-saddrparam)*2;
															long rh = Long.parseLong(Util.protocal.getOctFromHexBytes(data, start, start+3));
															if (rh > Integer.MAX_VALUE) {
																long srh = rh - 0x100000000L;
																rh = (int)srh;
															}
															list.add(new IotSensorInfo(sensorList.get(i).getSensor_device_id(), sensorList.get(i).getPort_id(), rh, deviceCode));
														}
													} else {
														// Sensors without a type read one unsigned 16-bit
														// register, 0..65535.
														if (simpleaddress >= saddrparam && (9 + (simpleaddress-saddrparam)*2) <= data.length - 2) {
															Integer start = 9 + (simpleaddress-saddrparam)*2;
															int rh = Integer.parseInt(Util.protocal.getOctFromHexBytes(data, start, start+1));
															list.add(new IotSensorInfo(sensorList.get(i).getSensor_device_id(), sensorList.get(i).getPort_id(), rh, deviceCode));
														}
													}
												}
											}
										}
										
										// All values decoded from one reply go out in a single
										// PUT, even when the list is empty.
										MinaServer.threadPool.execute(new Runnable() {
											@Override
											public void run() {
												String body = Util.json.object2Json(list);
												String url = Constants.URL.SENSORS_DATA;
												HttpServiceSender.doPut(url, Config.IOT_USER_KEY, body);
											}
										});
									}
								} else {
									// On timeout, clearing the flag frees the lock for the next
									// request.
									lockResult.setFlag(false);
								}
								// A 120 ms pause separates consecutive requests to the device.
								Thread.sleep(120);
								break;
							} else {
								Thread.sleep(100);
								if (cntForFail++ > 20) {
									// 返回系统繁忙
									return;
								}
							}
						}
					}
					
				} else {
					// 读取model
					List<IotSensorInfoBO> iotSensorInfos = nodeInfo.getIotSensorList();
					// In per-sensor mode each sensor's infos JSON gives fcode, type and order;
					// sensors without a device id are skipped and use no transaction id.
					if (!ObjectUtil.isEmpty(iotSensorInfos)) {
						int vseq = (int)(Math.random() * 1000);
						for (IotSensorInfoBO obj : iotSensorInfos) {
							// 模型判断
							ModbusConfig sensorConfig = JSON.parseObject(obj.getInfos(), ModbusConfig.class);
							// A missing config falls back to defaults, which read one holding
							// register.
							if (ObjectUtil.isEmpty(sensorConfig)) {
								sensorConfig = new ModbusConfig();
							}
							if (ObjectUtil.isEmpty(obj.getSensor_device_id())) {
								continue;
							}
							vseq++;
							byte[] seqs = Util.protocal.octInt2ByteArray(vseq, 2);
							// 访问序号
							byte[] command = {0x00,0x00,0x00,0x00,0x00,0x06,0x01,0x03};
							command[0] = seqs[0];
							command[1] = seqs[1];
							// 子设备地址
							command[6] = Byte.parseByte(obj.getSensor_device_id());
							// 功能码
							if("01".equals(sensorConfig.getFcode())) {
								// 读取线圈
								command[7] = 0x01;
							}  else if("02".equals(sensorConfig.getFcode())) {
								// 读取离散输入
								command[7] = 0x02;
							} else if("03".equals(sensorConfig.getFcode())) {
								// 读取保持寄存器
								command[7] = 0x03;
							} else if("04".equals(sensorConfig.getFcode())) {
								// 读取输入寄存器
								command[7] = 0x04;
							} else if("05".equals(sensorConfig.getFcode())) {
								// 写线圈的点按读取线圈处理
								command[7] = 0x01;
							} else if("06".equals(sensorConfig.getFcode())) {
								// 写寄存器的点按读取保持寄存器处理
								command[7] = 0x03;
							} else {
								// Unknown or missing fcodes read holding registers.
								command[7] = 0x03;
							}
							// 感应器id
							command = Util.protocal.append(command, Util.protocal.octInt2ByteArray(whole2simple(obj.getPort_id()), 2));
							// 32-bit types ask for two registers; every other type asks for one.
							if("float".equals(sensorConfig.getType()) || "uint32".equals(sensorConfig.getType()) || "int32".equals(sensorConfig.getType())) {
								command = Util.protocal.append(command, (byte) 0x00, (byte) 0x02);
								
							} else {
								command = Util.protocal.append(command, (byte) 0x00, (byte) 0x01);
							}
	
							if (ObjectUtil.isNotEmpty(session.getAttribute(Constants.DEVICE_FLAG))) {
								continue;
							}

							// 调试程序
							if (Cache.deviceMap.containsKey(deviceCode)) {
								Map<String, String> map = new HashMap<>();
								map.put("askii", Util.binhexoct.bytesToHex(command));
								map.put("byte", Util.binhexoct.bytesToHex(command));
								map.put("direction", "1");
								map.put("time", new Date().getTime() + "");
								MqttService.pubMessage(JSON.toJSONString(map), "/sys/debug/" + deviceCode);
							}

							LockResult lockResult = (LockResult) session.getAttribute(realDataLock);
							int cntForFail = 0;
							while (true) {
								if (!lockResult.getFlag()) {
									synchronized (lockResult) {
										lockResult = (LockResult) session.getAttribute(realDataLock);
										lockResult.setFlag(true);
										int cnt = repeatTimes;// 发送若干次
										while (cnt-- > 0) {
											Util.mina.write(session, command);
											lockResult.wait(timeOut);
											if (!lockResult.getFlag()) {
												break;
											}
										}
									}
									// 如果还是没有回来那就不要了
									if (!lockResult.getFlag()) {
										// The reply's bytes 0-1 must match the id just sent;
										// values start at byte 9, after unit id, function code and
										// byte count.
										byte[] data = (byte[]) session.getAttribute(realData);
										int respVisitorSeq = Integer.parseInt(Util.protocal.getOctFromHexBytes(data, 0, 1));
										if(respVisitorSeq == vseq) {
											List<IotSensorInfo> list = new ArrayList<IotSensorInfo>();
											
											float rh = 0;
											
												if("float".equals(sensorConfig.getType())) {
													if ("CDAB".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getFloat3412(data, 9);
													} else if ("DCBA".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getFloat4321(data, 9);
													} else if ("BADC".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getFloat2143(data, 9);
													} else {
														rh = Util.ByteArrayConveter.getFloat(data, 9);
													}
												} else if("int".equals(sensorConfig.getType())) {
													// 16-bit big-endian value, sign-corrected as in the
													// block path.
													rh = Integer.parseInt(Util.protocal.getOctFromHexBytes(
																		data, 9, 10));
													// 判断是否为负数的算法
													if (rh > 0x7FFF) {
														rh = rh - 0x10000;
													}
												} else if("uint32".equals(sensorConfig.getType())) {
													if ("CDAB".equals(sensorConfig.getOrder())) {
														// uint32 is masked to an unsigned long before it is
														// stored in the float.
														rh = Util.ByteArrayConveter.getInt3412(data, 9) & 0xFFFFFFFFL;
													} else if ("DCBA".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getInt4321(data, 9) & 0xFFFFFFFFL;
													} else if ("BADC".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getInt2143(data, 9) & 0xFFFFFFFFL;
													} else {
														rh = Util.ByteArrayConveter.getInt(data, 9) & 0xFFFFFFFFL;
													}
												} else if("int32".equals(sensorConfig.getType())) {
													if ("CDAB".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getInt3412(data, 9);
													} else if ("DCBA".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getInt4321(data, 9);
													} else if ("BADC".equals(sensorConfig.getOrder())) {
														rh = Util.ByteArrayConveter.getInt2143(data, 9);
													} else {
														rh = Util.ByteArrayConveter.getInt(data, 9);
													}
													if (rh > 2147483647) {
														double srh = rh - 4294967295f;
														rh = (float)srh;
													}
												} else {
													// Without a type, a one-byte reply such as a coil
													// read uses bit 0; otherwise bytes 9-10 give an
													// unsigned 16-bit value.
													if(data[8] == 0x01) {
														rh = data[9]&0x01;
													} else {
														rh = Integer.parseInt(Util.protocal.getOctFromHexBytes(
																data, 9, 10));
													}
												}
											
											
											// 数据回复 读
											list.add(new IotSensorInfo(obj.getSensor_device_id(), obj.getPort_id(), rh, deviceCode));
											// Each sensor's single value is posted on its own.
											MinaServer.threadPool.execute(new Runnable() {
												@Override
												public void run() {
													String body = Util.json.object2Json(list);
													String url = Constants.URL.SENSORS_DATA;
													HttpServiceSender.doPut(url, Config.IOT_USER_KEY, body);
												}
											});
										}
									} else {
										lockResult.setFlag(false);
									}
									Thread.sleep(120);
									break;
								} else {
									Thread.sleep(100);
									if (cntForFail++ > 20) {
										// 返回系统繁忙
										return;
									}
								}
							}
						}
					}
				}
			} else {
				// With no session for this device, the whole Timer is cancelled and removed, which
				// stops polling until a new login schedules another one.
				Timer timeTask = Cache.timerTaskMap.get(nodeInfo.getDevice_code());
				timeTask.cancel();
				timeTask = null;
				Cache.timerTaskMap.remove(nodeInfo.getDevice_code());
				return;
			}
				
		} catch (Exception e) {
			// Any exception cancels only this task and closes the session.
			cancel();
			if (ObjectUtil.isNotEmpty(session))
				session.close(true);
		}
	}
	
	/**
	 * 其他标准命令地址转modbus地址
	 */
	private Integer whole2simple(Integer val) {
		// Ranges map to zero-based offsets: values up to 9999 lose 1, and 10001..19999,
		// 30001..39999 and 40001..49999 lose their base, e.g. 40005 becomes 4; anything else
		// becomes 0.
		if (val <= 9999) {
			val = val - 1;
		} else if (val >= 10001 && val <= 19999) {
			val = val - 10001;
		} else if (val >= 30001 && val <= 39999) {
			val = val - 30001;
		} else if (val >= 40001 && val <= 49999) {
			val = val - 40001;
		} else {
			val = 0;
		}
		return val;
	}

	/**
	 * modbus标准命名 转其他地址
	 */
	private Integer simple2whole(Integer val,Integer fcode) {
		// Reverses whole2simple by function code: 2 adds 10001, 3 or 6 adds 40001, 4 adds 30001, 1
		// or 5 adds 1, and other codes return the offset unchanged; e.g. offset 4 with fcode 3
		// gives 40005.
		if (fcode == 02) {
			val = val + 10001;
		} else if (fcode == 03 || fcode == 06) {
			val = val + 40001;
		} else if (fcode == 04) {
			val = val + 30001;
		} else if (fcode == 01 || fcode == 05) {
			val = val + 01;
		} 
		return val;
	}
	
	@Override
	public void logout(IoSession session) {
		// Cancels and removes the device's polling timer, then PUTs the node as offline with the
		// LPM key to NODE_INFO on the calling thread; a session without a device code sends the
		// text null.
		Timer timeTask = Cache.timerTaskMap.get(session.getAttribute(Constants.DEVICECODE));
		if (ObjectUtil.isNotEmpty(timeTask)) {
			timeTask.cancel();
			timeTask = null;
			Cache.timerTaskMap.remove(session.getAttribute(Constants.DEVICECODE));
		}
		IotNodeInfo iotNodeInfo = new IotNodeInfo();
		iotNodeInfo.setDevice_code(session.getAttribute(Constants.DEVICECODE) + "");
		iotNodeInfo.setIot_node_status(Code.IOT_NODE_STATUS.offline);
		iotNodeInfo.setLpmKey(Config.IOT_LPM_KEY);
		String body = Util.json.object2Json(iotNodeInfo);
		HttpServiceSender.doPut(Constants.URL.NODE_INFO, Config.IOT_USER_KEY, body);
		return;
	}

}

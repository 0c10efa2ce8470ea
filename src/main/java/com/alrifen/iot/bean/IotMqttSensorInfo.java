package com.alrifen.iot.bean;

import java.util.Date;

import lombok.Data;
import lombok.ToString;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 多{
 *     "sensor_device_id": "传感器唯一编号",
 *     "port_id": "端口编号",
 *     "sdata": "端口数据",
 *     "mtime": "消息推送时间",
 *     "device_code": "系统设备唯一识别码，也是设备标识",
 * }
 */
@Data
@ToString
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class IotMqttSensorInfo {

    private String sensor_device_id;

    private Integer port_id;

    private Float sdata;

    private Date mtime;

    private String device_code;
}

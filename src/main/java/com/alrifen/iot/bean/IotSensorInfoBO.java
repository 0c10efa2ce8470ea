/*
 * Sensor as listed under a node by the platform, adding its type code and a ModbusConfig JSON
 * string.
 */
package com.alrifen.iot.bean;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 节点下的传感器
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
public class IotSensorInfoBO extends IotSensorInfo {

    private Integer iot_sensor_type;

    //ModbusConfig(JSON)
    private String infos;
}

/*
 * Extends the node status with the protocol category, poll frequency in seconds, a Modbus
 * block-read JSON string and the node's sensors; null fields stay out of JSON.
 */
package com.alrifen.iot.bean;

import java.util.List;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 节点及其传感器
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
public class IotNodeInfoBO extends IotNodeInfo {

    private String iot_protocal_category;

    //采集频率(秒)
    private Integer frequency;

    //Modbus 块读取配置(JSON)
    private String infos;

    private List<IotSensorInfoBO> iotSensorList;
}

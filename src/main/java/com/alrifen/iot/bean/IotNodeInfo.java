/*
 * Holds a node's device code, status value and lpmKey; JSON output omits any null field.
 */
package com.alrifen.iot.bean;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 节点状态
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
public class IotNodeInfo {

    private String device_code;

    private Integer iot_node_status;

    private String lpmKey;
}

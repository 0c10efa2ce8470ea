/*
 * Platform reply to a node PUT: a status code and the node with its sensors, null fields omitted.
 */
package com.alrifen.iot.bean;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 平台应答
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
public class ReturnObj {

    private Integer status;

    private IotNodeInfoBO data;
}

/*
 * Modbus read/write settings parsed from a sensor's infos JSON; every field is kept as text.
 */
package com.alrifen.iot.bean;

import lombok.Data;

/**
 * Modbus 读写配置
 */
@Data
public class ModbusConfig {

    private String address;

    private String saddr;

    private String length;

    private String order;

    private String type;

    private String fcode;
}

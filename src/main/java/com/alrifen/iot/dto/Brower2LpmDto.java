package com.alrifen.iot.dto;

import lombok.Data;

/**
 * 平台经 /transmit/device 下发的调试消息
 */
@Data
public class Brower2LpmDto {

    //1:开启调试 2:下发数据
    private Integer messageType;

    private String deviceCode;

    //1:十六进制 其他:文本
    private Integer dataType;

    private String data;
}

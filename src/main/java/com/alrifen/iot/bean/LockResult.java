package com.alrifen.iot.bean;

import lombok.Data;

/**
 * 发送锁: flag 为 true 时有命令等待应答
 */
@Data
public class LockResult {

    private Boolean flag;
}

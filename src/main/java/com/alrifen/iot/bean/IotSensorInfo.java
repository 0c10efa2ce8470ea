/*
 * Sensor reading sent to the platform, built by one of two constructors: a numeric value goes
 * through setSdata, a text value into str_sdata.
 */
package com.alrifen.iot.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * 上报平台的传感器数据
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
@NoArgsConstructor
public class IotSensorInfo extends IotMqttSensorInfo {

    private Float request_sdata;

    private String str_sdata;

    /**
     * Numeric reading: the float goes to setSdata and str_sdata stays null, so the NON_NULL rule
     * drops it from JSON.
     */
    public IotSensorInfo(String sensor_device_id, Integer port_id, float sdata, String device_code) {
        setSensor_device_id(sensor_device_id);
        setPort_id(port_id);
        setSdata(sdata);
        setDevice_code(device_code);
    }

    /**
     * Text reading, such as a converted "lng,lat" position; this constructor never calls setSdata.
     */
    public IotSensorInfo(String sensor_device_id, Integer port_id, String str_sdata, String device_code) {
        setSensor_device_id(sensor_device_id);
        setPort_id(port_id);
        this.str_sdata = str_sdata;
        setDevice_code(device_code);
    }
}

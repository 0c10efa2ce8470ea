/*
 * Holds a sensor name, scene id and user id, with Lombok-generated accessors.
 */
package com.alrifen.iot.bean;

import lombok.Data;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Jackson omits null fields when serializing.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@Data
public class IotBaseBean {

    private String sensor_name;

    private Integer scene_id;

    private Integer user_id;
}

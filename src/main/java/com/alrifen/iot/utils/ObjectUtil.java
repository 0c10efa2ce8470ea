/*
 * Null-or-empty checks over the common container types, used for config values such as the MQTT
 * username.
 */
package com.alrifen.iot.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtil {

    //null、空字符串、空数组、空集合、空Map 均为空
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Checks run in order; a string of spaces has a length above 0 and so counts as not empty.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object, including 0 or false, counts as non-empty.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}

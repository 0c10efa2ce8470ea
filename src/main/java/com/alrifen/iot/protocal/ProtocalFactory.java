/*
 * Loads protocol classes by simple name from the protocal.impl package and keeps one instance per
 * name.
 */
package com.alrifen.iot.protocal;

import java.util.HashMap;
import java.util.Map;


public class ProtocalFactory {
    /**
     * Cache of names to instances; access is guarded by the synchronized getInstance.
     */
    private static Map<String, Iprotocal> objectList = new HashMap<>();

    /**
     * Returns null when the class cannot be loaded or built, and failed names are not cached, so
     * they are tried again next time.
     */
    public static synchronized Iprotocal getInstance(String path) {
        if (objectList.containsKey(path)) {
            return objectList.get(path);
        } else {
            try {
                @SuppressWarnings("unchecked")
                Class<Iprotocal> classObject = (Class<Iprotocal>) Class.forName("com.alrifen.iot.protocal.impl." + path);
                Iprotocal iprotocal = classObject.newInstance();
                objectList.put(path, iprotocal);
                return iprotocal;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}

/*
 * Wraps a string map in a Serializable holder so it can travel in an Intent or Bundle.
 */
package com.jalvirix.shuanglu.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * 用 Bundle 传递 Map
 */
public class SerializableMap implements Serializable {
    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}

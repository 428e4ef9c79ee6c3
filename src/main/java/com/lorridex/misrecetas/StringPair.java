/*
 * Holds a key and a value string, each settable independently and null until set.
 */
package com.lorridex.misrecetas;

class StringPair {
    private String key;
    private String value;

    String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }
}

package com.client.pedius.json;

/**
 * A core service answer that carries only an integer result, 0 on success.
 */
public class ApiIntResult {
    private int result;

    public int getResult() {
        return result;
    }
}

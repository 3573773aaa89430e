package com.linkin.common.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the outside library's RequestParams, which no registry serves: the key/value
 * pairs of a request, in the order they were added.
 */
public class RequestParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public void add(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }
}

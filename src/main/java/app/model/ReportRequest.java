/*
 * One report's event name, app key and params, all final; the params map is stored as passed.
 */
package app.model;

import java.util.Map;

public class ReportRequest {
    private final String event;
    private final String appKey;
    private final Map<String, Object> params;

    public ReportRequest(String event, String appKey, Map<String, Object> params) {
        this.event = event;
        this.appKey = appKey;
        this.params = params;
    }
}

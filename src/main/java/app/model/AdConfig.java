package app.model;

import ad.task.AdData;

import java.util.List;
import java.util.Map;

// The ad-data config: data bound to the remote config's tasks, and the lock rules by the first
// character of a platform id.
public class AdConfig {
    /**
     * Keyed by the dataKey that an AdTask names; the data is bound to those tasks.
     */
    private Map<String, AdData> dataMap;
    private Map<String, List<Rule>> rules;

    public Map<String, AdData> getDataMap() {
        return dataMap;
    }

    public Map<String, List<Rule>> getRules() {
        return rules;
    }
}

/*
 * Carries a parsed remote config: two maps of groups, lists of AdTask by key, a timeout, and a
 * list of Variant per group. Apart from Group.setId it has only getters, so its values come from
 * whatever builds it; a field left unset stays null, or 0 for numbers.
 */
package app.model;

import ad.task.AdTask;

import java.util.List;
import java.util.Map;

// The remote config: placements (groups) by space id, each with the variants that can fill it.
public class RemoteConfig {
    private Map<String, Group> groups;
    private Map<String, Group> groupIndex;
    private Map<String, List<AdTask>> tasks;
    private long timeoutMs;

    public Map<String, Group> getGroups() {
        return groups;
    }

    public Map<String, Group> getGroupIndex() {
        return groupIndex;
    }

    public Map<String, List<AdTask>> getTasks() {
        return tasks;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public static class Group {
        private String id;
        private int weight;
        private String type;
        private List<Variant> variants;

        public String getId() {
            return id;
        }

        /**
         * The only setter in the file, so a group's id can be filled in after the config is built.
         */
        public void setId(String id) {
            this.id = id;
        }

        public int getWeight() {
            return weight;
        }

        public String getType() {
            return type;
        }

        public List<Variant> getVariants() {
            return variants;
        }
    }

    /**
     * A unit that can fill a group; every AdSource load method takes one, and its platformId is
     * the key AdProvider's sources are mapped by.
     */
    public static class Variant {
        private String id;
        private String platformId;
        private int weight;
        private int priority;
        private int interval;
        private int dailyLimit;
        private int frequencyCap;
        private int price;

        public String getId() {
            return id;
        }

        public String getPlatformId() {
            return platformId;
        }

        public int getWeight() {
            return weight;
        }

        public int getPriority() {
            return priority;
        }

        public int getInterval() {
            return interval;
        }

        public int getDailyLimit() {
            return dailyLimit;
        }

        public int getFrequencyCap() {
            return frequencyCap;
        }

        public int getPrice() {
            return price;
        }
    }
}

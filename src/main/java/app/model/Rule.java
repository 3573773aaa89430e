package app.model;

import java.util.List;

// Locks a variant for blockMinutes when its ad ends in one of the statuses.
public class Rule {
    private List<Integer> statuses;
    /**
     * In minutes: 5 locks the variant for 300000 ms, as the tests check.
     */
    private int blockMinutes;

    public List<Integer> getStatuses() {
        return statuses;
    }

    public int getBlockMinutes() {
        return blockMinutes;
    }
}

/*
 * Holds a task's data key and the AdData later set on it.
 */
package ad.task;

public class AdTask {
    private String dataKey;
    private AdData data;

    public String getDataKey() {
        return dataKey;
    }

    public void setData(AdData data) {
        this.data = data;
    }
}

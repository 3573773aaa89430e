package ad.task;

// One entry of the ad-data config, bound to the tasks that name its key.
public class AdData {
}

package common.task.load.listener;

/**
 * Told when a background load ends: ret is 0 on success, object what was loaded.
 */
public interface ResultListener {
    /**
     * Any ret other than 0 means the load failed.
     */
    void onResult(int ret, Object object);
}

package com.zalrevio.plugin.downloader;

import java.util.HashMap;
import java.util.Map;

/**
 * 任务队列管理器
 */
public class MQueueManager {

    private static Map<Long, MQueue> sQueueMap = new HashMap<Long, MQueue>();

    /**
     * 将一个任务队列压人任务管理队列中
     *
     * @param queueId 队列ID
     * @param queue   任务队列
     */
    public static synchronized void put(long queueId, MQueue queue) {
        sQueueMap.put(queueId, queue);
    }

    /**
     * 获取一个任务队列对象
     *
     * @param queueId 队列ID
     * @return 任务队列
     */
    public static synchronized MQueue getQueue(long queueId) {
        return sQueueMap.get(queueId);
    }

    /**
     * 移除一个任务队列
     *
     * @param queueId 队列ID
     */
    public static synchronized void removeQueue(long queueId) {
        sQueueMap.remove(queueId);
    }

    public static synchronized void clear() {
        sQueueMap.clear();
    }
}

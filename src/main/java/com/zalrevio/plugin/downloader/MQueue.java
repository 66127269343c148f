/*
 * Bounded work queue over a fixed list. poll hands out items in list order and blocks while
 * runningLimit items are taken but not yet finished. next marks one item finished by raising
 * current and freeing a slot, and quit ends the queue. Every change to the counters and list
 * happens under the queue's own monitor, with wait and notifyAll linking poll, next and quit. size
 * is fixed at construction, so progress reads as current out of size.
 */
package com.zalrevio.plugin.downloader;

import java.util.LinkedList;
import java.util.List;

/**
 * 任务队列
 */
public class MQueue<T> {
    private final long queueId;
    private static final int RUNNING_LIMIT = 4;
    private LinkedList<T> beans = new LinkedList<T>();
    private volatile int size = 0;
    private int current;
    private boolean quit = false;
    private int runningCount;
    private int runningLimit = RUNNING_LIMIT;

    public MQueue(List<T> data) {
        this(data, RUNNING_LIMIT);
    }

    public MQueue(List<T> data, int runningLimit) {
        beans.addAll(data);
        size = data.size();
        this.runningLimit = runningLimit;
        queueId = System.currentTimeMillis();
    }

    /**
     * 获取本任务队列ID
     *
     * @return 队列ID
     */
    public long getQueueId() {
        return queueId;
    }

    public int size() {
        return size;
    }

    /**
     * 获取当前已经完成的任务进度
     * 
     * @return 当前任务个数
     */
    public synchronized int current() {
        return current;
    }

    /**
     * 获取下一个要执行的任务对象
     *
     * @return 任务对象，队列为空时返回null
     */
    public synchronized T poll() {
        // Loops rather than waiting once, because notifyAll wakes every waiter and the freed slot
        // may already be taken. Interrupts are printed and the wait resumes.
        while (runningCount >= runningLimit) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        T t = beans.pollFirst();
        if (t != null) {
            runningCount++;
        }
        return t;
    }

    /**
     * 标记开始执行下一个任务
     */
    public synchronized void next() {
        // Each polled item must lead to exactly one call here, or current never reaches size and
        // quit(false) keeps waiting.
        current++;
        runningCount--;
        this.notifyAll();
    }

    /**
     * 停止队列，<br/>
     * 如果驹循环执行完所有的任务则当前队列自动退出
     * 
     * @param immediately 是否立即终止当前队列，如果是则会正在执行的任务可以会被抛弃。
     */
    public synchronized void quit(boolean immediately) {
        // Repeated quit calls return at once.
        if (quit) {
            return;
        }
        if (!immediately) {
            // A graceful quit waits until next has counted every item, while quit(true) skips the
            // wait and drops the items not yet polled.
            while (current < size) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        beans.clear();
        quit = true;
        this.notifyAll();
    }

    /**
     * 查看当前队列是否已经被取消<br/>
     * 
     * @return true:队列已经被取消,false:队列可以进行新的任务调度
     */
    public synchronized boolean isQuited() {
        return quit;
    }

}

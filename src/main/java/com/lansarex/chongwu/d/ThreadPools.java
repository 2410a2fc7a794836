package com.lansarex.chongwu.d;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @描述: 任务线程池
 **/

public class ThreadPools {
    /**
     * Two shared fixed pools of three threads each; tasks beyond three wait in the queue until a
     * thread is free.
     */
    public final static ExecutorService taskPool = Executors.newFixedThreadPool(3);
    public final static ExecutorService ioPool = Executors.newFixedThreadPool(3);
}

package com.fr.concurrent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the host's executors: pools are kept under their names so the host can shut them down.
 */
public class FineExecutors {
    private static final Map<String, List<ExecutorService>> POOLS = new ConcurrentHashMap<>();

    public static Thread newThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }

    public static ExecutorService newFixedThreadPool(int threads, ThreadFactory factory, String name) {
        ExecutorService pool = Executors.newFixedThreadPool(threads, factory);
        POOLS.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(pool);
        return pool;
    }

    public static void shutdownNow(String name) {
        List<ExecutorService> pools = POOLS.remove(name);
        if (pools != null) {
            pools.forEach(ExecutorService::shutdownNow);
        }
    }
}

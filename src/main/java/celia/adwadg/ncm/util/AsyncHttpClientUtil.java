/*
 * Runs HTTP calls made through HttpClientUtil on a private fixed-size pool of daemon threads, and
 * hands results either to caller-supplied callbacks or to a CompletableFuture. Every request goes
 * through submitTask, which rebuilds the pool if it has been shut down, so requests keep working
 * after shutdownExecutor. Pool size and timeouts are read from ModConfig when the class loads and
 * again on reinit. Callers that need to touch game state from a result pass that work to
 * executeOnMainThread. shutdown and reinit tear down and rebuild the state held in the static
 * fields.
 */
package celia.adwadg.ncm.util;

import celia.adwadg.ncm.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 异步HTTP客户端工具类
 * 使用独立的线程池处理网络请求
 */
public class AsyncHttpClientUtil {
    private static final Gson GSON = new Gson();
    /**
     * Built from the configured connect and read timeouts; closed by shutdown and rebuilt by
     * reinit.
     */
    private static CloseableHttpClient httpClient;
    /**
     * initExecutorService is the only place that assigns it; a shut-down pool is replaced, not
     * restarted.
     */
    private static ExecutorService executorService;
    
    static {
        // Runs when the class is first used, so ModConfig values must already be readable at that
        // point.
        initHttpClient();
        initExecutorService();
    }
    
    /**
     * 异步GET请求
     */
    public static void getAsync(String path, Map<String, String> params, 
                              Consumer<JsonObject> callback, Consumer<Exception> errorCallback) {
        // The callback runs on a pool thread, not the game thread; route work through
        // executeOnMainThread if it touches game state. Any exception, including one thrown by
        // callback itself, reaches errorCallback.
        submitTask(() -> {
            try {
                JsonObject result = HttpClientUtil.get(path, params);
                callback.accept(result);
            } catch (Exception e) {
                if (errorCallback != null) {
                    errorCallback.accept(e);
                }
            }
        });
    }
    
    /**
     * 异步POST请求
     */
    public static void postAsync(String path, Map<String, String> params, Object data,
                               Consumer<JsonObject> callback, Consumer<Exception> errorCallback) {
        // Same flow as the callback form of getAsync: the result goes to callback on a pool
        // thread, and any exception, including one thrown by callback, goes to errorCallback if it
        // is non-null.
        submitTask(() -> {
            try {
                JsonObject result = HttpClientUtil.post(path, params, data);
                callback.accept(result);
            } catch (Exception e) {
                if (errorCallback != null) {
                    errorCallback.accept(e);
                }
            }
        });
    }
    
    /**
     * 异步GET请求（返回CompletableFuture）
     */
    public static CompletableFuture<JsonObject> getAsync(String path, Map<String, String> params) {
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        
        // The future is returned right after submission, while the request may still be running,
        // so callers chain on it instead of blocking.
        submitTask(() -> {
            // Any exception thrown by the request completes this future exceptionally.
            try {
                JsonObject result = HttpClientUtil.get(path, params);
                future.complete(result);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    /**
     * 异步POST请求（返回CompletableFuture）
     */
    public static CompletableFuture<JsonObject> postAsync(String path, Map<String, String> params, Object data) {
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        
        submitTask(() -> {
            try {
                JsonObject result = HttpClientUtil.post(path, params, data);
                future.complete(result);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        
        return future;
    }
    
    /**
     * 在主线程中执行回调
     */
    public static void executeOnMainThread(Runnable task) {
        // When m_91087_() returns null, the task runs synchronously on the caller's thread, which
        // may be a pool thread.
        if (Minecraft.m_91087_() != null) {
            Minecraft.m_91087_().execute(task);
        } else {
            // 如果无法在主线程中执行，直接执行
            task.run();
        }
    }
    
    /**
     * 提交异步任务
     */
    private static synchronized void submitTask(Runnable task) {
        // After shutdownExecutor the pool reports isShutdown, so the next submission builds a
        // fresh pool instead of being rejected. Synchronized, so concurrent submissions build
        // only one.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.submit(task);
        } else {
            // 如果线程池不可用，重新创建
            initExecutorService();
            executorService.submit(task);
        }
    }
    
    /**
     * 初始化HTTP客户端
     */
    private static void initHttpClient() {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(ModConfig.CONNECT_TIMEOUT.get())
                .setSocketTimeout(ModConfig.READ_TIMEOUT.get())
                .build();
                
        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .build();
    }
    
    /**
     * 初始化异步线程池
     */
    private static void initExecutorService() {
        // Shutting down the old pool first may block the caller for up to 5 seconds while its
        // tasks finish; when reached from submitTask, this happens while the class lock is held.
        if (executorService != null) {
            shutdownExecutor();
        }
        
        // Pool size is MAX_NETWORK_THREADS; with 4 threads, a fifth concurrent request waits in
        // the pool's unbounded queue.
        executorService = Executors.newFixedThreadPool(
            ModConfig.MAX_NETWORK_THREADS.get(),
            new ThreadFactory() {
                private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
                
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = defaultFactory.newThread(r);
                    // Names such as ncm-network-42 use the JVM thread id, and daemon threads do
                    // not keep the JVM alive at exit.
                    thread.setName("ncm-network-" + thread.getId());
                    thread.setDaemon(true); // 设置为守护线程
                    return thread;
                }
            }
        );
    }
    
    /**
     * 关闭异步线程池
     */
    public static void shutdownExecutor() {
        if (executorService != null) {
            try {
                executorService.shutdown();
                // Waits up to 5 seconds for queued and running requests, then shutdownNow
                // interrupts running tasks and drops queued ones.
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * 关闭所有资源
     */
    public static void shutdown() {
        // The pool stops before the client closes, so queued work drains first; a close failure is
        // only logged.
        shutdownExecutor();
        try {
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException e) {
            System.err.println("关闭HTTP客户端时出错: " + e.getMessage());
        }
    }
    
    /**
     * 重新初始化
     */
    public static void reinit() {
        // Reads ModConfig again, so changed timeouts or thread counts take effect.
        shutdown();
        initHttpClient();
        initExecutorService();
    }
}

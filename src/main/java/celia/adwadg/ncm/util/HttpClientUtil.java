package celia.adwadg.ncm.util;

import celia.adwadg.ncm.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP客户端工具类，用于处理与后端API服务的通信
 */
public class HttpClientUtil {
    private static final Gson GSON = new Gson();
    /**
     * A single client is shared by all threads. init closes and replaces it, and a request already
     * in flight on another thread may then fail with a pool-shutdown error, which executeRequest
     * retries. init is synchronized, so concurrent calls each close the client the last one built.
     */
    private static volatile CloseableHttpClient httpClient;
    
    static {
        // 初始化HTTP客户端
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(ModConfig.CONNECT_TIMEOUT.get())
                .setSocketTimeout(ModConfig.READ_TIMEOUT.get())
                .build();
                
        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setProxy(getProxy())
                .build();
    }
    
    /**
     * 发送GET请求（不包含cookie）
     * @param path API路径
     * @param params 查询参数
     * @return JSON响应
     * @throws IOException 如果请求失败
     */
    public static JsonObject get(String path, Map<String, String> params) throws IOException {
        // With a null player no Cookie header is sent.
        return get(path, params, null);
    }
    
    /**
     * 发送GET请求（包含cookie）
     * @param path API路径
     * @param params 查询参数
     * @param player 玩家对象（用于获取cookies）
     * @return JSON响应
     * @throws IOException 如果请求失败
     */
    public static JsonObject get(String path, Map<String, String> params, Player player) throws IOException {
        String url = buildUrl(path, params);
        HttpGet request = new HttpGet(url);
        addCookieHeader(request, player);
        return executeRequest(request);
    }
    
    /**
     * 发送POST请求（不包含cookie）
     * @param path API路径
     * @param params 查询参数
     * @param data 请求体数据
     * @return JSON响应
     * @throws IOException 如果请求失败
     */
    public static JsonObject post(String path, Map<String, String> params, Object data) throws IOException {
        return post(path, params, data, null);
    }
    
    /**
     * 发送POST请求（包含cookie）
     * @param path API路径
     * @param params 查询参数
     * @param data 请求体数据
     * @param player 玩家对象（用于获取cookies）
     * @return JSON响应
     * @throws IOException 如果请求失败
     */
    public static JsonObject post(String path, Map<String, String> params, Object data, Player player) throws IOException {
        String url = buildUrl(path, params);
        HttpPost request = new HttpPost(url);
        addCookieHeader(request, player);
        
        // Without data the POST has no body and no Content-Type header. Otherwise data is
        // serialised by Gson and sent as UTF-8 JSON.
        if (data != null) {
            String json = GSON.toJson(data);
            request.setEntity(new StringEntity(json, "UTF-8"));
            request.setHeader("Content-Type", "application/json; charset=UTF-8");
        }
        
        return executeRequest(request);
    }
    
    /**
     * 添加cookie头到请求中
     * @param request HTTP请求对象
     * @param player 玩家对象
     */
    private static void addCookieHeader(HttpRequestBase request, Player player) {
        // Cookies are sent only while hasValidCookies is true. getCookieString may then reload
        // them from the file.
        if (player != null && CookieManager.hasValidCookies(player)) {
            String cookieString = CookieManager.getCookieString(player);
            if (!cookieString.isEmpty()) {
                request.setHeader("Cookie", cookieString);
            }
        }
    }
    
    /**
     * 构建完整URL
     * @param path API路径
     * @param params 查询参数
     * @return 完整URL
     */
    private static String buildUrl(String path, Map<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder(ModConfig.API_ENDPOINT.get());
        
        if (!ModConfig.API_ENDPOINT.get().endsWith("/") && !path.startsWith("/")) {
            urlBuilder.append("/");
        }
        
        urlBuilder.append(path);
        
        if (params != null && !params.isEmpty()) {
            urlBuilder.append("?");
            // Values are URL-encoded as UTF-8, so {a=1, b=x y} gives "?a=1&b=x+y", in map order, once
            // the trailing & is removed.
            params.forEach((key, value) -> urlBuilder.append(key).append("=")
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append("&"));
            // 移除最后一个&
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        
        return urlBuilder.toString();
    }
    
    /**
     * 执行HTTP请求并处理响应
     * @param request HTTP请求
     * @return JSON响应
     * @throws IOException 如果请求失败
     */
    private static JsonObject executeRequest(HttpRequestBase request) throws IOException {
        int retries = 0;
        // maxRetries counts extra attempts: with 3, a request is tried at most 4 times.
        int maxRetries = ModConfig.ENABLE_RETRY.get() ? ModConfig.MAX_RETRIES.get() : 0;
        
        while (true) {
            try {
                // 确保HTTP客户端有效
                if (httpClient == null) {
                    init();
                }
                
                System.out.println("Making API request to: " + request.getURI());
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                
                if (entity != null) {
                    String result = EntityUtils.toString(entity, "UTF-8");
                    String uri = request.getURI().toString();
                    // 登录接口的响应可能包含凭据，不输出响应内容
                    if (uri.contains("login/qr") || uri.contains("login/status")) {
                        System.out.println("DEBUG - Login API response received");
                    } else {
                        System.out.println("API response: " + result);
                    }
                    // The status code is not checked, so an error body is parsed like any other.
                    // An empty body makes Gson return null. A non-object body throws
                    // JsonSyntaxException, which is not retried.
                    return GSON.fromJson(result, JsonObject.class);
                }
                
                return new JsonObject();
                
            } catch (IllegalStateException e) {
                // 处理HTTP连接池已关闭的情况
                if (e.getMessage().contains("Connection pool shut down")) {
                    System.out.println("HTTP连接池已关闭，重新初始化...");
                    init(); // 重新初始化HTTP客户端
                    
                    // Pool-shutdown failures retry at once, without the sleep used for
                    // IOException.
                    if (++retries > maxRetries) {
                        throw new IOException("HTTP请求失败，重试次数超过限制", e);
                    }
                } else {
                    throw new IOException("HTTP请求失败", e);
                }
            } catch (IOException e) {
                if (retries >= maxRetries) {
                    throw e;
                }
                
                retries++;
                try {
                    // The wait grows by one second per retry: with maxRetries 3 the waits are 1, 2
                    // and 3 seconds, 6 seconds in all.
                    Thread.sleep(1000 * retries); // 等待时间随重试次数递增
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Request interrupted", e);
                }
            }
        }
    }
    
    /**
     * ModConfig proxyUrl (e.g. http://127.0.0.1:8080) as the proxy for every request, or null when it is empty
     */
    private static HttpHost getProxy() {
        String proxyUrl = ModConfig.PROXY_URL.get();
        return proxyUrl == null || proxyUrl.isBlank() ? null : HttpHost.create(proxyUrl.trim());
    }
    
    /**
     * 关闭HTTP客户端
     * @throws IOException 如果关闭失败
     */
    public static void close() throws IOException {
        if (httpClient != null) {
            httpClient.close();
        }
    }
    
    /**
     * 重新初始化HTTP客户端
     */
    public static synchronized void init() {
        // 确保旧的HTTP客户端已正确关闭
        try {
            // Close errors are logged and ignored so that a new client is always built.
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    System.out.println("关闭旧HTTP客户端时出错: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            System.out.println("清理旧HTTP客户端时出错: " + e.getMessage());
        }
        
        // 创建新的HTTP客户端
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(ModConfig.CONNECT_TIMEOUT.get())
                .setSocketTimeout(ModConfig.READ_TIMEOUT.get())
                .build();
                
        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setProxy(getProxy())
                .build();
                
        System.out.println("HTTP客户端已重新初始化");
    }
}

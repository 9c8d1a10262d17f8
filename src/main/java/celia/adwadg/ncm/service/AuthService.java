/*
 * Stateless login and account wrapper: each method puts its arguments into a string map and
 * forwards it to HttpClientUtil.get or post with a relative endpoint path, returning the parsed
 * JsonObject unchanged. IOException from the HTTP layer is not caught. Only qrCodeLogin chains
 * calls: it fetches a key, then requests the QR image with that key and attaches the key to the
 * reply. The caller then polls checkQrCodeStatus with that key. The captcha methods and register
 * share the phone and captcha values, so they are called in that order.
 */
package celia.adwadg.ncm.service;

import celia.adwadg.ncm.util.HttpClientUtil;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 认证相关服务
 * 提供手机登录、邮箱登录、二维码登录等功能
 */
public class AuthService {
    
    /**
     * 手机号登录
     */
    public JsonObject phoneLogin(String phone, String password) throws IOException {
        // A new map is built per call, so no state is kept between requests; parameter values are
        // stored exactly as passed, including null.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        
        return HttpClientUtil.post("login/cellphone", params, null);
    }
    
    /**
     * 邮箱登录
     */
    public JsonObject emailLogin(String email, String password) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        
        return HttpClientUtil.post("login", params, null);
    }
    
    /**
     * 二维码登录 - 生成二维码
     */
    public JsonObject qrCodeLogin() throws IOException {
        // 生成二维码key
        JsonObject keyResult = HttpClientUtil.get("login/qr/key", null);
        // The key is read only when the first reply reports code 200; otherwise the key reply
        // itself is returned so the caller sees its error code. A reply without data or unikey
        // makes Gson fail with a runtime exception, not IOException.
        if (keyResult.has("code") && keyResult.get("code").getAsInt() == 200) {
            String key = keyResult.getAsJsonObject("data").get("unikey").getAsString();
            
            // 生成二维码图片
            Map<String, String> params = new HashMap<>();
            params.put("key", key);
            // Requests the image along with the QR data for this key.
            params.put("qrimg", "true");
            
            JsonObject qrResult = HttpClientUtil.get("login/qr/create", params);
            // The key is added to data only on success, so the caller can pass data.key to
            // checkQrCodeStatus; a non-200 reply comes back without it.
            if (qrResult.has("code") && qrResult.get("code").getAsInt() == 200) {
                // 添加key到返回结果中
                qrResult.getAsJsonObject("data").addProperty("key", key);
            }
            return qrResult;
        }
        // Reached only when the key request did not return code 200.
        return keyResult;
    }
    
    /**
     * 检查二维码扫描状态
     */
    public JsonObject checkQrCodeStatus(String key) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Takes the key that qrCodeLogin placed in its data object.
        params.put("key", key);
        
        return HttpClientUtil.get("login/qr/check", params);
    }
    
    /**
     * 获取登录状态
     */
    public JsonObject getLoginStatus() throws IOException {
        return HttpClientUtil.get("login/status", null);
    }
    
    /**
     * 退出登录
     */
    public JsonObject logout() throws IOException {
        // No parameters are sent; null is passed instead of an empty map.
        return HttpClientUtil.post("logout", null, null);
    }
    
    /**
     * 刷新登录
     */
    public JsonObject refreshLogin() throws IOException {
        return HttpClientUtil.get("login/refresh", null);
    }
    
    /**
     * 发送验证码
     */
    public JsonObject sendCaptcha(String phone) throws IOException {
        // Starts the captcha flow; the code sent to this phone is what verifyCaptcha and register
        // take as their captcha argument.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        
        return HttpClientUtil.get("captcha/sent", params);
    }
    
    /**
     * 校验验证码
     */
    public JsonObject verifyCaptcha(String phone, String captcha) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("captcha", captcha);
        
        return HttpClientUtil.get("captcha/verify", params);
    }
    
    /**
     * 注册
     */
    public JsonObject register(String phone, String password, String captcha, String nickname) throws IOException {
        // Sends the phone, password, captcha and nickname together in one POST.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("captcha", captcha);
        params.put("nickname", nickname);
        
        return HttpClientUtil.post("register/cellphone", params, null);
    }
    
    /**
     * 检查手机号是否存在
     */
    public JsonObject checkPhoneExists(String phone) throws IOException {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        
        return HttpClientUtil.get("cellphone/existence/check", params);
    }
    
    /**
     * 初始化名字服务
     */
    public JsonObject activateProfile(String nickname) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Only the nickname is sent.
        params.put("nickname", nickname);
        
        return HttpClientUtil.post("activate/init/profile", params, null);
    }
}

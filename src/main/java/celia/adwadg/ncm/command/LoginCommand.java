/*
 * Implements the nclogin chat command with QR-code, phone, status and logout subcommands. QR and
 * phone logins call the auth service on a CompletableFuture worker, then pass player messages back
 * through AsyncHttpClientUtil.executeOnMainThread. For QR login, the key returned by the service
 * is stored per player in a shared concurrent map. It is read when the code is shown in a browser
 * page, with link, decode or file fallbacks, and polled every ten seconds until a final status
 * arrives or five minutes pass. A successful login's cookie string is split into name/value pairs
 * and saved through CookieManager with a thirty-day expiry, which the status and logout
 * subcommands then read or clear.
 */
package celia.adwadg.ncm.command;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.service.AuthService;
import celia.adwadg.ncm.util.AsyncHttpClientUtil;
import celia.adwadg.ncm.util.CookieManager;
import celia.adwadg.ncm.util.QrCodeWebDisplay;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * All members are static, so the key map below is shared by every player and every login attempt
 * running at the same time.
 */
public class LoginCommand {
    /**
     * Maps the string returned by the player's m_20149_ call to the latest QR key. It is
     * concurrent because it is written from the qrLogin callback thread, read on the main thread
     * in sendQrCodeToChat, and removed from the polling thread. A second QR request by the same
     * player replaces the earlier key.
     */
    private static final Map<String, String> qrCodeKeys = new ConcurrentHashMap<>();
    
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the command tree: qr, status and logout run directly, while phone needs two
        // string arguments in order. StringArgumentType.string() accepts one word or a quoted
        // phrase, so a password containing spaces must be quoted.
        dispatcher.register(Commands.m_82127_("nclogin")
            .then(Commands.m_82127_("qr")
                .executes(LoginCommand::qrLogin))
            .then(Commands.m_82127_("status")
                .executes(LoginCommand::loginStatus))
            .then(Commands.m_82127_("logout")
                .executes(LoginCommand::logout))
            .then(Commands.m_82127_("phone")
                .then(Commands.m_82129_("phone", StringArgumentType.string())
                    .then(Commands.m_82129_("password", StringArgumentType.string())
                        .executes(LoginCommand::phoneLogin)))));
    }
    
    /**
     * Starts QR login and returns 1 at once; the request, the display and the polling that follows
     * all finish later, off the command thread.
     */
    private static int qrLogin(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        AuthService authService = NeteaseCloudMusicAPI.getAuthService();
        
        AsyncHttpClientUtil.executeOnMainThread(() -> {
            player.m_213846_(Component.m_237113_("§a正在生成登录二维码..."));
        });
        
        // The supplier wraps IOException in RuntimeException because a Supplier cannot throw
        // checked exceptions; the wrapped failure skips thenAccept and reaches exceptionally
        // below.
        CompletableFuture.supplyAsync(() -> {
            try {
                return authService.qrCodeLogin();
            } catch (IOException e) {
                throw new RuntimeException("获取二维码失败: " + e.getMessage(), e);
            }
        }).thenAccept(qrResult -> {
            // Any exception while reading the response, such as a non-numeric code, is caught here
            // and reported, so the exceptionally handler mainly sees failures of the request
            // itself.
            try {
                // 检查API返回成功状态码
                if (qrResult.has("code") && qrResult.get("code").getAsInt() == 200 && 
                    qrResult.has("data")) {
                    
                    JsonObject data = qrResult.getAsJsonObject("data");
                    
                    if (data.has("key") && data.has("qrimg")) {
                        String qrKey = data.get("key").getAsString();
                        String qrBase64 = data.get("qrimg").getAsString();
                        
                        // The key must be stored before the main-thread task below runs, because
                        // sendQrCodeToChat reads it back from the map and goes to the fallback
                        // when it is absent.
                        qrCodeKeys.put(player.m_20149_(), qrKey);
                        
                        // 在主线程中发送消息和二维码
                        AsyncHttpClientUtil.executeOnMainThread(() -> {
                            player.m_213846_(Component.m_237113_("§a二维码生成成功！请使用网易云音乐APP扫描以下二维码："));
                            // This runs inside the main-thread task, so the fallback display's
                            // direct player messages also happen on the main thread.
                            sendQrCodeToChat(player, qrBase64);
                            player.m_213846_(Component.m_237113_("§e二维码有效时间：5分钟"));
                            player.m_213846_(Component.m_237113_("§7使用 §6/nclogin status §7检查登录状态"));
                        });

                        // Polling starts right after the display task is queued, without waiting
                        // for it; the first status check comes ten seconds later.
                        startQrCodeStatusCheck(player, qrKey);
                    } else {
                        AsyncHttpClientUtil.executeOnMainThread(() -> {
                            player.m_213846_(Component.m_237113_("§c二维码数据不完整，生成失败！"));
                            System.out.println("QR code data missing fields: " + qrResult);
                        });
                    }
                } else {
                    AsyncHttpClientUtil.executeOnMainThread(() -> {
                        player.m_213846_(Component.m_237113_("§c二维码生成失败！"));
                        if (qrResult.has("message")) {
                            player.m_213846_(Component.m_237113_("§c错误信息: " + qrResult.get("message").getAsString()));
                        }
                        System.out.println("QR code API error: " + qrResult);
                    });
                }
            } catch (Exception e) {
                AsyncHttpClientUtil.executeOnMainThread(() -> {
                    player.m_213846_(Component.m_237113_("§c处理二维码响应时发生错误: " + e.getMessage()));
                    System.out.println("Error processing QR response: " + e.getMessage());
                    e.printStackTrace();
                });
            }
        }).exceptionally(e -> {
            // The throwable here comes from the future chain: a failing supplier arrives wrapped
            // in a CompletionException, whose message starts with the wrapped exception's class
            // name, and that text is what the player sees.
            AsyncHttpClientUtil.executeOnMainThread(() -> {
                player.m_213846_(Component.m_237113_("§c获取二维码时发生错误: " + e.getMessage()));
            });
            // Returning null completes the chain normally; nothing reads its value.
            return null;
        }); 
        
        return 1;
    }
    
    /**
     * Tries the browser display first, using the stored key. Any failure, including a missing key,
     * goes to fallbackQrCodeDisplay, which keeps the original exception for its last error
     * message.
     */
    private static void sendQrCodeToChat(ServerPlayer player, String qrBase64) {
        try {
            // 从Map中获取二维码key
            String qrKey = qrCodeKeys.get(player.m_20149_());
            if (qrKey == null) {
                throw new RuntimeException("无法获取二维码key");
            }
            
            // 调用网页显示方法
            QrCodeWebDisplay.displayQrCodeInBrowser(player, qrBase64, qrKey);
            
        } catch (Exception e) {
            // 如果网页显示失败，使用回退显示方式
            fallbackQrCodeDisplay(player, qrBase64, e);
        }
    }

    // 网页显示失败时的回退显示方法
    private static void fallbackQrCodeDisplay(ServerPlayer player, String qrBase64, Exception originalError) {
        // Tries three forms in order and returns as soon as one shows something: JSON holding
        // data.qrurl, Base64 text that decodes to an http link, and finally raw image bytes
        // written to a file. The outer catch reports anything the inner stages do not catch, for
        // example a null qrBase64.
        try {
            // 检查是否是包含二维码URL的JSON数据
            if (qrBase64.contains("qrurl") && qrBase64.contains("code") && qrBase64.contains("data")) {
                try {
                    // 尝试解析JSON获取qrUrl
                    JsonObject json = new com.google.gson.JsonParser().parse(qrBase64).getAsJsonObject();
                    if (json.has("data") && json.getAsJsonObject("data").has("qrurl")) {
                        // The link is styled so that clicking opens the URL and hovering shows a
                        // hint.
                        String qrUrl = json.getAsJsonObject("data").get("qrurl").getAsString();

                        // 显示可点击的链接
                        player.m_213846_(Component.m_237113_("§a✅ 二维码已生成！"));
                        player.m_213846_(Component.m_237113_("§b请访问以下链接扫描二维码："));

                        // 创建可点击的链接
                        Component clickableLink = Component.m_237113_("§b§n" + qrUrl)
                                .m_6270_(net.minecraft.network.chat.Style.f_131099_
                                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                                net.minecraft.network.chat.ClickEvent.Action.OPEN_URL, qrUrl))
                                        .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                                net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                                Component.m_237113_("点击打开二维码页面"))));

                        player.m_213846_(clickableLink);
                        player.m_213846_(Component.m_237113_("§71. 点击上方链接或复制到浏览器"));
                        player.m_213846_(Component.m_237113_("§72. 使用网易云音乐APP扫描页面二维码"));
                        player.m_213846_(Component.m_237113_("§73. 在APP中确认登录"));

                        // 尝试自动打开浏览器
                        try {
                            // java.awt.Desktop opens a browser on the machine running this code,
                            // not on the player's client. On a headless machine isDesktopSupported
                            // is false and the step is skipped; other failures are only logged,
                            // since the chat link has already been sent.
                            if (java.awt.Desktop.isDesktopSupported()
                                    && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                                java.awt.Desktop.getDesktop().browse(new java.net.URI(qrUrl));
                            }
                        } catch (Exception browserError) {
                            System.out.println("自动打开浏览器失败: " + browserError.getMessage());
                        }

                        // Returns so that the later stages do not also run.
                        return;
                    }
                } catch (Exception e) {
                    System.out.println("JSON解析失败: " + e.getMessage());
                }
            }

            // 如果不是JSON或解析失败，尝试Base64解码
            try {
                String pureBase64 = qrBase64;
                // Strips a data-URI style prefix: for "prefix,payload" only the text after the
                // first comma is decoded, and text without a comma is decoded whole.
                if (qrBase64.contains(",")) {
                    pureBase64 = qrBase64.substring(qrBase64.indexOf(",") + 1);
                }

                // The decoder throws IllegalArgumentException on characters outside the Base64
                // alphabet; that is logged and leads to the file stage. new String uses the
                // platform default charset.
                String decodedUrl = new String(java.util.Base64.getDecoder().decode(pureBase64));
                // Only decoded text starting with "http" counts as a link; anything else falls
                // through to saving a file.
                if (decodedUrl.startsWith("http")) {
                    player.m_213846_(Component.m_237113_("§a✅ 二维码链接已生成！"));

                    Component clickableLink = Component.m_237113_("§b§n" + decodedUrl)
                            .m_6270_(net.minecraft.network.chat.Style.f_131099_
                                    .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                            net.minecraft.network.chat.ClickEvent.Action.OPEN_URL, decodedUrl))
                                    .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                            net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                            Component.m_237113_("点击打开二维码页面"))));

                    player.m_213846_(Component.m_237113_("§b请访问："));
                    player.m_213846_(clickableLink);
                    player.m_213846_(Component.m_237113_("§7使用网易云音乐APP扫描页面二维码"));

                    try {
                        if (java.awt.Desktop.isDesktopSupported()
                                && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                            java.awt.Desktop.getDesktop().browse(new java.net.URI(decodedUrl));
                        }
                    } catch (Exception browserError) {
                        System.out.println("自动打开浏览器失败: " + browserError.getMessage());
                    }
                    return;
                }
            } catch (Exception e) {
                System.out.println("Base64解码失败: " + e.getMessage());
            }

            // 最终回退到保存图片文件
            try {
                // The file name joins the player's id and the current time in milliseconds, so
                // repeated requests by the same player write separate files. The qrcodes directory
                // is relative to the process working directory.
                String fileName = "qrcode_" + player.m_20149_() + "_" + System.currentTimeMillis() + ".png";
                java.nio.file.Path qrDir = java.nio.file.Paths.get("qrcodes");
                // createDirectories also creates missing parent directories.
                if (!java.nio.file.Files.exists(qrDir)) {
                    java.nio.file.Files.createDirectories(qrDir);
                }

                java.nio.file.Path qrFile = qrDir.resolve(fileName);
                String pureBase64 = qrBase64;
                if (qrBase64.contains(",")) {
                    pureBase64 = qrBase64.substring(qrBase64.indexOf(",") + 1);
                }

                // Decodes again, with the same prefix stripping as above. If this fails too, the
                // catch below reports the browser display's original error rather than this one.
                byte[] imageData = java.util.Base64.getDecoder().decode(pureBase64);
                java.nio.file.Files.write(qrFile, imageData);

                player.m_213846_(Component.m_237113_("§a✅ 二维码已保存！"));
                player.m_213846_(Component.m_237113_("§7文件已保存到：§e" + qrFile.toAbsolutePath()));
                player.m_213846_(Component.m_237113_("§7请下载文件后用APP扫描二维码"));
            } catch (Exception fileError) {
                player.m_213846_(Component.m_237113_("§c二维码显示失败！"));
                player.m_213846_(Component.m_237113_("§7错误: " + originalError.getMessage()));
                player.m_213846_(Component.m_237113_("§7请联系管理员查看服务器日志"));
            }

        } catch (Exception e) {
            player.m_213846_(Component.m_237113_("§c二维码处理失败: " + e.getMessage()));
        }
    }

    /**
     * Polls the QR status on a worker thread for at most 30 checks, sleeping ten seconds before
     * each one, so the limit is 300 seconds. Code 803 is handled as confirmed, 800 as expired and
     * 801 as waiting; any other code just continues the loop. Every way out of the loop removes
     * the player's entry from qrCodeKeys.
     */
    private static void startQrCodeStatusCheck(ServerPlayer player, String qrKey) {
        AuthService authService = NeteaseCloudMusicAPI.getAuthService();
        
        CompletableFuture.runAsync(() -> {
            int checkCount = 0;
            int maxChecks = 30; // 最多检查30次（5分钟）
            
            while (checkCount < maxChecks) {
                try {
                    // Because the sleep comes before the check, the first query happens 10 s after
                    // the QR code is issued and the thirtieth at 300 s.
                    Thread.sleep(10000); // 每10秒检查一次
                    checkCount++;
                    
                    JsonObject statusResult = authService.checkQrCodeStatus(qrKey);
                    
                    if (statusResult.has("code") && statusResult.get("code").getAsInt() == 803) {
                        // 登录成功
                        JsonObject data = statusResult.getAsJsonObject("data");
                        // Polling also ends when data has no cookie field, and the player is told
                        // to log in again; a missing data object throws and is handled by the
                        // general catch below.
                        if (data.has("cookie")) {
                            String cookie = data.get("cookie").getAsString();
                            Map<String, String> cookieMap = parseCookieString(cookie);
                            
                            // 30天过期
                            long expiryTime = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000);
                            // The expiry is now plus 30L*24*60*60*1000 = 2,592,000,000 ms. The L
                            // suffix matters because that product exceeds Integer.MAX_VALUE
                            // (2,147,483,647) and would overflow in int arithmetic.
                            CookieManager.saveCookies(player, cookieMap, expiryTime);
                            
                            AsyncHttpClientUtil.executeOnMainThread(() -> {
                                player.m_213846_(Component.m_237113_("§a✅ 登录成功！"));
                                player.m_213846_(Component.m_237113_("§a欢迎使用网易云音乐服务！"));
                            });
                            
                            qrCodeKeys.remove(player.m_20149_());
                            return;
                        }
                        AsyncHttpClientUtil.executeOnMainThread(() -> {
                            player.m_213846_(Component.m_237113_("§c登录成功但无法获取cookie，请尝试重新登录"));
                        });
                        qrCodeKeys.remove(player.m_20149_());
                        return;
                    } else if (statusResult.has("code") && statusResult.get("code").getAsInt() == 800) {
                        // 二维码过期
                        AsyncHttpClientUtil.executeOnMainThread(() -> {
                            player.m_213846_(Component.m_237113_("§c二维码已过期，请重新获取"));
                        });
                        qrCodeKeys.remove(player.m_20149_());
                        return;
                    } else if (statusResult.has("code") && statusResult.get("code").getAsInt() == 801) {
                        // 等待扫描
                        if (checkCount % 3 == 0) { // 每30秒提示一次
                            // With checks every 10 s, the reminder fires at checks 3, 6, 9 and so
                            // on; at check 3 it shows (30 - 3) * 10 = 270 seconds left. The count
                            // is copied into a final local because the lambda cannot capture the
                            // changing loop variable.
                            final int finalCheckCount = checkCount;
                            AsyncHttpClientUtil.executeOnMainThread(() -> {
                                player.m_213846_(Component.m_237113_("§e等待扫描中... (" + ((maxChecks - finalCheckCount) * 10) + "秒剩余)"));
                            });
                        }
                    }
                    
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop. Execution then reaches the
                    // timeout block, which removes the key and sends the timeout message.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other failure, such as a network error or a malformed response, ends
                    // polling and clears the key; no retry is made.
                    AsyncHttpClientUtil.executeOnMainThread(() -> {
                        player.m_213846_(Component.m_237113_("§c检查登录状态时发生错误: " + e.getMessage()));
                    });
                    qrCodeKeys.remove(player.m_20149_());
                    return;
                }
            }
            
            // 超时
            qrCodeKeys.remove(player.m_20149_());
            AsyncHttpClientUtil.executeOnMainThread(() -> {
                player.m_213846_(Component.m_237113_("§c二维码验证超时，请重新获取"));
            });
        });
    }
    
    /**
     * Splits a cookie string on a semicolon followed by any number of spaces, then splits each
     * piece on its first '=' only. For "a=1; b=x=y; HttpOnly" the result is {a=1, b=x=y}: the flag
     * without '=' is dropped, values keep later '=' signs, and a repeated name keeps its last
     * value. An empty input yields an empty map.
     */
    private static Map<String, String> parseCookieString(String cookieString) {
        Map<String, String> cookieMap = new HashMap<>();
        String[] cookies = cookieString.split("; *");
        
        for (String cookie : cookies) {
            String[] parts = cookie.split("=", 2);
            if (parts.length == 2) {
                cookieMap.put(parts[0].trim(), parts[1].trim());
            }
        }
        
        return cookieMap;
    }
    
    /**
     * Reads the stored login state synchronously. It expects CookieManager's result to hold
     * loggedIn and, when that is true, also playerName, remainingHours and remainingMinutes.
     */
    private static int loginStatus(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        JsonObject status = CookieManager.getLoginStatus(player);
        
        if (status.get("loggedIn").getAsBoolean()) {
            player.m_213846_(Component.m_237113_("§a✅ 已登录网易云音乐"));
            player.m_213846_(Component.m_237113_("§7账号: " + status.get("playerName").getAsString()));
            player.m_213846_(Component.m_237113_("§7剩余时间: " + 
                status.get("remainingHours").getAsInt() + "小时" + 
                status.get("remainingMinutes").getAsInt() + "分钟"));
        } else {
            player.m_213846_(Component.m_237113_("§c❌ 未登录网易云音乐"));
            player.m_213846_(Component.m_237113_("§7使用 §6/nclogin qr §7进行二维码登录"));
            player.m_213846_(Component.m_237113_("§7使用 §6/nclogin phone <手机号> <密码> §7进行手机登录"));
        }
        
        return 1;
    }
    
    /**
     * Clears the saved cookies through CookieManager and confirms immediately, on the command
     * thread.
     */
    private static int logout(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        
        CookieManager.clearCookies(player);
        player.m_213846_(Component.m_237113_("§a✅ 已退出网易云音乐登录"));
        
        return 1;
    }
    
    /**
     * Follows the same async pattern as qrLogin, but its thenAccept has no try block. A missing
     * data object or a non-numeric code therefore surfaces as an exception in exceptionally.
     */
    private static int phoneLogin(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().m_81375_();
        String phone = StringArgumentType.getString(context, "phone");
        String password = StringArgumentType.getString(context, "password");
        
        AuthService authService = NeteaseCloudMusicAPI.getAuthService();

        AsyncHttpClientUtil.executeOnMainThread(() -> {
            player.m_213846_(Component.m_237113_("§a正在尝试手机登录..."));
        });
        
        CompletableFuture.supplyAsync(() -> {
            try {
                // 调用手机登录API
                return authService.phoneLogin(phone, password);
            } catch (IOException e) {
                throw new RuntimeException("手机登录失败: " + e.getMessage(), e);
            }
        }).thenAccept(loginResult -> {
            // 处理登录成功
            if (loginResult.has("code") && loginResult.get("code").getAsInt() == 200) {
                JsonObject data = loginResult.getAsJsonObject("data");
                if (data.has("cookie")) {
                    String cookie = data.get("cookie").getAsString();
                    Map<String, String> cookieMap = parseCookieString(cookie);
                    
                    // 30天过期
                    long expiryTime = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000);
                    CookieManager.saveCookies(player, cookieMap, expiryTime);
                    
                    AsyncHttpClientUtil.executeOnMainThread(() -> {
                        player.m_213846_(Component.m_237113_("§a✅ 手机登录成功！"));
                        player.m_213846_(Component.m_237113_("§a欢迎使用网易云音乐服务！"));
                    });
                } else {
                    AsyncHttpClientUtil.executeOnMainThread(() -> {
                        player.m_213846_(Component.m_237113_("§c登录成功但无法获取cookie，请尝试重新登录"));
                    });
                }
            } else {
                // 处理登录失败
                AsyncHttpClientUtil.executeOnMainThread(() -> {
                    player.m_213846_(Component.m_237113_("§c手机登录失败！"));
                    if (loginResult.has("message")) {
                        player.m_213846_(Component.m_237113_("§c错误信息: " + loginResult.get("message").getAsString()));
                    }
                });
            }
        }).exceptionally(e -> {
            // Reports request failures and any exception thrown while handling the response.
            AsyncHttpClientUtil.executeOnMainThread(() -> {
                player.m_213846_(Component.m_237113_("§c手机登录时发生错误: " + e.getMessage()));
            });
            return null;
        });
        
        return 1;
    }
}

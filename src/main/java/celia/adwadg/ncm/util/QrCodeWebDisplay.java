package celia.adwadg.ncm.util;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;

/**
 * 二维码Web显示工具类
 */
public class QrCodeWebDisplay {

    /**
     * 在浏览器中显示二维码页面
     * @param player 玩家
     * @param qrBase64 二维码Base64数据
     * @param qrKey 二维码密钥
     */
    public static void displayQrCodeInBrowser(ServerPlayer player, String qrBase64, String qrKey) {
        // An exception while creating the directory, writing the file or sending messages ends in
        // one red chat line plus a console line; chat lines sent before the failure stay sent.
        try {
            // 创建网页目录
            Path htmlDir = Paths.get("qrcodes_html");
            if (!Files.exists(htmlDir)) {
                Files.createDirectories(htmlDir);
            }
            
            // 生成HTML文件
            String fileName = "qrcode_" + player.m_20149_() + "_" + System.currentTimeMillis() + ".html";
            Path htmlFile = htmlDir.resolve(fileName);
            
            // 移除Base64数据可能包含的前缀
            String pureBase64 = qrBase64;
            // The same first-comma rule as QrCodeDecoder applies: everything up to and including
            // the first comma is dropped, because generateHtmlPage adds its own
            // data:image/png;base64, prefix.
            if (qrBase64.contains(",")) {
                pureBase64 = qrBase64.substring(qrBase64.indexOf(",") + 1);
            }
            
            // 生成HTML内容
            String htmlContent = generateHtmlPage(pureBase64, qrKey, player.m_6302_());
            
            // 写入文件
            Files.write(htmlFile, htmlContent.getBytes("UTF-8"));
            
            // 获取文件的绝对路径
            String absolutePath = htmlFile.toAbsolutePath().toString();
            String fileUrl = "file:///" + absolutePath.replace("\\", "/");
            
            // 发送可点击的消息给玩家
            player.m_213846_(Component.m_237113_("§a✅ 二维码页面已生成！"));
            
            // 创建可点击的文本组件
            Component clickableLink = Component.m_237113_("§b§n点击这里打开二维码页面")
                .m_6270_(Style.f_131099_
                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, fileUrl))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                        Component.m_237113_("点击在浏览器中打开二维码页面"))));
            
            // The link's ClickEvent OPEN_URL carries fileUrl and its hover text explains the
            // click; the next line repeats the raw URL as plain text so it can also be copied by
            // hand.
            player.m_213846_(clickableLink);
            player.m_213846_(Component.m_237113_("§7或手动复制链接: §e" + fileUrl));
            player.m_213846_(Component.m_237113_("§7页面将自动显示二维码并检查登录状态"));
            
            // 同时在控制台输出
            System.out.println("QR code HTML generated: " + absolutePath);
            System.out.println("File URL: " + fileUrl);
            
            // 尝试自动打开浏览器（可选功能）
            tryAutoOpenBrowser(fileUrl);
            
        } catch (Exception e) {
            // String concatenation turns a null exception message into the literal text null, so
            // some failures show only that after the colon.
            player.m_213846_(Component.m_237113_("§c二维码页面生成失败: " + e.getMessage()));
            System.out.println("Error generating QR code HTML: " + e.getMessage());
        }
    }
    
    /**
     * 尝试自动在浏览器中打开页面（可选功能）
     */
    private static void tryAutoOpenBrowser(String url) {
        try {
            // Both checks are needed: isDesktopSupported is false in a headless JVM, where
            // getDesktop would throw, and even a supported Desktop may lack the BROWSE action.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // new URI throws URISyntaxException for a path containing characters not allowed
                // in a URI, such as spaces, and that lands in the catch below.
                Desktop.getDesktop().browse(new URI(url));
                System.out.println("自动打开浏览器成功: " + url);
            } else {
                System.out.println("无法自动打开浏览器，请手动访问链接");
            }
        } catch (Exception e) {
            // Failures are only logged; the chat link was already sent before this method ran, so
            // the player can still open the page.
            System.out.println("自动打开浏览器失败: " + e.getMessage());
            // 失败不影响正常功能，用户可以手动点击链接
        }
    }

    /**
     * The three arguments are inserted as given: qrBase64 into the img data URL, playerName into
     * the title and heading, and qrKey inside a single-quoted JavaScript string. In the script,
     * updateCountdown runs every second and both functions also run once at load, so the timer
     * shows 05:00 at once instead of the 300 placeholder; timeLeft 65 renders as 01:05. The
     * intervals are created before those first direct calls, so the clearInterval calls inside the
     * functions refer to initialised constants.
     */
    private static String generateHtmlPage(String qrBase64, String qrKey, String playerName) {
        // checkLoginStatus fetches /api/login/status?key= relative to the page and reads code from
        // the JSON. Code 803 shows the success text and stops both timers, 800 shows the expiry
        // text and stops them, and 801 restores the waiting text. Other codes leave the box
        // unchanged, and fetch or parse errors are only logged to the console. Independently, when
        // timeLeft reaches 0 updateCountdown shows the expiry text and clears both intervals.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"zh-CN\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>网易云音乐登录二维码 - " + playerName + "</title>\n" +
                "    <style>\n" +
                "        body {\n" +
                "            font-family: 'Microsoft YaHei', Arial, sans-serif;\n" +
                "            text-align: center;\n" +
                "            background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);\n" +
                "            min-height: 100vh;\n" +
                "            margin: 0;\n" +
                "            padding: 20px;\n" +
                "            color: white;\n" +
                "        }\n" +
                "        .container {\n" +
                "            max-width: 500px;\n" +
                "            margin: 0 auto;\n" +
                "            background: rgba(255, 255, 255, 0.1);\n" +
                "            padding: 30px;\n" +
                "            border-radius: 20px;\n" +
                "            backdrop-filter: blur(10px);\n" +
                "            box-shadow: 0 8px 32px rgba(0, 0, 0, 0.3);\n" +
                "        }\n" +
                "        .qrcode {\n" +
                "            margin: 20px 0;\n" +
                "            padding: 20px;\n" +
                "            background: white;\n" +
                "            border-radius: 15px;\n" +
                "            display: inline-block;\n" +
                "        }\n" +
                "        .qrcode img {\n" +
                "            width: 250px;\n" +
                "            height: 250px;\n" +
                "            border: 3px solid #333;\n" +
                "            border-radius: 10px;\n" +
                "        }\n" +
                "        .status {\n" +
                "            margin: 20px 0;\n" +
                "            padding: 15px;\n" +
                "            background: rgba(255, 255, 255, 0.2);\n" +
                "            border-radius: 10px;\n" +
                "            font-size: 16px;\n" +
                "        }\n" +
                "        .success { color: #4CAF50; font-weight: bold; }\n" +
                "        .waiting { color: #FF9800; }\n" +
                "        .error { color: #f44336; }\n" +
                "        .instructions {\n" +
                "            text-align: left;\n" +
                "            background: rgba(255, 255, 255, 0.1);\n" +
                "            padding: 15px;\n" +
                "            border-radius: 10px;\n" +
                "            margin: 15px 0;\n" +
                "        }\n" +
                "        .countdown {\n" +
                "            font-size: 18px;\n" +
                "            font-weight: bold;\n" +
                "            margin: 10px 0;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <h1>🎵 网易云音乐登录</h1>\n" +
                "        <p>玩家: <strong>" + playerName + "</strong></p>\n" +
                "        \n" +
                "        <div class=\"qrcode\">\n" +
                "            <img src=\"data:image/png;base64," + qrBase64 + "\" alt=\"网易云音乐登录二维码\">\n" +
                "        </div>\n" +
                "        \n" +
                "        <div class=\"status\" id=\"status\">\n" +
                "            <p class=\"waiting\">🔄 等待扫描中...</p>\n" +
                "            <p>请使用网易云音乐APP扫描二维码</p>\n" +
                "        </div>\n" +
                "        \n" +
                "        <div class=\"countdown\" id=\"countdown\">\n" +
                "            二维码有效时间: <span id=\"time\">300</span> 秒\n" +
                "        </div>\n" +
                "        \n" +
                "        <div class=\"instructions\">\n" +
                "            <h3>使用说明:</h3>\n" +
                "            <ol>\n" +
                "                <li>打开网易云音乐手机APP</li>\n" +
                "                <li>点击右上角扫一扫功能</li>\n" +
                "                <li>扫描页面中的二维码</li>\n" +
                "                <li>在APP中确认登录</li>\n" +
                "                <li>页面将自动检测登录状态</li>\n" +
                "            </ol>\n" +
                "        </div>\n" +
                "    </div>\n" +
                "    \n" +
                "    <script>\n" +
                "        const qrKey = '" + qrKey + "';\n" +
                "        let timeLeft = 300; // 5分钟\n" +
                "        \n" +
                "        // 倒计时函数\n" +
                "        function updateCountdown() {\n" +
                "            const minutes = Math.floor(timeLeft / 60);\n" +
                "            const seconds = timeLeft % 60;\n" +
                "            document.getElementById('time').textContent = \n" +
                "                minutes.toString().padStart(2, '0') + ':' + seconds.toString().padStart(2, '0');\n" +
                "            \n" +
                "            if (timeLeft <= 0) {\n" +
                "                document.getElementById('status').innerHTML = \n" +
                "                    '<p class=\"error\">❌ 二维码已过期，请返回游戏重新生成</p>';\n" +
                "                clearInterval(countdownInterval);\n" +
                "                clearInterval(statusInterval);\n" +
                "                return;\n" +
                "            }\n" +
                "            timeLeft--;\n" +
                "        }\n" +
                "        \n" +
                "        // 检查登录状态\n" +
                "        async function checkLoginStatus() {\n" +
                "            if (timeLeft <= 0) return;\n" +
                "            \n" +
                "            try {\n" +
                "                const response = await fetch('/api/login/status?key=' + qrKey);\n" +
                "                const data = await response.json();\n" +
                "                \n" +
                "                if (data.code === 803) {\n" +
                "                    // 登录成功\n" +
                "                    document.getElementById('status').innerHTML = \n" +
                "                        '<p class=\"success\">✅ 登录成功！</p>' +\n" +
                "                        '<p>欢迎使用网易云音乐服务</p>' +\n" +
                "                        '<p>请返回游戏继续使用</p>';\n" +
                "                    clearInterval(countdownInterval);\n" +
                "                    clearInterval(statusInterval);\n" +
                "                } else if (data.code === 800) {\n" +
                "                    // 二维码过期\n" +
                "                    document.getElementById('status').innerHTML = \n" +
                "                        '<p class=\"error\">❌ 二维码已过期，请返回游戏重新生成</p>';\n" +
                "                    clearInterval(countdownInterval);\n" +
                "                    clearInterval(statusInterval);\n" +
                "                } else if (data.code === 801) {\n" +
                "                    // 等待扫描\n" +
                "                    document.getElementById('status').innerHTML = \n" +
                "                        '<p class=\"waiting\">🔄 等待扫描中...</p>' +\n" +
                "                        '<p>请使用网易云音乐APP扫描二维码</p>';\n" +
                "                }\n" +
                "            } catch (error) {\n" +
                "                console.error('检查登录状态失败:', error);\n" +
                "            }\n" +
                "        }\n" +
                "        \n" +
                "        // 启动倒计时和状态检查\n" +
                "        const countdownInterval = setInterval(updateCountdown, 1000);\n" +
                "        const statusInterval = setInterval(checkLoginStatus, 5000);\n" +
                "        \n" +
                "        // 立即更新一次\n" +
                "        updateCountdown();\n" +
                "        checkLoginStatus();\n" +
                "    </script>\n" +
                "</body>\n" +
                "</html>";
    }
}

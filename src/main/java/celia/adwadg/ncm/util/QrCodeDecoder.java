/*
 * Turns a Base64 image, optionally behind a data-URL header, into a black/white pixel grid and a
 * chat message for Minecraft players. processQrCodeForChat is the entry point: it calls
 * decodeQrCodeFromBase64, then passes both the grid and the same Base64 text to
 * convertToChatDisplay. That method writes the decoded bytes to a PNG under the relative qrcodes
 * directory and builds the §-coloured text. The class keeps no state, and a failure in either step
 * reaches the caller as one red error line.
 */
package celia.adwadg.ncm.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;

public class QrCodeDecoder {

    /**
     * 解码Base64图片数据为二维码图像信息
     * @param base64Data Base64编码的二维码图片数据
     * @return 二维码的像素矩阵
     */
    public static boolean[][] decodeQrCodeFromBase64(String base64Data) {
        // Any failure, including a null argument, malformed Base64 or bytes ImageIO cannot read,
        // is rethrown as a RuntimeException whose message starts with 二维码解码失败, so callers see one
        // exception type.
        try {
            // 移除Base64数据可能包含的前缀
            String pureBase64 = base64Data;
            // Only the text after the first comma is kept, so a header such as
            // data:image/png;base64, is dropped, while plain Base64 never contains a comma and
            // passes unchanged.
            if (base64Data.contains(",")) {
                pureBase64 = base64Data.substring(base64Data.indexOf(",") + 1);
            }
            
            System.out.println("QR code base64 length: " + pureBase64.length());
            
            // 解码Base64数据为图像字节
            byte[] imageData = Base64.getDecoder().decode(pureBase64);
            
            System.out.println("QR code image data length: " + imageData.length);
            
            // 从字节数组读取图像
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
            
            if (image == null) {
                throw new IllegalArgumentException("无法解码Base64图像数据");
            }
            
            System.out.println("QR code image dimensions: " + image.getWidth() + "x" + image.getHeight());
            
            // 将图像转换为黑白像素矩阵
            int width = image.getWidth();
            int height = image.getHeight();
            boolean[][] qrMatrix = new boolean[height][width];
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Weighted luminance with a cut at 128 decides each cell. Pure red (255,0,0)
                    // gives 0.299·255 ≈ 76.2 and counts as black (true), and mid grey
                    // (128,128,128) gives exactly 128 and counts as white; the alpha byte of
                    // getRGB is masked out.
                    int rgb = image.getRGB(x, y);
                    // 提取RGB分量
                    int red = (rgb >> 16) & 0xFF;
                    int green = (rgb >> 8) & 0xFF;
                    int blue = rgb & 0xFF;
                    // 计算亮度值
                    double luminance = 0.299 * red + 0.587 * green + 0.114 * blue;
                    // 根据阈值决定是黑色还是白色（true表示黑色像素，false表示白色像素）
                    qrMatrix[y][x] = luminance < 128;
                }
            }
            
            return qrMatrix;
            
        } catch (Exception e) {
            throw new RuntimeException("二维码解码失败: " + e.getMessage(), e);
        }
    }

    /**
     * 保存二维码图片并生成适合在游戏聊天中显示的提示文本
     * @param qrMatrix 二维码像素矩阵
     * @param originalBase64 原始Base64数据
     * @return 适合在游戏聊天中显示的文本
     */
    public static String convertToChatDisplay(boolean[][] qrMatrix, String originalBase64) {
        // Only the matrix's emptiness and size are read here; the saved file content comes from
        // decoding originalBase64 a second time, using the same first-comma rule as the decoder.
        if (qrMatrix == null || qrMatrix.length == 0) {
            return "二维码数据为空";
        }
        
        int height = qrMatrix.length;
        int width = qrMatrix[0].length;
        
        System.out.println("QR code matrix dimensions: " + width + "x" + height);
        
        StringBuilder sb = new StringBuilder();
        
        // 添加标题
        sb.append("§a═══════════════════════════════════\n");
        sb.append("§a           二维码扫描登录\n");
        sb.append("§a═══════════════════════════════════\n\n");
        
        // 将Base64保存到文件并提供文件路径
        try {
            // 创建二维码目录
            String fileName = "qrcode_" + System.currentTimeMillis() + ".png";
            Path qrDir = Paths.get("qrcodes");
            if (!Files.exists(qrDir)) {
                Files.createDirectories(qrDir);
            }
            
            Path qrFile = qrDir.resolve(fileName);
            
            // 解码Base64并保存为文件
            String pureBase64 = originalBase64;
            if (originalBase64.contains(",")) {
                pureBase64 = originalBase64.substring(originalBase64.indexOf(",") + 1);
            }
            
            byte[] imageData = Base64.getDecoder().decode(pureBase64);
            // Files.write with no options creates or truncates, so two calls in the same
            // millisecond get the same file name and the later image replaces the earlier one.
            Files.write(qrFile, imageData);
            
            sb.append("§a✅ 二维码已生成！\n");
            sb.append("§7二维码已保存到服务器文件\n");
            sb.append("§7文件名称: §e" + fileName + "\n");
            sb.append("§7文件路径: §e" + qrFile.toAbsolutePath() + "\n\n");
            
            sb.append("§7请使用以下方式扫描二维码：\n");
            sb.append("§71. 下载二维码文件后使用APP扫描\n");
            sb.append("§72. 或使用网易云音乐APP直接扫描\n\n");
            
        } catch (Exception e) {
            // 如果文件保存失败，显示数据长度和错误信息
            sb.append("§a✅ 二维码已生成！\n");
            sb.append("§7二维码数据长度: §e" + originalBase64.length() + " 字符\n\n");
            sb.append("§c无法保存二维码文件，请联系服务器管理员\n");
            sb.append("§7错误信息: " + e.getMessage() + "\n\n");
        }
        
        sb.append("§7二维码有效时间: §e5分钟\n");
        sb.append("§7使用 §6/nclogin status §7检查登录状态");
        
        return sb.toString();
    }

    /**
     * 解码二维码图片并生成聊天显示文本
     * @param base64Data 原始Base64数据
     * @return 适合在游戏聊天中显示的文本，失败时返回错误信息
     */
    public static String processQrCodeForChat(String base64Data) {
        try {
            // 解码二维码图像
            boolean[][] qrMatrix = decodeQrCodeFromBase64(base64Data);
            
            // 转换为游戏聊天可显示的格式
            return convertToChatDisplay(qrMatrix, base64Data);
            
        } catch (Exception e) {
            // Exceptions from the decoder arrive already wrapped, so a bad image gives text such
            // as §c二维码处理失败: 二维码解码失败: followed by the underlying message.
            return "§c二维码处理失败: " + e.getMessage();
        }
    }
}

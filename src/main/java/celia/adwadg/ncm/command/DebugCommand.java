/*
 * Builds the /ncmdebug command tree, which lets a permitted source toggle the global debug flag in
 * DebugService, call one of its API test methods, view the shape of a response, or print a canned
 * example. Each handler takes the player from the command source, calls DebugService statically,
 * and reports in chat only when that player is non-null. test and structure make live calls
 * through DebugService and report IOException as a chat error. Unknown API names return 0, and
 * every other path returns 1.
 */
package celia.adwadg.ncm.command;

import celia.adwadg.ncm.service.DebugService;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class DebugCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare /ncmdebug runs showHelp. test takes a required api name and an optional second
        // argument, while structure and example take only the api name. Because the arguments are
        // parsed as string arguments, a value containing spaces has to be quoted.
        dispatcher.register(Commands.m_82127_("ncmdebug")
                .requires(source -> source.m_6761_(2)) // 需要管理员权限
                .then(Commands.m_82127_("mode")
                        .executes(context -> toggleDebugMode(context))
                )
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82129_("api", StringArgumentType.string())
                                .then(Commands.m_82129_("param1", StringArgumentType.string())
                                        .executes(context -> testApi(context, 
                                                StringArgumentType.getString(context, "api"),
                                                StringArgumentType.getString(context, "param1")))
                                )
                                .executes(context -> testApi(context, 
                                        StringArgumentType.getString(context, "api"),
                                        null))
                        )
                )
                .then(Commands.m_82127_("structure")
                        .then(Commands.m_82129_("api", StringArgumentType.string())
                                .executes(context -> showApiStructure(context, 
                                        StringArgumentType.getString(context, "api")))
                        )
                )
                .then(Commands.m_82127_("example")
                        .then(Commands.m_82129_("api", StringArgumentType.string())
                                .executes(context -> showApiExample(context, 
                                        StringArgumentType.getString(context, "api")))
                        )
                )
                .executes(context -> showHelp(context))
        );
    }

    /**
     * The flag lives in DebugService, so toggling it affects every caller of that service and not
     * just this source. When the command comes from a non-player source, the flag still flips but
     * no feedback is shown.
     */
    private static int toggleDebugMode(CommandContext<CommandSourceStack> context) {
        boolean newMode = !DebugService.isDebugMode();
        DebugService.setDebugMode(newMode);
        
        // This player is null when the source has no player. In that case the toggle still happens
        // and only the chat message is skipped.
        ServerPlayer player = context.getSource().m_230896_();
        if (player != null) {
            player.m_213846_(Component.m_237113_("§6调试模式 " + (newMode ? "§a已启用" : "§c已禁用")));
        }
        
        return 1;
    }

    /**
     * The api name is lower-cased, so "SEARCH" and "search" behave the same. For search, param is
     * the keyword with a limit of 10. For the ID-based types, param is parsed as a long, and login
     * ignores it. For example, "/ncmdebug test detail abc" throws NumberFormatException in
     * parseLong, shows the numeric-ID error and still returns 1.
     */
    private static int testApi(CommandContext<CommandSourceStack> context, String api, String param) {
        ServerPlayer player = context.getSource().m_230896_();
        
        try {
            JsonObject result;
            
            switch (api.toLowerCase()) {
                case "search":
                    result = DebugService.testSongSearch(param != null ? param : "周杰伦", 10);
                    break;
                case "detail":
                    // When no parameter is given, each ID-based case uses the fixed ID written in
                    // its line. The same IDs are hard-coded again in showApiStructure.
                    long songId = param != null ? Long.parseLong(param) : 347230L; // 默认歌曲ID
                    result = DebugService.testSongDetail(songId);
                    break;
                case "url":
                    long urlSongId = param != null ? Long.parseLong(param) : 347230L;
                    result = DebugService.testSongUrl(urlSongId, 128000);
                    break;
                case "lyric":
                    long lyricSongId = param != null ? Long.parseLong(param) : 347230L;
                    result = DebugService.testLyric(lyricSongId);
                    break;
                case "album":
                    long albumId = param != null ? Long.parseLong(param) : 32311L;
                    result = DebugService.testAlbum(albumId);
                    break;
                case "artist":
                    long artistId = param != null ? Long.parseLong(param) : 6452L;
                    result = DebugService.testArtist(artistId);
                    break;
                case "playlist":
                    long playlistId = param != null ? Long.parseLong(param) : 156934569L;
                    result = DebugService.testPlaylistDetail(playlistId);
                    break;
                case "user":
                    long userId = param != null ? Long.parseLong(param) : 123456L;
                    result = DebugService.testUserDetail(userId);
                    break;
                case "comments":
                    long commentSongId = param != null ? Long.parseLong(param) : 347230L;
                    result = DebugService.testComments(commentSongId);
                    break;
                case "mv":
                    long mvId = param != null ? Long.parseLong(param) : 5436712L;
                    result = DebugService.testMvDetail(mvId);
                    break;
                case "dj":
                    long djId = param != null ? Long.parseLong(param) : 336355127L;
                    result = DebugService.testDjProgram(djId);
                    break;
                case "login":
                    result = DebugService.testLoginStatus();
                    break;
                default:
                    if (player != null) {
                        player.m_213846_(Component.m_237113_("§c未知API类型: " + api));
                        player.m_213846_(Component.m_237113_("§6可用类型: search, detail, url, lyric, album, artist, playlist, user, comments, mv, dj, login"));
                    }
                    // Only an unrecognised type returns 0. API failures and parse errors are
                    // reported but still return 1.
                    return 0;
            }
            
            if (player != null) {
                player.m_213846_(Component.m_237113_("§aAPI测试成功!"));
                // The response is expected to contain a numeric "code" field. Only IOException and
                // NumberFormatException are caught around this line.
                player.m_213846_(Component.m_237113_("§6响应代码: " + result.get("code").getAsInt()));
                
                // The song count appears only when "result" is a JSON object with a songCount key,
                // which only the search call is asked for here.
                if (result.has("result") && result.get("result").isJsonObject()) {
                    JsonObject resultObj = result.getAsJsonObject("result");
                    if (resultObj.has("songCount")) {
                        player.m_213846_(Component.m_237113_("§6歌曲数量: " + resultObj.get("songCount").getAsInt()));
                    }
                }
                
                // 显示部分结果到聊天栏
                player.m_213846_(Component.m_237113_("§7详细结果请查看控制台日志"));
            }
            
        } catch (IOException e) {
            if (player != null) {
                player.m_213846_(Component.m_237113_("§cAPI调用失败: " + e.getMessage()));
            }
        } catch (NumberFormatException e) {
            if (player != null) {
                player.m_213846_(Component.m_237113_("§c参数格式错误，需要数字ID"));
            }
        }
        
        return 1;
    }

    /**
     * Unlike testApi, this ignores any user parameter and always uses fixed sample arguments
     * (search uses "测试" with limit 1). It has no login case, so "login" falls through to the
     * unknown-type message and returns 0.
     */
    private static int showApiStructure(CommandContext<CommandSourceStack> context, String api) {
        ServerPlayer player = context.getSource().m_230896_();
        
        try {
            JsonObject result;
            
            switch (api.toLowerCase()) {
                case "search":
                    result = DebugService.testSongSearch("测试", 1);
                    break;
                case "detail":
                    result = DebugService.testSongDetail(347230L);
                    break;
                case "url":
                    result = DebugService.testSongUrl(347230L, 128000);
                    break;
                case "lyric":
                    result = DebugService.testLyric(347230L);
                    break;
                case "album":
                    result = DebugService.testAlbum(32311L);
                    break;
                case "artist":
                    result = DebugService.testArtist(6452L);
                    break;
                case "playlist":
                    result = DebugService.testPlaylistDetail(156934569L);
                    break;
                case "user":
                    result = DebugService.testUserDetail(123456L);
                    break;
                case "comments":
                    result = DebugService.testComments(347230L);
                    break;
                case "mv":
                    result = DebugService.testMvDetail(5436712L);
                    break;
                case "dj":
                    result = DebugService.testDjProgram(336355127L);
                    break;
                default:
                    if (player != null) {
                        player.m_213846_(Component.m_237113_("§c未知API类型: " + api));
                        player.m_213846_(Component.m_237113_("§6可用类型: search, detail, url, lyric, album, artist, playlist, user, comments, mv, dj"));
                    }
                    return 0;
            }
            
            // The whole response is turned into a newline-separated text outline, which is then
            // split into lines for chat.
            String structure = DebugService.analyzeJsonStructure(result, "");
            
            if (player != null) {
                player.m_213846_(Component.m_237113_("§6=== " + api + " API结构 ==="));
                
                // 显示结构到聊天栏（限制行数）
                String[] lines = structure.split("\n");
                for (int i = 0; i < Math.min(lines.length, 20); i++) {
                    player.m_213846_(Component.m_237113_("§7" + lines[i]));
                }
                
                if (lines.length > 20) {
                    player.m_213846_(Component.m_237113_("§7... (更多内容请查看控制台)"));
                }
                
                // 完整的结构输出到控制台
                System.out.println("API结构分析:\n" + structure);
            }
            
        } catch (IOException e) {
            if (player != null) {
                player.m_213846_(Component.m_237113_("§c获取API结构失败: " + e.getMessage()));
            }
        }
        
        return 1;
    }

    /**
     * No network request is made here. The text comes straight from
     * DebugService.getApiStructureExample for the given name and is shown in a single chat
     * message.
     */
    private static int showApiExample(CommandContext<CommandSourceStack> context, String api) {
        ServerPlayer player = context.getSource().m_230896_();
        
        String example = DebugService.getApiStructureExample(api);
        
        if (player != null) {
            player.m_213846_(Component.m_237113_("§6=== " + api + " API示例 ==="));
            player.m_213846_(Component.m_237113_("§a" + example));
        }
        
        return 1;
    }

    /**
     * This runs for the bare /ncmdebug and lists the subcommands along with the current state of
     * DebugService's debug flag.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().m_230896_();
        
        if (player != null) {
            player.m_213846_(Component.m_237113_("§6=== NCMAPI调试命令 ==="));
            player.m_213846_(Component.m_237113_("§a/ncmdebug mode §7- 切换调试模式"));
            player.m_213846_(Component.m_237113_("§a/ncmdebug test <api> [参数] §7- 测试API调用"));
            player.m_213846_(Component.m_237113_("§a/ncmdebug structure <api> §7- 显示API响应结构"));
            player.m_213846_(Component.m_237113_("§a/ncmdebug example <api> §7- 显示API使用示例"));
            player.m_213846_(Component.m_237113_("§6可用API: search, detail, url, lyric, album, artist, playlist, user, comments, mv, dj, login"));
            player.m_213846_(Component.m_237113_("§7当前调试模式: " + (DebugService.isDebugMode() ? "§a启用" : "§c禁用")));
        }
        
        return 1;
    }
}

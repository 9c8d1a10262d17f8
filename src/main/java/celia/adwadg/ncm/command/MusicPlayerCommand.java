/*
 * Builds the /ncmusic Brigadier command tree and handles each subcommand in a static method. Each
 * handler reads its arguments from the CommandContext and calls one of the music, audio, BossBar,
 * lyrics, equalizer or playlist services, or the config. It then turns the JsonObject it gets back
 * into chat lines. Most handlers compare the result's code with 200 and show a message or a fixed
 * text on success, or the error text on failure, returning 1 or 0. Search and play share state:
 * search stores, under a key for each command source, a map from 1-based position to song ID, plus
 * the last keyword, and play later uses that map to turn a small number back into a song ID. Many
 * handlers need the source entity to be a ServerPlayer, while others act for any source, and a
 * bare /ncmusic shows help.
 */
package celia.adwadg.ncm.command;

import celia.adwadg.ncm.NeteaseCloudMusicAPI;
import celia.adwadg.ncm.config.ModConfig;
import celia.adwadg.ncm.service.AudioService;
import celia.adwadg.ncm.service.BossBarService;
import celia.adwadg.ncm.service.EqualizerService;
import celia.adwadg.ncm.service.LyricsService;
import celia.adwadg.ncm.service.MusicService;
import celia.adwadg.ncm.service.PlaylistPlayerService;
import celia.adwadg.ncm.util.AudioCacheManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

/**
 * The class is the executor for the bare root node, and its run method defers to showHelp. Every
 * other node in the tree points at one of the static handlers below through a method reference, so
 * none of them need an instance.
 */
public class MusicPlayerCommand implements Command<CommandSourceStack> {
    
    // 搜索结果缓存，按玩家（UUID）存储序号到歌曲ID的映射
    private static final Map<String, Map<String, Long>> searchResults = new HashMap<>();
    /**
     * The most recent keyword from any source, with no per-player separation. It stays empty until
     * a search response passes every structural check, and getStatus displays it.
     */
    private static String currentSearchKeyword = "";

    
    /**
     * Call this once with the dispatcher during command registration. Numeric bounds are set on
     * the argument types: volume is 0.0 to 1.0 and band gains are -12 to 12. Brigadier rejects
     * input outside those ranges while parsing, before any handler runs, so the handlers do no
     * range checks of their own.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // DebugCommand's tree goes onto the same dispatcher first, so callers need only this one
        // entry point to get both command trees.
        DebugCommand.register(dispatcher);
        // Greedy string arguments take the rest of the input, so the search keywords, play target,
        // preset name and playlist ID can contain spaces. Each greedy argument is the last node of
        // its branch, and later words cannot follow it. The playlist play and lyrics load song IDs
        // use plain integer arguments instead.
        dispatcher.register(
            Commands.m_82127_("ncmusic")
                .executes(new MusicPlayerCommand())
                // 搜索命令
                .then(Commands.m_82127_("search")
                    .then(Commands.m_82129_("keywords", StringArgumentType.greedyString())
                        .executes(MusicPlayerCommand::searchMusic)))
                
                // 播放命令 - 支持序号或ID
                .then(Commands.m_82127_("play")
                    .then(Commands.m_82129_("target", StringArgumentType.greedyString())
                        .executes(MusicPlayerCommand::playMusic)))
                
                // 播放控制
                .then(Commands.m_82127_("control")
                    .then(Commands.m_82127_("pause")
                        .executes(MusicPlayerCommand::pauseMusic))
                    .then(Commands.m_82127_("resume")
                        .executes(MusicPlayerCommand::resumeMusic))
                    .then(Commands.m_82127_("stop")
                        .executes(MusicPlayerCommand::stopMusic))
                    .then(Commands.m_82127_("toggle")
                        .executes(MusicPlayerCommand::toggleMusic)))
                
                // 音量控制
                .then(Commands.m_82127_("volume")
                    .then(Commands.m_82129_("level", FloatArgumentType.floatArg(0.0f, 1.0f))
                        .executes(MusicPlayerCommand::setVolume)))
                
                // 状态信息
                .then(Commands.m_82127_("status")
                    .executes(MusicPlayerCommand::getStatus))
                
                // 帮助命令
                .then(Commands.m_82127_("help")
                    .executes(MusicPlayerCommand::showHelp))
                
                // 缓存管理命令
                .then(Commands.m_82127_("cache")
                    .then(Commands.m_82127_("on")
                        .executes(MusicPlayerCommand::enableCache))
                    .then(Commands.m_82127_("off")
                        .executes(MusicPlayerCommand::disableCache))
                    .then(Commands.m_82127_("status")
                        .executes(MusicPlayerCommand::cacheStatus))
                    .then(Commands.m_82127_("clear")
                        .executes(MusicPlayerCommand::clearCache)))
                
                // BossBar命令
                .then(Commands.m_82127_("bossbar")
                    .then(Commands.m_82127_("show")
                        .executes(MusicPlayerCommand::showBossBar))
                    .then(Commands.m_82127_("hide")
                        .executes(MusicPlayerCommand::hideBossBar)))
                
                // 歌词命令
                .then(Commands.m_82127_("lyrics")
                    .then(Commands.m_82127_("inventory")
                        .executes(MusicPlayerCommand::setLyricsInventoryMode))
                    .then(Commands.m_82127_("chat")
                        .executes(MusicPlayerCommand::setLyricsChatMode))
                    .then(Commands.m_82127_("off")
                        .executes(MusicPlayerCommand::setLyricsOffMode))
                    .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("songId", IntegerArgumentType.integer())
                            .executes(MusicPlayerCommand::loadLyrics))))
                
                .then(Commands.m_82127_("equalizer")
                    .then(Commands.m_82127_("preset")
                        .then(Commands.m_82129_("preset_name", StringArgumentType.greedyString())
                            .executes(MusicPlayerCommand::setEQPreset)))
                    .then(Commands.m_82127_("band")
                        .then(Commands.m_82127_("bass")
                            .then(Commands.m_82129_("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                .executes(MusicPlayerCommand::setBassGain)))
                        .then(Commands.m_82127_("low_mid")
                            .then(Commands.m_82129_("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                .executes(MusicPlayerCommand::setLowMidGain)))
                        .then(Commands.m_82127_("mid")
                            .then(Commands.m_82129_("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                .executes(MusicPlayerCommand::setMidGain)))
                        .then(Commands.m_82127_("high_mid")
                            .then(Commands.m_82129_("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                .executes(MusicPlayerCommand::setHighMidGain)))
                        .then(Commands.m_82127_("treble")
                            .then(Commands.m_82129_("gain", FloatArgumentType.floatArg(-12.0f, 12.0f))
                                .executes(MusicPlayerCommand::setTrebleGain))))
                    .then(Commands.m_82127_("reset")
                        .executes(MusicPlayerCommand::resetEQ))
                    .then(Commands.m_82127_("status")
                        .executes(MusicPlayerCommand::getEQStatus))
                    .then(Commands.m_82127_("presets")
                        .executes(MusicPlayerCommand::listEQPresets)))
                
                // 播放列表命令
                .then(Commands.m_82127_("playlist")
                    .then(Commands.m_82127_("load")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                            .executes(MusicPlayerCommand::loadPlaylist)))
                    .then(Commands.m_82127_("next")
                        .executes(MusicPlayerCommand::playlistNext))
                    .then(Commands.m_82127_("prev")
                        .executes(MusicPlayerCommand::playlistPrev))
                        .then(Commands.m_82127_("status")
                        .executes(MusicPlayerCommand::playlistStatus))
                        .then(Commands.m_82127_("info")
                        .executes(MusicPlayerCommand::playlistInfo))
                    .then(Commands.m_82127_("sort")
                        .then(Commands.m_82127_("sequential")
                            .executes(MusicPlayerCommand::setPlayOrderSequential))
                        .then(Commands.m_82127_("shuffle")
                            .executes(MusicPlayerCommand::setPlayOrderShuffle))
                        .then(Commands.m_82127_("repeat_one")
                            .executes(MusicPlayerCommand::setPlayOrderRepeatOne))
                        .then(Commands.m_82127_("repeat_all")
                            .executes(MusicPlayerCommand::setPlayOrderRepeatAll)))
                    .then(Commands.m_82127_("shuffle")
                        .executes(MusicPlayerCommand::shufflePlaylist))
                        .then(Commands.m_82127_("play")
                        .then(Commands.m_82129_("songId", IntegerArgumentType.integer())
                            .executes(MusicPlayerCommand::playlistPlay)))
                    .then(Commands.m_82127_("clear")
                        .executes(MusicPlayerCommand::clearPlaylist)))
        );
    }
    
    /**
     * 搜索音乐
     */
    private static int searchMusic(CommandContext<CommandSourceStack> context) {
        String keywords = StringArgumentType.getString(context, "keywords");
        CommandSourceStack source = context.getSource();
        
        try {
            MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
            // Passes the fixed values 10, 0 and 1 straight to MusicService.search. The loop below
            // shows however many songs come back, so this method does not enforce any count of its
            // own.
            JsonObject result = musicService.search(keywords, 10, 0, 1);
            
            // Prints the raw response to standard output on every search, before any validation. A
            // malformed or error response is therefore still visible on the console.
            System.out.println("API响应: " + result.toString());
            
            // 检查响应是否成功
            if (!result.has("code")) {
                // Each structural check below returns 0 with an error message before the source's
                // earlier results are touched. A failed search therefore leaves the previous
                // numbering in place, and play can still use it.
                source.m_81352_(Component.m_237113_("§cAPI响应缺少code字段"));
                return 0;
            }
            
            // If code is not numeric, getAsInt throws, and the generic Exception handler at the
            // end reports it rather than the IOException one.
            int code = result.get("code").getAsInt();
            if (code != 200) {
                // Falls back to a fixed unknown-error text when the body has no message field. The
                // numeric code is shown too, so a code of 404 produces "搜索失败 (404): " followed by
                // that text.
                String errorMsg = result.has("message") ? result.get("message").getAsString() : "未知错误";
                source.m_81352_(Component.m_237113_("§c搜索失败 (" + code + "): " + errorMsg));
                return 0;
            }
            
            // 检查result字段
            if (!result.has("result")) {
                source.m_81352_(Component.m_237113_("§cAPI响应缺少result字段"));
                return 0;
            }
            
            // 获取result对象
            JsonObject resultObj = result.getAsJsonObject("result");
            // getAsJsonObject casts the result member, so a result that is not a JSON object
            // throws a ClassCastException, which the generic handler reports.
            if (!resultObj.has("songs")) {
                source.m_81352_(Component.m_237113_("§cAPI响应缺少songs字段"));
                return 0;
            }
            
            // 获取songs数组
            JsonElement songsElement = resultObj.get("songs");
            // Checking the type explicitly gives a specific message for a non-array songs value,
            // instead of an exception from getAsJsonArray.
            if (!songsElement.isJsonArray()) {
                source.m_81352_(Component.m_237113_("§cAPI响应格式错误: songs不是数组"));
                return 0;
            }
            
            JsonArray songs = songsElement.getAsJsonArray();
            
            // 替换该玩家之前的搜索结果
            Map<String, Long> playerResults = new HashMap<>();
            // The new map is installed before the loop fills it. If a later song entry throws,
            // this key keeps only the entries stored up to that point, numbered contiguously from
            // "1".
            searchResults.put(searchKey(source), playerResults);
            // The keyword is recorded only after the response has passed every check above, so a
            // rejected response does not change what status shows.
            currentSearchKeyword = keywords;
            
            source.m_288197_(() -> Component.m_237113_("§a搜索 '" + keywords + "' 结果:"), false);
            
            // 显示搜索结果并存储映射关系
            for (int i = 0; i < songs.size(); i++) {
                JsonObject song = songs.get(i).getAsJsonObject();
                // Each song must carry id and name. If either is missing, an exception aborts the
                // listing through the generic handler, after the earlier lines have been sent and
                // mapped.
                long id = song.get("id").getAsLong();
                String name = song.get("name").getAsString();
                
                // 获取歌手信息
                StringBuilder artists = new StringBuilder();
                // Artist names come from the ar array and are joined with ", ", so entries named A
                // and B give "A, B". A song without ar leaves the artist slot of the line empty.
                if (song.has("ar")) {
                    JsonArray artistsArray = song.getAsJsonArray("ar");
                    for (JsonElement artist : artistsArray) {
                        if (artists.length() > 0) {
                            artists.append(", ");
                        }
                        artists.append(artist.getAsJsonObject().get("name").getAsString());
                    }
                }
                
                // 获取专辑信息
                String album = "";
                // The album name comes from the al object. Without it the album part still prints,
                // as "(专辑: )" with nothing inside.
                if (song.has("al")) {
                    album = song.getAsJsonObject("al").get("name").getAsString();
                }
                
                // 存储搜索结果映射 (序号 -> 歌曲ID)
                playerResults.put(String.valueOf(i + 1), id);
                
                // 创建可点击的搜索结果项
                final int finalI = i; // 创建final变量
                // Display numbers are 1-based and match the keys stored above: the third song (i =
                // 2) is shown as "3." and stored under "3".
                String clickableText = String.format("§e%d. §b%s §7- §6%s §8(专辑: %s)", 
                    finalI + 1, name, artists, album);
                
                // Clicking runs "/ncmusic play N" with the same 1-based number, so playMusic
                // resolves it through this source's map rather than the raw ID. Hovering shows the
                // real song ID.
                Component clickableComponent = Component.m_237113_(clickableText)
                    .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, 
                            "/ncmusic play " + (finalI + 1)))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                            Component.m_237113_("§a点击播放此歌曲\n§7ID: " + id)))
                    );
                
                // The component is built outside the lambda, so each supplier returns the line for
                // its own index rather than a shared variable.
                source.m_288197_(() -> clickableComponent, false);
            }
            
            source.m_288197_(() -> Component.m_237113_("§a使用 /ncmusic play <序号> 播放歌曲"), false);
            // The command result is the number of hits. An empty songs array prints only the
            // header and hint lines, returns 0, and still leaves an empty map for this key.
            return songs.size();
            
        } catch (IOException e) {
            // An IOException is treated as a request failure and reported without a stack trace.
            // Any other exception, including JSON shape errors, goes to the next handler, which
            // also prints the trace.
            source.m_81352_(Component.m_237113_("§c搜索时发生错误: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§c处理响应时发生错误: " + e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }
    
    /**
     * 搜索结果所属玩家的UUID；没有实体时（如服务器控制台）为"null"
     */
    private static String searchKey(CommandSourceStack source) {
        // Every source without an entity maps to the same literal "null" key, so the console and
        // other such sources read and overwrite one shared result map.
        return source.m_81373_() == null ? "null" : source.m_81373_().m_20149_();
    }

    /**
     * 播放音乐 - 支持序号或歌曲ID
     */
    private static int playMusic(CommandContext<CommandSourceStack> context) {
        String target = StringArgumentType.getString(context, "target");
        CommandSourceStack source = context.getSource();
        
        try {
            long songId;
            
            // 检查是否是数字序号
            if (target.matches("^\\d+$")) {
                // The regex admits only ASCII digits, so negative numbers and mixed text are
                // refused before parsing. A digit string above 2147483647 makes parseInt throw,
                // which the catch below reports as an invalid number format.
                int number = Integer.parseInt(target);
                
                // 检查是否有搜索结果缓存
                Map<String, Long> playerResults = searchResults.getOrDefault(searchKey(source), Map.of());
                // A number counts as a search index only when it lies between 1 and the size of
                // this source's last results. With 10 results, 3 picks the third hit, while 0 or
                // 12 is taken as a literal song ID.
                if (!playerResults.isEmpty() && number >= 1 && number <= playerResults.size()) {
                    // 使用搜索结果中的ID
                    songId = playerResults.get(String.valueOf(number));
                    source.m_288197_(() -> Component.m_237113_("§a播放搜索结果的第" + number + "首歌曲"), false);
                } else {
                    // 如果不是有效的搜索结果序号，尝试作为歌曲ID处理
                    songId = number;
                    source.m_288197_(() -> Component.m_237113_("§a播放歌曲 ID: " + songId), false);
                }
            } else {
                // Non-digit input, including signed or decimal values, ends here without calling
                // the audio service.
                source.m_81352_(Component.m_237113_("§c无效的参数，请输入数字序号或歌曲ID"));
                return 0;
            }
            
            // Both branches lead to playSong, which sends its own confirmation. A successful play
            // therefore produces two lines: one from the branch above and one from playSong.
            return playSong(source, songId);
            
        } catch (NumberFormatException e) {
            source.m_81352_(Component.m_237113_("§c无效的数字格式"));
            return 0;
        }
    }
    
    /**
     * 播放指定歌曲ID的音乐
     */
    private static int playSong(CommandSourceStack source, long songId) {
        try {
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            // Every play from this command passes the fixed value 128000 as the second argument.
            // AudioService decides what it controls.
            JsonObject result = audioService.playSong(songId, 128000);
            
            // Unlike the control handlers below, this checks that code exists before reading it,
            // and reads the failure text from error with a fallback.
            if (result.has("code") && result.get("code").getAsInt() == 200) {
                source.m_288197_(() -> Component.m_237113_("§a开始播放歌曲 ID: " + songId), false);
                return 1;
            } else {
                String errorMsg = result.has("error") ? result.get("error").getAsString() : "未知错误";
                source.m_81352_(Component.m_237113_("§c播放失败: " + errorMsg));
                return 0;
            }
        } catch (IOException e) {
            // Both the IOException and the general exception end in a red message and a return of
            // 0. Neither prints a stack trace, unlike searchMusic's generic handler.
            source.m_81352_(Component.m_237113_("§c播放时发生错误: " + e.getMessage()));
            return 0;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§c播放处理错误: " + e.getMessage()));
            return 0;
        }
    }
    
    private static int pauseMusic(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        // pause takes no player and runs for any source, including the console.
        JsonObject result = audioService.pause();
        
        // Reads code directly and, on failure, shows the error field's text with a prefix.
        if (result.get("code").getAsInt() == 200) {
            source.m_288197_(() -> Component.m_237113_("§a音乐已暂停"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c暂停失败: " + result.get("error").getAsString()));
            return 0;
        }
    }
    
    private static int resumeMusic(CommandContext<CommandSourceStack> context) {
    CommandSourceStack source = context.getSource();
    AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
    
    // 获取玩家实例
    if (source.m_81373_() instanceof ServerPlayer player) {
        JsonObject result = audioService.resume(player);
        
        if (result.get("code").getAsInt() == 200) {
            source.m_288197_(() -> Component.m_237113_("§a音乐已恢复播放"), false);
            // After a successful resume the BossBar service is told that playback is active. The
            // pause and stop handlers in this class do not set that flag.
            BossBarService.setIsPlaying(true);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c恢复失败: " + result.get("error").getAsString()));
            return 0;
        }
    }
    return 0;
}
    
    private static int stopMusic(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        // Like pause, stop is called on the shared audio service without any player check.
        JsonObject result = audioService.stop();
        
        if (result.get("code").getAsInt() == 200) {
            source.m_288197_(() -> Component.m_237113_("§a音乐已停止"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c停止失败: " + result.get("error").getAsString()));
            return 0;
        }
    }
    
    private static int toggleMusic(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        
        // 获取当前播放状态
        JsonObject statusResult = audioService.getPlaybackStatus();
        if (statusResult.get("code").getAsInt() == 200) {
            JsonObject data = statusResult.getAsJsonObject("data");
            boolean isPlaying = data.get("isPlaying").getAsBoolean();
            
            // result stays null when the source is not a player. The shared failure branch below
            // then prints nothing and the command just returns 0.
            JsonObject result = null;
            if (isPlaying) {
                // 如果正在播放，则暂停
                if (source.m_81373_() instanceof ServerPlayer player) {
                    // Pausing does not pass the bound player, matching pauseMusic. A failed pause
                    // falls through to the shared error line below.
                    result = audioService.pause();
                    if (result.get("code").getAsInt() == 200) {
                        source.m_288197_(() -> Component.m_237113_("§a音乐已暂停"), false);
                        return 1;
                    }
                }
            } else {
                // 如果已暂停或停止，则恢复播放
                if (source.m_81373_() instanceof ServerPlayer player) {
                    // This path mirrors resumeMusic, including setting the BossBar playing flag.
                    // It reports its own failure and returns, so it never reaches the shared
                    // branch.
                    result = audioService.resume(player);
                    if (result.get("code").getAsInt() == 200) {
                        source.m_288197_(() -> Component.m_237113_("§a音乐已恢复播放"), false);
                        BossBarService.setIsPlaying(true);
                        return 1;
                    }
                    source.m_81352_(Component.m_237113_("§c恢复失败: " + result.get("error").getAsString()));
                    return 0;
                }
            }
            // 检查结果变量是否为null
            if (result != null) {
                source.m_81352_(Component.m_237113_("§c操作失败: " + result.get("error").getAsString()));
            }
            return 0;
        } else {
            // A status code other than 200 means neither pause nor resume is attempted.
            source.m_81352_(Component.m_237113_("§c获取播放状态失败"));
            return 0;
        }
    }
    
    private static int setVolume(CommandContext<CommandSourceStack> context) {
        // The argument type has already bounded the level to 0.0 to 1.0, so the value goes to the
        // service unchanged. Typing 0.5 sends 0.5 and the reply shows "0.5".
        float volume = FloatArgumentType.getFloat(context, "level");
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject result = audioService.setVolume(volume);
        
        if (result.get("code").getAsInt() == 200) {
            source.m_288197_(() -> Component.m_237113_("§a音量已设置为: " + volume), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c音量设置失败: " + result.get("error").getAsString()));
            return 0;
        }
    }
    
    private static int getStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
        JsonObject result = audioService.getPlaybackStatus();
        
        if (result.get("code").getAsInt() == 200) {
            JsonObject data = result.getAsJsonObject("data");
            // data must hold isPlaying, volume and activePlayers. currentSongId is the only field
            // handled as optional.
            boolean isPlaying = data.get("isPlaying").getAsBoolean();
            
            // 处理currentSongId
            String currentSongId = "无";
            // The song shows as 无 when currentSongId is absent, JSON null, not a primitive, empty,
            // or the literal text "null". A numeric ID such as 12345 comes through getAsString as
            // "12345".
            if (data.has("currentSongId") && !data.get("currentSongId").isJsonNull()) {
                JsonElement songIdElement = data.get("currentSongId");
                
                // 确保元素是字符串或可以转换为字符串
                if (songIdElement.isJsonPrimitive()) {
                    String songIdStr = songIdElement.getAsString();
                    if (songIdStr != null && !songIdStr.equals("null") && !songIdStr.isEmpty()) {
                        currentSongId = songIdStr;
                    }
                }
            }
            
            float volume = data.get("volume").getAsFloat();
            int activePlayers = data.get("activePlayers").getAsInt();
            
            // Volume is formatted to one decimal with half-up rounding, so 0.75 displays as 0.8.
            String statusMessage = String.format(
                "§a播放状态: §e%s\n" +
                "§a当前歌曲: §e%s\n" +
                "§a音量: §e%.1f\n" +
                "§a活跃播放器: §e%d",
                isPlaying ? "正在播放" : "已暂停/停止",
                currentSongId,
                volume,
                activePlayers
            );
            
            // 如果有最近搜索的关键词，显示出来
            if (!currentSearchKeyword.isEmpty()) {
                // The keyword is not stored per source, so this line can show a search another
                // player ran.
                statusMessage += "\n§a最近搜索: §e" + currentSearchKeyword;
            }
            
            // Copied into an effectively final local because statusMessage was reassigned above,
            // and the lambda below can only capture a final value.
            String finalStatusMessage = statusMessage;
            source.m_288197_(() -> Component.m_237113_(finalStatusMessage), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c获取状态失败"));
            return 0;
        }
    }
    
    // 显示BossBar
    private static int showBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Only a ServerPlayer source can show or hide the bar, because BossBarService takes the
        // player. Any other source gets an error and 0.
        if (source.m_81373_() instanceof ServerPlayer player) {
            BossBarService.showBossBar(player);
            source.m_288197_(() -> Component.m_237113_("§a已显示BossBar歌曲信息"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }
    
    // 隐藏BossBar
    private static int hideBossBar(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // Hiding mirrors showBossBar: the same player check, with hideBossBar in place of
            // showBossBar.
            BossBarService.hideBossBar(player);
            source.m_288197_(() -> Component.m_237113_("§a已隐藏BossBar歌曲信息"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }
    
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // The help text is one fixed string with embedded newlines, sent as a single message.
        String helpMessage = 
            "§6=== NeteaseCloudMusic 播放器帮助 ===\n" +
            "§a/ncmusic search <关键词> §7- 搜索音乐\n" +
            "§a/ncmusic play <序号或ID> §7- 播放歌曲 (自动识别搜索序号或歌曲ID)\n" +
            "§a/ncmusic control pause §7- 暂停播放\n" +
            "§a/ncmusic control resume §7- 恢复播放\n" +
            "§a/ncmusic control stop §7- 停止播放\n" +
            "§a/ncmusic control toggle §7- 切换播放/暂停状态\n" +
            "§a/ncmusic volume <0.0-1.0> §7- 设置音量\n" +
            "§a/ncmusic status §7- 查看播放状态\n" +
            "§a/ncmusic bossbar show §7- 显示BossBar歌曲信息\n" +
            "§a/ncmusic bossbar hide §7- 隐藏BossBar歌曲信息\n" +
            "§a/ncmusic lyrics inventory §7- 物品栏上方显示歌词\n" +
            "§a/ncmusic lyrics chat §7- 聊天框显示歌词\n" +
            "§a/ncmusic lyrics off §7- 关闭歌词显示\n" +
            "§a/ncmusic lyrics load <歌曲ID> §7- 手动加载歌词\n" +
            "§a/ncmusic equalizer preset <预设名> §7- 设置均衡器预设\n" +
            "§a/ncmusic equalizer band <频段> <增益> §7- 设置频段增益\n" +
            "§a/ncmusic equalizer reset §7- 重置均衡器\n" +
            "§a/ncmusic equalizer status §7- 查看均衡器状态\n" +
            "§a/ncmusic equalizer presets §7- 列出可用预设\n" +
            "§a/ncmusic help §7- 显示帮助信息\n" +
            "§a/ncmusic cache on §7- 启用音频缓存\n" +
            "§a/ncmusic cache off §7- 禁用音频缓存\n" +
            "§a/ncmusic cache status §7- 查看缓存状态\n" +
            "§a/ncmusic cache clear §7- 清理缓存文件\n";
        
        source.m_288197_(() -> Component.m_237113_(helpMessage), false);
        return 1;
    }

    private static int setLyricsInventoryMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The display mode is set before the player check. It takes no player argument and runs
        // for any source, the console included.
        LyricsService.setDisplayMode(LyricsService.DisplayMode.INVENTORY);
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // For a player, lyrics are also turned on for that player, which the reply marks with
            // (已启用). Other sources still get a plain confirmation and a return of 1.
            LyricsService.setLyricsEnabled(player, true);
            source.m_288197_(() -> Component.m_237113_("§a歌词显示模式已设置为: 物品栏上方 (已启用)"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§a歌词显示模式已设置为: 物品栏上方"), false);
        }
        return 1;
    }
    
    private static int setLyricsChatMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        LyricsService.setDisplayMode(LyricsService.DisplayMode.CHAT);
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            LyricsService.setLyricsEnabled(player, true);
            source.m_288197_(() -> Component.m_237113_("§a歌词显示模式已设置为: 聊天框 (已启用)"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("§a歌词显示模式已设置为: 聊天框"), false);
        }
        return 1;
    }
    
    private static int setLyricsOffMode(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // Disabling comes before clearing the player's lyric data. Unlike inventory and chat,
            // off changes no display mode and needs a player.
            LyricsService.setLyricsEnabled(player, false);
            LyricsService.clearLyricsForPlayer(player);
            source.m_288197_(() -> Component.m_237113_("§a已关闭歌词显示并清除歌词数据"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int loadLyrics(CommandContext<CommandSourceStack> context) {
        // The integer argument type accepts any int, negatives included, and passes it on
        // unchanged.
        int songId = IntegerArgumentType.getInteger(context, "songId");
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            try {
                // The reply is sent after loadAndDisplayLyrics returns and says loading is in
                // progress. Any exception thrown by that call becomes an error reply instead.
                LyricsService.loadAndDisplayLyrics(player, songId);
                source.m_288197_(() -> Component.m_237113_("§a正在加载歌曲 " + songId + " 的歌词..."), false);
                return 1;
            } catch (Exception e) {
                source.m_81352_(Component.m_237113_("§c加载歌词失败: " + e.getMessage()));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    // 缓存管理方法
    private static int enableCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Changes the ModConfig value at runtime, without a player check. cacheStatus reads the
        // same entry back.
        ModConfig.ENABLE_AUDIO_CACHE.set(true);
        source.m_288197_(() -> Component.m_237113_("§a音频缓存已启用"), false);
        return 1;
    }
    
    private static int disableCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        ModConfig.ENABLE_AUDIO_CACHE.set(false);
        source.m_288197_(() -> Component.m_237113_("§a音频缓存已禁用"), false);
        return 1;
    }
    
    private static int cacheStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            boolean enabled = ModConfig.ENABLE_AUDIO_CACHE.get();
            // Max size in MB and expiry in hours are read from config and shown as configured,
            // separate from the live figures gathered below.
            int maxSize = ModConfig.CACHE_MAX_SIZE_MB.get();
            int expireHours = ModConfig.CACHE_EXPIRE_HOURS.get();
            
            // 获取缓存状态信息
            AudioService audioService = NeteaseCloudMusicAPI.getAudioService();
            String cacheDetails = "";
            
            try {
                // 通过反射获取缓存管理器
                java.lang.reflect.Field cacheField = audioService.getClass().getDeclaredField("audioCacheManager");
                cacheField.setAccessible(true);
                AudioCacheManager cacheManager = (AudioCacheManager) cacheField.get(audioService);
                
                // A null manager leaves cacheDetails empty, so only the config lines show. A
                // reflection or JSON error appends the not-initialised notice instead.
                if (cacheManager != null) {
                    JsonObject cacheStatus = cacheManager.getCacheStatus();
                    int totalFiles = cacheStatus.get("totalFiles").getAsInt();
                    int totalSizeMB = cacheStatus.get("totalSizeMB").getAsInt();
                    int usedMemoryMB = cacheStatus.get("usedMemoryMB").getAsInt();
                    int maxMemoryMB = cacheStatus.get("maxMemoryMB").getAsInt();
                    int memoryUsagePercent = cacheStatus.get("memoryUsagePercent").getAsInt();
                    
                    // Each figure is printed as the int that getCacheStatus reported, and %%
                    // prints a literal percent sign. This gives lines such as "64MB/256MB (25%)".
                    cacheDetails = String.format(
                        "\n§a缓存文件数: §e%d\n" +
                        "§a缓存大小: §e%dMB\n" +
                        "§a内存使用: §e%dMB/%dMB (%d%%)",
                        totalFiles, totalSizeMB, usedMemoryMB, maxMemoryMB, memoryUsagePercent
                    );
                }
            } catch (Exception e) {
                cacheDetails = "\n§c缓存管理器未初始化";
            }
            
            // cacheDetails is appended right after the hours value and starts with a newline when
            // it is set, so the live figures go on their own lines.
            String statusMessage = String.format(
                "§a缓存状态:\n" +
                "§a启用状态: §e%s\n" +
                "§a最大缓存: §e%dMB\n" +
                "§a过期时间: §e%d小时%s",
                enabled ? "已启用" : "已禁用",
                maxSize,
                expireHours,
                cacheDetails
            );
            
            source.m_288197_(() -> Component.m_237113_(statusMessage), false);
            
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§c获取缓存状态失败: " + e.getMessage()));
        }
        
        // Returns 1 even when the outer catch reported a failure.
        return 1;
    }

    private static int clearCache(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        try {
            // 获取缓存目录并清理
            java.nio.file.Path cacheDir = java.nio.file.Paths.get(".", "ncm_cache");
            if (java.nio.file.Files.exists(cacheDir)) {
                // try-with-resources closes the stream from Files.walk, which keeps directory
                // handles open until it is closed.
                try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(cacheDir)) {
                    // The root path is filtered out, so the ncm_cache directory itself remains.
                    // Each deletion failure is printed to stderr, and the walk goes on with the
                    // next path.
                    paths.filter(path -> !path.equals(cacheDir))
                    .forEach(path -> {
                        try {
                            java.nio.file.Files.deleteIfExists(path);
                        } catch (java.io.IOException e) {
                            System.err.println("删除缓存文件失败: " + e.getMessage());
                        }
                    });
                }
                
                // The cleared message is sent even if some deletions failed, because those errors
                // are caught for each path inside the loop.
                source.m_288197_(() -> Component.m_237113_("§a缓存目录已清理"), false);
            } else {
                source.m_288197_(() -> Component.m_237113_("§a缓存目录不存在，无需清理"), false);
            }
            
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("§c清理缓存失败: " + e.getMessage()));
        }
        
        return 1;
    }

    // 加载歌单
    private static int loadPlaylist(CommandContext<CommandSourceStack> context) {
        String idString = StringArgumentType.getString(context, "id");
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            try {
                // Long.parseLong accepts an optional sign, so "-5" passes parsing and goes to the
                // service. Spaces or other characters throw NumberFormatException, which is
                // reported as an invalid ID format.
                long playlistId = Long.parseLong(idString);
                
                // 加载歌单
                JsonObject result = PlaylistPlayerService.loadPlaylist(player, playlistId);
                
                if (result.get("code").getAsInt() == 200) {
                    // playlistName is optional and falls back to 未知歌单, but totalSongs is read
                    // unconditionally on success.
                    String playlistName = result.has("playlistName") ? 
                        result.get("playlistName").getAsString() : "未知歌单";
                    int totalSongs = result.get("totalSongs").getAsInt();
                    
                    source.m_288197_(() -> Component.m_237113_(
                        "§a已加载歌单: §e" + playlistName + " §a(共 " + totalSongs + " 首歌曲)"), false);
                    return 1;
                } else {
                    source.m_81352_(Component.m_237113_("§c加载歌单失败: " + result.get("error").getAsString()));
                    return 0;
                }
                
            } catch (NumberFormatException e) {
                source.m_81352_(Component.m_237113_("§c无效的歌单ID格式，请输入数字ID"));
                return 0;
            } catch (IOException e) {
                source.m_81352_(Component.m_237113_("§c加载歌单失败: " + e.getMessage()));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    // 播放下一首
    private static int playlistNext(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Both conditions are tested together. While the BossBar service reports loading, the
        // request is refused even for a player, so a skip cannot begin before the current song has
        // loaded.
        if (source.m_81373_() instanceof ServerPlayer player && !BossBarService.isLoading()) {
            // 播放下一首
            JsonObject result = PlaylistPlayerService.playNext(player);
            
            if (result.get("code").getAsInt() == 200) {
                long songId = result.get("songId").getAsLong();
                // position and total are printed exactly as the service returns them, so 3 and 20
                // give "第 3/20 首".
                int position = result.get("position").getAsInt();
                int total = result.get("total").getAsInt();
                
                source.m_288197_(() -> Component.m_237113_(
                    "§a正在播放下一首: §e" + songId + " §a(第 " + position + "/" + total + " 首)"), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c播放下一首失败: " + result.get("error").getAsString()));
                return 0;
            }
        }
        // isLoading is read again here, and loading takes priority in the message. A console
        // source that runs this during loading is told to wait, not that only players may use the
        // command.
        if (BossBarService.isLoading()) {
            source.m_81352_(Component.m_237113_("§c请等待当前歌曲加载完毕"));
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
        }
        return 0;
    }

    // 播放上一首
    private static int playlistPrev(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // Same loading gate and reply shape as playlistNext, but calls playPrevious.
        if (source.m_81373_() instanceof ServerPlayer player && !BossBarService.isLoading()) {
            // 播放上一首
            JsonObject result = PlaylistPlayerService.playPrevious(player);
            
            if (result.get("code").getAsInt() == 200) {
                long songId = result.get("songId").getAsLong();
                int position = result.get("position").getAsInt();
                int total = result.get("total").getAsInt();
                
                source.m_288197_(() -> Component.m_237113_(
                    "§a正在播放上一首: §e" + songId + " §a(第 " + position + "/" + total + " 首)"), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c播放上一首失败: " + result.get("error").getAsString()));
                return 0;
            }
        }
        // The same ordering as in playlistNext: while loading, the wait message wins over the
        // player-only message.
        if (BossBarService.isLoading()) {
            source.m_81352_(Component.m_237113_("§c请等待当前歌曲加载完毕"));
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
        }
        return 0;
    }

    // 播放列表状态
    private static int playlistStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // 获取播放列表状态
            JsonObject result = PlaylistPlayerService.getPlaylistStatus(player);
            
            // On success the result must carry playlistId, currentSongId, currentPosition,
            // totalSongs, playOrder and isPlaying, all of which are read below.
            if (result.get("code").getAsInt() == 200) {
                long playlistId = result.get("playlistId").getAsLong();
                long currentSongId = result.get("currentSongId").getAsLong();
                int position = result.get("currentPosition").getAsInt();
                int total = result.get("totalSongs").getAsInt();
                String playOrder = result.get("playOrder").getAsString();
                boolean isPlaying = result.get("isPlaying").getAsBoolean();
                
                // %d formats the long IDs as well as the int position. playOrder is shown as the
                // raw string from the service.
                String status = String.format(
                    "§a歌单状态:\n" +
                    "§a歌单ID: §e%d\n" +
                    "§a当前歌曲: §e%d\n" +
                    "§a位置: §e%d/%d\n" +
                    "§a播放顺序: §e%s\n" +
                    "§a播放状态: §e%s",
                    playlistId, currentSongId, position, total, playOrder,
                    isPlaying ? "正在播放" : "已暂停"
                );
                
                source.m_288197_(() -> Component.m_237113_(status), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c获取歌单状态失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    // 显示歌单详细信息
    private static int playlistInfo(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // 获取播放列表状态
            PlaylistPlayerService.PlaylistState state = PlaylistPlayerService.getPlayerPlaylist(player);
            
            // The stored PlaylistState is used directly, not the JSON status. null means this
            // player has not loaded a playlist.
            if (state != null) {
                try {
                    // 获取MusicService实例
                    MusicService musicService = NeteaseCloudMusicAPI.getMusicService();
                    
                    // 获取歌单详细信息
                    JsonObject playlistDetail = musicService.getPlaylistDetail(state.playlistId);
                    
                    // Playlist metadata is fetched fresh from MusicService using the stored
                    // playlistId. The song list below comes from the local state, so its order
                    // follows state.songIds, including any shuffle.
                    if (playlistDetail.has("code") && playlistDetail.get("code").getAsInt() == 200) {
                        if (playlistDetail.has("playlist")) {
                            JsonObject playlist = playlistDetail.getAsJsonObject("playlist");
                            
                            // 歌单基本信息
                            String playlistName = playlist.has("name") ? 
                                playlist.get("name").getAsString() : "未知歌单";
                            // The creator is an object whose nickname is shown. playCount is read
                            // as an int, with 0 when absent.
                            String creator = playlist.has("creator") ? 
                                playlist.getAsJsonObject("creator").get("nickname").getAsString() : "未知创建者";
                            int playCount = playlist.has("playCount") ? 
                                playlist.get("playCount").getAsInt() : 0;
                            
                            // 发送歌单信息
                            source.m_288197_(() -> Component.m_237113_("§6=== 歌单信息 ==="), false);
                            source.m_288197_(() -> Component.m_237113_("§a歌单名称: §e" + playlistName), false);
                            source.m_288197_(() -> Component.m_237113_("§a创建者: §e" + creator), false);
                            source.m_288197_(() -> Component.m_237113_("§a播放次数: §e" + playCount), false);
                            source.m_288197_(() -> Component.m_237113_("§a歌曲数量: §e" + state.getTotalSongs()), false);
                            
                            // 获取并显示歌单中的所有歌曲
                            source.m_288197_(() -> Component.m_237113_("§6=== 歌曲列表 ==="), false);
                            
                            // One getSongDetail request is made per song, one after another,
                            // before the command returns. A playlist of 30 songs therefore makes
                            // 30 requests, and an IOException partway through stops the listing,
                            // leaving the lines already sent.
                            for (int i = 0; i < state.songIds.size(); i++) {
                                long songId = state.songIds.get(i);
                                
                                // 获取歌曲详细信息
                                JsonObject songDetail = musicService.getSongDetail(songId);
                                
                                String songName = "未知歌曲";
                                String artists = "未知艺人";
                                
                                // Name and artists keep their placeholders when songs is missing
                                // or empty. Only the first entry of songs is read.
                                if (songDetail.has("songs")) {
                                    JsonArray songs = songDetail.getAsJsonArray("songs");
                                    if (songs.size() > 0) {
                                        JsonObject song = songs.get(0).getAsJsonObject();
                                        songName = song.has("name") ? song.get("name").getAsString() : "未知歌曲";
                                        
                                        if (song.has("ar")) {
                                            JsonArray artistsArray = song.getAsJsonArray("ar");
                                            StringBuilder artistsBuilder = new StringBuilder();
                                            for (JsonElement artist : artistsArray) {
                                                if (artistsBuilder.length() > 0) {
                                                    artistsBuilder.append(", ");
                                                }
                                                artistsBuilder.append(artist.getAsJsonObject().get("name").getAsString());
                                            }
                                            artists = artistsBuilder.toString();
                                        }
                                    }
                                }
                                
                                // 创建可播放的歌曲条目
                                final int finalI = i; // 创建final变量用于lambda表达式
                                String clickableText = String.format(
                                    "§e%d. §b%s §7- §6%s", 
                                    finalI + 1, songName, artists
                                );
                                
                                // Unlike search results, the click runs "playlist play" with the
                                // song ID rather than the position. The hover shows the 1-based
                                // position, so the first of 20 songs shows "1/20".
                                Component clickableComponent = Component.m_237113_(clickableText)
                                    .m_130938_(style -> style
                                        .m_131142_(new ClickEvent(
                                            ClickEvent.Action.RUN_COMMAND, 
                                            "/ncmusic playlist play " + songId
                                        ))
                                        .m_131144_(new HoverEvent(
                                            HoverEvent.Action.f_130831_, 
                                            Component.m_237113_("§a点击播放此歌曲\n§7ID: " + songId + "\n§7位置: " + (finalI + 1) + "/" + state.getTotalSongs())
                                        ))
                                    );
                                
                                source.m_288197_(() -> clickableComponent, false);
                            }
                            
                        } else {
                            source.m_81352_(Component.m_237113_("§c获取歌单详情失败"));
                            return 0;
                        }
                    } else {
                        source.m_81352_(Component.m_237113_("§c获取歌单详情失败"));
                        return 0;
                    }
                    
                } catch (IOException e) {
                    source.m_81352_(Component.m_237113_("§c获取歌单信息失败: " + e.getMessage()));
                    return 0;
                }
            } else {
                source.m_81352_(Component.m_237113_("§c请先加载歌单"));
                return 0;
            }
            
            // Reached only after the full listing, so a return of 1 means every song line was
            // sent.
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    // 设置播放顺序为顺序播放
    private static int setPlayOrderSequential(CommandContext<CommandSourceStack> context) {
        // The four sort subcommands differ only in the PlayOrder value they pass to the shared
        // setPlayOrder method below.
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.SEQUENTIAL);
    }

    // 设置播放顺序为随机播放
    private static int setPlayOrderShuffle(CommandContext<CommandSourceStack> context) {
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.SHUFFLE);
    }

    // 设置播放顺序为单曲循环
    private static int setPlayOrderRepeatOne(CommandContext<CommandSourceStack> context) {
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.REPEAT_ONE);
    }

    // 设置播放顺序为列表循环
    private static int setPlayOrderRepeatAll(CommandContext<CommandSourceStack> context) {
        return setPlayOrder(context, PlaylistPlayerService.PlayOrder.REPEAT_ALL);
    }

    // 设置播放顺序的通用方法
    private static int setPlayOrder(CommandContext<CommandSourceStack> context, PlaylistPlayerService.PlayOrder order) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // 设置播放顺序
            JsonObject result = PlaylistPlayerService.setPlayOrder(player, order);
            
            // The success text comes entirely from the service's message field, with a green
            // prefix, so the wording for each order is defined by PlaylistPlayerService.
            if (result.get("code").getAsInt() == 200) {
                source.m_288197_(() -> Component.m_237113_("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c设置播放顺序失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    // 随机排序播放列表
    private static int shufflePlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // 随机排序播放列表
            JsonObject result = PlaylistPlayerService.shufflePlaylist(player);
            
            // This reorders the list through shufflePlaylist. It is separate from choosing the
            // SHUFFLE play order with "sort shuffle".
            if (result.get("code").getAsInt() == 200) {
                source.m_288197_(() -> Component.m_237113_("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c随机排序失败: " + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    // 播放歌单中指定ID的歌曲
    private static int playlistPlay(CommandContext<CommandSourceStack> context) {
        // The song ID is an int from the argument type. Whether it belongs to the loaded playlist
        // is decided by the service, and its error text is shown with only a red prefix.
        int songId = IntegerArgumentType.getInteger(context, "songId");
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // 播放指定的歌曲
            JsonObject result = PlaylistPlayerService.playSongFromPlaylist(player, songId);
            
            if (result.get("code").getAsInt() == 200) {
                source.m_288197_(() -> Component.m_237113_("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c" + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    // 清除播放列表
    private static int clearPlaylist(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // 清除播放列表
            PlaylistPlayerService.clearPlaylist(player);
            
            // Nothing is returned from clearPlaylist to check, so a player always gets the
            // confirmation.
            source.m_288197_(() -> Component.m_237113_("§a已清除当前歌单"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int setEQPreset(CommandContext<CommandSourceStack> context) {
        String presetName = StringArgumentType.getString(context, "preset_name");
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            // The preset name is passed as typed, spaces included. Matching it to a preset is left
            // to EqualizerService, and its error text is shown on failure.
            JsonObject result = EqualizerService.setEQPreset(player, presetName);
            
            if (result.get("code").getAsInt() == 200) {
                source.m_288197_(() -> Component.m_237113_("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c" + result.get("error").getAsString()));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int setBassGain(CommandContext<CommandSourceStack> context) {
        // Each band subcommand forwards to setBandGain with its FrequencyBand. All of them name
        // the argument gain, so one reader serves every band.
        return setBandGain(context, EqualizerService.FrequencyBand.BASS);
    }

    private static int setLowMidGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.LOW_MID);
    }

    private static int setMidGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.MID);
    }

    private static int setHighMidGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.HIGH_MID);
    }

    private static int setTrebleGain(CommandContext<CommandSourceStack> context) {
        return setBandGain(context, EqualizerService.FrequencyBand.TREBLE);
    }

    private static int setBandGain(CommandContext<CommandSourceStack> context, EqualizerService.FrequencyBand band) {
        // Gain is already limited to -12 to 12, so "band bass 3.5" reaches
        // EqualizerService.setBandGain as BASS with 3.5.
        float gain = FloatArgumentType.getFloat(context, "gain");
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            JsonObject result = EqualizerService.setBandGain(player, band, gain);
            
            if (result.get("code").getAsInt() == 200) {
                source.m_288197_(() -> Component.m_237113_("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                // A failed band change shows a fixed message and does not read an error field.
                source.m_81352_(Component.m_237113_("§c设置均衡器失败"));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int resetEQ(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            JsonObject result = EqualizerService.resetEQ(player);
            
            if (result.get("code").getAsInt() == 200) {
                source.m_288197_(() -> Component.m_237113_("§a" + result.get("message").getAsString()), false);
                return 1;
            } else {
                // A failed reset likewise shows a fixed message, without reading the result's
                // error field.
                source.m_81352_(Component.m_237113_("§c重置均衡器失败"));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int getEQStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        if (source.m_81373_() instanceof ServerPlayer player) {
            JsonObject result = EqualizerService.getEQStatus(player);
            
            if (result.get("code").getAsInt() == 200) {
                // bands must hold the five keys named after the FrequencyBand constants. The
                // frequency labels in the format string are display text only.
                JsonObject bands = result.getAsJsonObject("bands");
                // Each gain is printed to one decimal with half-up rounding, so -3.25 appears as
                // -3.3dB.
                String status = String.format(
                    "§a均衡器状态:\n" +
                    "§a低音(60Hz): §e%.1fdB\n" +
                    "§a中低音(250Hz): §e%.1fdB\n" +
                    "§a中音(1kHz): §e%.1fdB\n" +
                    "§a中高音(4kHz): §e%.1fdB\n" +
                    "§a高音(16kHz): §e%.1fdB",
                    bands.get("BASS").getAsFloat(),
                    bands.get("LOW_MID").getAsFloat(),
                    bands.get("MID").getAsFloat(),
                    bands.get("HIGH_MID").getAsFloat(),
                    bands.get("TREBLE").getAsFloat()
                );
                
                source.m_288197_(() -> Component.m_237113_(status), false);
                return 1;
            } else {
                source.m_81352_(Component.m_237113_("§c获取均衡器状态失败"));
                return 0;
            }
        } else {
            source.m_81352_(Component.m_237113_("§c只有玩家可以使用此命令"));
            return 0;
        }
    }

    private static int listEQPresets(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        
        // The preset list takes no player, so the console can also run this command.
        JsonObject result = EqualizerService.getPresetList();
        
        if (result.get("code").getAsInt() == 200) {
            JsonObject presets = result.getAsJsonObject("presets");
            
            source.m_288197_(() -> Component.m_237113_("§a可用均衡器预设:"), false);
            
            // Each preset is printed as its key followed by the string stored under it, in the
            // JSON object's key order.
            for (String presetKey : presets.keySet()) {
                String presetName = presets.get(presetKey).getAsString();
                source.m_288197_(() -> Component.m_237113_("§e" + presetKey + " §7- §a" + presetName), false);
            }
            
            // The closing hint points to the preset subcommand, which takes the preset name as a
            // greedy argument.
            source.m_288197_(() -> Component.m_237113_("§a使用 /ncmusic equalizer preset <预设名> 应用预设"), false);
            return 1;
        } else {
            source.m_81352_(Component.m_237113_("§c获取预设列表失败"));
            return 0;
        }
    }

    /**
     * The root node runs this instance, so "/ncmusic" with no subcommand shows the same help as
     * "/ncmusic help" and returns 1.
     */
    @Override
    public int run(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // 默认执行帮助命令
        return showHelp(context);
    }
}

// Stand-in for the Minecraft client with its integrated server: it loads the mod as Forge does, logs one player in,
// runs the game loop at 20 ticks a second on one thread, runs each typed line as that player's command and prints
// what the player sees (chat, action bar, boss bars). Start in a game folder: java ... stubs.game.ConsoleGame <name>
package stubs.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Unlike a real Forge client, it finds the mod's classes by walking one package on the class path
 * instead of reading mod jars, and it posts only a few of the lifecycle events, in one fixed order
 * on one thread.
 */
public class ConsoleGame {
    /** The package the mod's classes are scanned in, as Forge scans a mod jar for its annotations. */
    private static final String MOD_PACKAGE = "celia.adwadg.ncm";

    public final MinecraftServer server = new MinecraftServer();
    public final ServerPlayer player;
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final PrintStream out;
    private final Map<CustomBossEvent, String> shownBars = new HashMap<>();
    private int chatShown;
    private String actionBarShown = "";
    private volatile boolean running = true;

    public ConsoleGame(String playerName, int permissionLevel, PrintStream out) {
        this.player = new ServerPlayer(playerName, server, permissionLevel);
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleGame game = new ConsoleGame(args.length > 0 ? args[0] : "Player", 4, System.out);
        game.load();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    game.type(line);
                }
            } catch (IOException e) {
                System.err.println("Cannot read input: " + e.getMessage());
            }
            game.type("stop");
        }, "input");
        reader.setDaemon(true);
        reader.start();
        game.run();
        System.exit(0);
    }

    /** Loads the mod, starts the server and logs the player in. */
    public void load() throws Exception {
        System.setProperty("javax.sound.sampled.SourceDataLine", "stubs.sound.StandInMixerProvider");
        FMLEnvironment.dist = Dist.CLIENT;
        new Minecraft();
        List<Class<?>> classes = modClasses();
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null) {
                type.getConstructor().newInstance();
                ModLoadingContext.get().loadConfigs(mod.value(), Paths.get("config"));
            }
        }
        for (Class<?> type : classes) {
            // Each @Mod.EventBusSubscriber class goes on the Forge bus whatever its bus and dist
            // settings, whereas real Forge puts bus = MOD subscribers on the mod's own bus and
            // skips those meant for the other dist.
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
        // Only common setup is posted; a real client also posts client setup.
        FMLJavaModLoadingContext.get().getModEventBus().post(new FMLCommonSetupEvent());
        ServerLifecycleHooks.setCurrentServer(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // No ServerAboutToStartEvent or ServerStartedEvent is posted, unlike a real server.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        server.m_6846_().m_11314_().add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.println(player.m_6302_() + " joined the game");
    }

    private static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        List<Class<?>> classes = new java.util.ArrayList<>();
        ClassLoader loader = ConsoleGame.class.getClassLoader();
        for (java.net.URL url : java.util.Collections.list(loader.getResources(MOD_PACKAGE.replace('.', '/')))) {
            Path root = Paths.get(url.toURI());
            Path base = root;
            for (String ignored : MOD_PACKAGE.split("\\.")) {
                base = base.getParent();
            }
            Path classesRoot = base;
            try (Stream<Path> files = Files.walk(root)) {
                for (String name : files.map(path -> classesRoot.relativize(path).toString())
                        .filter(name -> name.endsWith(".class") && !name.contains("$"))
                        .map(name -> name.substring(0, name.length() - 6).replace('/', '.').replace('\\', '.'))
                        .sorted().collect(Collectors.toList())) {
                    classes.add(Class.forName(name, false, loader));
                }
            }
        }
        return classes;
    }

    /** Queues a typed line for the game thread. */
    public void type(String line) {
        input.add(line);
    }

    /** The game loop, on the calling thread, until "stop"; then the player logs out and the server stops. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            tick();
            // A late tick is never skipped: later ticks run back to back until the schedule is met
            // again, whereas a real server that falls far behind moves its schedule forward
            // instead.
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.m_6846_().m_11314_().remove(player);
        // ServerStoppedEvent is never posted, unlike a real server.
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.runAllTasks();
        Minecraft.m_91087_().runAllTasks();
        show();
        out.println("Server stopped");
    }

    private void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        server.runAllTasks();
        Minecraft.m_91087_().runAllTasks();
        String line;
        while (running && (line = input.poll()) != null) {
            command(line.trim());
        }
        server.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
        show();
    }

    private void command(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.equals("stop") || line.equals("/stop")) {
            running = false;
            return;
        }
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, new CommandSourceStack(player));
        } catch (CommandSyntaxException e) {
            player.m_213846_(Component.m_237113_("§c" + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            player.m_213846_(Component.m_237113_("§cAn unexpected error occurred trying to execute that command"));
        }
    }

    /** Prints what changed for the player: new chat lines, the action bar, each boss bar's title and progress. */
    private void show() {
        List<Component> chat = player.chat;
        while (chatShown < chat.size()) {
            out.println("[chat] " + plain(chat.get(chatShown++).getString()));
        }
        String actionBar = plain(player.actionBar.getString());
        if (!actionBar.equals(actionBarShown)) {
            actionBarShown = actionBar;
            out.println("[action bar] " + actionBar);
        }
        for (CustomBossEvent bar : player.bossBars) {
            String shown = plain(bar.name.getString()) + String.format(" [%d%%]", Math.round(bar.progress * 100));
            if (!shown.equals(shownBars.put(bar, shown))) {
                out.println("[boss bar] " + shown);
            }
        }
        if (shownBars.keySet().retainAll(player.bossBars)) {
            out.println("[boss bar] removed");
        }
    }

    private static String plain(String text) {
        return text.replaceAll("§.", "");
    }
}

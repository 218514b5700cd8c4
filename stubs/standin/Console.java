// Stand-in for the game's console and chat input, written for this project: one line of standard
// input at a time, each a player's or the host's action.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads lines on its own thread; the game loop runs them between ticks. */
public final class Console {
    private static final Logger LOGGER = LoggerFactory.getLogger("Console");
    /** Marks the end of input in the queue. */
    private static final String END = new String("<end of input>");

    /** What one kind of line does; {@code args} is the rest of the line after its first word. */
    public interface Action {
        void run(String args) throws Exception;
    }

    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private Action chat;
    private int waitTicks;
    private boolean stopped;

    public Console() {
        actions.put("wait", args -> waitTicks = Integer.parseInt(args.trim()));
        actions.put("stop", args -> stopped = true);
    }

    /** Lines starting with {@code word} run {@code action}. */
    public void register(String word, Action action) {
        actions.put(word, action);
    }

    /** Lines starting with a slash: a command typed in chat. */
    public void onChat(Action action) {
        chat = action;
    }

    /** The lines after the one running wait {@code ticks} ticks: the game has something to do first. */
    public void hold(int ticks) {
        waitTicks = Math.max(waitTicks, ticks);
    }

    public void startReading(InputStream in) {
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) lines.add(line);
            } catch (IOException e) {
                LOGGER.error("Console input failed", e);
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Called once a tick: counts down a wait, or runs the lines that have arrived until one waits.
     * Returns false once {@code stop} has run or the input has ended.
     */
    public boolean step() {
        if (waitTicks > 0) {
            waitTicks--;
            return true;
        }
        String line;
        while (!stopped && waitTicks == 0 && (line = lines.poll()) != null) {
            if (line == END) return false;
            run(line.strip());
        }
        return !stopped;
    }

    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        System.out.println("> " + line);
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String args = space < 0 ? "" : line.substring(space + 1);
        try {
            // Unlike the game's chat, a line without a slash is never sent as a chat message.
            if (line.startsWith("/")) {
                chat.run(line);
            } else if (actions.containsKey(word)) {
                actions.get(word).run(args);
            } else {
                System.out.println("[console] unknown line: " + line);
            }
        } catch (Exception e) {
            LOGGER.error("Console line failed: {}", line, e);
        }
    }
}

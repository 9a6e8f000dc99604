package com.norlavio;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.launch.Launcher;

/** Runs the program as the README's start command does, in-process, on the lines given. */
public final class Play {
    /** What the launcher prints for a line it could not do as written, or for an until whose bound ran out. */
    private static final Pattern UNDONE = Pattern.compile("(?m)^(Not shown within|Still shown after|No button|Unknown:|Bad arguments:) ");

    /** What the program printed, and what it logged. */
    public record Run(String out, String log) { }

    private Play() { }

    /** Boots on {@code world}, performs each line, then quits. Once per JVM (Mixin starts once). */
    public static Run run(Path world, String... lines) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The log goes to stderr, so it is swapped to capture it. The finally block restores
        // stderr even if the launcher throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            // "quit" is appended so the launcher stops after the last line. With no lines, the
            // input is "\nquit\n".
            Launcher.run(world, new StringReader(String.join("\n", lines) + "\nquit\n"),
                    new PrintStream(output, true, StandardCharsets.UTF_8));
        } finally {
            System.setErr(err);
        }
        Run run = new Run(output.toString(StandardCharsets.UTF_8), log.toString(StandardCharsets.UTF_8));
        // Both are echoed to the real streams before asserting, so a failing test still shows
        // them.
        err.print(run.log());
        System.out.print(run.out());
        assertEveryLineDone(run.out());
        return run;
    }

    /** Fails when a line of {@code out}, what the launcher printed, says that a line read was not done or waited in vain. */
    public static void assertEveryLineDone(String out) {
        // The full output is the failure message.
        assertFalse(UNDONE.matcher(out).find(), out);
    }
}

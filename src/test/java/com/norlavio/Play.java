package com.norlavio;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;

/** Runs the program as the README's start command does, in-process, on the lines given. */
public final class Play {
    /** What the program printed, and what it logged. */
    public record Run(String out, String log) { }

    private Play() { }

    /** Boots on {@code world}, performs each line, then quits. Once per JVM (Mixin starts once). */
    public static Run run(Path world, String... lines) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            Launcher.run(world, new StringReader(String.join("\n", lines) + "\nquit\n"),
                    new PrintStream(output, true, StandardCharsets.UTF_8));
        } finally {
            System.setErr(err);
        }
        Run run = new Run(output.toString(StandardCharsets.UTF_8), log.toString(StandardCharsets.UTF_8));
        err.print(run.log());
        System.out.print(run.out());
        return run;
    }
}

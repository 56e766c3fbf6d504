package cn.norlator.infrastructure.windows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Path;

/** Starts the packaged launcher at Windows logon through the current user's Run key, using the reg command. */
public final class WindowsStartupRegistration {
    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String VALUE_NAME = "NorlaTor";

    private final Path executable;

    public WindowsStartupRegistration(Path executable) {
        this.executable = executable;
    }

    /** True only when the Run value starts this executable; one left by a moved install does not count. */
    public boolean registered() {
        try {
            Outcome query = reg("query", RUN_KEY, "/v", VALUE_NAME);
            // contains, not equals: reg query prints the key, name and type around the data, and
            // the data carries quotes and maybe --background. Exit 0 is required because error
            // text also lands in output.
            return query.exit() == 0 && query.output().contains(executable.toString());
        } catch (RuntimeException failed) {
            // A failed query shows the box unchecked instead of breaking the settings page.
            return false;
        }
    }

    /** background adds --background, so a logon start stays quietly in the tray. */
    public void setRegistered(boolean registered, boolean background) {
        if (registered) {
            // Quoting keeps a path with spaces as one argument, e.g. "C:\Program
            // Files\App\app.exe" --background.
            String command = "\"" + executable + "\"" + (background ? " --background" : "");
            // Windows programs read their command line with \" for an inner quote, and Java passes an
            // argument that is already quoted through as it is.
            check(reg("add", RUN_KEY, "/v", VALUE_NAME, "/t", "REG_SZ",
                    "/d", "\"" + command.replace("\"", "\\\"") + "\"", "/f"));
        } else if (reg("query", RUN_KEY, "/v", VALUE_NAME).exit() == 0) {
            // Reached only when the query found the value. reg delete fails on a missing value and
            // check would turn that into an error, so unregistering twice is harmless.
            check(reg("delete", RUN_KEY, "/v", VALUE_NAME, "/f"));
        }
    }

    private static void check(Outcome outcome) {
        // strip drops the line breaks that reg prints around its message.
        if (outcome.exit() != 0) throw new IllegalStateException("无法修改开机启动项：" + outcome.output().strip());
    }

    private static Outcome reg(String... arguments) {
        String[] command = new String[arguments.length + 1];
        command[0] = "reg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try {
            // stderr is merged so that one read drains everything and reg's error text reaches
            // check's message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // reg writes in the console code page, which Java reports as stdout.encoding.
            String output = new String(process.getInputStream().readAllBytes(),
                    Charset.forName(System.getProperty("stdout.encoding"), Charset.defaultCharset()));
            // waitFor comes after reading to the end, so the process never blocks on a full output
            // pipe.
            return new Outcome(process.waitFor(), output);
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag for the caller before giving up.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("开机启动设置被中断", interrupted);
        }
    }

    private record Outcome(int exit, String output) {}
}

// Stand-in for mobile-ffmpeg 4.4's FFmpeg (the library is native and not on Maven Central): runs
// Debian's ffmpeg with the same arguments on a background thread, turns its -progress output into
// Statistics for Config's callback, and reports the return code on the main thread.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong lastExecutionId = new AtomicLong(3000);

    /** Splits the command on spaces outside single or double quotes; the quotes are dropped. */
    public static long executeAsync(String command, ExecuteCallback callback) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote == 0 && (c == '\'' || c == '"')) {
                quote = c;
            } else if (c == quote) {
                quote = 0;
            } else if (quote == 0 && c == ' ') {
                if (arg.length() > 0) {
                    args.add(arg.toString());
                    arg.setLength(0);
                }
            } else {
                arg.append(c);
            }
        }
        if (arg.length() > 0) {
            args.add(arg.toString());
        }
        return executeAsync(args.toArray(new String[0]), callback);
    }

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long id = lastExecutionId.incrementAndGet();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int returnCode = run(arguments);
            mainHandler.post(() -> callback.apply(id, returnCode));
        }, "ffmpeg-" + id).start();
        return id;
    }

    static int run(String[] arguments) {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-hide_banner", "-nostats", "-progress", "pipe:1"));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        if (Config.fontConfigFile != null) {
            builder.environment().put("FONTCONFIG_FILE", Config.fontConfigFile);
        }
        try {
            Process process = builder.start();
            try (BufferedReader progress = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Each report is a block of key=value lines ending with progress=continue or end.
                int timeMs = 0;
                String line;
                while ((line = progress.readLine()) != null) {
                    if (line.startsWith("out_time_us=")) {
                        try {
                            timeMs = (int) Math.max(0, Long.parseLong(line.substring(12)) / 1000);
                        } catch (NumberFormatException notYetKnown) {
                            // "N/A" before the first frame.
                        }
                    } else if (line.startsWith("progress=")) {
                        StatisticsCallback callback = Config.statisticsCallback;
                        if (callback != null) {
                            callback.apply(new Statistics(timeMs));
                        }
                    }
                }
            }
            int exit = process.waitFor();
            // 128 + SIGHUP, SIGINT, SIGKILL or SIGTERM: the process was killed, which is a cancel.
            return exit == 129 || exit == 130 || exit == 137 || exit == 143 ? Config.RETURN_CODE_CANCEL : exit;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return 1;
        }
    }
}

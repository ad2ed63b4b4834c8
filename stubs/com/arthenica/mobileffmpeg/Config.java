// Stand-in for mobile-ffmpeg 4.4's Config (the library is native and not on Maven Central). It keeps
// the statistics callback and the font setup that FFmpeg's runs of Debian's ffmpeg use.
package com.arthenica.mobileffmpeg;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile StatisticsCallback statisticsCallback;
    /** The fontconfig file the ffmpeg runs get as FONTCONFIG_FILE; null until setFontDirectory. */
    static volatile String fontConfigFile;

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /** Nothing to clear: every run reports its statistics from 0. */
    public static void resetStatistics() {
    }

    /** ffmpeg's log goes to the process's stderr at ffmpeg's own level. */
    public static void setLogLevel(Level level) {
    }

    /** ffmpeg runs as its own process, so its signals never reach the app. */
    public static void ignoreSignal(Signal signal) {
    }

    /**
     * Writes a fontconfig file that adds the fonts in dir to the system ones and maps each key of
     * mapping (the family name subtitles ask for) to its value (a real family).
     */
    public static void setFontDirectory(Context context, String dir, Map<String, String> mapping) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n")
                .append("  <include ignore_missing=\"yes\">/etc/fonts/fonts.conf</include>\n")
                .append("  <dir>").append(xml(dir)).append("</dir>\n");
        for (Map.Entry<String, String> e : mapping.entrySet()) {
            sb.append("  <match target=\"pattern\">\n")
                    .append("    <test qual=\"any\" name=\"family\"><string>").append(xml(e.getKey())).append("</string></test>\n")
                    .append("    <edit name=\"family\" mode=\"assign\" binding=\"same\"><string>").append(xml(e.getValue())).append("</string></edit>\n")
                    .append("  </match>\n");
        }
        sb.append("</fontconfig>\n");
        File file = new File(context.getCacheDir(), "ffmpeg-fonts.conf");
        try {
            Files.writeString(file.toPath(), sb, StandardCharsets.UTF_8);
            fontConfigFile = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

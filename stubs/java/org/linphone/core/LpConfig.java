/*
 * Stand-in for the Linphone Android SDK (the SIP and media engine), which no registry serves.
 * Only the members the app calls are here; see LinphoneCore for what it keeps and does.
 */
package org.linphone.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The core's configuration: the user file's [section] key=value entries, over the factory file's.
 * Values written here reach the user file on sync().
 */
public class LpConfig {
    private final String userFile;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

    LpConfig(String userFile, String factoryFile) {
        this.userFile = userFile;
        read(factoryFile);
        read(userFile);
    }

    private void read(String path) {
        if (path == null || !new File(path).exists()) return;
        try {
            Map<String, String> section = null;
            for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = sections.computeIfAbsent(line.substring(1, line.length() - 1), k -> new LinkedHashMap<>());
                } else if (section != null && line.contains("=")) {
                    int equals = line.indexOf('=');
                    section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        } catch (IOException e) {
            android.util.Log.w("LpConfig", "Cannot read " + path, e);
        }
    }

    public synchronized String getString(String section, String key, String defaultValue) {
        Map<String, String> entries = sections.get(section);
        String value = entries == null ? null : entries.get(key);
        return value == null ? defaultValue : value;
    }

    public synchronized void setString(String section, String key, String value) {
        sections.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, value);
    }

    public void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    public void setInt(String section, String key, int value) {
        setString(section, key, Integer.toString(value));
    }

    public void setFloat(String section, String key, float value) {
        setString(section, key, Float.toString(value));
    }

    /** Writes every entry to the user file. */
    public synchronized void sync() {
        if (userFile == null) return;
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
            lines.add("[" + section.getKey() + "]");
            for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                lines.add(entry.getKey() + "=" + entry.getValue());
            }
            lines.add("");
        }
        try {
            Files.write(new File(userFile).toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            android.util.Log.w("LpConfig", "Cannot write " + userFile, e);
        }
    }
}

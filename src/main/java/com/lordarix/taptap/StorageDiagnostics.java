/*
 * Walks a set of labelled directory roots and adds up the logical length of every regular file it
 * reaches, then returns a plain-text report. scan visits the roots in map order, skips any root
 * nested inside an earlier one, and calls the recursive walk. walk assigns each file to one fixed
 * category and also to a directory group, so the two tallies cover the same bytes. Counters are
 * never reset, so a second scan call adds to the first. The entry limit and the time budget both
 * count from construction.
 */
package com.lordarix.taptap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StorageDiagnostics {
    /**
     * Order matters: category returns entries by index, and the pre-filled LinkedHashMap prints
     * them in this order.
     */
    private static final List<String> CATEGORIES = Arrays.asList("存档及备份", "图标缓存", "广告相关文件（按目录识别）", "数据库", "日志及诊断", "其他缓存", "其他文件");
    /**
     * Directory names in this set appear verbatim in group labels; safeName replaces every other
     * name with an alias.
     */
    private static final Set<String> SAFE_NAMES = new HashSet<>(Arrays.asList("files", "cache", "code_cache", "databases", "shared_prefs", "no_backup", "app_webview", "clean_item_icons_v1", "logs", "godot", "app_userdata", "anythink_mraid", "tktp", "anythink", "taku", "gdt", "com_qq_e_download", "pangle", "bytedance", "tt_ad", "Download"));
    /**
     * A file with any of these names as an ancestor directory goes to category index 2, unless the
     * icon-cache directory matched first.
     */
    private static final Set<String> AD_DIRS = new HashSet<>(Arrays.asList("anythink_mraid", "tktp", "anythink", "taku", "gdt", "com_qq_e_download", "pangle", "bytedance", "tt_ad"));

    /**
     * The clock starts at construction, not at scan, so any delay before scan uses up the budget
     * and counts in the reported elapsed time.
     */
    private final long started = System.nanoTime();
    private final Map<String, Long> categories = new LinkedHashMap<>();
    private final Map<String, Long> directories = new LinkedHashMap<>();
    private final Map<String, String> directoryAliases = new LinkedHashMap<>();
    /**
     * Canonical roots already walked, used for overlap checks in scan and to stop walk from
     * descending into another root.
     */
    private final List<File> scannedRoots = new ArrayList<>();
    private final int maxEntries;
    private final long budgetNs;
    private long bytes;
    private int files;
    private int visited;
    private int skipped;
    private boolean limited;

    /**
     * For example, 8000 ms becomes 8_000_000_000 ns; categories start at zero so the update in
     * walk can call get without a null check.
     */
    StorageDiagnostics(int maxEntries, long budgetMillis) {
        this.maxEntries = maxEntries;
        this.budgetNs = budgetMillis * 1_000_000L;
        for (String category : CATEGORIES) categories.put(category, 0L);
    }

    public StorageDiagnostics() {
        this(100_000, 8_000);
    }

    private boolean exhausted() {
        // visited counts directories, files and skipped links alike; once limited is set, it stays
        // true.
        if (visited >= maxEntries || System.nanoTime() - started >= budgetNs) limited = true;
        return limited;
    }

    public String scan(Map<String, File> roots) {
        for (Map.Entry<String, File> entry : roots.entrySet()) {
            if (exhausted()) break;
            File root = entry.getValue();
            if (root == null) continue;
            try {
                // Canonicalizing resolves links and relative parts so that equality and prefix
                // tests compare real paths.
                File canonical = root.getCanonicalFile();
                if (!canonical.exists()) continue;
                // Skip roots that equal or lie inside an already scanned root
                boolean overlap = false;
                for (File existing : scannedRoots) {
                    String path = canonical.getPath(), prior = existing.getPath();
                    // The separator stops /a/app from counting as inside /a/ap; a root that holds
                    // an earlier root is handled in walk.
                    if (canonical.equals(existing) || path.startsWith(prior + File.separator)) {
                        overlap = true;
                        break;
                    }
                }
                if (overlap) continue;
                scannedRoots.add(canonical);
                walk(canonical, entry.getKey(), "", 0);
            } catch (IOException | SecurityException ignored) {
                skipped++;
            }
        }
        StringBuilder builder = new StringBuilder("目录体积诊断 v1\n统计时间：")
            .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date()))
            .append("\n状态：").append(!limited && skipped <= 0 ? "扫描完成" : "部分统计（以下为已扫描量）")
            .append("\n文件逻辑大小合计：").append(size(bytes)).append("；文件数：").append(files)
            .append("\n耗时：").append((System.nanoTime() - started) / 1_000_000L).append(" ms；跳过/不可读：").append(skipped)
            .append("；达到数量或时间限制：").append(limited).append('\n');
        for (Map.Entry<String, Long> item : categories.entrySet())
            builder.append(item.getKey()).append("：").append(size(item.getValue())).append('\n');
        builder.append("占用最大的目录分组（最多24项，与分类明细为同一批文件，请勿相加）：\n");
        List<Map.Entry<String, Long>> items = new ArrayList<>(directories.entrySet());
        // Sorts by size, largest first; List.sort is stable, so equal sizes keep insertion order.
        items.sort((l, r) -> Long.compare(r.getValue(), l.getValue()));
        for (int i = 0; i < Math.min(24, items.size()); i++)
            builder.append(items.get(i).getKey()).append("：").append(size(items.get(i).getValue())).append('\n');
        builder.append("范围：应用私有数据及可访问的应用专属外部目录；不含APK、系统编译文件和其他应用。\n")
            .append("仅统计文件长度，不等同于系统设置的存储计费；扫描期间文件可能变化。未知目录名已脱敏，未读取文件内容。");
        return builder.toString();
    }

    /**
     * relPath uses "/" relative to the root and is empty for the root itself, which has depth 0.
     */
    private void walk(File file, String rootLabel, String relPath, int depth) throws IOException {
        if (exhausted()) return;
        visited++;
        // Symbolic links (canonical path differs from absolute path) are not followed
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            skipped++;
            return;
        }
        if (file.isDirectory()) {
            // An earlier root that lies inside this one was already counted under its own label.
            if (depth > 0 && scannedRoots.contains(file)) return;
            if (depth >= 32) {
                skipped++;
                return;
            }
            // listFiles returns null when the directory can't be read.
            File[] children = file.listFiles();
            if (children == null) {
                skipped++;
                return;
            }
            for (File child : children) {
                if (exhausted()) return;
                try {
                    walk(child, rootLabel, relPath.isEmpty() ? child.getName() : relPath + "/" + child.getName(), depth + 1);
                } catch (IOException | SecurityException ignored) {
                    skipped++;
                }
            }
        } else if (file.isFile()) {
            long length = file.length();
            bytes += length;
            files++;
            String category = category(rootLabel, relPath);
            categories.put(category, categories.get(category) + length);
            String group = group(rootLabel, relPath);
            // Past 256 groups, new groups merge into one shared bucket, while existing groups keep
            // growing.
            if (!directories.containsKey(group) && directories.size() >= 256) group = "其余目录分组";
            directories.put(group, directories.getOrDefault(group, 0L) + length);
        } else {
            skipped++;
        }
    }

    private static String category(String rootLabel, String relPath) {
        // The loops check only directory parts (i + 1 < length). The order sets priority:
        // files/databases/x.log counts as a database, not as a log.
        String[] parts = relPath.split("/");
        String name = parts[parts.length - 1];
        for (int i = 0; i + 1 < parts.length; i++) if (parts[i].equals("clean_item_icons_v1")) return CATEGORIES.get(1);
        for (int i = 0; i + 1 < parts.length; i++) if (AD_DIRS.contains(parts[i])) return CATEGORIES.get(2);
        // Matches autosave.dat.bak and taptap_3f.dat, but not taptap_.dat, because + needs at
        // least one hex digit.
        if (name.matches("(?:autosave|taptap_[a-fA-F0-9]+)\\.dat(?:\\..*)?") || name.equals("settings.dat")) return CATEGORIES.get(0);
        for (int i = 0; i + 1 < parts.length; i++) if (parts[i].equals("databases")) return CATEGORIES.get(3);
        if (name.endsWith(".db") || name.endsWith(".db-wal") || name.endsWith(".db-shm")) return CATEGORIES.get(3);
        if (name.equals("ad_diagnostics.json") || name.equals("ad_diagnostics.json.tmp") || name.endsWith(".log")) return CATEGORIES.get(4);
        for (int i = 0; i + 1 < parts.length; i++) if (parts[i].equals("logs")) return CATEGORIES.get(4);
        // Every file under a root whose label has this prefix counts as cache, whatever its path.
        if (rootLabel.startsWith("外部缓存")) return CATEGORIES.get(5);
        for (int i = 0; i + 1 < parts.length; i++) if (parts[i].equals("cache") || parts[i].equals("code_cache")) return CATEGORIES.get(5);
        return CATEGORIES.get(6);
    }

    private String group(String rootLabel, String relPath) {
        String[] parts = relPath.split("/");
        StringBuilder builder = new StringBuilder(rootLabel);
        // Keeps at most three directory levels, so root/a/b/c/d/f.txt becomes label/a/b/c and
        // deeper files fold into that group.
        for (int i = 0; i < Math.min(3, parts.length - 1); i++) builder.append('/').append(safeName(parts[i]));
        if (parts.length == 1) builder.append("/根目录文件");
        return builder.toString();
    }

    // Replaces unknown directory names with numbered anonymous aliases
    private String safeName(String name) {
        if (SAFE_NAMES.contains(name)) return name;
        if (directoryAliases.containsKey(name)) return directoryAliases.get(name);
        // Aliases are numbered from 1; after 512, further new names share one label.
        if (directoryAliases.size() >= 512) return "其余匿名目录";
        String alias = "匿名目录" + (directoryAliases.size() + 1);
        directoryAliases.put(name, alias);
        return alias;
    }

    private static String size(long value) {
        // For example, 1572864 prints as 1.50 MiB (1572864 B); Locale.ROOT keeps '.' as the
        // decimal point.
        return String.format(Locale.ROOT, "%.2f MiB (%d B)", value / 1_048_576.0, value);
    }
}

/*
 * Feeds StorageDiagnostics temporary folder trees and checks the text report it returns: which
 * category each file lands in, how overlapping roots, links and limits are counted, and how folder
 * groups are hidden, capped and ordered. Files are sparse ones of chosen sizes made by
 * TapTapBridgeTest.write, so only logical sizes matter.
 */
package com.lordarix.taptap;

import static com.lordarix.taptap.TapTapBridgeTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageDiagnosticsTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Pairs alternating label and folder arguments in order, so the map keeps the root order
	 * given; an odd count fails on the missing folder.
	 */
	private static String scan(StorageDiagnostics diagnostics, Object... labelsAndRoots) {
		Map<String, File> roots = new LinkedHashMap<>();
		for (int index = 0; index < labelsAndRoots.length; index += 2) roots.put((String) labelsAndRoots[index], (File) labelsAndRoots[index + 1]);
		return diagnostics.scan(roots);
	}

	/**
	 * Builds a category line as the report should print it; 1_048_576 bytes make one MiB, so 2240
	 * B prints as 0.00 MiB (2240 B).
	 */
	private static String line(String category, long bytes) {
		return "\n" + category + "：" + String.format("%.2f MiB (%d B)", bytes / 1_048_576.0, bytes) + "\n";
	}

	/** The lines of the largest groups, between their heading and the closing notes. */
	private static List<String> groups(String report) {
		// The heading marker is seven characters including its newline, hence the +7; split drops
		// any trailing empty string.
		String part = report.substring(report.indexOf("请勿相加）：\n") + 7, report.indexOf("范围："));
		return Arrays.asList(part.split("\n"));
	}

	@Test
	public void categoriesFollowTheirPrecedence() throws Exception {
		// Sizes are distinct powers of two, so each total shows which files a category took: 12 is
		// 4+8, 48 is 16+32 (a .log under databases and cache.db under logs), 2240 is 64+128+2048
		// and 1280 is 256+1024. The 1 B and 2 B files show that the icon folder outranks the ad
		// folder, which outranks a save name.
		File data = folder.newFolder("data"), cache = folder.newFolder("cache");
		write(new File(data, "clean_item_icons_v1/anythink/autosave.dat"), 1);
		write(new File(data, "anythink/autosave.dat"), 2);
		write(new File(data, "files/autosave.dat"), 4);
		write(new File(data, "files/taptap_AB12.dat.bak"), 8);
		write(new File(data, "databases/app.log"), 16);
		write(new File(data, "logs/cache.db"), 32);
		write(new File(data, "logs/trace.txt"), 64);
		write(new File(data, "files/ad_diagnostics.json"), 128);
		write(new File(data, "cache/image.bin"), 256);
		write(new File(data, "files/notes.txt"), 512);
		write(new File(cache, "stuff/image.bin"), 1024);
		write(new File(cache, "crash.log"), 2048);
		String report = scan(new StorageDiagnostics(), "私有数据", data, "外部缓存", cache);
		assertTrue(report, report.contains("状态：扫描完成"));
		assertTrue(report, report.contains(line("图标缓存", 1)));
		assertTrue(report, report.contains(line("广告相关文件（按目录识别）", 2)));
		assertTrue(report, report.contains(line("存档及备份", 12)));
		assertTrue(report, report.contains(line("数据库", 48)));
		assertTrue(report, report.contains(line("日志及诊断", 2240)));
		assertTrue(report, report.contains(line("其他缓存", 1280)));
		assertTrue(report, report.contains(line("其他文件", 512)));
	}

	@Test
	public void overlappingRootsCountOnceAndLinksAreNotFollowed() throws Exception {
		File data = folder.newFolder("data"), sibling = folder.newFolder("data2"), outside = folder.newFolder("outside");
		write(new File(data, "files/a.bin"), 100);
		write(new File(data, "logs/l.bin"), 1);
		write(new File(sibling, "b.bin"), 10);
		write(new File(outside, "big.bin"), 5000);
		Files.createSymbolicLink(new File(data, "files/link").toPath(), outside.toPath());
		// Roots c, a and b cover the same tree and e lies inside it, yet the expected 111 B from 3
		// files counts each file once; data2 only shares data's name prefix. The 5000 B file
		// behind the link stays out, and the link counts as one skipped entry, which makes the
		// status partial.
		String report = scan(new StorageDiagnostics(), "c", new File(data, "files"), "a", data, "b", data, "e", new File(data, "logs"), "d", sibling);
		assertTrue(report, report.contains("文件逻辑大小合计：0.00 MiB (111 B)；文件数：3"));
		assertTrue(report, report.contains("跳过/不可读：1；"));
		assertTrue(report, report.contains("状态：部分统计"));
	}

	@Test
	public void groupsAreAnonymisedCappedAndLargestFirst() throws Exception {
		File data = folder.newFolder("data"), many = folder.newFolder("many");
		write(new File(data, "secret_level/deep/deeper/deepest/x.bin"), 1000);
		write(new File(data, "files/secret_save/x.bin"), 900);
		write(new File(data, "root.bin"), 2);
		for (int index = 0; index < 300; index++) write(new File(many, "level" + index + "/x.bin"), index + 1);
		String report = scan(new StorageDiagnostics(), "私有数据", data, "外部文件", many);
		assertFalse(report, report.contains("secret") || report.contains("level7"));
		List<String> groups = groups(report);
		// Only 24 groups are listed, although the data root's three groups and 253 folders fill
		// the 256.
		assertEquals(24, groups.size());
		// The first 253 folders of the second root fill the 256 groups; the other 47 share one bucket.
		assertTrue(report, report.contains("\n其余目录分组："));
		// Three folder levels are kept; known names stay.
		assertTrue(report, report.matches("(?s).*\n私有数据/匿名目录\\d+/匿名目录\\d+/匿名目录\\d+：0\\.00 MiB \\(1000 B\\)\n.*"));
		assertTrue(report, report.matches("(?s).*\n私有数据/files/匿名目录\\d+：0\\.00 MiB \\(900 B\\)\n.*"));
		// Parses the byte count in each line's last parentheses and requires it never to grow from
		// one line to the next.
		long previous = Long.MAX_VALUE;
		for (String group : groups) {
			long bytes = Long.parseLong(group.substring(group.lastIndexOf('(') + 1, group.lastIndexOf(" B)")));
			assertTrue(report, bytes <= previous);
			previous = bytes;
		}
	}

	@Test
	public void entryAndTimeLimitsMarkTheReportPartial() throws Exception {
		File data = folder.newFolder("data");
		for (int index = 0; index < 10; index++) write(new File(data, "f" + index), 1);
		// With a limit of 4 only 3 of the 10 files are expected; a zero second argument stops
		// before any file. Both runs report the limit as hit.
		String counted = scan(new StorageDiagnostics(4, 8_000), "私有数据", data);
		assertTrue(counted, counted.contains("状态：部分统计") && counted.contains("达到数量或时间限制：true"));
		assertTrue(counted, counted.contains("文件数：3\n"));
		String timed = scan(new StorageDiagnostics(100_000, 0), "私有数据", data);
		assertTrue(timed, timed.contains("文件数：0\n") && timed.contains("达到数量或时间限制：true"));
	}
}

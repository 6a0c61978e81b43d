/*
 * Checks that TapTapBridge's compliance answer gates TakuBridge's rewarded ads, that sign-in is
 * refused while an ad is on screen, and which categories the storage report gives the app's
 * folders. write makes the sized files that StorageDiagnosticsTest also uses.
 */
package com.lordarix.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapTapBridgeTest {
	@Test
	public void complianceResultGatesGameplay() throws Exception {
		Host host = new Host();
		host.signIn(500);
		assertTrue(TapTapBridge.isGameplayAllowed());
		List<String> events = host.signals("TapTapBridge.taptap_event");
		assertEquals(2, events.size());
		// Sign-in reports a 32-character hex open id first, then the compliance code.
		assertTrue(events.get(0).matches("TapTapBridge\\.taptap_event\\[signed_in, [0-9a-f]{32}\\]"));
		assertEquals("TapTapBridge.taptap_event[compliance, 500]", events.get(1));
		// Any other result, here the one the SDK gives when no compliance service answers, takes play away.
		host.signIn(1200);
		assertFalse(TapTapBridge.isGameplayAllowed());
		assertEquals("TapTapBridge.taptap_event[compliance, 1200]", host.signals.get(host.signals.size() - 1));
		// With play taken away, the next request ends unavailable.
		host.taku().requestReward(1, "b1");
		assertEquals(List.of("TakuBridge.ad_event[1, unavailable, false]"), host.signals("TakuBridge.ad_event"));
	}

	@Test
	public void signInIsRefusedWhileARewardedAdIsOnScreen() throws Exception {
		Host host = new Host();
		host.signIn(500);
		host.taku().requestReward(1, "b1");
		// Running only the loaded callback puts the ad on screen without letting it close.
		host.runOneTask();
		// TakuBridge's idle finish sends 0, which leaves the ad on screen recorded.
		TapTapBridge.endRewardedAd(0);
		host.taptap().signIn();
		assertEquals("TapTapBridge.taptap_event[sign_in_refused, ad_on_screen]", host.signals.get(host.signals.size() - 1));
		host.idle(Duration.ofSeconds(1));
		host.signals.clear();
		host.signIn(500);
		assertTrue(host.signals.get(0).startsWith("TapTapBridge.taptap_event[signed_in, "));
	}

	@Test
	public void storageReportCoversPrivateAndExternalFolders() throws Exception {
		Host host = new Host();
		Context context = RuntimeEnvironment.getApplication();
		write(new File(context.getDataDir(), "files/autosave.dat"), 100);
		write(new File(context.getExternalFilesDir(null), "logs/trace.txt"), 200);
		write(new File(context.getExternalCacheDir(), "image.bin"), 300);
		String report = host.taptap().getStorageReport();
		assertTrue(report, report.contains("\n存档及备份：0.00 MiB (100 B)\n"));
		assertTrue(report, report.contains("\n日志及诊断：0.00 MiB (200 B)\n"));
		assertTrue(report, report.contains("\n其他缓存：0.00 MiB (300 B)\n"));
		// The same 300 B file counts both in its category and in the external cache root's group.
		assertTrue(report, report.contains("\n外部缓存/根目录文件：0.00 MiB (300 B)\n"));
	}

	static void write(File file, long length) throws IOException {
		// Parents come first; setLength gives the file its logical size without writing content.
		file.getParentFile().mkdirs();
		try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {data.setLength(length);}
	}
}

/*
 * Checks, under Robolectric, what the app's tools are expected to do: clean phone numbers and
 * recognise mobiles, give pinyin and index letters, read a field from an XML reply, keep a
 * text-file cache that drops old files, store integer preferences, and set the storage root at
 * startup. The file cache runs inside a temporary folder that the rule makes fresh for each test.
 */
package com.evmelin.lcgg.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The rules the dial pad, contacts, requests and caches rest on. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void numbersAreCleanedAndMobilesRecognised() {
		// The "+86" and "0086" country prefixes are dropped along with spaces and hyphens.
		assertEquals("13800000002", Utils.analysePhoneNumber("+86 138-0000 0002"));
		assertEquals("13800000002", Utils.analysePhoneNumber("0086 13800000002"));
		// A landline keeps its leading zero.
		assertEquals("075512345678", Utils.analysePhoneNumber("0755-1234 5678"));
		assertTrue(Utils.isMobileNO("13800000002"));
		// Ten digits, a leading 2 or a letter each make the check fail.
		assertFalse(Utils.isMobileNO("1380000000"));
		assertFalse(Utils.isMobileNO("23800000002"));
		assertFalse(Utils.isMobileNO("1380000000a"));
	}

	@Test
	public void pinyinAndInitials() {
		assertEquals("zhang san", Utils.getPinYin("张三"));
		assertEquals("li Tom", Utils.getPinYin("李Tom"));
		assertEquals("Z", Utils.getFirstLetter("zhang san"));
		// A start that is not a letter, or null, files under "#".
		assertEquals("#", Utils.getFirstLetter("8 ball"));
		assertEquals("#", Utils.getFirstLetter(null));
		assertEquals("你好", Utils.delHTMLTag("<p>你<b>好</b></p>"));
	}

	@Test
	public void xmlReplyReadsFirstElementOrNothing() {
		String xml = "<data><Ret>0</Ret><balance>20.00</balance><Ret>1</Ret></data>";
		// With Ret given twice, the first value wins: "0", not "1".
		assertEquals("0", ParseXML.parseResponseXML(xml, "Ret"));
		assertEquals("20.00", ParseXML.parseResponseXML(xml, "balance"));
		// A missing element or a non-XML reply gives "", not null.
		assertEquals("", ParseXML.parseResponseXML(xml, "AcctName"));
		assertEquals("", ParseXML.parseResponseXML("{\"url\":\"x\"}", "Ret"));
	}

	@Test
	public void fileCacheSavesReadsAndExpires() throws Exception {
		FileUtils files = new FileUtils();
		String dir = new File(tmp.getRoot(), "a/b").getPath();
		// Folder a/b does not exist yet, so saving must create it.
		assertNull(files.readTxt(dir, "info"));
		files.saveTxtFile(dir, "info", "文本");
		assertEquals("文本", files.readTxt(dir, "info"));

		File old = new File(dir, "old");
		old.createNewFile();
		// Ten days back is 10 × 86,400,000 = 864,000,000 ms.
		old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
		files.deleteFileByDate(dir);
		assertFalse(old.exists());
		// Deleting by date leaves the fresh file in place.
		assertEquals("文本", files.readTxt(dir, "info"));

		files.deleteFile(dir, "info");
		assertNull(files.readTxt(dir, "info"));
	}

	@Test
	public void intPreferenceReadsBackAsInteger() {
		Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
		prefs.setPreferenceIntValue("call_count", 3);
		assertEquals(Integer.valueOf(3), prefs.getPreferenceIntegerValue("call_count"));
	}

	@Test
	public void mountedStorageHoldsTheAppFolder() {
		// a state string equal to "mounted" but not the same object
		ShadowEnvironment.setExternalStorageState(new String(Environment.MEDIA_MOUNTED));
		// onCreate runs again after the state is set, so the root path is worked out from the
		// mounted state.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/szdh", Common.mRootDirPath);
	}
}

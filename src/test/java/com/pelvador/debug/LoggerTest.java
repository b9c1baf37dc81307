/*
 * Checks Logger writing through file writers. addDefaultWriter opens a named file in external
 * storage and appends to what an earlier run left there. A LogFileWriter that has to reopen its
 * file after passing its size limit, but cannot, ends up closed.
 */
package com.pelvador.debug;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The agent's log file (AgentApp starts it with addDefaultWriter). */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void theLogFileOfAnEarlierRunIsAppendedTo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "earlier.log");
		Files.writeString(file.toPath(), "earlier run\n");
		Logger logger = new Logger();
		logger.addDefaultWriter("earlier.log", false);
		logger.error("test", "this run");
		logger.removeAllWriter();
		String text = Files.readString(file.toPath());
		assertTrue(text.startsWith("earlier run\n"));
		assertTrue(text.contains("this run"));
	}

	@Test
	public void aRewindThatCannotReopenTheFileEndsTheLog() throws Exception {
		File file = new File(Files.createTempDirectory("log").toFile(), "agent.log");
		LogFileWriter writer = new LogFileWriter(file, true);
		// With a limit of 1 byte the first entry already passes it, so logging the second entry
		// makes the writer start its file again.
		writer.setMaxSize(1);
		writer.open();
		Logger logger = new Logger();
		logger.addWriter(writer);
		logger.error("test", "first");
		// A folder has taken the file's place: it can be neither deleted nor opened.
		assertTrue(file.delete() && file.mkdir() && new File(file, "other").createNewFile());
		logger.error("test", "second");
		assertFalse(writer.isOpen());
	}
}

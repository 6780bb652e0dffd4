/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.util.temp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Temporary files and directories, removed on request or at exit. */
public class TempStorageService {

	private static final TempStorageService INSTANCE = new TempStorageService();

	public static TempStorageService getInstance() {
		return INSTANCE;
	}

	public File createTempFile() throws IOException {
		File file = File.createTempFile("tfs", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
		file.deleteOnExit();
		return file;
	}

	public File createTempDirectory() throws IOException {
		File dir = Files.createTempDirectory("tfs").toFile(); //$NON-NLS-1$
		dir.deleteOnExit();
		return dir;
	}

	public void cleanUpItem(File item) {
		File[] children = item.listFiles();
		if (children != null) {
			for (File child : children) {
				cleanUpItem(child);
			}
		}
		item.delete();
		File parent = item.getParentFile();
		if (parent != null && parent.getName().startsWith("tfs")) { //$NON-NLS-1$
			parent.delete(); // the directory made for it, when empty
		}
	}
}

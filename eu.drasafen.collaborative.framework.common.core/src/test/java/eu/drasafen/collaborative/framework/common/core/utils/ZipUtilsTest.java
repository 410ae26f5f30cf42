/*
 * Tests ZipUtils round trips. Zipping chosen files and folders of a base folder to a stream, then
 * unzipping elsewhere, keeps paths relative to the base. Zipping a whole folder to a file records
 * folder entries, and unzipping from a file leaves no descriptor open. Listing names from an
 * archive also extracts it. An entry whose name leads outside the target is refused. Each test
 * works in its own JUnit temporary folder.
 */
package eu.drasafen.collaborative.framework.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRoundTripKeepsPathsRelativeToTheBaseFolder() throws Exception {
		File base = tmp.newFolder("base");
		File a = new File(base, "src/a/A.java");
		a.getParentFile().mkdirs();
		Files.write(a.toPath(), "class A {}".getBytes(StandardCharsets.UTF_8));
		File b = new File(base, "B.txt");
		Files.write(b.toPath(), "b".getBytes(StandardCharsets.UTF_8));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The src folder is zipped with its contents, giving entries "src/a/A.java" and "B.txt".
		ZipUtils.zip(base, Arrays.asList(new File(base, "src"), b), out);
		File target = tmp.newFolder("target");
		ZipUtils.unzip(new ByteArrayInputStream(out.toByteArray()), target);

		assertEquals("class A {}", new String(Files.readAllBytes(new File(target, "src/a/A.java").toPath()), StandardCharsets.UTF_8));
		assertEquals("b", new String(Files.readAllBytes(new File(target, "B.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anArchiveFileIsUnzippedWithItsFoldersAndLeftClosed() throws Exception {
		File base = tmp.newFolder("base");
		File a = new File(base, "d/a.txt");
		a.getParentFile().mkdirs();
		Files.write(a.toPath(), "a".getBytes(StandardCharsets.UTF_8));
		File zip = new File(tmp.getRoot(), "base.zip");
		ZipUtils.zip(base, zip);
		// Whole-folder zipping includes a "d/" entry for the folder, with the trailing slash.
		assertTrue(ZipUtils.getZipEntries(zip).contains("d/"));

		File target = tmp.newFolder("target");
		ZipUtils.unzip(zip, target);
		assertEquals("a", new String(Files.readAllBytes(new File(target, "d/a.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse("the zip file is still open", isOpen(zip));

		File names = tmp.newFolder("names");
		// Only file entries are returned ("d/a.txt", not "d/"), and the files are also extracted,
		// creating the d folder.
		assertEquals(Arrays.asList("d/a.txt"), ZipUtils.getFileNamesFromArchive(zip.getPath(), names.getPath()));
		assertTrue(new File(names, "d").isDirectory());
		assertEquals("a", new String(Files.readAllBytes(new File(names, "d/a.txt").toPath()), StandardCharsets.UTF_8));
	}

	/** Whether this process holds a descriptor on the file (Linux) */
	private static boolean isOpen(File file) throws IOException {
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			// A null link from readLink never equals the path, so an unreadable descriptor counts
			// as not open.
			return descriptors.anyMatch(fd -> file.toPath().equals(readLink(fd)));
		}
	}

	private static Path readLink(Path fd) {
		try {
			return Files.readSymbolicLink(fd);
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void anEntryLeadingOutsideTheTargetIsRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		// "../evil.txt" resolves to the parent of target, the temporary root.
		zip.putNextEntry(new ZipEntry("../evil.txt"));
		zip.write('x');
		zip.close();
		File target = tmp.newFolder("target");
		try {
			// unzip must throw IOException before writing anything; the AssertionError below is
			// not an IOException, so it escapes the catch and fails the test.
			ZipUtils.unzip(new ByteArrayInputStream(out.toByteArray()), target);
			throw new AssertionError("the entry was accepted");
		} catch (IOException expected) {
			assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		}
	}
}

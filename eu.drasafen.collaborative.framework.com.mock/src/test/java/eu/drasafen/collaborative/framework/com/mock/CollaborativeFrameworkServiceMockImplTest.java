/*
 * Tests the mock service, which reads and writes plain folders under the framework directory
 * inside java.io.tmpdir. Before each test, java.io.tmpdir is pointed at a fresh JUnit temporary
 * folder. Each test then lays out granule or project folders by hand and calls the service. Zip
 * answers are unpacked into other temporary folders, and SessionUtils reads back the data.session
 * they carry. The tests cover locking, unlocking, committing, listing projects from identity files
 * and exporting a full project.
 */
package eu.drasafen.collaborative.framework.com.mock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.Session;
import eu.drasafen.collaborative.framework.common.core.service.ICollaborativeFrameworkService;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollaborativeFrameworkServiceMockImplTest {

	/**
	 * Recreated for every test, so each test starts with an empty framework directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the path is computed during setup; tests create the project and granule folders under
	 * it with mkdirs.
	 */
	private File frameworkDir;

	private final CollaborativeFrameworkServiceMockImpl service = new CollaborativeFrameworkServiceMockImpl();

	/** The mock works under java.io.tmpdir */
	@Before
	public void useTemporaryFolder() {
		// A system property is process-wide, so this setting holds for the whole JVM until
		// something sets it again. It must happen before any service call.
		System.setProperty("java.io.tmpdir", tmp.getRoot().getAbsolutePath());
		frameworkDir = new File(tmp.getRoot(), ICollaborativeFrameworkService.COLLABORATIVE_FRAMEWORK_DIR_NAME);
	}

	/**
	 * Unpacks a service answer into a new empty folder so SessionUtils can read the data.session
	 * inside it; callers pass only answers expected to be non-null.
	 */
	private File sessionOf(InputStream zip) throws Exception {
		File dir = tmp.newFolder();
		ZipUtils.unzip(zip, dir);
		return dir;
	}

	@Test
	public void commitLockAndUnlockWorkOnTheGranuleFolder() throws Exception {
		// Granule g1 at version 1 with no files, stored as data.session inside the granule's own
		// folder.
		File granuleDir = new File(frameworkDir, "g1");
		granuleDir.mkdirs();
		Granule granule = new Granule();
		granule.setName("g1");
		granule.setVersion(1L);
		Session session = new Session();
		session.setProjectUID(1L);
		session.setGranules(new ArrayList<Granule>(Arrays.asList(granule)));
		JAXB.marshal(session, new File(granuleDir, "data.session"));

		// The lock answer carries the session with the lock set to the user, and unlocking by that
		// same user clears it; the order matters because an unlock with no lock held has nothing
		// to clear.
		assertEquals("alice", SessionUtils.getGranuleByName(sessionOf(service.lockGranule(1L, "g1", "alice")), "g1").getLock());
		assertNull(SessionUtils.getGranuleByName(sessionOf(service.unlockGranule(1L, "g1", "alice")), "g1").getLock());

		File work = tmp.newFolder("work");
		File model = new File(work, "model/m.txt");
		model.getParentFile().mkdirs();
		Files.write(model.toPath(), "m".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Entries are named relative to the work folder, so the single entry is "model/m.txt".
		ZipUtils.zip(work, Arrays.asList(model), zip);
		File committed = sessionOf(service.commitGranule(1L, "g1", "alice", new ByteArrayInputStream(zip.toByteArray())));
		assertEquals("m", new String(Files.readAllBytes(new File(granuleDir, "model/m.txt").toPath()), StandardCharsets.UTF_8));
		// Resources resolve against the folder the answer was unpacked into, so the expected file
		// sits under committed and not under granuleDir.
		assertEquals(Arrays.asList(new File(committed, "model/m.txt")), SessionUtils.getResourcesByGranule(committed, "g1"));
		// There is no g2 folder, so the answer is null rather than a zip.
		assertNull("an unknown granule", service.lockGranule(1L, "g2", "alice"));
	}

	/**
	 * Writes <id>.identity with the project name and one userId element per user, plus a
	 * model.txt. For example, ("12","P2","carol") writes
	 * <Identity><projectName>P2</projectName><userId>carol</userId></Identity> to 12/12.identity.
	 */
	private void writeProject(String id, String name, String... users) throws Exception {
		File dir = new File(frameworkDir, id);
		dir.mkdirs();
		String identity = "<Identity><projectName>" + name + "</projectName>";
		for (String user : users) {
			identity += "<userId>" + user + "</userId>";
		}
		Files.write(new File(dir, id + ".identity").toPath(), (identity + "</Identity>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "model.txt").toPath(), "m".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void projectsAreListedFromIdentityFiles() throws Exception {
		// The repeated user id checks that project 11 still appears once in that user's listing.
		writeProject("11", "P1", "alice", "bob", "alice");
		writeProject("12", "P2", "carol");
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("11", "P1");
		// Map.equals compares entries only, so the TreeMap matches whatever map type the service
		// returns.
		assertEquals(expected, service.getAllProjectsByUser("alice"));
		expected.put("12", "P2");
		// Listing every project includes 12 even though the first user is not among its users.
		assertEquals(expected, service.getAllProjects());
	}

	@Test
	public void theFullProjectLeavesTheIdentityFileOut() throws Exception {
		writeProject("11", "P1", "alice");
		// The archive must hold model.txt as its only entry, and the identity file must still be
		// on disk afterwards, so leaving it out of the zip does not delete it.
		ZipInputStream zip = new ZipInputStream(service.getFullProject(11L));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("model.txt", entry.getName());
		assertNull(zip.getNextEntry());
		assertTrue(new File(frameworkDir, "11/11.identity").exists());
	}
}

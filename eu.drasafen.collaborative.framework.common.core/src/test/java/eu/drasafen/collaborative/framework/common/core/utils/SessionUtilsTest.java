/*
 * Tests SessionUtils on a data.session that JAXB writes into a fresh "demo" folder before each
 * test, with project UID 7. Each change is made through a SessionUtils method and then read back
 * through the public getters. The tests also check how a file maps to its granule and lock, and
 * that a parser bound to one file still works after another session is read. Further tests cover
 * UTF-8 output for names outside ASCII and the behaviour of a folder without a session file.
 */
package eu.drasafen.collaborative.framework.common.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.drasafen.collaborative.framework.common.core.exceptions.SessionParsingException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.GranuleFile;
import eu.drasafen.collaborative.framework.common.core.model.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File project;

	/** A project "demo" with granule g1 holding src/A.java and the configuration granule holding .project */
	@Before
	public void writeSession() throws Exception {
		project = tmp.newFolder("demo");
		Session session = new Session();
		session.setProjectUID(7L);
		session.setProjectName("demo");
		session.setGranules(new ArrayList<Granule>(Arrays.asList(granule("g1", "src", "A.java"),
				granule(SessionUtils.CONFIGURATION_GRANULE_NAME, "", ".project"))));
		JAXB.marshal(session, new File(project, "data.session"));
	}

	/**
	 * Builds a granule with one file, version 1 and no lock; a root file takes the path "",
	 * matching how SessionUtils records root files.
	 */
	private static Granule granule(String name, String path, String fileName) {
		GranuleFile file = new GranuleFile();
		file.setPath(path);
		file.setName(fileName);
		Granule granule = new Granule();
		granule.setName(name);
		granule.setVersion(1L);
		granule.setFiles(new ArrayList<GranuleFile>(Arrays.asList(file)));
		return granule;
	}

	@Test
	public void lockUnlockAndSetResourcesAreWrittenAndReadBack() throws Exception {
		// lock returns the session file it wrote, in the project folder.
		assertEquals(new File(project, "data.session"), SessionUtils.lock(project, "g1", "alice"));
		assertEquals("alice", SessionUtils.getGranuleByName(project, "g1").getLock());
		// A non-holder's unlock rewrites the session unchanged and throws nothing.
		SessionUtils.unlock(project, "g1", "bob");
		assertEquals("only the holder unlocks", "alice", SessionUtils.getGranuleByName(project, "g1").getLock());
		SessionUtils.unlock(project, "g1", "alice");
		assertNull(SessionUtils.getGranuleByName(project, "g1").getLock());

		// src/B.java is never created; as it is not a directory, setResources records it as a
		// plain file without checking that it exists.
		File b = new File(project, "src/B.java");
		File deep = new File(project, "res/x/y.txt");
		deep.getParentFile().mkdirs();
		deep.createNewFile();
		// The res folder is walked recursively, so res/x/y.txt becomes path "res/x" and name
		// "y.txt". The new granule g2 starts at version 1 and keeps the order b, then deep. The
		// session then holds three granules.
		SessionUtils.setResources(project, "g2", Arrays.asList(b, new File(project, "res")));
		Granule g2 = SessionUtils.getGranuleByName(project, "g2");
		assertEquals(Long.valueOf(1), g2.getVersion());
		assertEquals(Arrays.asList(b, deep), SessionUtils.getResourcesByGranule(project, "g2"));
		assertEquals("res/x", g2.getFiles().get(1).getPath());
		assertEquals(Long.valueOf(7), SessionUtils.getProjectUID(project));
		assertEquals(3, SessionUtils.getGranules(project).size());
	}

	@Test
	public void filesAreFoundInTheirGranuleOnly() throws Exception {
		SessionUtils.lock(project, "g1", "alice");
		File a = new File(project, "src/A.java");
		// src/A.java is made relative to the project, giving path "src" and name "A.java", which
		// is g1's entry.
		assertEquals("g1", SessionUtils.getGranuleName(project, a));
		assertEquals("alice", SessionUtils.getLock(project, a));
		// .project at the root gets path "", which matches the configuration granule.
		assertEquals(SessionUtils.CONFIGURATION_GRANULE_NAME, SessionUtils.getGranuleName(project, new File(project, ".project")));
		File none = new File(project, "src/None.java");
		assertNull(SessionUtils.getGranuleName(project, none));
		assertNull(SessionUtils.getLock(project, none));

		List<File> resources = SessionUtils.getResourcesByGranule(project, "g1");
		assertEquals(Arrays.asList(a), resources);
		// The returned list is a new ArrayList, so adding to it works and leaves the session
		// untouched.
		resources.add(new File(project, "data.session"));
		// An unknown granule gives an empty list, not null.
		assertTrue(SessionUtils.getResourcesByGranule(project, "unknown").isEmpty());
	}

	@Test
	public void aParserReadsAndWritesItsOwnFileAfterAnotherFileIsParsed() throws Exception {
		File other = tmp.newFolder("other");
		Session otherSession = new Session();
		otherSession.setProjectUID(8L);
		JAXB.marshal(otherSession, new File(other, "data.session"));
		// The instance is taken for the project's file before the other folder's session is read
		// through SessionUtils, which obtains its own parser.
		XmlParser<?> parser = XmlParser.getInstance(new File(project, "data.session").getAbsolutePath(), Session.class);
		assertEquals(Long.valueOf(8), SessionUtils.getProjectUID(other));

		Session session = parser.getElement("s", "", "/session", Session.class).getValue();
		assertEquals(Long.valueOf(7), session.getProjectUID());
		// The earlier instance must still read UID 7 from its own file and write back there,
		// leaving the other file's UID 8 as it was.
		parser.updateElement(session);
		assertEquals(Long.valueOf(7), SessionUtils.getProjectUID(project));
		assertEquals(Long.valueOf(8), SessionUtils.getProjectUID(other));
	}

	/** The module's tests run with ISO-8859-1 as the platform charset (see the pom) */
	@Test
	public void aGranuleNameOutsideAsciiIsWrittenInUtf8() throws Exception {
		// The name is added as a third granule, at index 2.
		SessionUtils.setResources(project, "Donn\u00e9es", Arrays.asList(new File(project, "src/A.java")));
		assertEquals("Donn\u00e9es", SessionUtils.getGranules(project).get(2).getName());
		// Decoding the bytes as UTF-8 shows the file is not written in the platform charset.
		assertTrue(new String(Files.readAllBytes(new File(project, "data.session").toPath()), StandardCharsets.UTF_8)
				.contains("<name>Donn\u00e9es</name>"));
	}

	@Test(expected = SessionParsingException.class)
	public void aFolderWithoutSessionFileHasNoSession() throws Exception {
		File other = tmp.newFolder("other");
		assertFalse(SessionUtils.isSessionFileExistsIn(other));
		assertNull(SessionUtils.getSessionFileFrom(other));
		assertNull(SessionUtils.getGranules(other));
		assertNull(SessionUtils.getProjectUID(other));
		SessionUtils.lock(other, "g1", "alice");
	}
}

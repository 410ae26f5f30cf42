/*
 * Runs ServiceImpl over HTTP against a RepositoryServer started once for the class on a port
 * chosen by the system. Before each test, the static server URL is reset and a new project is
 * initialized. Two files are then written and added as granules g1 (src/A.java) and g2
 * (doc/b.txt). Every zip answer is unpacked over the local project folder, so its data.session
 * follows the server's. The tests check listing, lock rules, commits and versions, refresh,
 * unlocking, resource removal, zip answers, closed temporary files, and the answers to an HTTP 500
 * page and to a closed port.
 */
package eu.drasafen.collaborative.framework.com.rest.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.drasafen.collaborative.framework.common.core.exceptions.RepositoryConnectionException;
import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.collaborative.framework.stubs.server.RepositoryServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * ServiceImpl against the repository server stand-in, started on a free port of 127.0.0.1.
 */
public class ServiceImplTest {

	/**
	 * One folder for the whole class holds the server's storage and each test's project folders;
	 * JUnit deletes it after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Projects accumulate on this shared server across tests; each test isolates itself through
	 * its own uid.
	 */
	private static HttpServer server;

	private static String serverUrl;

	private final ServiceImpl service = new ServiceImpl();

	/** The local copy of the project, with g1 = src/A.java and g2 = doc/b.txt */
	private File project;

	private Long uid;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so the URL must be built from the address the
		// server actually bound.
		server = RepositoryServer.start(tmp.newFolder("server"), 0);
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/process-engine/services/process";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void initializeProject() throws Exception {
		// The URL is static, and two tests point it elsewhere; resetting it here keeps that from
		// leaking into later tests.
		ServiceImpl.setServerUrl(serverUrl);
		project = tmp.newFolder();
		uid = service.initializeProject("alice", "demo");
		write("src/A.java", "A1");
		write("doc/b.txt", "b");
		// Unpacking the answer adds the granule to the local data.session that the SessionUtils
		// checks read.
		unzip(service.addResources(uid, "g1", zip("src/A.java")));
		unzip(service.addResources(uid, "g2", zip("doc/b.txt")));
	}

	private void write(String path, String content) throws Exception {
		File file = new File(project, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private String read(File dir, String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Entry names are relative to the project folder (for example "src/A.java"), so unpacking over
	 * the project puts each file back in place.
	 */
	private InputStream zip(String... paths) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		File[] files = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			files[i] = new File(project, paths[i]);
		}
		ZipUtils.zip(project, Arrays.asList(files), out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * Server copies overwrite local files of the same path; this is how the tests detect which
	 * files an answer carried.
	 */
	private File unzip(InputStream zip) throws Exception {
		ZipUtils.unzip(zip, project);
		return project;
	}

	/**
	 * Reads the local session, so the result reflects the server only as of the last unpacked
	 * answer.
	 */
	private Granule granule(String name) throws Exception {
		return SessionUtils.getGranuleByName(project, name);
	}

	@Test
	public void anInitializedProjectListsItsGranules() throws Exception {
		assertEquals(Long.valueOf(uid), SessionUtils.getProjectUID(project));
		assertEquals(Arrays.asList(new File(project, "src/A.java")), SessionUtils.getResourcesByGranule(project, "g1"));
		assertEquals(Arrays.asList(new File(project, "doc/b.txt")), SessionUtils.getResourcesByGranule(project, "g2"));
		write("src/C.java", "C");
		// Adding src/C.java keeps src/A.java in g1, so the granule ends with two files.
		unzip(service.addResources(uid, "g1", zip("src/C.java")));
		assertEquals(2, granule("g1").getFiles().size());
	}

	@Test
	public void projectsAreListedAllAndByUser() throws Exception {
		// Both listings map the uid, as a string, to the project name.
		assertEquals("demo", service.getAllProjects().get(String.valueOf(uid)));
		assertEquals("demo", service.getAllProjectsByUser("alice").get(String.valueOf(uid)));
		assertFalse(service.getAllProjectsByUser("bob").containsKey(String.valueOf(uid)));
		service.lockGranule(uid, "g1", "bob");
		// After locking a granule, the project appears in the listing for a user who is not its
		// initializer.
		assertTrue(service.getAllProjectsByUser("bob").containsKey(String.valueOf(uid)));
	}

	@Test
	public void aLockIsRefusedWhileAnotherUserHoldsIt() throws Exception {
		// The local content differs from the server's "A1", so the test can see the lock answer
		// replace it.
		write("src/A.java", "local");
		unzip(service.lockGranule(uid, "g1", "alice"));
		assertEquals("alice", granule("g1").getLock());
		assertEquals("the locked granule's files come back", "A1", read(project, "src/A.java"));
		// A refused lock and an unknown granule both give null, not an exception.
		assertNull(service.lockGranule(uid, "g1", "bob"));
		assertNull(service.lockGranule(uid, "unknown", "bob"));
	}

	@Test
	public void aCommitByTheHolderStoresTheFilesAndRaisesTheVersion() throws Exception {
		assertNull("no lock, no commit", service.commitGranule(uid, "g1", "alice", zip("src/A.java")));
		unzip(service.lockGranule(uid, "g1", "alice"));
		write("src/A.java", "A2");
		// The zip also carries data.session; the commit raises g1's version from 1 to 2.
		unzip(service.commitGranule(uid, "g1", "alice", zip("src/A.java", "data.session")));
		assertEquals(Long.valueOf(2), granule("g1").getVersion());
		// g1 is locked by the first user, so another user's commit is refused with null.
		assertNull(service.commitGranule(uid, "g1", "bob", zip("src/A.java")));
		File copy = tmp.newFolder();
		ZipUtils.unzip(service.getFullProject(uid), copy);
		assertEquals("A2", read(copy, "src/A.java"));
	}

	@Test
	public void aRefreshSendsTheGranuleUnlessOnlyOutdatedIsAskedAndItIsCurrent() throws Exception {
		write("src/A.java", "local");
		File empty = tmp.newFolder();
		// With the flag false and a known version 1 equal to the server's, the answer is an empty
		// zip.
		ZipUtils.unzip(service.refreshGranule(uid, "g1", 1L, false), empty);
		assertEquals(0, empty.list().length);
		// With the flag true, the files come back even though version 1 is current, overwriting
		// "local".
		unzip(service.refreshGranule(uid, "g1", 1L, true));
		assertEquals("A1", read(project, "src/A.java"));
		write("src/A.java", "local");
		// Version 0 is behind the server's 1, so the files come back even with the flag false.
		unzip(service.refreshGranule(uid, "g1", 0L, false));
		assertEquals("A1", read(project, "src/A.java"));
	}

	@Test
	public void onlyTheHolderUnlocks() throws Exception {
		unzip(service.lockGranule(uid, "g1", "alice"));
		assertNull(service.unlockGranule(uid, "g1", "bob"));
		unzip(service.unlockGranule(uid, "g1", "alice"));
		assertNull(granule("g1").getLock());
		// Unlocking a granule that holds no lock also gives null.
		assertNull("a free granule", service.unlockGranule(uid, "g1", "alice"));
	}

	@Test
	public void theHolderRemovesAResourceFromItsGranule() throws Exception {
		// The file is named by folder and name, as in the session; removing it needs the lock on
		// its granule, so without the lock the answer is null.
		assertNull(service.removeResource(uid, "alice", "doc", "b.txt"));
		unzip(service.lockGranule(uid, "g2", "alice"));
		unzip(service.removeResource(uid, "alice", "doc", "b.txt"));
		assertTrue(SessionUtils.getResourcesByGranule(project, "g2").isEmpty());
		// A file that no granule holds is refused even by a lock holder.
		assertNull(service.removeResource(uid, "alice", "doc", "none.txt"));
	}

	@Test
	public void theSessionFileAndTheFullProjectComeAsZips() throws Exception {
		unzip(service.lockGranule(uid, "g2", "bob"));
		File session = tmp.newFolder();
		ZipUtils.unzip(service.getSessionFile(uid), session);
		// The session zip holds data.session alone, and it already shows the other user's lock.
		assertEquals(Arrays.asList("data.session"), Arrays.asList(session.list()));
		assertEquals("bob", SessionUtils.getGranuleByName(session, "g2").getLock());
		File copy = tmp.newFolder();
		ZipUtils.unzip(service.getFullProject(uid), copy);
		assertEquals("b", read(copy, "doc/b.txt"));
		List<Granule> granules = SessionUtils.getGranules(copy);
		assertEquals(2, granules.size());
	}

	@Test
	public void anAnswerLeavesNoTemporaryFileOpen() throws Exception {
		// Comparing counts before and after checks that closing the answer also releases its
		// temporary file.
		long open = openTemporaryFiles();
		service.getFullProject(uid).close();
		assertEquals(open, openTemporaryFiles());
	}

	/** The descriptors this process holds on ServiceImpl's temporary files (Linux) */
	private static long openTemporaryFiles() throws Exception {
		try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
			// String.valueOf turns a null link into "null", so unreadable descriptors drop out of
			// the count instead of failing.
			return descriptors.filter(fd -> String.valueOf(readLink(fd)).contains("PMTool-")).count();
		}
	}

	/**
	 * A descriptor can close between being listed and being read; any failure gives null.
	 */
	private static Path readLink(Path fd) {
		try {
			return Files.readSymbolicLink(fd);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void anErrorPageIsNoProject() throws Exception {
		// Answers every path with status 500 and an HTML page; both a read and a commit must then
		// give null rather than a project.
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", exchange -> {
			byte[] page = "<html><body>Internal error</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		failing.start();
		try {
			ServiceImpl.setServerUrl("http://127.0.0.1:" + failing.getAddress().getPort() + "/process-engine/services/process");
			assertNull(service.getFullProject(uid));
			assertNull(service.commitGranule(uid, "g1", "alice", zip("src/A.java")));
		} finally {
			// Stops the server even when an assertion fails.
			failing.stop(0);
		}
	}

	@Test(expected = RepositoryConnectionException.class)
	public void aServerThatIsNotRunningGivesARepositoryConnectionException() throws Exception {
		// Binding port 0 and closing it at once gives a port with no listener, so the connection
		// is refused and surfaces as RepositoryConnectionException.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		ServiceImpl.setServerUrl("http://127.0.0.1:" + port + "/process-engine/services/process");
		service.getSessionFile(uid);
	}
}

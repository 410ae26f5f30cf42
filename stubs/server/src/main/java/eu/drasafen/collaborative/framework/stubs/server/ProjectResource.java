/*
 * Stand-in for the repository server's project service, which can't be had: it keeps each project
 * as a folder of files with its data.session under the data folder, and the users of a project in
 * <uid>.users beside it.
 */
package eu.drasafen.collaborative.framework.stubs.server;

import eu.drasafen.collaborative.framework.common.core.model.Granule;
import eu.drasafen.collaborative.framework.common.core.model.Session;
import eu.drasafen.collaborative.framework.common.core.utils.SessionUtils;
import eu.drasafen.collaborative.framework.common.core.utils.ZipUtils;
import eu.drasafen.galaxy.process.ui.core.model.JaxbListWrapper;
import eu.drasafen.galaxy.process.ui.core.model.ProcessDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXB;

import org.apache.commons.io.FileUtils;

import com.sun.jersey.multipart.FormDataParam;

/**
 * The zips go out as whichever type the client accepts: ServiceImpl asks some of them as XML or text.
 */
@Path(ProjectResource.PATH)
public class ProjectResource {

	static final String PATH = "process-engine/services/process";

	private final File dataDir;

	public ProjectResource(File dataDir) {
		this.dataDir = dataDir;
		dataDir.mkdirs();
	}

	/** All projects, or those of one user: the one who initialized it and those who locked a granule */
	@GET
	@Produces(MediaType.APPLICATION_XML)
	public synchronized JaxbListWrapper<ProcessDTO> getProjects(@QueryParam("USER_ID") String userId) throws IOException {
		List<ProcessDTO> processes = new ArrayList<ProcessDTO>();
		for (File projectDir : dataDir.listFiles()) {
			if (SessionUtils.isSessionFileExistsIn(projectDir) && (userId == null || getUsers(projectDir).contains(userId))) {
				processes.add(new ProcessDTO(Long.valueOf(projectDir.getName()), readSession(projectDir).getProjectName()));
			}
		}
		return new JaxbListWrapper<ProcessDTO>(processes);
	}

	@POST
	@Path("init")
	@Produces(MediaType.TEXT_PLAIN)
	public synchronized String initializeProject(@QueryParam("USER_ID") String userId, @QueryParam("PROJECT_NAME") String projectName)
			throws IOException {
		long uid = 1;
		for (File file : dataDir.listFiles()) {
			if (file.getName().matches("[0-9]+")) {
				uid = Math.max(uid, Long.parseLong(file.getName()) + 1);
			}
		}
		File projectDir = new File(dataDir, String.valueOf(uid));
		projectDir.mkdirs();
		Session session = new Session();
		session.setProjectUID(uid);
		session.setProjectName(projectName);
		session.setGranules(new ArrayList<Granule>());
		writeSession(projectDir, session);
		addUser(projectDir, userId);
		return String.valueOf(uid);
	}

	/** Creates the granule if it is new, else adds the files to it */
	@POST
	@Path("{uid}/addResources")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public synchronized Response addResources(@PathParam("uid") String uid, @FormDataParam("GRANULE_NAME") String granuleName,
			@FormDataParam("file") InputStream files) throws Exception {
		File projectDir = getProjectDir(uid);
		List<File> resources = SessionUtils.getResourcesByGranule(projectDir, granuleName);
		resources.addAll(storeFiles(projectDir, files));
		return zip(projectDir, Collections.singletonList(SessionUtils.setResources(projectDir, granuleName, resources)));
	}

	/** Stores the files sent by the holder of the lock and raises the granule version */
	@POST
	@Path("{uid}/commit")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public synchronized Response commitGranule(@PathParam("uid") String uid, @FormDataParam("GRANULE_NAME") String granuleName,
			@FormDataParam("USER_ID") String userId, @FormDataParam("file") InputStream files) throws Exception {
		File projectDir = getProjectDir(uid);
		checkHolder(getGranule(projectDir, granuleName).getLock(), userId);
		storeFiles(projectDir, files);
		Session session = readSession(projectDir);
		for (Granule granule : session.getGranules()) {
			if (granule.getName().equals(granuleName)) {
				granule.setVersion(granule.getVersion() + 1);
			}
		}
		return zip(projectDir, Collections.singletonList(writeSession(projectDir, session)));
	}

	/** Refused while another user holds the lock */
	@POST
	@Path("{uid}/lock")
	public synchronized Response lockGranule(@PathParam("uid") String uid, @QueryParam("GRANULE_NAME") String granuleName,
			@QueryParam("USER_ID") String userId) throws Exception {
		File projectDir = getProjectDir(uid);
		String lock = getGranule(projectDir, granuleName).getLock();
		if (lock != null) {
			checkHolder(lock, userId);
		}
		SessionUtils.lock(projectDir, granuleName, userId);
		addUser(projectDir, userId);
		return zipGranule(projectDir, granuleName);
	}

	@POST
	@Path("{uid}/unlock")
	public synchronized Response unlockGranule(@PathParam("uid") String uid, @QueryParam("GRANULE_NAME") String granuleName,
			@QueryParam("USER_ID") String userId) throws Exception {
		File projectDir = getProjectDir(uid);
		checkHolder(getGranule(projectDir, granuleName).getLock(), userId);
		SessionUtils.unlock(projectDir, granuleName, userId);
		return zipGranule(projectDir, granuleName);
	}

	/** FORCE_REFRESH=false sends an empty zip when VERSION is the current one */
	@GET
	@Path("{uid}/refresh")
	public synchronized Response refreshGranule(@PathParam("uid") String uid, @QueryParam("GRANULE_NAME") String granuleName,
			@QueryParam("VERSION") String version, @QueryParam("FORCE_REFRESH") boolean forceRefresh) throws Exception {
		File projectDir = getProjectDir(uid);
		if (!forceRefresh && String.valueOf(getGranule(projectDir, granuleName).getVersion()).equals(version)) {
			return zip(projectDir, Collections.<File> emptyList());
		}
		return zipGranule(projectDir, granuleName);
	}

	/** Takes the file out of its granule, for the holder of the granule lock, and deletes it */
	@POST
	@Path("{uid}/remove")
	public synchronized Response removeResource(@PathParam("uid") String uid, @QueryParam("USER_ID") String userId,
			@QueryParam("FILE_PATH") String path, @QueryParam("FILE_NAME") String name) throws Exception {
		File projectDir = getProjectDir(uid);
		File file = new File(new File(projectDir, path), name);
		String granuleName = SessionUtils.getGranuleName(projectDir, file);
		if (granuleName == null) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		checkHolder(SessionUtils.getLock(projectDir, file), userId);
		List<File> resources = SessionUtils.getResourcesByGranule(projectDir, granuleName);
		resources.remove(file);
		File sessionFile = SessionUtils.setResources(projectDir, granuleName, resources);
		file.delete();
		return zip(projectDir, Collections.singletonList(sessionFile));
	}

	@POST
	@Path("{uid}/session")
	public synchronized Response getSessionFile(@PathParam("uid") String uid) throws IOException {
		File projectDir = getProjectDir(uid);
		return zip(projectDir, Collections.singletonList(SessionUtils.getSessionFileFrom(projectDir)));
	}

	@GET
	@Path("{uid}/zip")
	public synchronized Response getFullProject(@PathParam("uid") String uid) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipUtils.zip(getProjectDir(uid), out);
		return Response.ok(out.toByteArray()).build();
	}

	private File getProjectDir(String uid) {
		File projectDir = new File(dataDir, uid);
		if (!uid.matches("[0-9]+") || !SessionUtils.isSessionFileExistsIn(projectDir)) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		return projectDir;
	}

	private static Granule getGranule(File projectDir, String granuleName) throws Exception {
		Granule granule = SessionUtils.getGranuleByName(projectDir, granuleName);
		if (granule == null) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		return granule;
	}

	/** A refusal carries no body, so the client reads it as no answer */
	private static void checkHolder(String lock, String userId) {
		if (lock == null || !lock.equals(userId)) {
			throw new WebApplicationException(Status.CONFLICT);
		}
	}

	/** Unzips the files into the project, the session file left out, and returns them */
	private static List<File> storeFiles(File projectDir, InputStream files) throws IOException {
		File tmpDir = Files.createTempDirectory("repository-upload").toFile();
		try {
			ZipUtils.unzip(files, tmpDir);
			FileUtils.deleteQuietly(SessionUtils.getSessionFileFrom(tmpDir));
			List<File> stored = new ArrayList<File>();
			for (File file : FileUtils.listFiles(tmpDir, null, true)) {
				File target = new File(projectDir, tmpDir.toURI().relativize(file.toURI()).getPath());
				FileUtils.copyFile(file, target);
				stored.add(target);
			}
			return stored;
		} finally {
			FileUtils.deleteDirectory(tmpDir);
		}
	}

	private static Response zipGranule(File projectDir, String granuleName) throws Exception {
		List<File> files = SessionUtils.getResourcesByGranule(projectDir, granuleName);
		files.add(SessionUtils.getSessionFileFrom(projectDir));
		return zip(projectDir, files);
	}

	private static Response zip(File projectDir, Collection<File> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipUtils.zip(projectDir, files, out);
		return Response.ok(out.toByteArray()).build();
	}

	private static Session readSession(File projectDir) {
		return JAXB.unmarshal(SessionUtils.getSessionFileFrom(projectDir), Session.class);
	}

	private static File writeSession(File projectDir, Session session) {
		File sessionFile = new File(projectDir, SessionUtils.SESSION_FILE_NAME + "." + SessionUtils.SESSION_FILE_EXTENSION_NAME);
		JAXB.marshal(session, sessionFile);
		return sessionFile;
	}

	private File usersFile(File projectDir) {
		return new File(dataDir, projectDir.getName() + ".users");
	}

	private List<String> getUsers(File projectDir) throws IOException {
		return usersFile(projectDir).exists() ? FileUtils.readLines(usersFile(projectDir), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	private void addUser(File projectDir, String userId) throws IOException {
		if (userId != null && !getUsers(projectDir).contains(userId)) {
			FileUtils.writeLines(usersFile(projectDir), StandardCharsets.UTF_8.name(), Collections.singletonList(userId), true);
		}
	}
}

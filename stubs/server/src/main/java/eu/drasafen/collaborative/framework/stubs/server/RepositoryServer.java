/*
 * Stand-in for the repository server that the REST bundle talks to, which can't be had: a small
 * working replacement serving the calls ServiceImpl makes, on Jersey's JDK HTTP server container.
 */
package eu.drasafen.collaborative.framework.stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: RepositoryServer &lt;data folder&gt; &lt;port&gt;; listens on the loopback address.
 */
public final class RepositoryServer {

	private RepositoryServer() {
	}

	/**
	 * Starts the server on the loopback address; port 0 takes a free port.
	 */
	public static HttpServer start(File dataDir, int port) throws IOException {
		ResourceConfig config = new DefaultResourceConfig();
		config.getSingletons().add(new ProjectResource(dataDir));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, config));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Repository server stand-in listening on http://localhost:" + server.getAddress().getPort() + "/"
				+ ProjectResource.PATH + ", data in " + new File(args[0]).getAbsolutePath());
	}
}

// Stand-in for the X4 server itself: serves the plug-in's JAX-RS classes in Jetty and tells its BootstrapListeners.
package de.lanritro.x4.server;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.auth.api.AuthorizationFeature;
import de.lanritro.x4.auth.api.BearerTokenFilter;
import de.lanritro.x4.core.api.JaxrsPlugin;
import de.lanritro.x4.server.bootstrap.BootstrapListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class StandInServer {

	private static final String PLUGIN_PACKAGE = "de.lanritro.x4.server.designer.access";
	private static final Path SKELETON = Paths.get("stubs", "X4DB");

	private final Server server;
	private final List<BootstrapListener> listeners = new ArrayList<>();

	private StandInServer(Server server) {
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		StandInServer standInServer = start();
		Runtime.getRuntime().addShutdownHook(new Thread(standInServer::stop));
		standInServer.server.join();
	}

	/** Starts on the port of x4.http.port (0: a free one) over the X4DB of x4.xstore.repositoryPath. */
	public static StandInServer start() throws Exception {
		X4ConfigFactory.applyDefaults();
		layDownSkeleton(Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath")));

		ResourceConfig config = new ResourceConfig(new HashSet<>(findPluginClasses()));
		config.register(BearerTokenFilter.class).register(AuthorizationFeature.class).register(JacksonFeature.class);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
		Server server = new Server(Integer.parseInt(X4ConfigFactory.get().getValue("x4.http.port")));
		server.setHandler(context);
		server.start();

		StandInServer standInServer = new StandInServer(server);
		ServiceLoader.load(BootstrapListener.class).forEach(standInServer.listeners::add);
		standInServer.listeners.forEach(BootstrapListener::serverStarted);
		return standInServer;
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() {
		listeners.forEach(BootstrapListener::serverShutdown);
		listeners.clear();
		try {
			server.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void layDownSkeleton(Path root) throws IOException {
		if (Files.isDirectory(root.resolve("0"))) {
			return;
		}
		try (Stream<Path> skeleton = Files.walk(SKELETON)) {
			for (Path source : skeleton.collect(Collectors.toList())) {
				Path target = root.resolve(SKELETON.relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else if (!source.getFileName().toString().equals(".gitkeep")) {
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Every concrete class of the plug-in's package that carries @JaxrsPlugin. */
	private static List<Class<?>> findPluginClasses() throws IOException {
		String folder = PLUGIN_PACKAGE.replace('.', '/');
		List<String> names = new ArrayList<>();
		for (URL url : Collections.list(StandInServer.class.getClassLoader().getResources(folder))) {
			if ("jar".equals(url.getProtocol())) {
				((JarURLConnection) url.openConnection()).getJarFile().stream().map(e -> e.getName())
						.filter(e -> e.startsWith(folder) && e.endsWith(".class")).forEach(names::add);
			} else {
				Path base = toPath(url);
				try (Stream<Path> files = Files.walk(base)) {
					files.map(e -> folder + "/" + base.relativize(e).toString().replace('\\', '/'))
							.filter(e -> e.endsWith(".class")).forEach(names::add);
				}
			}
		}
		List<Class<?>> classes = new ArrayList<>();
		for (String name : names) {
			try {
				Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false,
						StandInServer.class.getClassLoader());
				if (type.isAnnotationPresent(JaxrsPlugin.class) && !Modifier.isAbstract(type.getModifiers())) {
					classes.add(type);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return classes;
	}

	private static Path toPath(URL url) {
		try {
			return Paths.get(url.toURI());
		} catch (URISyntaxException e) {
			throw new UncheckedIOException(new IOException(e));
		}
	}
}

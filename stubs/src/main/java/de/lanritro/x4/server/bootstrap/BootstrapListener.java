// Stand-in for the X4 server's BootstrapListener: told of the server's start, licence and shutdown.
package de.lanritro.x4.server.bootstrap;

public interface BootstrapListener {

	void serverStarted();

	void licenseLoaded();

	void serverShutdown();
}

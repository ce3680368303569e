// Stand-in for the X4 server's BootstrapListenerAdapter: a BootstrapListener that ignores every event.
package de.lanritro.x4.server.bootstrap;

public class BootstrapListenerAdapter implements BootstrapListener {

	@Override
	public void serverStarted() {
	}

	@Override
	public void licenseLoaded() {
	}

	@Override
	public void serverShutdown() {
	}
}

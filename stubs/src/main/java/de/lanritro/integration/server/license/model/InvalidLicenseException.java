// Stand-in for the X4 server's InvalidLicenseException: no valid licence is loaded.
package de.lanritro.integration.server.license.model;

public class InvalidLicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLicenseException(String message) {
		super(message);
	}
}

// Stand-in for the X4 server's iXserv: starts workflows, which needs a licence that the stand-in never has.
package de.lanritro.integration.server;

import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;

import java.rmi.RemoteException;
import java.util.Hashtable;

public class iXserv {

	public static final iXserv INSTANCE = new iXserv();

	private iXserv() {
	}

	/** Checks the licence first; no licence is ever loaded, so this always throws InvalidLicenseException. */
	public String startWorkflow(String repository, String repositoryPathString, Hashtable<String, String> parameters,
			X4Document input, String parentStackPath) throws RemoteException, InvalidLicenseException {
		throw new InvalidLicenseException("No licence is loaded: cannot start " + repositoryPathString + ".");
	}
}

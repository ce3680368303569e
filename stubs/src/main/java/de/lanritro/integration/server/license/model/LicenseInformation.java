// Stand-in for the X4 server's licence information: whether a licence is loaded, and a message saying why not.
package de.lanritro.integration.server.license.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseInformation {

	private boolean licenseLoaded;
	private String message;

	public LicenseInformation() {
	}

	public LicenseInformation(boolean licenseLoaded, String message) {
		this.licenseLoaded = licenseLoaded;
		this.message = message;
	}
}

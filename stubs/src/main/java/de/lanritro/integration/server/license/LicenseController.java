// Stand-in for the X4 server's LicenseController: no licence is ever loaded, and every upload is refused.
package de.lanritro.integration.server.license;

import de.lanritro.integration.server.license.model.LicenseInformation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public enum LicenseController {
	INSTANCE;

	public LicenseInformation getLicenseInformation() {
		return new LicenseInformation(false, "No licence is loaded.");
	}

	/** Reads the upload fully and refuses it: this stand-in can validate no licence. */
	public LicenseInformation updateLicense(InputStream licenseInputStream) {
		try {
			int size = licenseInputStream.readAllBytes().length;
			return new LicenseInformation(false, "The uploaded licence (" + size + " bytes) was refused: this server cannot validate licences. No licence is loaded.");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

// Stand-in for the X4 server's ScheduleConfigurationException: an invalid schedule configuration.
package de.lanritro.x4.server.exceptions;

public class ScheduleConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScheduleConfigurationException(String message) {
		super(message);
	}
}

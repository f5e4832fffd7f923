package com.velbetor.rabbit;

import org.slf4j.Logger;
import org.springframework.util.ErrorHandler;

public class SyslogErrorHandler implements ErrorHandler {

	protected final Logger logger;

	public SyslogErrorHandler(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Simply log all Throwables with the configured SLF logger and Syslog marker.
	 */
	@Override
	public void handleError(Throwable t) {
		// Every Throwable is logged with the SYSLOG marker and none is rethrown.
		logger.error(LogMarkers.SYSLOG, "Error consuming message", t);
	}

}

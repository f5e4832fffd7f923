package com.velbetor.rabbit;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Shared SLF4J markers that log configuration can filter on by name.
 */
public interface LogMarkers {

	/** Marker to denote an error that should be reported to Syslog. */
	Marker SYSLOG = MarkerFactory.getMarker("SYSLOG");

}

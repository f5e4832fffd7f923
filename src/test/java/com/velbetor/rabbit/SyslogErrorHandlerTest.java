/*
 * Checks that SyslogErrorHandler logs a listener failure at ERROR level with the SYSLOG marker and
 * a fixed message, and attaches the exception itself.
 */
package com.velbetor.rabbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.read.ListAppender;

class SyslogErrorHandlerTest {

	@Test
	void logsErrorWithSyslogMarker() {
		// The cast relies on Logback being the SLF4J binding on the test classpath.
		Logger logger = (Logger) LoggerFactory.getLogger(SyslogErrorHandlerTest.class);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);
		// Non-additive, so events reach only the in-memory list appender and not parent loggers'
		// appenders.
		logger.setAdditive(false);
		RuntimeException error = new RuntimeException("listener failed");

		new SyslogErrorHandler(logger).handleError(error);

		ILoggingEvent event = appender.list.get(0);
		assertEquals(Level.ERROR, event.getLevel());
		assertEquals(List.of(LogMarkers.SYSLOG), event.getMarkerList());
		assertEquals("Error consuming message", event.getMessage());
		assertSame(error, ((ThrowableProxy) event.getThrowableProxy()).getThrowable());
	}
}

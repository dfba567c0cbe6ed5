package com.renvozo.integrations.pingfederate;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.LogManager;

/**
 * Hands the java.util.logging records of the plug-in to Log4j 2, which the host logs with, under
 * the record's logger name, with its level mapped and its throwable.
 */
public class Log4j2CustomHandler extends Handler {

	private static final Formatter MESSAGE_FORMATTER = new SimpleFormatter();

	@Override
	public void publish(final LogRecord record) {
		LogManager.getLogger(record.getLoggerName())
				.log(toLog4jLevel(record.getLevel()), MESSAGE_FORMATTER.formatMessage(record), record.getThrown());
	}

	private static org.apache.logging.log4j.Level toLog4jLevel(final Level level) {
		final int value = level.intValue();
		if (value >= Level.SEVERE.intValue()) {
			return org.apache.logging.log4j.Level.ERROR;
		}
		if (value >= Level.WARNING.intValue()) {
			return org.apache.logging.log4j.Level.WARN;
		}
		if (value >= Level.CONFIG.intValue()) {
			return org.apache.logging.log4j.Level.INFO;
		}
		if (value >= Level.FINE.intValue()) {
			return org.apache.logging.log4j.Level.DEBUG;
		}
		return org.apache.logging.log4j.Level.TRACE;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}

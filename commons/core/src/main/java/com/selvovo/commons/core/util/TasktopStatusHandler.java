package com.selvovo.commons.core.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.commons.core.StatusHandler;

/**
 * Logs statuses into the Eclipse error log. Safe to call from any thread.
 */
public final class TasktopStatusHandler {

	/**
	 * Keys of the statuses that {@link #logOnce(IStatus)} has already logged in this session.
	 */
	private static final Set<String> loggedKeys = ConcurrentHashMap.newKeySet();

	private TasktopStatusHandler() {
	}

	/**
	 * Logs the status.
	 * 
	 * @param status
	 *            the status to log
	 */
	public static void log(IStatus status) {
		StatusHandler.log(status);
	}

	/**
	 * Logs the status unless a status with the same plug-in, severity, code and message was
	 * already logged through this method in this session.
	 * 
	 * @param status
	 *            the status to log
	 */
	public static void logOnce(IStatus status) {
		String key = status.getPlugin() + '|' + status.getSeverity() + '|' + status.getCode() + '|'
				+ status.getMessage();
		if (loggedKeys.add(key)) {
			log(status);
		}
	}
}

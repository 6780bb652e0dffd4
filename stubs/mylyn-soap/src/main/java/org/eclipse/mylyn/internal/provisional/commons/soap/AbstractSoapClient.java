/*
 * Stand-in for Mylyn's AbstractSoapClient (bundle org.eclipse.mylyn.commons.soap, not served): only the
 * members the Polarion connector calls. A real Mylyn bundle of the same name can replace it.
 */
package org.eclipse.mylyn.internal.provisional.commons.soap;

import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.commons.net.AbstractWebLocation;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.commons.net.UnsupportedRequestException;
import org.eclipse.mylyn.commons.net.WebRequest;
import org.eclipse.mylyn.commons.net.WebUtil;

/**
 * Base of a SOAP client: runs each request as a cancellable web request and, when a request fails for
 * want of authentication, logs in again or asks the location for new credentials and retries.
 */
public abstract class AbstractSoapClient {

	/**
	 * Runs the request; on an authentication failure it tries {@link #doLogin(IProgressMonitor)}, then asks
	 * the location for credentials, and retries. When credentials cannot be requested the failure is
	 * rethrown.
	 */
	protected <T> T call(IProgressMonitor monitor, Callable<T> runnable) throws Exception {
		monitor = Policy.monitorFor(monitor);
		while (true) {
			try {
				return callOnce(monitor, runnable);
			} catch (Exception e) {
				if (!isAuthenticationException(e)) {
					throw e;
				}
				if (!doLogin(monitor)) {
					try {
						getLocation().requestCredentials(AuthenticationType.REPOSITORY, null, monitor);
					} catch (UnsupportedRequestException ignored) {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Runs the request once, through {@link WebUtil#execute(IProgressMonitor, WebRequest)} so that the
	 * monitor can cancel it.
	 */
	protected <T> T callOnce(IProgressMonitor monitor, final Callable<T> runnable) throws Exception {
		try {
			return WebUtil.execute(Policy.monitorFor(monitor), new WebRequest<T>() {
				@Override
				public void abort() {
					// the request runs in memory or on a blocking stream; the caller stops waiting
				}

				@Override
				public T call() throws Exception {
					return runnable.call();
				}
			});
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}

	protected abstract AbstractWebLocation getLocation();

	protected abstract boolean isAuthenticationException(Exception exception);

	protected abstract boolean doLogin(IProgressMonitor monitor);

}

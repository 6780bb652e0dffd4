package com.selvovo.commons.tasks.core.auth;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The licence check as the task connectors call it. It answers from the same licence as
 * {@link com.selvovo.commons.core.util.AuthenticationUtil}: a trial passes without a feature, a
 * purchase needs the feature enabled.
 */
public class AuthenticationUtil {

	private AuthenticationUtil() {
	}

	/**
	 * Returns whether a valid licence is installed.
	 * 
	 * @param monitor
	 *            progress monitor, may be null
	 * @return true if a valid licence is installed
	 */
	public static boolean isAuthorized(IProgressMonitor monitor) {
		return com.selvovo.commons.core.util.AuthenticationUtil.isAuthorized();
	}

	/**
	 * Returns whether the licence does not allow the feature: it is not valid, or it is a purchase
	 * that does not enable the feature.
	 * 
	 * @param featureId
	 *            the id of the feature, e.g. a connector
	 * @param monitor
	 *            progress monitor, may be null
	 * @return true if the feature may not be used
	 */
	public static boolean isNotAuthorized(String featureId, IProgressMonitor monitor) {
		return !(isAuthorized(monitor) && (!isPurchase() || hasFeatureEnablement(featureId)));
	}

	/**
	 * Returns whether the installed licence is a purchase rather than a trial.
	 * 
	 * @return true for a purchased licence
	 */
	public static boolean isPurchase() {
		return com.selvovo.commons.core.util.AuthenticationUtil.isPurchase();
	}

	/**
	 * Returns whether the installed licence enables the feature.
	 * 
	 * @param featureId
	 *            the id of the feature
	 * @return true if the feature is enabled
	 */
	public static boolean hasFeatureEnablement(String featureId) {
		return com.selvovo.commons.core.util.AuthenticationUtil.hasFeatureEnablement(featureId);
	}

	/**
	 * Returns a sentence that says why the licence is not valid.
	 * 
	 * @return the text of the licence state
	 */
	public static String getValidationStateMessage() {
		return com.selvovo.commons.core.util.AuthenticationUtil.getValidationStateMessage();
	}

}

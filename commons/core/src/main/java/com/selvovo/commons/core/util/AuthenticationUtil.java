package com.selvovo.commons.core.util;

/**
 * The licence check of the connectors. A licence is a trial or a purchase, and a purchase enables
 * single features. This build has no licence store: no licence can be installed, so there is never
 * a valid licence and every check refuses.
 */
public class AuthenticationUtil {

	private AuthenticationUtil() {
	}

	/**
	 * Returns whether a valid licence is installed.
	 * 
	 * @return false, as no licence can be installed
	 */
	public static boolean isAuthorized() {
		return false;
	}

	/**
	 * Returns whether the installed licence is a purchase rather than a trial.
	 * 
	 * @return false, as no licence is installed
	 */
	public static boolean isPurchase() {
		return false;
	}

	/**
	 * Returns whether the installed licence enables the feature.
	 * 
	 * @param featureId
	 *            the id of the feature, e.g. a connector
	 * @return false, as no licence is installed
	 */
	public static boolean hasFeatureEnablement(String featureId) {
		return false;
	}

	/**
	 * Returns a sentence that says why the licence is not valid.
	 * 
	 * @return the text of the licence state
	 */
	public static String getValidationStateMessage() {
		return Messages.AuthenticationUtil_No_licence_installed;
	}

}

package com.selvovo.internal.polarion.core;

import com.polarion.alm.ws.client.types.security.ProductLicense;
import com.selvovo.commons.core.util.AuthenticationUtil;
import com.selvovo.internal.polarion.core.client.PolarionClient;
import com.selvovo.internal.polarion.core.client.PolarionClientManager;
import com.selvovo.internal.polarion.core.exceptions.PolarionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public class PolarionAuthenticationUtil {

	protected static final String AUTH_MESSAGE = "Polarion connector disabled. To enable Tasktop for Polarion, please contact support@vendor.example.";

	/**
	 * The server's product licence is only fetched when the local Tasktop licence check fails, so
	 * a passing local check avoids the remote call.
	 */
	public static boolean isAuthenticated(IProgressMonitor monitor, TaskRepository taskRepository) {
		boolean validTasktopLicense = checkTasktopLicense(monitor);

		if (validTasktopLicense) {
			return true;
		}

		return checkPolarionLicense(monitor, taskRepository);
	}

	/**
	 * Any PolarionException is logged and counted as not authenticated.
	 */
	private static boolean checkPolarionLicense(IProgressMonitor monitor, TaskRepository taskRepository) {
		PolarionClientManager clientManager = PolarionCorePlugin.getRepositoryConnector().getClientManager();
		PolarionClient client = clientManager.getClient(taskRepository);
		try {
			ProductLicense license = client.getSoapClient().getProductLicense(monitor);
			return isFreeLicense(license);
		} catch (PolarionException e) {
			PolarionCorePlugin.getDefault().getLog().log(e.getStatus());
		}
		return false;
	}

	/**
	 * A null licence is never free. Free means either a single small Track and Wiki licence or an
	 * evaluation licence.
	 */
	public static boolean isFreeLicense(ProductLicense license) {
		if (license == null) {
			return false;
		}
		return isFreeTrackAndWikiLicense(license) || isEvaluationLicense(license);
	}

	/**
	 * All four conditions must hold. A null or empty MAC or IP counts as absent, and the profile
	 * must equal "Evaluation" exactly.
	 */
	private static boolean isEvaluationLicense(ProductLicense license) {
		boolean hasMacAdress = license.getMacAddress() != null && !license.getMacAddress().equals("");
		boolean hasIpAdress = license.getIpAddress() != null && !license.getIpAddress().equals("");
		boolean hasEvaluationProfile = license.getLicenseProfile() != null
				&& license.getLicenseProfile().equals("Evaluation");
		boolean hasExpirationDate = license.getExpirationDate() != null;

		if (!hasMacAdress && !hasIpAdress && hasEvaluationProfile && hasExpirationDate) {
			return true;
		}
		return false;
	}

	private static boolean isFreeTrackAndWikiLicense(ProductLicense license) {
		boolean hasTWLicense = false, hasLimitedSlots = false;
		boolean hasConcurrentLicenses = license.getConcurrentLicenseData().length != 0;

		// With zero or several named licences both flags stay false, so the licence is not free.
		// One TrackAndWiki entry with 3 slots qualifies, but 4 slots does not.
		if (license.getNamedLicenseData().length == 1) {
			hasTWLicense = license.getNamedLicenseData()[0].getLicense().equals("TrackAndWiki");
			hasLimitedSlots = license.getNamedLicenseData()[0].getSlots() <= 3;
		}

		if (!hasConcurrentLicenses && hasTWLicense && hasLimitedSlots) {
			return true;
		}
		return false;
	}

	/**
	 * Requires authorization. A trial (not a purchase) passes without feature enablement, while a
	 * purchase also needs FEATURE_ID enabled.
	 */
	private static boolean checkTasktopLicense(IProgressMonitor monitor) {
		boolean hasValidLicense = AuthenticationUtil.isAuthorized();
		boolean hasFeatureEnablement = AuthenticationUtil.hasFeatureEnablement(PolarionCoreConstants.FEATURE_ID);		
		boolean isTrial = !AuthenticationUtil.isPurchase();		
		
		if (hasValidLicense) {
			if (isTrial) {
				return true;
			} 
			return hasFeatureEnablement;
		}
		return false;
	}

	public static IStatus createValidationErrorStatus() {
		return new Status(IStatus.WARNING, "com.selvovo.polarion.core", getAuthenticationMessage());
	}

	public static String getAuthenticationMessage() {
		return AUTH_MESSAGE;
	}

	/**
	 * Utility which can never be instantiated
	 */
	private PolarionAuthenticationUtil() {
		// prevents instantiation
	}
}

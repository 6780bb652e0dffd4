package com.selvovo.commons.tasks.core.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

public class AuthenticationUtilTest {

	@Test
	public void licenceCheckRefuses() {
		assertTrue(AuthenticationUtil.isNotAuthorized("com.selvovo.ibm.rtc", new NullProgressMonitor()));
		assertFalse(AuthenticationUtil.isAuthorized(new NullProgressMonitor()));
		assertFalse(com.selvovo.commons.core.util.AuthenticationUtil.isAuthorized());
		String message = AuthenticationUtil.getValidationStateMessage();
		assertTrue(message.contains("licence"), message);
	}
}

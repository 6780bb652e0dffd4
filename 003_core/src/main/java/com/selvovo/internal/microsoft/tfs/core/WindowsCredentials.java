package com.selvovo.internal.microsoft.tfs.core;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * A Windows account: user name and optional domain. Equal by value; held inside the cached
 * repository configuration, so it is serializable.
 */
public class WindowsCredentials implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String userName;
	private final String domain;

	/**
	 * @param userName
	 *            the user name without domain
	 * @param domain
	 *            the domain, or null when there is none
	 */
	public WindowsCredentials(String userName, String domain) {
		this.userName = userName;
		this.domain = domain;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * @return DOMAIN\\user, or the user name alone when there is no domain
	 */
	public String getFullyQualifiedName() {
		return domain == null ? userName : domain + "\\" + userName; //$NON-NLS-1$
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(userName) * 31 + ObjectUtils.hashCode(domain);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof WindowsCredentials)) {
			return false;
		}
		WindowsCredentials other = (WindowsCredentials) obj;
		return ObjectUtils.equals(userName, other.userName) && ObjectUtils.equals(domain, other.domain);
	}
}

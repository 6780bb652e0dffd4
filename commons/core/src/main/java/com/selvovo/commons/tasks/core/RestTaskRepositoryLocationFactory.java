package com.selvovo.commons.tasks.core;

import org.eclipse.mylyn.tasks.core.TaskRepositoryLocationFactory;

/**
 * Makes the locations of remote service clients where no user interface is available: a location
 * answers the repository's stored credentials and proxy settings and cannot ask for missing
 * credentials, so a missing password fails the login. A user interface replaces it with a factory
 * whose locations can ask the user.
 */
public class RestTaskRepositoryLocationFactory extends TaskRepositoryLocationFactory {

}

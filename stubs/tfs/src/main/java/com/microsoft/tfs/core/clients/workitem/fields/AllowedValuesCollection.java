/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.fields;

import java.util.Iterator;
import java.util.List;

/** The values a field allows. */
public class AllowedValuesCollection implements Iterable<String> {

	private final List<String> values;

	public AllowedValuesCollection(List<String> values) {
		this.values = values;
	}

	public int size() {
		return values.size();
	}

	@Override
	public Iterator<String> iterator() {
		return values.iterator();
	}
}

/* Stand-in for the TFS SDK for Java: answers from the in-memory server of com.selvovo.stubs.tfs. Not the real SDK. */
package com.microsoft.tfs.core.clients.workitem.link;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The links of a work item, with those added and removed since it was loaded. */
public class LinkCollection implements Iterable<Link> {

	private final List<Link> links;

	private final List<Link> added = new ArrayList<>(), removed = new ArrayList<>();

	public LinkCollection(List<Link> links) {
		this.links = links;
	}

	public int size() {
		return links.size();
	}

	public void add(Link link) {
		links.add(link);
		added.add(link);
	}

	public void remove(Link link) {
		if (links.remove(link) && !added.remove(link)) {
			removed.add(link);
		}
	}

	/** Links added and not yet saved (stand-in internals). */
	public List<Link> added() {
		return added;
	}

	/** Links removed and not yet saved (stand-in internals). */
	public List<Link> removed() {
		return removed;
	}

	@Override
	public Iterator<Link> iterator() {
		return links.iterator();
	}
}

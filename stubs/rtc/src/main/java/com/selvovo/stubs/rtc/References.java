/*
 * Stand-in for the IBM RTC plain-Java client SDK: item and URI references (IReferenceFactory.INSTANCE).
 */
package com.selvovo.stubs.rtc;

import java.net.URI;
import java.util.Objects;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;

public final class References implements IReferenceFactory {

	public IReference createReferenceToItem(IItemHandle item) {
		return new ItemRef(item, null);
	}

	public IReference createReferenceToItem(IItemHandle item, String comment) {
		return new ItemRef(item, comment);
	}

	public IURIReference createReferenceFromURI(URI uri, String comment, String extraInfo) {
		return new UriRef(uri, comment, extraInfo);
	}

	/** A reference to an item; equal to every reference to the same item. */
	public static final class ItemRef implements IReference {

		final IItemHandle item;

		private final String comment;

		ItemRef(IItemHandle item, String comment) {
			this.item = item;
			this.comment = comment;
		}

		public boolean isItemReference() {
			return true;
		}

		public Object resolve() {
			return item;
		}

		public URI createURI() {
			Handle handle = (Handle) item;
			return Location.itemLocation(new Model.Item(handle.getServer(), handle.getItemId(), handle.getTypeName()),
					handle.getServer().getUrl()).toAbsoluteUri();
		}

		public String getComment() {
			return comment;
		}

		public String getExtraInfo() {
			return null;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ItemRef && ((ItemRef) o).item.equals(item);
		}

		@Override
		public int hashCode() {
			return item.hashCode();
		}
	}

	/** A link to a URI; equal by URI and extra info. */
	public static final class UriRef implements IURIReference {

		private final URI uri;

		private final String comment;

		private final String extraInfo;

		UriRef(URI uri, String comment, String extraInfo) {
			this.uri = uri;
			this.comment = comment;
			this.extraInfo = extraInfo;
		}

		public boolean isItemReference() {
			return false;
		}

		public Object resolve() {
			return uri;
		}

		public URI createURI() {
			return uri;
		}

		public String getComment() {
			return comment;
		}

		public String getExtraInfo() {
			return extraInfo;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof UriRef && ((UriRef) o).uri.equals(uri) && Objects.equals(((UriRef) o).extraInfo, extraInfo);
		}

		@Override
		public int hashCode() {
			return uri.hashCode();
		}
	}
}

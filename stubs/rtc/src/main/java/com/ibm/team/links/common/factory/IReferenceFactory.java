/*
 * Stand-in for the IBM RTC plain-Java client SDK: only the members the RTC connector calls, answered by
 * the in-memory RTC server of this bundle (com.selvovo.stubs.rtc).
 */
package com.ibm.team.links.common.factory;

import java.net.URI;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.common.IItemHandle;
import com.selvovo.stubs.rtc.References;

public interface IReferenceFactory {

	IReferenceFactory INSTANCE = new References();

	IReference createReferenceToItem(IItemHandle item);

	IReference createReferenceToItem(IItemHandle item, String comment);

	IURIReference createReferenceFromURI(URI uri, String comment, String extraInfo);
}

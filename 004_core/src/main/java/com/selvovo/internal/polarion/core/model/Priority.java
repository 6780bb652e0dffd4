/*
 * Holds one float threshold, fixed at construction and read back through getMinValue.
 */
package com.selvovo.internal.polarion.core.model;

import java.io.Serializable;

public class Priority implements Serializable {

	private static final long serialVersionUID = 1418532997810321003L;
	
	float minValue;

	public Priority(float minValue) {
		this.minValue = minValue;
	}

	public float getMinValue() {
		return minValue;
	}
}

package com.ellenor.security.model;

/**
 * JSON answer of the activation URL.
 */
public class ActivationResponse {

	private boolean activation;

	public boolean getActivation() {
		return activation;
	}
}

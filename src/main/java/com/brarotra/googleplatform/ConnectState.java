/*
 * Three constants with no fields or methods; their lowercase names are their exact name() strings.
 */
package com.brarotra.googleplatform;

/**
 * Connection state of the Google API client, as GoogleConnector reports it.
 */
public enum ConnectState {
	disconnected,
	connecting,
	connected
}

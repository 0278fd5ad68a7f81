package com.android.etcomm.sdk;

/** Bluetooth is switched off. */
public class UnableToStartServiceDiscoveryException extends Exception {
}

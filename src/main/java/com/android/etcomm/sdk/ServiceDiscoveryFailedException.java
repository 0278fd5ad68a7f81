package com.android.etcomm.sdk;

/** The RFCOMM connection was refused. */
public class ServiceDiscoveryFailedException extends Exception {
}

package com.android.etcomm.sdk;

/** Reading from the open link failed. */
public class DeviceDisconnectedException extends Exception {
}

package com.android.etcomm.sdk;

/** The device has no Bluetooth adapter. */
public class BluetoothAdapterNotFoundException extends Exception {
}

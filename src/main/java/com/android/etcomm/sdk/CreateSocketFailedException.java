package com.android.etcomm.sdk;

/** No RFCOMM socket could be created for the address. */
public class CreateSocketFailedException extends Exception {
}

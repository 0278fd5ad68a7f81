package com.android.etcomm.sdk;

/** The connected socket gave no input stream. */
public class CreateStreamFailedException extends Exception {
}

package com.lib.tplsdk.models;

/**
 * How a guest account is linked: REGISTER gives the guest new credentials, LOGIN joins it to an
 * existing account. Sent to the server as "mode".
 */
public enum LinkAccountMode {
    REGISTER,
    LOGIN
}

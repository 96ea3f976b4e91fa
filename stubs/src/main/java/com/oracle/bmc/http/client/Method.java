/*
 * Stand-in for the OCI SDK HTTP client's request methods: the one the server uses.
 */
package com.oracle.bmc.http.client;

/**
 * An HTTP request method.
 */
public enum Method {
    /** GET */
    GET
}

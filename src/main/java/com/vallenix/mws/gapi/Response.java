package com.vallenix.mws.gapi;

/**
 * A response of a GAPI request, as carried by MWSGapiException.
 */
public class Response {
}

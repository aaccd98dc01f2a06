package com.facebook;

/** Part of the Facebook SDK stand-in. */
public enum HttpMethod {
    GET,
    POST
}

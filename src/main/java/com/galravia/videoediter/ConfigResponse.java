package com.galravia.videoediter;

/**
 * The remote config file; a non-empty name replaces the built-in speech key.
 */
public class ConfigResponse {
    public String name;
}

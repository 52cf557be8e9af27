package com.valneria.gdfootylab;

import config.ConfigCipher;

/**
 * Static, so a host switch made by one splash launch carries over to the next launch in the same
 * process.
 */
public class ApiHosts {
    // The config host in use; WelcomeActivity switches it to the other one when it gives no usable answer.
    public static String currentHost = ConfigCipher.PRIMARY_HOST;
    public static String apiPath = "/";
}

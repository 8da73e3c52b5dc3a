package com.privotec.publishingsdk.runtimeconfig;

/**
 * Named by RuntimeConfigImpl.createRuntimeConfigServer(), which nothing calls.
 */
public class RuntimeConfigServer {
}

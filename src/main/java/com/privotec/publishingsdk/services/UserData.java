/*
 * Gives the user id and checks whether a bundle is local.
 */
package com.privotec.publishingsdk.services;

public interface UserData {
    boolean isLocalApp(String bundle);

    String getUserId();
}

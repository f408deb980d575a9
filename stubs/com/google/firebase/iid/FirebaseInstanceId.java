/*
 * Stand-in for the push service's instance ID. It issues one random token per process in place
 * of the one the push service's servers would issue.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId instance = new FirebaseInstanceId();

  private final String token = UUID.randomUUID().toString();

  public static FirebaseInstanceId getInstance() {
    return instance;
  }

  public String getToken() {
    return token;
  }
}

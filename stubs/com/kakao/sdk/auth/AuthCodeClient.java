// Stands in for Kakao SDK v2's AuthCodeClient (not served). mpay only checks that the class is there (the Kakao SDK is
// in the app) before it offers Kakao's login; UserApiClient stands in for the login itself.
package com.kakao.sdk.auth;

public class AuthCodeClient {
}

// Stands in for Kakao SDK v2's Prompt (not served).
package com.kakao.sdk.auth.model;

public enum Prompt {
    LOGIN
}

/*
 * Carries the token string from a verify reply in a final public field.
 */
package com.netease.mpay.oversea.verify.request;

import com.netease.mpay.oversea.data.ApiResult;

public class TokenResult extends ApiResult {
	public final String token;

	public TokenResult(int code, String msg, String token, String securityEmail) {
		this.token = token;
	}
}

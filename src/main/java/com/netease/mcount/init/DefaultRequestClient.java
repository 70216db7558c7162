/*
 * Carries out requests through the core FetchUrl network library. It maps the GET/POST code to a
 * UrlMethod, builds a UrlRequest with headers, timeouts and body, optionally attaches an HTTP DNS
 * resolution, fetches, and copies status, content and headers into a Response2. Each exception
 * raised along the way is converted into a RequestException. DNS setup and switching are delegated
 * to HttpDnsHelper with the shared appContext.
 */
package com.netease.mcount.init;

import static com.netease.mcount.init.NetworkRequests.CLIENT_PROTOCOL_ERROR;
import static com.netease.mcount.init.NetworkRequests.ILLEGAL_PARAM;
import static com.netease.mcount.init.NetworkRequests.METHOD_NOT_ALLOWED;
import static com.netease.mcount.init.NetworkRequests.NO_PEER_CERT_ERROR;
import static com.netease.mcount.init.NetworkRequests.SERVER_ERROR;
import static com.netease.mcount.init.NetworkRequests.SERVER_READ_ERROR;
import static com.netease.mcount.init.NetworkRequests.UNKNOWN_ERROR;
import static com.netease.mcount.init.NetworkRequests.UNSUPPORTED_PARAM_ENCODE;

import com.netease.mcount.init.NetworkRequests.Method;
import com.netease.mcount.init.NetworkRequests.RequestException;
import com.netease.mcount.init.NetworkRequests.Response2;
import com.netease.mcount.init.RequestConfig.Listener2;
import com.netease.ntunisdk.core.network.FetchUrl;
import com.netease.ntunisdk.core.network.ResolveDnsResult;
import com.netease.ntunisdk.core.network.UrlException;
import com.netease.ntunisdk.core.network.UrlMethod;
import com.netease.ntunisdk.core.network.UrlRequest;
import com.netease.ntunisdk.core.network.UrlResponse;

import java.util.HashMap;

public class DefaultRequestClient extends AbstractRequestClient {

	/**
	 * Any exception other than a UrlException becomes UNKNOWN_ERROR with the exception's message.
	 * A UrlException keeps its mapped code with getMsg as the detail; for example, code 7 matches
	 * no case and stays UNKNOWN_ERROR.
	 */
	private static RequestException toRequestException(Exception exception) {
		if (!(exception instanceof UrlException)) {
			return new RequestException(UNKNOWN_ERROR, exception.getMessage());
		}

		UrlException fetchUrlException = (UrlException)exception;
		int errorCode = UNKNOWN_ERROR;
		// UrlException codes 1-6 and 9 map onto the same codes; any other becomes UNKNOWN_ERROR
		switch (fetchUrlException.getCode()) {
		case 1 :
			errorCode = UNSUPPORTED_PARAM_ENCODE;
			break;

		case 2 :
			errorCode = SERVER_ERROR;
			break;

		case 3 :
			errorCode = SERVER_READ_ERROR;
			break;

		case 4 :
			errorCode = CLIENT_PROTOCOL_ERROR;
			break;

		case 5 :
			errorCode = METHOD_NOT_ALLOWED;
			break;

		case 6 :
			errorCode = NO_PEER_CERT_ERROR;
			break;

		case 9 :
			errorCode = ILLEGAL_PARAM;
			break;
		}

		return new RequestException(errorCode, fetchUrlException.getMsg());
	}

	/**
	 * Copies the three fields by reference into a fresh Response2.
	 */
	private static Response2 toResponse(UrlResponse fetchUrlResponse) {
		Response2 result = new Response2();
		result.statusCode = fetchUrlResponse.code;
		result.content = fetchUrlResponse.content;
		result.headers = fetchUrlResponse.headers;
		return result;
	}

    @Override
    protected Response2 doRequest(
		int method, String url, HashMap<String, String> headers, byte[] data,
		int connectTimeout, int readTimeout,
		Listener2 listener, boolean useHttpDns
	) throws RequestException {
    	// The RequestException thrown by the default branch is also caught below. Since it is not
    	// a UrlException, toRequestException rewraps it as UNKNOWN_ERROR.
    	try {
            UrlMethod urlMethod;
            switch (method) {
            case Method.GET: urlMethod = UrlMethod.GET; break;
            case Method.POST: urlMethod = UrlMethod.POST; break;
            default: throw new RequestException(METHOD_NOT_ALLOWED, method + " is not a valid request method");
            }

            // addPostDataBytes is called even when data is null, as it is for every GET.
            UrlRequest urlRequest = new UrlRequest(urlMethod, url,
                headers, null, null,
                connectTimeout, readTimeout
            ).addPostDataBytes(data);

            // When HTTP DNS is disabled or resolve returns null, the request goes out with no
            // ResolveDnsResult attached.
            if (useHttpDns) {
                ResolveDnsResult dnsResult = HttpDnsHelper.resolve(url);
                if (dnsResult != null) urlRequest.setResolveDnsResult(dnsResult);
            }

            UrlResponse urlResponse = FetchUrl.fetchUrl(urlRequest);
            return toResponse(urlResponse);
    	} catch(Exception e) {
    		throw toRequestException(e);
    	}
    }

    @Override
    protected void initDns(String dnsServer) {
        // Relies on init having set appContext just before this call.
        HttpDnsHelper.init(appContext, dnsServer);
    }

    @Override
    public boolean switchDns(String dnsServer) {
        return HttpDnsHelper.switchMode(appContext, dnsServer);
    }
}

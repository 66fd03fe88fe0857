package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the recorder's intercept list: asks its intercepts in registration order and
 * gives the first answer; intercepts that are no longer valid are dropped. Safe to use from
 * several connections at once, and may itself be registered in another list.
 */

public class InterceptList implements ProxyIntercept {
	public void registerIntercept(ProxyIntercept intercept) {
		_intercepts.add(intercept);
	}

	public HttpResponse getResponse(HttpRequest request, boolean secure) {
		for(ProxyIntercept intercept : _intercepts) {
			if(!intercept.isValid()) {
				_intercepts.remove(intercept);
				continue;
			}
			HttpResponse response = intercept.getResponse(request, secure);
			if(response != null) {
				return response;
			}
		}
		return null;
	}

	public boolean isValid() {
		return true;
	}

	private final List<ProxyIntercept> _intercepts = new CopyOnWriteArrayList<ProxyIntercept>();
}

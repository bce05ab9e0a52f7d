/*
 * Callback a Proxy runs from its setters, passing itself and the new value.
 */
package com.dordador.autoproxy;

public interface ProxyChangedListener {
	 public void updateItem(Proxy proxy, Object newValue);
}

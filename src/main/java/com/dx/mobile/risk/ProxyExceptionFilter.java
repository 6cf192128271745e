/*
 * RiskSdkImpl keeps one in its filter field, and the tests show it receives the EGL proxy's
 * exception unwrapped.
 */
package com.dx.mobile.risk;

import java.lang.reflect.Method;

/**
 * Sees each exception of a proxied call; returns the one to throw, or null to throw none.
 */
public interface ProxyExceptionFilter {

    Throwable filter(Throwable th, Object proxy, Object receiver, Method method, Object[] args);
}

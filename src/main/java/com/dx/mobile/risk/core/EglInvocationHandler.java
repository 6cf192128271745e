/*
 * Routes every call made on an EGL proxy to Dispatcher.dispatch with selector 67, passing this
 * handler (with its public egl and delegate fields) plus the proxy, method and arguments.
 */
package com.dx.mobile.risk.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import javax.microedition.khronos.egl.EGL;

/**
 * EGL 代理的调用处理器，调用交由 Dispatcher 处理。
 */
public class EglInvocationHandler implements InvocationHandler {

    public final EGL egl;
    public final RiskSdkImpl delegate;

    public EglInvocationHandler(EGL egl, RiskSdkImpl delegate) {
        this.egl = egl;
        this.delegate = delegate;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return Dispatcher.dispatch(67, this, proxy, method, args);
    }
}

/*
 * Each case reads its inputs from args by position and casts them, so a wrong type or count fails
 * with ClassCastException or ArrayIndexOutOfBoundsException. Code 6 reads a system property, 7
 * keeps the paths of files that exist, 67 runs an EGL proxy call, 96 stores the context, and any
 * other code gives null.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SDK's call-by-code entry: each code names one piece of work on the given arguments.
 */
public final class Dispatcher {

    public static Object dispatch(int code, Object... args) {
        switch (code) {
            case 6:
                return SystemProperties.get((String) args[0]);
            case 7: {
                Set<String> found = new HashSet<>();
                // Unchecked cast: a list holding something other than File fails only when that
                // element is read in the loop.
                for (File file : (List<File>) args[0]) {
                    if (file.exists()) {
                        found.add(file.getPath());
                    }
                }
                return found;
            }
            case 67: {
                // args holds the handler, the proxy, the Method and its arguments, in that order.
                EglInvocationHandler handler = (EglInvocationHandler) args[0];
                Method method = (Method) args[2];
                Object[] methodArgs = (Object[]) args[3];
                try {
                    return method.invoke(handler.egl, methodArgs);
                } catch (InvocationTargetException e) {
                    // The EGL's own exception goes to the delegate, which in the tests rethrows
                    // it, swaps it for the filter's choice, or returns null.
                    return handler.delegate.handleInvocationException(e, args[1], handler.egl, method, methodArgs);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            case 96: {
                Context context = (Context) args[0];
                // RiskSdkImpl.instance must already exist, or this throws NullPointerException.
                RiskSdkImpl.instance.context = context;
                NetworkInfoUtil.telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                return null;
            }
            default:
                return null;
        }
    }
}

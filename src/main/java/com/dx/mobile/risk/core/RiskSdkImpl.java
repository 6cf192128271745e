/*
 * Holds the process-wide SDK state: one static instance, created when the class loads, whose
 * nativeHandle and cached RiskAppImpl objects every app shares. getInstance runs setup until one
 * call completes it: it loads native libraries at most once, starts native setup through
 * Dispatcher, then marks the instance created. Static helpers check app ids and params and flatten
 * maps into key/value arrays for NativeBridge. updateAppList stores a sorted, joined package list
 * natively, which intersectPrivacyList later reads back under the same key.
 * handleInvocationException unwraps errors from reflective proxy calls, trims proxy frames from
 * the stack, passes the error through an optional filter and rethrows it unchecked.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import codec.StringDecoder;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class RiskSdkImpl extends RiskSdk {

    private static final String STRING_POOL;

    /**
     * Synchronized and flag-guarded, so loading runs at most once per process. nativeLoaded is set
     * only after both loads, so a failed load is retried on the next call. A failure of the first
     * library is only logged; a LinkageError from the second becomes DXRiskErrorException.
     */
    static synchronized void loadNativeLibrary(Context context) {
        if (nativeLoaded) {
            return;
        }
        // Four pool entries are joined into a message that is logged before either library is
        // loaded.
        String message = StringDecoder.INSTANCE.decode(STRING_POOL, 256).toString()
                + StringDecoder.INSTANCE.decode(STRING_POOL, 214).toString()
                + StringDecoder.INSTANCE.decode(STRING_POOL, 470).toString()
                + StringDecoder.INSTANCE.decode(STRING_POOL, 592).toString();
        Log.i(StringDecoder.INSTANCE.decode(STRING_POOL, 74).toString(), message);
        try {
            NativeLibLoader.loadLibrary(context, StringDecoder.INSTANCE.decode(STRING_POOL, 707).toString());
        } catch (LinkageError ignore) {
            Log.w(StringDecoder.INSTANCE.decode(STRING_POOL, 74).toString(), StringDecoder.INSTANCE.decode(STRING_POOL, 83).toString());
        } catch (Exception ignoredE) {
            Log.w(StringDecoder.INSTANCE.decode(STRING_POOL, 74).toString(), StringDecoder.INSTANCE.decode(STRING_POOL, 83).toString());
        }
        try {
            NativeLibLoader.loadLibrary(context, StringDecoder.INSTANCE.decode(STRING_POOL, 475).toString());
        } catch (LinkageError e) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 335).toString(), e);
        }
        nativeLoaded = true;
    }

    /**
     * Created eagerly in the static block, so getInstance never returns null once setup has
     * completed.
     */
    public static RiskSdkImpl instance;

    public Context context;

    /**
     * Volatile so other threads see it, but set and checked only inside the synchronized
     * loadNativeLibrary.
     */
    public static volatile boolean nativeLoaded;
    /**
     * Read and written only inside the synchronized getInstance.
     */
    public static boolean instanceCreated;
    public static PackageInfo packageInfo;

    public ProxyExceptionFilter filter;

    /**
     * Replaced by a new copy on each non-empty updateAppList call.
     */
    public List<PackageInfo> installedPackages;

    /**
     * Starts at 0 and is passed as the first argument to the handle-based NativeBridge calls.
     */
    public long nativeHandle = 0;

    public static void checkNotEmpty(String appId) {
        // Rejects both null and empty ids with DXRiskErrorException.
        if (TextUtils.isEmpty(appId)) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 516).toString());
        }
    }

    public static void validateParams(Map<String, String> params) {
        // Only one key is checked. Its value must parse as an int, so "1500" passes while "1.5",
        // "" or a null value fails with DXRiskErrorException. Other keys are not checked.
        if (params != null && params.containsKey(StringDecoder.INSTANCE.decode(STRING_POOL, 562).toString())) {
            try {
                Integer.parseInt(params.get(StringDecoder.INSTANCE.decode(STRING_POOL, 562).toString()));
            } catch (Exception e) {
                throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 617).toString(), e);
            }
        }
    }

    /**
     * Setup runs until one call completes it; later calls return the instance directly. API level
     * 14 or higher is required.
     */
    public static synchronized RiskSdk getInstance(Context context) {
        if (!instanceCreated) {
            // The null check applies only before setup completes; after that, any context,
            // including null, returns the instance.
            if (context == null) {
                throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 740).toString());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    try {
                        loadNativeLibrary(context);
                    } catch (LinkageError e) {
                        // loadNativeLibrary already wraps a LinkageError from the second library,
                        // so this catch handles any other LinkageError that escapes it.
                        throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 168).toString(), e);
                    }
                    initNative(context);
                    // Set only after initNative returns, so an exception from loading or native
                    // setup leaves it false and the next call retries setup.
                    instanceCreated = true;
                } else {
                    throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 33).toString());
                }
            }
        }
        return instance;
    }

    /**
     * Keys and values alternate in the map's iteration order, e.g. a map iterating as a=1, b=2
     * gives [a, 1, b, 2]. A null map gives null, and an empty map gives a zero-length array.
     */
    public static String[] mapToArray(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        String[] ret = new String[params.size() * 2];
        int idx = 0;
        for (Map.Entry<String, String> param : params.entrySet()) {
            ret[idx++] = param.getKey();
            ret[idx++] = param.getValue();
        }
        return ret;
    }

    public static void initNative(Context context) {
        Dispatcher.dispatch(96, context);
    }

    public Object handleInvocationException(InvocationTargetException ie,
                                            Object proxy, Object receiver, Method method, Object[] args) {
        // All later steps work on the wrapped target exception, not on the
        // InvocationTargetException itself.
        Throwable th = ie.getTargetException();
        try {
            // 修正目标异常的堆栈
            StackTraceElement[] elements = new Throwable().getStackTrace();
            // Drops the two topmost frames, this method and its direct caller, so the rest can
            // line up with the bottom of the target's stack.
            elements = Arrays.copyOfRange(elements, 2, elements.length);
            StackTraceElement[] target = th.getStackTrace();
            boolean eq = false;
            try {
                // Matching only runs when the target is deeper and the current stack has more than
                // three frames. Frames are compared from the bottom up, aligned by the length
                // difference: with 5 current and 9 target frames, elements[i] is compared with
                // target[i + 4]. The top aligned frame is matched on class, file and method name
                // only.
                if (target.length > elements.length
                        && elements.length > 3) {
                    eq = true;
                    for (int i = elements.length - 1; i >= 0; --i) {
                        StackTraceElement el1 = elements[i];
                        StackTraceElement el2 = target[i + (target.length - elements.length)];
                        if (i == 0) {
                            eq = eq && el1.getClassName().equals(el2.getClassName());
                            eq = eq && el1.getFileName().equals(el2.getFileName());
                            eq = eq && el1.getMethodName().equals(el2.getMethodName());
                        } else {
                            eq = eq && el1.equals(el2);
                        }
                        if (!eq) break;
                    }
                }
            } catch (NullPointerException ignore) {
            } catch (ArrayIndexOutOfBoundsException ignore) {
            }
            if (eq) {
                // idx is where the shared part begins in target. The checks require the frame
                // above it and the two frames from idx on to match fixed method and class entries.
                int idx = target.length - elements.length;
                if (idx + 2 < target.length &&
                        idx >= 1 &&
                        StringDecoder.INSTANCE.decode(STRING_POOL, 205).toString().equals(target[idx - 1].getMethodName()) &&
                        StringDecoder.INSTANCE.decode(STRING_POOL, 392).toString().equals(target[idx - 1].getClassName()) &&
                        StringDecoder.INSTANCE.decode(STRING_POOL, 205).toString().equals(target[idx].getMethodName()) &&
                        StringDecoder.INSTANCE.decode(STRING_POOL, 205).toString().equals(target[idx + 1].getMethodName()) &&
                        StringDecoder.INSTANCE.decode(STRING_POOL, 0).toString().equals(target[idx + 1].getClassName())) {
                    // Removes the four frames idx-1 to idx+2. With 12 frames and idx 5, frames 0-3
                    // and 8-11 are kept, giving 8.
                    StackTraceElement[] copy = new StackTraceElement[target.length - 4];
                    System.arraycopy(target, 0, copy, 0, idx - 1);
                    System.arraycopy(target, idx + 3, copy, idx - 1, copy.length - idx + 1);
                    th.setStackTrace(copy);
                }
            }
        } catch (Throwable ignore) {
        }

        boolean ignore = false;
        // An AbstractMethodError from a LocationListener method results in a null return instead
        // of a throw, though the filter still runs.
        if (th instanceof AbstractMethodError
                && LocationListener.class.equals(method.getDeclaringClass())) {
            ignore = true;
        }

        ProxyExceptionFilter filter = this.filter;
        if (filter != null) {
            try {
                // The filter may replace the exception or return null, and a null suppresses it.
                // If the filter itself fails, the current exception is kept.
                th = filter.filter(th, proxy, receiver, method, args);
            } catch (Throwable ignoredT) {
            }
        }

        if (!ignore && th != null) {
            // sneakyThrow never returns normally; the throw statement only satisfies the compiler.
            throw sneakyThrow(th);
        } else {
            return null;
        }
    }

    public void scheduleUpdate(String appId, Map<String, String> params, long delayMS) {
        checkNotEmpty(appId);
        validateParams(params);
        try {
            // delayMS is passed through unchecked, and any native failure is wrapped in
            // DXRiskErrorException.
            NativeBridge.e5ba099(nativeHandle,
                    appId,
                    mapToArray(params),
                    delayMS);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.INSTANCE.decode(STRING_POOL, 310).toString(),
                    e);
        }
    }

    public final Set<String> intersectPrivacyList(String packageList) {
        // Reads back the list that updateAppList stores under the same key.
        String storedList = NativeBridge.ef13fa9(
                nativeHandle, StringDecoder.INSTANCE.decode(STRING_POOL, 537).toString());
        // Returns the entries common to the stored list and packageList, split on the same
        // separator. With separator S, stored aSbSc and packageList bScSd give {b, c}. If either
        // side is empty, the result is the immutable empty set.
        if (StringUtil.isEmpty(storedList) || StringUtil.isEmpty(packageList)) {
            return Collections.emptySet();
        }
        // A mutable HashSet, so duplicate entries on either side collapse to one.
        Set<String> common = new HashSet<>(Arrays.asList(storedList.split(StringDecoder.INSTANCE.decode(STRING_POOL, 587).toString())));
        common.retainAll(new HashSet<>(Arrays.asList(packageList.split(StringDecoder.INSTANCE.decode(STRING_POOL, 587).toString()))));
        return common;
    }

    @Override
    public synchronized RiskAppImpl getRiskApp(String appId) {
        checkNotEmpty(appId);
        RiskAppImpl ret = riskApps.get(appId);
        if (ret == null) {
            ret = new RiskAppImpl(appId, this);
            riskApps.put(appId, ret);
        }
        return ret;
    }

    @Override
    public void setAllowPrivacyList(long durMaxMS) {
        try {
            // A LinkageError from the native call is ignored.
            NativeBridge.e63ee40(durMaxMS);
        } catch (LinkageError e) {
        }
    }

    /**
     * Read and written only inside the synchronized getRiskApp.
     */
    public Map<String, RiskAppImpl> riskApps = new HashMap<String, RiskAppImpl>();

    @Override
    public void updateAppList(Collection<PackageInfo> installedAppList) {
        // A null or empty collection leaves the stored list and installedPackages unchanged.
        if (installedAppList == null || installedAppList.isEmpty()) {
            return;
        }
        // The TreeSet sorts and removes duplicate names, so the joined list does not depend on
        // input order: names c, a, a join to a, separator, c.
        Set<String> installedApps = new TreeSet<String>();
        installedPackages = new ArrayList<>(installedAppList);
        for (PackageInfo installedApp : installedAppList) {
            installedApps.add(installedApp.packageName);
        }
        String packageList = StringUtil.join(StringDecoder.INSTANCE.decode(STRING_POOL, 587).toString(), installedApps);

        // At most one branch runs. The first matching package name is reported natively, and only
        // when neither matches does a background PackageScanTask thread scan the copied list.
        if (installedApps.contains(StringDecoder.INSTANCE.decode(STRING_POOL, 678).toString())) {
            NativeBridge.e513ceb(8, 32, StringDecoder.INSTANCE.decode(STRING_POOL, 269).toString());
        } else if (installedApps.contains(StringDecoder.INSTANCE.decode(STRING_POOL, 223).toString())) {
            NativeBridge.e513ceb(8, 33, StringDecoder.INSTANCE.decode(STRING_POOL, 425).toString());
        } else {
            new Thread(new PackageScanTask(installedPackages)).start();
        }

        // The list is stored after whichever branch ran, under the key intersectPrivacyList reads.
        NativeBridge.eda9fef(nativeHandle,
                StringDecoder.INSTANCE.decode(STRING_POOL, 537).toString(),
                packageList);

    }

    // 以非受检方式抛出任意异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable T is erased, so the throwable is thrown as it is, with no
        // wrapping and no checked-exception declaration.
        throw (T) thrown;
    }

    static {
        // Assigned before the instance is created, since the constructor and helpers may decode
        // from it.
        STRING_POOL = "amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIERYUmlzay12N18zXzI4cl80ZWM5YTUxZiwgdGhlIHNkayBub3QgcHJvdGVjdGVkID8=~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~dGhpcyBpcyA=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfM18yOHJfNGVjOWE1MWY=~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~RFhSaXNrQ29tbS12N18zXzI4cl80ZWM5YTUxZg==~YXBwSWQgaXMgbnVsbC4=~Y2xpZW50Umlza0FwcExpc3Q=~S0VZX0RFTEFZX01TX1RJTUU=~LA==~djdfM18yOHJfNGVjOWE1MWY=~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~RFhSaXNrLXY3XzNfMjhyXzRlYzlhNTFm~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";
        RiskSdkImpl.instance = new RiskSdkImpl();
        RiskSdkImpl.nativeLoaded = false;
        RiskSdkImpl.instanceCreated = false;
    }
}

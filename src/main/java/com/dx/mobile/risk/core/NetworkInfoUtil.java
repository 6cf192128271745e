/*
 * Reads network and SIM details for a numbered SIM slot, mostly by calling TelephonyManager-style
 * methods through reflection whose names come from enc(). Every slot query first checks a
 * permission-style string through StringArrayChecker and hasValidSubscription, then maps the slot
 * to a subscription id through getSubscriptionId before the reflective call. Results fall back to
 * enc(0), or to null when a reflective call fails. The class relies on shared static state: the
 * telephony manager fields and RiskSdkImpl.instance.context. Calls on API 21 and above pass a
 * subscription id, while older releases only answer for slot 0.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import codec.StringDecoder;

public class NetworkInfoUtil {

    /**
     * Nothing in this class assigns it. While it is null, the reflective helpers return null for
     * every query.
     */
    public static TelephonyManager telephonyManager;
    public static Object secondaryManager;
    public static Object dualTelephonyManager;

    public static Object invokeMethod(Object obj, String method) {
        if (obj == null) {
            return null;
        }
        try {
            // This looks up a public no-argument method on the object's runtime class. Any lookup,
            // access or invocation failure is turned into null, so callers cannot tell a failure
            // apart from a method that returned null.
            return Class.forName(obj.getClass().getName()).getMethod(method).invoke(obj);
        }catch (Exception e) {
            return null;
        }
    }

    public static Object invokeMethodWithInt(Object obj, String method, int args) {
        if (obj == null) {
            return null;
        }
        try {
            // Integer.TYPE matches only a parameter declared as primitive int, not Integer. The
            // int argument is boxed for invoke.
            return Class.forName(obj.getClass().getName()).getMethod(method, Integer.TYPE).invoke(obj, args);
        }catch (Exception e) {
            return null;
        }
    }
    public static String getNetworkType(int i) {
        String networkType;
        if(!StringArrayChecker.allNotEmpty(enc(316))){
            Log.d(enc(387),enc(28));
            // When the check fails, the method logs and returns before it touches Context or
            // ConnectivityManager.
            return enc(0);
        }
        networkType = enc(185);
        Context context = RiskSdkImpl.instance.context;
        int type;
        try {
            if(!StringArrayChecker.allNotEmpty(enc(316))){
                type = -1;
            }else{
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(enc(203));
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // The negative values -101 and -1 are local markers. They stay clear of
                // TelephonyManager network-type constants, which are not negative, so the switch
                // below can tell them apart.
                if(activeNetworkInfo == null || !activeNetworkInfo.isAvailable() || !activeNetworkInfo.isConnected()){
                    type = -1;
                }else if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                    type = -101;
                }else if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE && hasValidSubscription(i)){
                    // 联网类型为移动数据需要进一步判断netWorkType
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and above, the network type is read per subscription rather
                        // than per slot. If the reflective call returns null, unboxing throws, and
                        // the catch below sets type 0.
                        type = (Integer)invokeMethodWithInt(telephonyManager, enc(83), getSubscriptionId(i));
                    }else{
                        type = telephonyManager.getNetworkType();
                    }

                }else{
                    type = 0;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null context or a null telephonyManager, lands here and
            // becomes class 0, the same result as an unrecognised type.
            type = 0;
        }
        // map the raw network type to a network class
        int networkClass = 0;
        // Raw types are grouped into classes 1, 2 and 3, with anything unlisted left at 0. For
        // example, NETWORK_TYPE_HSPA gives class 2 and so enc(524), while NETWORK_TYPE_UNKNOWN
        // hits default and gives enc(185).
        switch (type) {
            case -101:
                networkClass = -101;
                break;
            case -1:
                networkClass = -1;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkClass = 1;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkClass = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkClass = 3;
                break;
            default:
                break;
        }
        switch (networkClass) {
            case -101:
                networkType = enc(438);
                break;
            case -1:
                networkType = enc(108);
                break;
            case 0:
                networkType = enc(185);
                break;
            case 1:
                networkType = enc(273);
                break;
            case 2:
                networkType = enc(524);
                break;
            case 3:
                networkType = enc(198);
                break;
        }
        return networkType;
    }

    public static String getSimOperator(int i)
    {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        // The default applies only when the subscription check fails. A failed reflective call
        // below still yields null.
        String str = enc(0);
        if(hasValidSubscription(i)) {
            str  = (String)invokeMethodWithInt(telephonyManager, enc(468), getSubscriptionId(i));
        }
       return str;
    }

    public static String getDeviceId(int i)
    {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        String str = enc(0);

        // Three API bands pick different calls. Below 21, only slot 0 is answered, with a
        // no-argument call. From 21 to 25, the raw slot index is passed, not the subscription id.
        // From 26, a different method name is called under a different feature flag. Unlike its
        // siblings, this method never checks hasValidSubscription.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            if(!FeatureFlags.isEnabled(128L)) {
                return str;
            }

            if (i == 0) {
                str = (String) invokeMethod(telephonyManager, enc(507));
            } else {
                return enc(0);
            }
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            if(!FeatureFlags.isEnabled(128L)) {
                return str;
            }

            str = (String)invokeMethodWithInt(telephonyManager, enc(507), i);

        }else                               //api >= 26
        {
            if(!FeatureFlags.isEnabled(1L)) {
                return str;
            }

            str = (String)invokeMethodWithInt(telephonyManager, enc(578), i);

        }
        return str;
    }

    public static String getSubscriberId(int i)
    {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        String str = enc(0);
        if(hasValidSubscription(i)) {
            str = (String)invokeMethodWithInt(telephonyManager, enc(160), getSubscriptionId(i));
        }
        return str;
    }

    public static String getDualSimSerial(int i)
    {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        String str = enc(0);
        if(hasValidSubscription(i)) {
            // This uses dualTelephonyManager and the same method name as getDeviceId's pre-26
            // call. A null manager gives null.
            str = (String)invokeMethodWithInt(dualTelephonyManager, enc(507), getSubscriptionId(i));

        }
        return str;
    }

    public static String getDualSubscriberId(int i)
    {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        String str = enc(0);
        if(hasValidSubscription(i)) {
            // This uses the same method name as getSimSerialNumber, but on dualTelephonyManager.
            str = (String)invokeMethodWithInt(dualTelephonyManager, enc(447), getSubscriptionId(i));
        }
        return str;
    }
    public static String getNetworkClass(int i){
        // The slot is classified by prefix of its SIM serial number. An empty or null serial
        // returns enc(0) straight away.
        String str = getSimSerialNumber(i);
        if(StringUtil.isEmpty(str)) {
            return enc(0);
        }

        String var = enc(0);
        if(!StringUtil.isEmpty(str)) {
            // The prefix groups are tested in order and the first match wins. A serial that
            // matches no prefix keeps enc(0).
            if (str.startsWith(enc(369)) || str.startsWith(enc(125)) || str.startsWith(enc(65))) {
                var = enc(19);
            } else if (str.startsWith(enc(378)) || str.startsWith(enc(1))) {
                var = enc(278);
            } else if (str.startsWith(enc(151)) || str.startsWith(enc(74))) {
                var = enc(10);
            } else if (str.startsWith(enc(404))) {
                var = enc(485);
            }
        }
        return var;
    }

    public static String getSubscriberIdSlot(int i)
    {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        String str = enc(0);
        if(hasValidSubscription(i)) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (i == 0) {
                    // Before API 21, there is no per-slot call, so only slot 0 is read, through
                    // the no-argument form.
                    str = (String) invokeMethod(telephonyManager, enc(413));
                } else {
                    return enc(0);
                }
            }else{
                str = (String)invokeMethodWithInt(telephonyManager, enc(413), getSubscriptionId(i));

            }
        }
        return str;
    }

    public static int getSubscriptionId(int i) {
        try {
            Context context = RiskSdkImpl.instance.context;
            Object invokeResult = null;

            try {
                // A fresh instance of the class named by enc(220) is built from the SDK context on
                // every call. Its int-argument method is then asked for the slot's ids.
                invokeResult = NetworkInfoUtil.invokeMethodWithInt(
                        Class.forName(enc(220)).getConstructor(Context.class).newInstance(context),
                        enc(494), i);
            } catch (Exception e) {
                invokeResult = null;
            }
            if (invokeResult != null) {
                // Only the first id is used. An empty array or a non-int[] result throws, and the
                // outer catch turns that into -1, as it does for a null RiskSdkImpl.instance.
                return ((int[]) invokeResult)[0];
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static String getSimCountryIso(int i) {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        String str = enc(0);
        if(hasValidSubscription(i)) {
            str = (String)invokeMethodWithInt(telephonyManager, enc(287), getSubscriptionId(i));
        }
        return str;
    }

    public static String getSimSerialNumber(int i)
    {
        if(!StringArrayChecker.allNotEmpty(enc(529))){
            return enc(0);
        }
        String str = enc(0);
        if(hasValidSubscription(i)) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (i == 0) {
                    // Before API 21, slot 0 uses the no-argument call, and other slots return
                    // enc(0). From 21 on, the slot is first mapped to a subscription id.
                    str = (String) invokeMethod(telephonyManager, enc(447));
                } else {
                    return enc(0);
                }
            }else{
                str = (String)invokeMethodWithInt(telephonyManager, enc(447), getSubscriptionId(i));
            }
        }
        return str;
    }

    public static boolean hasValidSubscription(int i){
        int status = -1;
        // The status comes from one reflective method in three forms. Below 21, only slot 0 is
        // queried and other slots count as status 0. From 21 to 25, the raw slot index is passed.
        // From 26, the no-argument form is used, so every slot shares one status. A null
        // reflective result throws NullPointerException on unboxing, and only getNetworkType
        // catches it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (i == 0) {
                status = (Integer) invokeMethod(telephonyManager, enc(134));
            }else{
                status = 0;
            }
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            status = (Integer) invokeMethodWithInt(telephonyManager, enc(134), i);
        }else{
            status = (Integer) invokeMethod(telephonyManager, enc(134));
        }
        // Status 0 and status 1 count as no usable subscription, and any other value counts as
        // valid. For example, 5 gives true and 1 gives false.
        return !(status == 1 || status == 0 );
    }


    /**
     * This holds '~'-separated encoded entries. Each string literal in this class is read from it
     * by passing an offset to enc.
     */
    private static final String encodedStrings =
            "~NDYwMDY=~55S15L+h~56e75Yqo~QUNDRVNTX05FVFdPUktfU1RBVEUgZGVueQ==~NDYwMDc=~NDYwMDU=~Z2V0RGF0YU5ldHdvcmtUeXBl~dW5hdmFpbGFibGU=~NDYwMDI=~Z2V0U2ltU3RhdGU=~NDYwMDM=~Z2V0RGV2aWNlSWRHZW1pbmk=~dW5rbm93bg==~NEc=~Y29ubmVjdGl2aXR5~YW5kcm9pZC50ZWxlcGhvbnkuU3Vic2NyaXB0aW9uTWFuYWdlcg==~Mkc=~6IGU6YCa~Z2V0U3Vic2NyaWJlcklkR2VtaW5p~YW5kcm9pZC5wZXJtaXNzaW9uLkFDQ0VTU19ORVRXT1JLX1NUQVRF~NDYwMDA=~NDYwMDE=~cGVybWlzc2lvbjo=~NDYwMjA=~Z2V0U2ltU2VyaWFsTnVtYmVy~V2ktRmk=~Z2V0U3Vic2NyaWJlcklk~Z2V0RGVmYXVsdA==~6ZOB6YCa~Z2V0U3ViSWQ=~Z2V0RGV2aWNlSWQ=~M0c=~YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=~Z2V0SW1laQ==~";

    /**
     * The offset is passed unchanged to StringDecoder.decode. The string is decoded on every call,
     * with no caching.
     */
    private static String enc(int offset) { return StringDecoder.decode(encodedStrings, offset).toString(); }
}

/*
 * Asks a vendor-specific notch helper class, found by reflection, whether the screen has a notch
 * and how large it is. Each lookup loads that class through the context's class loader and invokes
 * a static method with no arguments. Any failure is swallowed, such as a missing class, a missing
 * method or a wrong return type, and the methods then answer false or {0, 0}.
 */
package com.fyber.fairbid.internal.notch;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public final class NotchUtils {

    // 华为手机，仅在 Android P 以下查询
    public static boolean hasNotch(Context context) {
        // The helper is asked only below Android P, so on P and later this always returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                return (boolean) get.invoke(HwNotchSizeUtil);
            } catch (Throwable e) {
                // no op
            }
        }
        return false;
    }

    // 华为获取刘海尺寸
    public static int[] getNotchSize(Context context) {
        // This default is returned whenever the reflective call throws.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
            //no op
        }
        return ret;
    }
}

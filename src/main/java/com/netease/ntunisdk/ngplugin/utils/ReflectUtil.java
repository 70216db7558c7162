/*
 * Calls a method by name through reflection, including non-public ones, and passes on every
 * exception to the caller.
 */
package com.netease.ntunisdk.ngplugin.utils;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * 反射调用（含隐藏/私有）方法
     */
    public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws Exception {
        // getDeclaredMethod searches only clazz itself, so an inherited method must be looked up
        // on the class that declares it.
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}

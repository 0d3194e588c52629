/*
 * Decides once for each observer class whether lifecycle events reach it through generated adapter
 * classes or through reflective calls to its annotated methods, and caches that answer.
 * resolveInfo returns REFLECTION or GENERATED and stores that code in infoCache. For GENERATED
 * classes it also stores the adapter constructors in methodCache. It recurses into observer
 * superclasses and interfaces and reuses their cached results. createAdapter then builds an
 * adapter from one of the cached constructors.
 */
package event.impl;

import com.asf.appcoins.sdk.ads.poa.manager.PoAManager;

import lifecycle.LifecycleObserver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ReflectionCache {

    /**
     * Every dot becomes an underscore and the suffix is appended, so "Outer.Inner" gives
     * "Outer_Inner_LifecycleAdapter".
     */
    public static String adapterNameFor(String className) {
        return className.replace(".", "_") + "_LifecycleAdapter";
    }

    public static int resolveInfo(Class<?> klass) {
        Integer callType = (Integer) infoCache.get(klass);
        if (callType != null) {
            return callType;
        }
        // Without a canonical name no generated adapter can be looked up
        if (klass.getCanonicalName() == null) {
            infoCache.put(klass, REFLECTION);
            return REFLECTION;
        }
        Constructor<? extends Action> constructor;
        try {
            Package aPackage = klass.getPackage();
            String fullPackage = klass.getCanonicalName();
            String name = aPackage != null ? aPackage.getName() : "";
            // Strips the package prefix and its dot from the canonical name. For class
            // a.b.Outer.Inner in package a.b this yields Outer.Inner, which leads to
            // a.b.Outer_Inner_LifecycleAdapter. In the default package the whole canonical name is
            // kept and no prefix is added.
            String adapterName = fullPackage.substring(name.length() == 0 ? 0 : name.length() + 1);
            String qualifiedName = name.isEmpty() ? adapterNameFor(adapterName) : name + "." + adapterNameFor(adapterName);

            @SuppressWarnings("unchecked")
            Class<? extends Action> aClass = (Class<? extends Action>) Class.forName(qualifiedName);
            // The adapter must declare a constructor whose only parameter is the observer class;
            // if the adapter class exists without one, the NoSuchMethodException is rethrown
            // unchecked.
            constructor = aClass.getDeclaredConstructor(klass);
            // Made accessible so that createAdapter can also call a non-public constructor.
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
        } catch (ClassNotFoundException e) {
            // A missing adapter class is not an error; resolution falls through to scanning for
            // annotations.
            constructor = null;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        if (constructor != null) {
            methodCache.put(klass, Collections.<Constructor<? extends Action>>singletonList(constructor));
            infoCache.put(klass, GENERATED);
            return GENERATED;
        }

        ServiceLog classesInfo = ServiceLog.INSTANCE;
        HashMap hasLifecycleMethodMap = classesInfo.hasLifecycleMethodMap;
        Boolean hasLifecycleMethods = (Boolean) hasLifecycleMethodMap.get(klass);
        // Methods are scanned only when ServiceLog has no entry for the class. The first @OnEvent
        // method found hands the whole method array to createInfo and stops the loop.
        if (hasLifecycleMethods == null) {
            Method[] methods;
            try {
                methods = klass.getDeclaredMethods();
            } catch (NoClassDefFoundError e) {
                throw new IllegalArgumentException("The observer class has some methods that use newer APIs which are not available in the current OS version. Lifecycles cannot access even other methods so you should make sure that your observer classes only access framework classes that are available in your min API level OR use lifecycle:compiler annotation processor.",
                        e);
            }
            hasLifecycleMethods = false;
            for (Method method : methods) {
                if (method.getAnnotation(OnEvent.class) != null) {
                    classesInfo.createInfo(klass, methods);
                    hasLifecycleMethods = true;
                    break;
                }
            }
            if (!hasLifecycleMethods) {
                hasLifecycleMethodMap.put(klass, Boolean.FALSE);
            }
        }
        if (hasLifecycleMethods) {
            infoCache.put(klass, REFLECTION);
            return REFLECTION;
        }

        List<Constructor<? extends Action>> adapterConstructors = null;
        Class<?> superclass = klass.getSuperclass();
        // Supertypes count only if they are observers; if any of them resolves to REFLECTION, this
        // class is resolved as REFLECTION as well.
        if (superclass != null && LifecycleObserver.class.isAssignableFrom(superclass)) {
            if (resolveInfo(superclass) == REFLECTION) {
                infoCache.put(klass, REFLECTION);
                return REFLECTION;
            } else {
                // Copied into a new list so that adding interface constructors below leaves the
                // superclass's cached list, which may be an immutable singleton, unchanged.
                adapterConstructors = new ArrayList<>((Collection) methodCache.get(superclass));
            }
        }

        for (Class<?> intrface : klass.getInterfaces()) {
            if (intrface != null && LifecycleObserver.class.isAssignableFrom(intrface)) {
                if (resolveInfo(intrface) == REFLECTION) {
                    infoCache.put(klass, REFLECTION);
                    return REFLECTION;
                } else {
                    if (adapterConstructors == null) {
                        adapterConstructors = new ArrayList<>();
                    }
                    // For example, a generated superclass with one constructor plus one generated
                    // interface with one constructor gives a two-element list and GENERATED.
                    adapterConstructors.addAll((Collection) methodCache.get(intrface));
                }
            }
        }
        if (adapterConstructors != null) {
            methodCache.put(klass, adapterConstructors);
            infoCache.put(klass, GENERATED);
            return GENERATED;
        }
        // Reached only when there is no adapter class, no annotated method and no observer
        // supertype.
        infoCache.put(klass, REFLECTION);
        return REFLECTION;
    }

    private static final int REFLECTION = 1;
    private static final int GENERATED = 2;
    /**
     * Maps each resolved class to its REFLECTION or GENERATED code, so a repeat call returns at
     * once.
     */
    public static final HashMap infoCache = new HashMap();
    /**
     * resolveInfo fills this only for the classes it resolves as GENERATED, with their list of
     * adapter constructors.
     */
    public static final HashMap methodCache = new HashMap();

    public static Action createAdapter(Constructor constructor, PoAManager object) {
        try {
            // The observer is the single constructor argument, matching the one-parameter
            // constructor that resolveInfo looked up; checked reflection failures are rethrown
            // wrapped in RuntimeException.
            return (Action) constructor.newInstance(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

}

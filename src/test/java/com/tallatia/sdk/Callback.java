/*
 * Lets a test act as any listener and block until the library calls back; the first method called
 * on the proxy fixes the result.
 */
package com.tallatia.sdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements any of the library's listener interfaces: the first callback made on it is kept, and
 * await() hands it back as its method name followed by its arguments.
 */
public class Callback implements InvocationHandler {
    /**
     * A CompletableFuture completes only once, so later callbacks are ignored.
     */
    private final CompletableFuture<List<Object>> first = new CompletableFuture<>();

    /**
     * listenerType must be an interface, or Proxy.newProxyInstance throws
     * IllegalArgumentException.
     */
    public <T> T as(Class<T> listenerType) {
        return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(),
                new Class<?>[] {listenerType}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // args is null for a method without parameters, which gives a one-item list such as
        // [onSuccess].
        List<Object> call = new ArrayList<>(List.of(method.getName()));
        if (args != null) {
            call.addAll(Arrays.asList(args));
        }
        first.complete(call);
        // Default methods such as OnTallatiaQueryCompleteListener.onFailure also come here, so
        // they are recorded instead of running their empty body.
        return null;
    }

    /** Fails with a TimeoutException when no callback comes within ten seconds. */
    public List<Object> await() throws Exception {
        return first.get(10, TimeUnit.SECONDS);
    }
}

/*
 * Passes a rotation check to the SDK's RotationAlgorithm through reflection and relays its
 * callbacks to the app's own Listener. DoRotation wraps the Listener in a dynamic proxy
 * implementing RotationAlgorithm.OnPhoneRotatedListener, gets an algorithm instance from a static
 * factory and calls turnScreenOffIfRotated with the caller's flag and that proxy. Before Android M
 * the factory is getInstance, from M on it is createInstance. Any failure is logged and swallowed,
 * so the caller then gets neither a callback nor an error.
 */
package com.cymefen.yobrowser;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.yotadevices.sdk.utils.RotationAlgorithm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RotationAlgorithmBase {
    /**
     * App-side callbacks, so callers need not implement the SDK listener type.
     */
    public interface Listener {
        void onRotationCancelled();
        void onRotatedToFS();
        void onRotatedToBS();
    }

    public static void DoRotation(final Context context, int flag, final Listener listener) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                Class clazz = RotationAlgorithm.class;
                final Class clInterfaceListener = RotationAlgorithm.OnPhoneRotatedListener.class;

                // Dispatch is by method name only: the cancel name is matched as spelled here, and
                // every other name, including any Object method called on the proxy, goes to
                // onRotatedToBS.
                InvocationHandler it = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Just check method name.
                        if (method.getName().equals("onRotataionCancelled")) listener.onRotationCancelled();
                        else
                        if (method.getName().equals("onPhoneRotatedToFS")) listener.onRotatedToFS();
                        else
                            listener.onRotatedToBS();
                        return null;
                    }
                };
                Object listenerProxy = Proxy.newProxyInstance(clInterfaceListener.getClassLoader(),
                        new Class<?>[] { clInterfaceListener }, it);

                // A static method, so invoke gets a null receiver; a missing method throws and
                // ends in the catch below.
                Method methInstance = clazz.getMethod("getInstance", Context.class);
                Object obj=null;
                if (methInstance != null) {
                    obj = methInstance.invoke(null, context);
                }
                if (obj != null) {
                    Method methTurnScreenOffIfRotated = clazz.getMethod("turnScreenOffIfRotated",int.class,clInterfaceListener );
                    if (methTurnScreenOffIfRotated!=null) {
                        methTurnScreenOffIfRotated.invoke(obj,  flag,  listenerProxy);
                    }
                }

            } else {
                Class clazz = RotationAlgorithm.class;
                final Class clInterfaceListener = RotationAlgorithm.OnPhoneRotatedListener.class;

                InvocationHandler it = new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Just check method name.
                        if (method.getName().equals("onRotationCancelled")) listener.onRotationCancelled();
                        else
                        if (method.getName().equals("onPhoneRotatedToFS")) listener.onRotatedToFS();
                        else
                            listener.onRotatedToBS();
                        return null;
                    }
                };
                Object listenerProxy = Proxy.newProxyInstance(clInterfaceListener.getClassLoader(),
                        new Class<?>[] { clInterfaceListener }, it);

                // From M on the instance comes from createInstance instead of getInstance; the
                // remaining steps are the same as above.
                Method methInstance = clazz.getMethod("createInstance", Context.class);
                Object obj=null;
                if (methInstance != null) {
                    obj = methInstance.invoke(null, context);
                }
                if (obj != null) {
                    Method methTurnScreenOffIfRotated = clazz.getMethod("turnScreenOffIfRotated",int.class,clInterfaceListener );
                    if (methTurnScreenOffIfRotated!=null) {
                        methTurnScreenOffIfRotated.invoke(obj,  flag,  listenerProxy);
                    }
                }
            }
        }
        catch (Exception e) { Log.e("RotationAlgorithmBase","Error: "+e.toString()); }
    }

}

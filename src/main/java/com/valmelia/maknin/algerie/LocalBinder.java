package com.valmelia.maknin.algerie;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound from within this process. It hands out the service itself, held
 * weakly so a binder kept by a client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;
    
    public LocalBinder(T service)
    {
        // Callers must check get() for null: once the service is collected the reference is empty.
        serviceRef = new WeakReference<T>(service);
    }
}

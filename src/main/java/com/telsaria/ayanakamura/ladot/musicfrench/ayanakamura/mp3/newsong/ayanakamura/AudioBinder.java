/*
 * Binder returned from a local service's onBind. Clients read serviceReference to reach the
 * service object.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the local service, held weakly so the binder doesn't keep it alive. */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        // get() gives null once the service has been collected, so callers must check it.
        serviceReference = new WeakReference<T>(service);
    }
}

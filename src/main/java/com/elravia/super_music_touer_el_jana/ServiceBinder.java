package com.elravia.super_music_touer_el_jana;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder that hands a bound client the service itself, held weakly. */
public class ServiceBinder<T extends Service> extends Binder {
  final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}

package com.torretec.app;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing the service itself to bound clients.
 */
public class ServiceBinder<T> extends Binder {
  /**
   * Handed out as is, so bound clients call the very instance that runs.
   */
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}

package com.elravia.super_music_touer_el_jana;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out unique ids, e.g. PendingIntent request codes. */
public final class IdGenerator {
  private static final AtomicInteger NEXT = new AtomicInteger(1000);

  private IdGenerator() {
  }

  /** A new id on every call. */
  public static synchronized int nextId() {
    return NEXT.getAndIncrement();
  }
}

package com.bramemex.rhomairamamp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique for the life of the process, so that PendingIntents
 * made for different requests never match one another.
 */
public class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger();

  public static int next() {
    return lastId.incrementAndGet();
  }
}

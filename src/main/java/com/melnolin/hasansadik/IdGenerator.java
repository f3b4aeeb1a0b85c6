/*
 * Hands out unique ints starting at 1 from one atomic counter shared across threads.
 */
package com.melnolin.hasansadik;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator
{
  private static final AtomicInteger lastId = new AtomicInteger();

  static int next()
  {
    return lastId.incrementAndGet();
  }
}

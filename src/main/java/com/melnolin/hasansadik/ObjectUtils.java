/*
 * Null-tolerant equality: true for the same reference, including two nulls, or when a.equals(b).
 */
package com.melnolin.hasansadik;

final class ObjectUtils
{
  static boolean equal(Object a, Object b)
  {
    return a == b || (a != null && a.equals(b));
  }
}

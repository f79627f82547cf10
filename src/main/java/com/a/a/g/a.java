/*
 * Tests whether a character is an ASCII decimal digit, '0' through '9'.
 */
package com.a.a.g;

public final class a
{
  public static boolean a(char c)
  {
    return (c >= '0') && (c <= '9');
  }
}

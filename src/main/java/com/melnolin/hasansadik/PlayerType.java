/*
 * Names the kinds of player; STREAM is the only constant.
 */
package com.melnolin.hasansadik;

enum PlayerType
{
  STREAM
}

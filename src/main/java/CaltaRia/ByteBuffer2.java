/*
 * Pairs a byte array with an int position that starts at zero.
 */
package CaltaRia;

class ByteBuffer2
{
  byte[] bytes;
  int position = 0;
}

/*
 * Declares nothing of its own; all of its writing behaviour comes from Encoder.
 */
package CaltaRia;

class PacketWriter extends Encoder
{
}

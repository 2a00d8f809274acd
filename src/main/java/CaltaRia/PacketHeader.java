/*
 * A plain mutable holder for the header's fields, with no parsing or checks of its own.
 */
package CaltaRia;

/**
 * The 8-byte TDS packet header: type, status (bit 0x1 marks the last packet of a message),
 * big-endian length including the header, channel, packet id and window.
 */
class PacketHeader
{
    public short type;
    public short status;
    public int length;
    public int channel;
    public short packetId;
    public byte window;
}

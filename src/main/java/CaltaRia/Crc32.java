package CaltaRia;

import java.util.zip.CRC32;

/**
 * CRC-32 (ISO 3309), as gzip and zip use it.
 */
class Crc32 extends CRC32
{
}

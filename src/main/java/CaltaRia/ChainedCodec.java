/*
 * Encodes and decodes a tagged element made of a header element followed by a payload element.
 * write nests both inside one tag-48 enclosure, and decodeAt reads them in the same order,
 * stopping at the offset reached as soon as either part is incomplete.
 */
package CaltaRia;

class ChainedCodec extends EncodedElement
{

    public ChainedCodec()
    {
        headerCodec = new HeaderElement();
        payloadCodec = new PayloadElement();
        tag = 48;
    }

    public void write(ByteWriter out)
        throws EncodingException
    {
        // Both parts go into a scratch buffer first so that the enclosure wraps their combined
        // bytes.
        ByteWriter buffer = new ByteWriter();
        headerCodec.write(buffer);
        payloadCodec.write(buffer);
        buffer.encloseWithTag(tag);
        out.write(buffer.toByteArray());
    }

    protected int decodeAt(byte data[], int offset)
    {
        int newOffset = headerCodec.decode(data, offset);
        if(!headerCodec.complete)
            return newOffset;
        newOffset = payloadCodec.decode(data, newOffset);
        if(!payloadCodec.complete)
            return newOffset;
        else
            return decodeContent(data, newOffset);
    }

    HeaderElement headerCodec;
    PayloadElement payloadCodec;
}

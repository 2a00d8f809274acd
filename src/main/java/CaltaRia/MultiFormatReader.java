/*
 * Encodes and decodes a message of type 48 built from a header section, a body section and an
 * optional checksum section. writeTo writes the sections in order into a scratch writer, appends
 * the type, and copies the bytes out. parse can resume across calls: it stops early while the
 * header or body is incomplete. It decides once, from the first byte after the body, whether the
 * optional section is present.
 */
package CaltaRia;

class MultiFormatReader extends ProtocolMessage {
    HeaderSection headerCodec = new HeaderSection();
    BodySection bodyCodec = new BodySection();
    OptionalSection checksumCodec = new OptionalSection();
    private boolean versionChecked = false;
    
    public MultiFormatReader() {
        type = 48;
    }
    
    @Override
    public void writeTo(PacketWriter buf) throws ExceptionFormatter {
        PacketWriter info = new PacketWriter();
        
        headerCodec.write(info);
        bodyCodec.write(info);
        if (checksumCodec.isEnabled()) {
            checksumCodec.write(info);
        }
        
        info.writeValue(type);
        
        buf.write(info.toByteArray());
    }
    
    @Override
    protected int parse(byte[] buf, int index) {
        index = headerCodec.read(buf, index);
        
        // Parse out the body
        if (!headerCodec.complete) return index;
        index = this.bodyCodec.read(buf, index);
        if (!this.bodyCodec.complete) return index;
        
        // Parse out the optional section
        if (!versionChecked) {
            // With no byte available yet, versionChecked stays false, so the check reruns on the
            // next call.
            if (index >= buf.length) return index;
            checkVersion(buf, index);
        }
        if (checksumCodec.isEnabled()) {
            index = checksumCodec.read(buf, index);
        }
        
        index = parseTrailer(buf, index);
        return index;
    }
    
    private void checkVersion(byte[] buf, int index) {
        // A byte value of 2 enables the optional section; any other value disables it.
        if (peekByte(buf, index) == 2) {
            checksumCodec.setEnabled(true);
        } else {
            checksumCodec.setEnabled(false);
        }
        
        versionChecked = true;
    }
}

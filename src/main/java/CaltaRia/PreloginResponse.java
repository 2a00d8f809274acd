/*
 * Splits a PRELOGIN reply into options by walking its five-byte header entries and copying each
 * option's bytes out of the same buffer; the second constructor wraps options already built.
 */
package CaltaRia;

import java.util.ArrayList;

/**
 * The options of the server's answer to PRELOGIN (MS-TDS 2.2.6.5): type, big-endian offset and
 * length each, up to 0xFF, then their data.
 */
class PreloginResponse
{
    private final ArrayList<PreloginOption> options;

    public PreloginResponse(Response response)
    {
        byte[] data = response.getData();
        options = new ArrayList<PreloginOption>();
        // Each entry is five bytes, and the loop ends at a 0xFF type byte or at the end of data.
        // Example: the entry 00 00 1A 00 06 gives type 0, offset 26 and length 6, so bytes 26 to
        // 31 become that option's value.
        for (int i = 0; i < data.length && (data[i] & 0xFF) != 0xFF; i += 5)
        {
            int offset = (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF);
            byte[] value = new byte[(data[i + 3] & 0xFF) << 8 | (data[i + 4] & 0xFF)];
            System.arraycopy(data, offset, value, 0, value.length);
            options.add(new PreloginOption(data[i], value));
        }
    }

    public PreloginResponse(ArrayList<PreloginOption> options)
    {
        this.options = options;
    }

    public ArrayList<PreloginOption> getOptions()
    {
        return options;
    }
}

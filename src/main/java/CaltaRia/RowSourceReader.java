/*
 * Turns a RowSource into a token reader that needs no server. The constructor maps each field to a
 * column spec, then drains every row into memory, converting date-time and number values. readNext
 * then hands the stored rows out one by one as the current values.
 */
package CaltaRia;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A response the driver computes itself, read like one from the server: the rows of a RowSource,
 * all read when it is made, so that an error of the query comes when it runs. Each column gets
 * the TDS type of its java.sql.Types code.
 */
class RowSourceReader extends BaseTokenReader
{
    private final List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * Starts before the first row, so the first readNext moves to row 0.
     */
    private int index = -1;

    public RowSourceReader(RowSource source) throws Exception
    {
        // No connection stream, and a response context with no settings whose completion and
        // transaction callbacks do nothing.
        super(null, new ResponseContext()
        {
            public ReaderSettings getSettings()
            {
                return null;
            }

            public void setCompleted(boolean completed)
            {
            }

            public void setTransactionId(long transactionId)
            {
            }
        }, true);
        ColumnMetadata[] fields = source.getFields();
        ColumnSpec[] specs = new ColumnSpec[fields.length];
        for (int i = 0; i < fields.length; i++)
        {
            specs[i] = new ColumnSpec();
            specs[i].name = fields[i].getColumnName();
            specs[i].flags = 1;
            specs[i].type = new RawType();
            int type = fields[i].getDataType();
            // INTEGER and BIGINT share code 38 and differ only by size; DOUBLE gets 109, TIMESTAMP
            // 42 and TIME 41. Every other java.sql.Types code, text included, falls to 231.
            specs[i].type.code = type == Types.INTEGER || type == Types.BIGINT ? 38 : type == Types.DOUBLE ? 109 : type == Types.TIMESTAMP ? 42 : type == Types.TIME ? 41 : 231;
            // Size is 4 for INTEGER, 8 for BIGINT and DOUBLE, and 8000 for the rest; scale 7 is
            // set on every column.
            specs[i].type.size = type == Types.INTEGER ? 4 : type == Types.BIGINT || type == Types.DOUBLE ? 8 : 8000;
            specs[i].type.scale = 7;
        }
        columns = new ColumnSet(specs);
        // An all-null current row until readNext succeeds once.
        values = new Object[specs.length];
        while (source.next())
        {
            Object[] row = new Object[specs.length];
            for (int i = 0; i < row.length; i++)
            {
                Object value = source.getValue(i);
                if (value instanceof DateTimeValue)
                {
                    LocalDateTime time = LocalDateTime.from((DateTimeValue) value);
                    // Time.valueOf keeps whole seconds only, so the milliseconds are added back:
                    // 10:15:30.123456789 becomes 10:15:30 plus 123 ms. Timestamp.valueOf keeps all
                    // the nanoseconds.
                    value = specs[i].type.code == 41 ? (Object) new Time(Time.valueOf(time.toLocalTime()).getTime() + time.getNano() / 1000000)
                        : (Object) Timestamp.valueOf(time);
                }
                else if (value instanceof Number && specs[i].type.code == 109)
                    value = Double.valueOf(((Number) value).doubleValue());
                row[i] = value;
            }
            rows.add(row);
        }
    }

    @Override
    public boolean readNext()
    {
        // Once past the last row every call returns false, and values keeps the last row handed
        // out.
        if (++index >= rows.size())
            return false;
        values = rows.get(index);
        return true;
    }

    @Override
    public void close()
    {
    }

    /** The values are Java values already */
    @Override
    protected Object decodeValue(Object value, ColumnSpec column, boolean raw)
    {
        return value;
    }
}

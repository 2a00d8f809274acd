package CaltaRia;

/**
 * Fixed-size byte buffer that can be returned to a pool.
 */
public class PooledBuffer
{
    /** the backing array */
    private byte[] data;

    /** current position of buffer */
    private int position;

    /** the pool for recycling */
    private BufferPool pool;

    /**
     * Ctor.
     */
    public PooledBuffer(int size, BufferPool pool)
    {
        data = new byte[size];
        position = 0;
        this.pool = pool;
    }

    /**
     * Returns the data
     *
     * @return the data
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * Returns the position
     *
     * @return the position
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * Returns the buffer size
     * @return the buffer size
     */
    public int capacity()
    {
        return data.length;
    }

    /**
     * Sets the position
     * @param x new position
     */
    public void setPosition(int x)
    {
        // No range check on the new position.
        position = x;
    }

    /**
     * Resets the position and returns the buffer to its pool
     */
    public void recycle()
    {
        position = 0;
        // A buffer without a pool, such as one made by copyPrefix, only has its position reset.
        if (pool != null)
        {
            pool.release(this);
        }
    }
    /**
     * Appends data to the buffer
     *
     * @param source source data
     * @param offset start offset in the source
     * @param num number of bytes
     * @throws Exception if the buffer is too small
     */
    public void write(byte[] source, int offset, int num) throws Exception
    {
        // Filling to exact capacity is allowed: capacity 8, position 5, num 3 passes.
        if (getPosition() + num > capacity())
        {
            throw new Exception(
                "Buffer size is not enough.");
        }

        System.arraycopy(source, offset, data, position, num);
        position += num;
    }

    /**
     * Creates a new buffer from the first bytes of this one
     *
     *@param num number of bytes to copy
     *
     *@return the new buffer
     */
    public PooledBuffer copyPrefix(int num)
    {
        // The copy is exactly num bytes, has no pool and starts with its position at num.
        PooledBuffer copy = new PooledBuffer(num, null);
        System.arraycopy(data, 0, copy.getData(), 0, num);
        copy.setPosition(num);
        return copy;
    }
}

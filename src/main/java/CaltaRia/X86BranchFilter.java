/*
 * Rewrites in place the four bytes after each 0xE8 or 0xE9 byte (x86 CALL and JMP) between
 * relative and absolute form, adding the stream position when encoding and subtracting it when
 * decoding. filter advances processedCount by the bytes consumed, prevMask carries the
 * recent-opcode pattern into the next call, and reset clears only prevMask.
 */
package CaltaRia;

class X86BranchFilter implements Filter
{
	int processedCount = 0;
	int prevMask;

	@Override
	public void reset()
	{
		prevMask = 0;
	}

	@Override
	public int filter(byte[] source, int sourceIndex, boolean encode)
	{
		// sourceIndex is passed as the length, so each call scans bytes 0 to sourceIndex - 1.
		int processed = convertBranches(source, sourceIndex, processedCount, prevMask, encode);
		processedCount += processed;
		return processed;
	}

	@Override
	public byte[] getTrailer()
	{
		return new byte[0];
	}

	@Override
	public void setHeader(byte[] header)
	{
	}

	private static boolean isSignByte(int b)
	{
		b &= 0xFF;
		return b == 0 || b == 0xFF;
	}

	private int convertBranches(byte[] source, int sourceLength, int processedCount, int prevMask, boolean encode)
	{
		final byte[] maskToAllowedStatus = {1, 1, 1, 0, 1, 0, 0, 0};
		final byte[] maskToBitNumber = {0, 1, 2, 2, 3, 3, 3, 3};

		int pCount = 0;
		int mask = prevMask & 7;
		if (sourceLength < 5)
			return 0;

		// Adding 5 makes the position that of the end of the five-byte instruction.
		processedCount += 5;

		int index = 0;
		int prevIndex = -1;

		while (true)
		{
			// resume scanning at the current position
			index = pCount;
			while (index < sourceLength - 4 && ((source[index] & 0xfe) != 0xe8))
				++index;

			pCount = index;
			if (index >= sourceLength - 4)
				break;

			int distance = pCount - prevIndex;
			prevIndex = index;

			if (distance > 3)
				mask = 0;
			else
			{
				mask = (mask << (distance - 1)) & 7;
				if (mask != 0)
				{
					byte b = source[index + 4 - (maskToBitNumber[mask])];
					if (maskToAllowedStatus[mask] == 0 || (isSignByte(b)))
					{
						mask = (mask << 1) & 7;
						mask |= 1;
						pCount++;
						continue;
					}
				}
			}

			// Only a little-endian value whose top byte is 0x00 or 0xFF, a sign-extended 24-bit
			// offset, is converted.
			if (isSignByte(source[index + 4]))
			{
				int src = (source[index + 4] << 24) & 0xFF000000 | (source[index + 3] << 16) & 0x00FF0000 |
				(source[index + 2] << 8) & 0x0000FF00 | (source[index + 1]) & 0x000000FF;
				int dest;
				while (true)
				{
					if (encode)
						dest = processedCount + pCount + src;
					else
						dest = src - (processedCount + pCount);

					if (mask == 0)
						break;
					int i = maskToBitNumber[mask] * 8;
					byte b = (byte)(dest >> (24 - i) & 0xFF);
					if (!isSignByte(b))
						break;

					src = (dest ^ ((1 << (32 - i)) - 1));
				}
				// The top byte is rebuilt from bit 24 of dest: 0xFF when set, 0x00 when clear.
				source[index + 4] = (byte)(((~(((dest >> 24) & 1) - 1))) & 255);
				source[index + 3] = (byte)(dest >> 16 & 255);
				source[index + 2] = (byte)(dest >> 8 & 255);
				source[index + 1] = (byte)(dest & 255);
				pCount += 5;
			}
			else
			{
				mask = (mask << 1) & 7;
				mask |= 1;
				++pCount;
			}
		}
		// Shifting the mask by the gap to the stop point lets the next call continue the pattern.
		this.prevMask = (pCount - prevIndex) > 3 ? 0 : (mask << ((pCount - prevIndex) - 1)) & 7;

		return (pCount);
	}
}

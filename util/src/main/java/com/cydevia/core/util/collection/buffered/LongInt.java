package com.cydevia.core.util.collection.buffered;

/**
 * LongInt (long offset, int count) kept together for better cpu caching,
 * because all data goes often together.
 * Immutable.
 *
 */
public class LongInt {

	/**
	 * LongIntList.remove writes this into the freed slot.
	 */
	public static final LongInt ZERO = new LongInt(0, 0);
	public static final LongInt MINUS = new LongInt(-1, -1);
	
	public final long	offset;
	public final int	count;
	
	public LongInt(long offset, int count) {
		this.offset = offset;
		this.count = count;
	}

	@Override
	public int hashCode() {
		// The offset is cut to its low 32 bits before count is added, so (1,0) and (0,1) collide.
		// Equal objects still hash equally.
		return (int) offset + count;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LongInt)) {
			return false;
		}
		LongInt that = (LongInt)o;
		return (this.offset == that.offset && this.count == that.count);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(offset).append(", ").append(count);
		return sb.toString();
	}
	
}

package com.renmelio.util;

/*
 * Do something by certain times.
 */
public class Counter
{
	/**
	 * Ticks once per hasMore() call, including calls that return false.
	 */
	private int  count   = 0;
	private int  limit   = 0;
	
	public Counter(int limit)
	{
		this.limit = limit;
	}
	
	public boolean hasMore()
	{
		// With limit 3, this returns true on three calls and false from then on. A limit of 0 or
		// less never returns true.
		return count++ < limit;
	}
}

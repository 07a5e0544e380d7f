/*
 * Holds the type code for one row of the More screen.
 */
package com.valrenia.outfrontfree.view.dashboard.more;

public class MoreRow {

	/**
	 * -1 is never kept, because the only constructor overwrites it.
	 */
	public int type = -1;
	
	public MoreRow( int type){
		this.type = type;
	}	
	
}

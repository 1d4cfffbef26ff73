/*
 * Holds playback positions parsed from a JSON array and finds one by its position number.
 */
package za.co.jalravia.domains;

import java.io.Serializable;

import za.co.jalravia.utils.JSONUtil;

public class ArrayOfPlaybackPositions implements Serializable {
	@JSONUtil.field(type=JSONUtil.FieldType.JSONARRAY)
	public PlaybackPosition[] positions;
	
	/**
	 * Scans in order and returns the first entry with an equal position, or null; positions must
	 * be non-null.
	 */
	public PlaybackPosition getPlaybackPositionByPosition(long position){
		PlaybackPosition retval = null;
		
		for (PlaybackPosition pp : positions){
			if (pp.position == position){
				retval = pp;
				break;
			}
		}
		
		return retval;
	}
}

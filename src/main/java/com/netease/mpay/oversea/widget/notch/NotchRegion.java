/*
 * Holds one cutout rectangle, its size and bit flags telling where it sits on screen. For a
 * non-empty rect, setRegion ORs in the caller's flag plus flags computed from the rect's midpoint
 * against the center that setCenter records. Until setCenter runs, the center stays -1 and the
 * comparisons use that value.
 */
package com.netease.mpay.oversea.widget.notch;

import android.graphics.Rect;

public class NotchRegion {

	static final int FLAG_ALL = 0;
	static final int FLAG_LEFT = 0x00000001;
	static final int FLAG_TOP = 0x00000002;
	static final int FLAG_RIGHT = 0x00000004;
	static final int FLAG_BOTTOM = 0x00000008;
	static final int FLAG_CENTER_X = 0x00000010;
	static final int FLAG_CENTER_Y = 0x00000020;

	public Rect area = new Rect(0,0,0,0);
	public int side = -1;

	// FLAG_* bits describing where the region lies
	private int flags = FLAG_ALL;

	private int centerX = -1;
	private int centerY = -1;

	public void setCenter(int maxX, int maxY) {
		centerX = maxX /2;
		centerY = maxY /2;
	}

	public boolean isLeft() {
		return (flags &  FLAG_LEFT) == FLAG_LEFT;
	}

	public boolean isCenterX(){
		return (flags &  FLAG_CENTER_X) == FLAG_CENTER_X ;
	}

	public boolean isTop() {
		return (flags &  FLAG_TOP) == FLAG_TOP;
	}

	public void setRegion(int length, int flag, Rect region) {
		this.area = region;
		this.side = length;
		updateFlags(region, flag);
	}

	private void updateFlags(Rect region, int flag) {
		if(!region.isEmpty()) {
			// Flags are only ever ORed in, so later setRegion calls keep earlier bits.
			flags |= flag;
			flags |= computeFlags(region);
		}
	}

	// derives position flags from the region's center relative to the screen center
	private int computeFlags(Rect region) {

		int ret = 0;
		// With setCenter(1080, …) centerX is 540. A rect spanning 500..600 has x = 550, which is
		// within 100 of the center, giving CENTER_X. A rect spanning 0..200 has x = 100, which is
		// left of 540, giving LEFT. A midpoint of 0 or less skips the axis.
		int x = (region.right + region.left) /2 ;
		if(x > 0) {
			if (Math.abs(centerX - x) < 100) {
				ret |= FLAG_CENTER_X;
			} else {
				ret |= x < centerX ? FLAG_LEFT : FLAG_RIGHT;
			}
		}
		int y = (region.bottom + region.top) /2 ;
		if(y > 0) {
			if (Math.abs(centerY - y) < 100) {
				ret |= FLAG_CENTER_Y;
			} else {
				ret |= y < centerY ? FLAG_TOP : FLAG_BOTTOM;
			}
		}
		// If neither axis produced a flag, the region is reported as centered on both.
		return ret == 0 ? (FLAG_CENTER_Y | FLAG_CENTER_X) : ret;
	}
}

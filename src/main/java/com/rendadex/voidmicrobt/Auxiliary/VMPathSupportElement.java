/*
 * Holds one point of a VMPathSupport list and whether it starts a new contour (Move) or draws a
 * segment to it (Line).
 */
package com.rendadex.voidmicrobt.Auxiliary;

public class VMPathSupportElement {
	public float x, y;
	public VMPathSupportElementType Type;
	
	public VMPathSupportElement( VMPathSupportElementType cType, float xVal, float yVal ) {
        x = xVal;
        y = yVal;
        Type = cType;
    }
	
	public boolean isMoveTo(){
		return Type == VMPathSupportElementType.Move;
	}
	
	public boolean isLineTo(){
		return Type == VMPathSupportElementType.Line;
	}
}

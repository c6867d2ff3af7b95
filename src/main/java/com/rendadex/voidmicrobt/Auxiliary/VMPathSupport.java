/*
 * Turns an Android Path into a flat list of move and line points. It walks each contour with
 * PathMeasure at fixed steps and keeps a point only where the tangent changes, so straight runs
 * collapse into one segment. The list can then be extended with moveTo and lineTo, read by index,
 * rebuilt into a Path with toPath, or written as text with toString.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.Log;

import com.rendadex.voidmicrobt.Util.Util;

import java.util.ArrayList;
import java.util.List;

public class VMPathSupport {
	List<VMPathSupportElement> mPath = new ArrayList<>();
	
	public VMPathSupport( Path path ){
		float lineLength = 0.5f;
		float lenSum;
		float[] pos   = { 0.0f, 0.0f };
		float[] tan   = { 0.0f, 0.0f };
		float[] posOld= { 0.0f, 0.0f };
		float[] tanOld= { 0.0f, 0.0f };
		
		PathMeasure pathMeasure = new PathMeasure( path, false );
		Log.e("VMPathSupport", "measure.isClosed() = " + pathMeasure.isClosed());
		do{
			float contourLen = pathMeasure.getLength();
			// Contours shorter than 7 are cut into 15 steps instead of 0.5-unit steps, so a
			// contour of length 6 is sampled every 0.4. A contour of length 0 gets step 0: the
			// loop below never runs, and only the start Move and the end-point check remain.
			if( contourLen < 7.0f )
				lineLength = contourLen/15.0f;
			else
				lineLength = 0.5f;
			
			lenSum = 0.0f;
			pathMeasure.getPosTan( 0.0f, pos, tan );
			mPath.add( new VMPathSupportElement( VMPathSupportElementType.Move, pos[0], pos[1] ) );
			
			posOld[0] = pos[0];
			posOld[1] = pos[1];
			tanOld[0] = tan[0];
			tanOld[1] = tan[1];
			
			// Sample the contour and emit a line point only where the tangent changes
			lenSum += lineLength;
			while( contourLen > lenSum ){
	            if( pathMeasure.getPosTan( lenSum, pos, tan ) ) {
	            	if( tanOld[0] != tan[0] || tanOld[1] != tan[1] ){
	            		// The point emitted is the last sample before the bend, so the segment
	            		// ends where the old direction still held.
	            		mPath.add( new VMPathSupportElement( VMPathSupportElementType.Line, posOld[0], posOld[1] ) );
	            		
	            		posOld[0] = pos[0];
	            		posOld[1] = pos[1];
	            		tanOld[0] = tan[0];
	            		tanOld[1] = tan[1];
	            	}
	            	else{
	            		posOld[0] = pos[0];
	            		posOld[1] = pos[1];
	            	}
	            }
	            
	            lenSum += lineLength;
			}

            // lenSum is now at or past the contour length, and PathMeasure pins it to the end. A
            // straight line of length 10 thus yields just one Move at its start and one Line at
            // its end.
            if( pathMeasure.getPosTan( lenSum, pos, tan ) ) {
            	if( tanOld[0] != tan[0] || tanOld[1] != tan[1] ){
            		mPath.add( new VMPathSupportElement( VMPathSupportElementType.Line, posOld[0], posOld[1] ) );
            		mPath.add( new VMPathSupportElement( VMPathSupportElementType.Line, pos[0], pos[1] ) );
            	}
            	else{
            		mPath.add( new VMPathSupportElement( VMPathSupportElementType.Line, pos[0], pos[1] ) );
            	}
            }
            
		}while( pathMeasure.nextContour() );
	}
	
	public void moveTo( float x, float y ){
		mPath.add( new VMPathSupportElement( VMPathSupportElementType.Move, x, y ) );
	}
	
	public void lineTo( float x, float y ){
		mPath.add( new VMPathSupportElement( VMPathSupportElementType.Line, x, y ) );
	}
	
	public VMPathSupportElement elementAt( int index ){
		return mPath.get( index );
	}
	
	public int size(){
		return mPath.size();
	}
	
	public Path toPath(){
		Path path = new Path();
		
		for( VMPathSupportElement element : mPath ){
			if( element.isMoveTo() ){
				path.moveTo( element.x, element.y );
			}
			else if( element.isLineTo() ){
				path.lineTo( element.x, element.y );
			}	
		}
		
		return path;
	}
	
	@Override
	public String toString(){
		String string = "";
		
		for( VMPathSupportElement element : mPath ){
			if( element.isMoveTo() ){
				// Each element becomes "M x,y;" or "L x,y;", with coordinates formatted by
				// Util.decimalPlaces4.
				string += "M " + Util.decimalPlaces4( element.x ) + "," + Util.decimalPlaces4( element.y ) + ";";
			}
			else if( element.isLineTo() ){
				string += "L " + Util.decimalPlaces4( element.x ) + "," + Util.decimalPlaces4( element.y ) + ";";
			}
		}
		
		return string;
	}
}

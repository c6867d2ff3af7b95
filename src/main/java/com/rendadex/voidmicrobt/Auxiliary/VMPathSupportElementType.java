/*
 * The two kinds of VMPathSupportElement: drawing to a point or jumping to it.
 */
package com.rendadex.voidmicrobt.Auxiliary;

public enum VMPathSupportElementType {
	Line,
	Move,
}

/*
 * Eighteen constants with no fields or methods, ranging from START and the IN_ states through
 * NONE, ERROR, C1 to C3, M and L.
 */
package com.rendadex.voidmicrobt.Auxiliary;

public enum EPathParserState {
    START, IN_MOVETO, IN_CLOSEPATH, IN_LINETO, IN_HLINETO, IN_VLINETO, IN_CUBBEZTO, IN_SMOOTHCUBEBEZTO, IN_QUADBEZTO, IN_SMOOTHQUADBEZTO, IN_ELLIPARCTO, NONE, ERROR, C1, C2, C3, M, L
}

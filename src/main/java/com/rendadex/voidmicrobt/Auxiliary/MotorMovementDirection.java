package com.rendadex.voidmicrobt.Auxiliary;

/**
 * Motor movement commands: return to start, or move down or up.
 */
public enum MotorMovementDirection {
    MoveStart, // Move to the start
    MoveDown, // Move down
    MoveUp // Move up
}

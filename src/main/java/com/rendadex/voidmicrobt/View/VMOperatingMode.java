/*
 * Modes that select what the gesture listener does with each tap or drag.
 */
package com.rendadex.voidmicrobt.View;

public enum VMOperatingMode {
    Select,
    Rect,
    Circle,
    Doodle,
    Position;
}

/*
 * Turns path text written with SVG-style path commands into android.graphics.Path objects and
 * merges several such paths into one. getPathTraitFromString runs a regex-driven state machine:
 * findCmd picks the next command letter and findCoords collects the numbers after it, while the
 * pen position and the mirrored control point for smooth curves are carried from command to
 * command. pathString2Path is a simpler parser for space-separated command tokens and "x,y" point
 * tokens. pathString2PathList parses one path per line with pathString2Path, reorders the paths
 * with sortThePath so each one starts near where the previous ended, and joins them with
 * pathList2Path. Parser state lives in instance fields shared by these methods, so calls on one
 * instance must not overlap.
 */
package com.rendadex.voidmicrobt.Auxiliary;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds regex patterns compiled once per instance plus mutable parser state (bRelative, coords,
 * currentPosition) that getPathTraitFromString resets or overwrites as it runs.
 */
public class PathCalculation {

    /**
     * Matches any one of the ten command letters in either case; a lower-case match means relative
     * coordinates. The letter e is not in the set, so an exponent inside a number is never read as
     * a command.
     */
    String pattern = "[MLHVZCSQTAmlhvzcsqta]";
    //Pattern to find the possible path commands
     Pattern pathCmd = Pattern.compile(pattern);

    //Pattern to split numbers
     String commaOrWSString = "(\\s*\\,\\s*)|\\s+";

     Pattern commaOrWS = Pattern.compile(commaOrWSString);


    //Pattern to find complete coordinates
     String coordString = "\\-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";

     /**
      * A number is an optional minus, then digits with an optional fraction or a bare fraction,
      * then an optional exponent. A plus sign is not part of a match, so "+5" yields 5, and "10-5"
      * yields two numbers, 10 and -5, because the minus starts a new match.
      */
     Pattern coord = Pattern.compile(coordString);

    //Whether we are in relative mode (small letters commands) or in absolute mode(big letter commands)
     boolean bRelative = false;
    //Number of coords that we expect and received during the parsing process
     int numCoordsExpected = 0;

     /**
      * Numbers found by the last findCoords call, in text order. getPathTraitFromString reads this
      * list by reference, so each case must finish with it before the next findCoords call clears
      * it.
      */
     List<Float> coords = new ArrayList<Float>();

    //The pen position after the last command, which relative coordinates are offset from
     PointF currentPosition = new PointF();

    /**
     * Strips only space characters from both ends, one per pass, leaving tabs and line breaks in
     * place. An empty or all-space input comes back empty; for example "  M1,1 " becomes "M1,1".
     */
    private String trimmed(String input){
        String output = input;
        while(output.endsWith(" ")){
            StringBuffer buffer = new StringBuffer(output);
            buffer.deleteCharAt(output.length()-1);
            output = buffer.toString();
        }
        while(output.startsWith(" ")){
            StringBuffer buffer = new StringBuffer(output);
            buffer.deleteCharAt(0);
            output = buffer.toString();
        }
        return output;
    }

    /**
     * Uses indizes[0] as an in-out cursor: it searches for the next command letter at or after the
     * cursor, moves the cursor one past that letter, sets bRelative from the letter's case and
     * maps the letter to a parser state. When no letter remains, the cursor is left unchanged and
     * NONE is returned. Example: for "M0,0L5,5" with cursor 4, L is found at 4 and the cursor
     * becomes 5.
     */
    private EPathParserState findCmd(String pathdata, int indizes[]){
        Matcher mCmd = pathCmd.matcher(pathdata);
        int indizesIt = 0;
        int posCurrentCmd = mCmd.find(indizes[indizesIt]) ? mCmd.start() : -1;
        // A match always starts at or after the cursor, so failing this test means no letter was
        // found (-1).
        if ( posCurrentCmd >= indizes[indizesIt]){

            indizes[indizesIt] = posCurrentCmd +1;
        }
        else {
            return EPathParserState.NONE;
        }
        char cmd = pathdata.charAt(posCurrentCmd);
        // Lower-case letters are folded to upper case so both cases share one state; the case
        // survives only in bRelative.
        if ( cmd >= 'a' && cmd <= 'z')
        {
            bRelative = true;
            cmd = Character.toUpperCase(cmd);
        }else{
            bRelative = false;
        }
        switch (cmd)
        {
            case 'M': return EPathParserState.IN_MOVETO;
            case 'L': return EPathParserState.IN_LINETO;
            case 'H': return EPathParserState.IN_HLINETO;
            case 'V': return EPathParserState.IN_VLINETO;
            case 'Z': return EPathParserState.IN_CLOSEPATH;
            case 'C': return EPathParserState.IN_CUBBEZTO;
            case 'A': return EPathParserState.IN_ELLIPARCTO;
            case 'S': return EPathParserState.IN_SMOOTHCUBEBEZTO;
            case 'Q': return EPathParserState.IN_QUADBEZTO;
            case 'T': return EPathParserState.IN_SMOOTHQUADBEZTO;
            default: return EPathParserState.NONE;
        }
    }

    /// <summary>
    /// Looks for the coordinates between the given index and the next command and stores them in coords
    /// </summary>
    /// <param name="pathdata">String to search the coordinates in</param>
    /// <param name="indizes">Index to start the search at</param>
    /// <returns>Index behind the last found coordinate</returns>
    protected int findCoords(String pathdata, int indizes) {
        // The caller keeps a reference to coords, so clearing it here drops the previous command's
        // numbers.
        coords.clear();

        Matcher mCmd = pathCmd.matcher(pathdata);
        // The next command letter bounds the search, so numbers that belong to later commands are
        // not taken; -1 means no command follows and the search runs to the end of the text.
        int posCurrentCmd = mCmd.find(indizes) ? mCmd.start() : -1;

        Matcher mCoord= coord.matcher(pathdata);
        mCoord.find(indizes);
        int posCurrentCoord = mCoord.start();
        int endCurrentCoord = mCoord.end();

        // Stops at the first number at or past the next command. Example: for "M10,20 L5 5" from
        // index 1, the numbers 10 and 20 are taken, then 5 starts at 8, past L at 7, so 6 is
        // returned.
        while ( ( posCurrentCoord < posCurrentCmd || posCurrentCmd == -1) &&  posCurrentCoord>=indizes && endCurrentCoord - posCurrentCoord>0  )
        {
            char[] firstCoord = new char[ endCurrentCoord - posCurrentCoord ];
            pathdata.getChars(posCurrentCoord, endCurrentCoord, firstCoord, 0);

            // The matched text always fits Float.parseFloat's grammar, including an exponent part.
            float coordF = Float.parseFloat(String.valueOf(firstCoord));
            coords.add(coordF);

            endCurrentCoord = mCoord.end();
            // The cursor moves to just after the number parsed, so if no number is taken the start
            // index comes back unchanged.
            indizes = endCurrentCoord + 0;

            mCoord= coord.matcher(pathdata);
            // If no further number exists anywhere, the loop ends with the cursor after the last
            // number parsed.
            if (!mCoord.find(indizes))
            {
                break;
            }
            posCurrentCoord = mCoord.start();
            endCurrentCoord = mCoord.end();

        }
        return indizes;

    }

    /**
     * Returns the point at the given fraction of the length of the path's first contour, so 0
     * gives where that contour starts and 1 where it ends.
     */
    private PointF pointAtPercent(float percent, Path path){
        float position[] = new float[2];
        float tangent[] = new float[2];

        // With false, an open contour stays open, so its length has no closing segment back to its
        // start.
        PathMeasure pm = new PathMeasure(path, false);

        float length = pm.getLength();

        pm.getPosTan(length * percent, position, tangent);

        return new PointF(position[0], position[1]);

    }

    /**
     * Relative coordinates are offset from this point: the pen position that each command
     * leaves in currentPosition, also after a moveto or in a later subpath.
     */
    private PointF currentPositionFun(Path path){

        // A copy is returned, so the caller's currPos keeps the segment's start while
        // currentPosition is overwritten with the segment's end.
        PointF currPos = new PointF(currentPosition.x, currentPosition.y);
        return currPos;

    }



     /* Get path string and transform to path*/
    public Path getPathTraitFromString(String sPathData){

        // Path and pen both start at the origin, so the first point of a leading moveto comes out
        // the same whether it is written as M or m.
        Path path = new Path();
        path.moveTo(0f,0f);
        currentPosition.set(0f,0f);
        // These hold the previous curve's control point mirrored through its end point, which S
        // and T use as their first control point.
        float lastControlX = 0 ;
        float lastControlY = 0 ;

        sPathData = trimmed(sPathData);

        // A one-element array serves as the cursor so findCmd can advance it in place.
        int indizes[] = new int[1];
        indizes[0] =0;
        // Each loop pass runs the case for curState, which consumes that command's numbers and
        // sets nextState from the next command letter; ERROR makes the next pass return an empty
        // Path.
        EPathParserState curState = EPathParserState.START;
        EPathParserState nextState = EPathParserState.START;
        // The command before the current one, which decides whether S and T reflect a control point.
        EPathParserState lastState = EPathParserState.START;
        PointF lastMove = new PointF();
        lastMove = new PointF();
        // Ends once the cursor reaches the end of the text, even if the state reached there has
        // not run its case; the checks after the loop handle that. Empty or all-space text skips
        // the loop and returns a path holding only the origin moveTo.
        while( indizes[0] < sPathData.length() )
        {

            switch ( curState )
            {
                case START:
                {
                    // Only the first character is checked, so after trimming the text must begin
                    // with M or m; the moveto case then reads the numbers that follow it.
                    if ( ( sPathData.charAt(indizes[0]) == 'M' ) || ( sPathData.charAt(indizes[0]) == 'm') )
                    {
                        curState = EPathParserState.IN_MOVETO;
                        indizes[0] ++;
                    }
                    //anything other than a moveto at the start is invalid
                    else
                    {
                        curState = EPathParserState.ERROR;
                    }
                    nextState = curState;
                    break;
                }
                case IN_MOVETO:
                {
                    int tempIndizes = findCoords(sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    // Each pair becomes its own moveTo, so "M1,2 3,4" moves to (1,2) and then to
                    // (3,4). An odd or zero count, as in "M1,2 3", sets ERROR and the whole result
                    // becomes an empty Path.
                    if (tempSize>0 && tempSize%2==0)
                    {
                        float x, y;
                        for (int i = 0; i < tempSize; i+=2) // should be even number: two -> 1 coordinate
                        {
                            // Each pair is offset from the point left by the previous pair, so
                            // relative pairs chain, and lastMove ends up holding the last pair as
                            // the target of a later Z.
                            PointF currPos = currentPositionFun(path);
                            if (bRelative)
                            {
                                x = currPos.x + tempPoints.get(i);
                            }else{
                                x = tempPoints.get(i);
                            }
                            if (bRelative)
                            {
                                y = currPos.y + tempPoints.get(i + 1);
                            }else{
                                y = tempPoints.get(i + 1);
                            }


                            lastMove = new PointF(x,y);
                            path.moveTo(x, y);
                            currentPosition.set(x, y);
                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    // The cursor moves past the numbers before findCmd looks for the next letter,
                    // which also sets bRelative for that next command.
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case IN_LINETO:
                {
                    int tempIndizes = findCoords(sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    if ( tempSize > 0 && tempSize%2==0 )
                    {

                        for (int i = 0; i < tempSize; i+=2)
                        {

                            PointF currPos = currentPositionFun(path);
                            // Relative pairs chain from the previous end point: from (0,0), "l10,0
                            // 10,0" draws to (10,0) and then to (20,0). Absolute pairs add 0
                            // instead.
                            currentPosition.set((bRelative?currPos.x:0) + tempPoints.get(i), (bRelative?currPos.y:0) + tempPoints.get(i + 1));
                            path.lineTo(currentPosition.x, currentPosition.y);

                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case IN_HLINETO:
                {
                    int tempIndizes = findCoords(sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    if ( tempSize > 0 )
                    {

                        for (int i = 0; i < tempSize; i++)
                        {
                            PointF currPos = currentPositionFun(path);
                                // Only x changes and y stays at the current pen height, so "h5"
                                // from (2,3) draws to (7,3).
                                currentPosition.set((bRelative?currPos.x:0) + tempPoints.get(i), currPos.y);
                                path.lineTo(currentPosition.x, currentPosition.y);

                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case IN_VLINETO:
                {
                    int tempIndizes = findCoords(sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    if (tempSize  > 0 )
                    {


                        for (int i = 0; i < tempSize; i++)
                        {
                            PointF currPos = currentPositionFun(path);
                                // Only y changes and x stays, so "V4" from (2,3) draws to (2,4).
                                currentPosition.set(currPos.x, (bRelative?currPos.y:0) + tempPoints.get(i));
                                path.lineTo(currentPosition.x, currentPosition.y);

                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case IN_CLOSEPATH:
                {

                    // Closes the contour, then starts a new one at the last moveto point so later
                    // commands, relative or not, continue from there. Z takes no numbers, so
                    // findCmd is called directly.
                    path.close();
                    path.moveTo(lastMove.x, lastMove.y);
                    currentPosition.set(lastMove);
                    nextState = findCmd(sPathData,indizes);
                    break;
                }
                case IN_CUBBEZTO:
                {
                    int tempIndizes = findCoords(sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    // Each segment needs six numbers: two control points and an end point.
                    if (tempSize > 0  && tempSize%6==0)
                    {

                        float ax, ay, bx, by, cx, cy;
                        int len = tempSize;
                        for (int i = 0; i < len; i+=6)
                        {
                            // currPos is taken once per segment, so all six numbers of a relative
                            // segment share one origin.
                            PointF currPos = currentPositionFun(path);


                            if (bRelative) {
                                ax = currPos.x + tempPoints.get(i);
                            }else{
                                ax = tempPoints.get(i);
                            }
                            if (bRelative) {
                                ay = currPos.y + tempPoints.get(i + 1);
                            }else{
                                ay = tempPoints.get(i + 1);
                            }
                            if (bRelative) {
                                bx = currPos.x + tempPoints.get(i + 2);
                            }else{
                                bx = tempPoints.get(i + 2);
                            }

                            if (bRelative) {
                                by = currPos.y + tempPoints.get(i + 3);
                            }else{
                                by = tempPoints.get(i + 3);
                            }

                            if (bRelative) {
                                cx = currPos.x + tempPoints.get(i + 4);
                            }else{
                                cx =  tempPoints.get(i + 4);

                            }
                            if (bRelative) {
                                cy = currPos.y + tempPoints.get(i + 5);
                            }else{
                                cy = tempPoints.get(i + 5);
                            }


                            path.cubicTo(ax,ay,bx,by,cx,cy);
                            // After cubicTo the pen sits at the end point. The mirror below is
                            // twice the end point minus the second control point, so control (4,0)
                            // with end (5,0) gives (6,0).
                            currentPosition.set(cx, cy);
                            //invert last control point of current bezier
                            lastControlX = cx - (bx - cx);
                            lastControlY = cy - (by - cy);
                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case IN_SMOOTHCUBEBEZTO:
                {
                    int tempIndizes = findCoords(sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    // Each smooth segment gives four numbers, the second control point and the end
                    // point; the first control point is derived.
                    if ( tempSize > 0 && tempSize%4==0)
                    {

                        float ax, ay, bx, by;
                        int len = tempSize;
                        for (int i = 0; i < len; i+=4)
                        {
                            PointF currPos = currentPositionFun(path);
                            if (bRelative) {
                                ax = currPos.x + tempPoints.get(i);
                            }else{
                                ax = tempPoints.get(i);
                            }
                            if (bRelative) {
                                ay = currPos.y + tempPoints.get(i + 1);
                            }else{
                                ay = tempPoints.get(i + 1);
                            }
                            if (bRelative) {
                                bx = currPos.x + tempPoints.get(i + 2);
                            }else{
                                bx = tempPoints.get(i + 2);
                            }

                            if (bRelative) {
                                by = currPos.y + tempPoints.get(i + 3);
                            }else{
                                by = tempPoints.get(i + 3);
                            }

                            // Within one S command, every segment after the first uses the
                            // previous segment's mirror. The first segment uses it only if the
                            // previous command was C or S, otherwise the current point. lastState
                            // is the previous loop pass's state, which is the previous command
                            // because each command takes one pass.
                            float fControlX;
                            float fControlY;
                            //get inversion of last control / first of new from last to current
                            if ( i > 0 || lastState == EPathParserState.IN_CUBBEZTO || lastState == EPathParserState.IN_SMOOTHCUBEBEZTO )
                            {
                                fControlX = lastControlX;
                                fControlY = lastControlY;
                            }
                            else
                            {
                                fControlX = currPos.x;
                                fControlY = currPos.y;
                            }

                            // The derived point goes first and the parsed control second, matching
                            // cubicTo's order of first control, second control, end.
                            path.cubicTo(fControlX, fControlY, ax, ay, bx, by);
                            currentPosition.set(bx, by);
                            //invert last control point of current bezier
                            lastControlX = bx - (ax - bx);
                            lastControlY = by - (ay - by);
                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case IN_QUADBEZTO:
                {

                    int tempIndizes = findCoords(sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    // Each quadratic segment takes four numbers, a control point and an end point.
                    if (tempSize > 0 && tempSize%4==0)
                    {

                        float qx, qy, px, py;
                        for (int i = 0; i < tempSize; i+=4)
                        {
                            PointF currPos = currentPositionFun(path);
                            if (bRelative) {
                                qx = currPos.x + tempPoints.get(i);
                            }else{
                                qx = tempPoints.get(i);
                            }

                            if (bRelative) {
                                qy = currPos.y + tempPoints.get(i + 1);
                            }else{
                                qy = tempPoints.get(i + 1);
                            }

                            if (bRelative) {
                                px = currPos.x + tempPoints.get(i + 2);
                            }else{
                                px = tempPoints.get(i + 2);
                            }

                            if (bRelative) {
                                py = currPos.y + tempPoints.get(i + 3);
                            }else{
                                py = tempPoints.get(i + 3);
                            }

                            // The control point is mirrored through the end point below so that a
                            // following T can reuse it.
                            path.quadTo(qx,qy,px,py);
                            currentPosition.set(px, py);
                            //invert last control point of current quad bezier
                            lastControlX= px - (qx - px);
                            lastControlY = py - (qy -  py);
                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case IN_SMOOTHQUADBEZTO:
                {

                    int tempIndizes = findCoords( sPathData, indizes[0]);
                    List<Float> tempPoints = coords;
                    int tempSize = coords.size();
                    // T gives only end points, two numbers each; the control point is always
                    // derived.
                    if (tempSize>0 && tempSize%2==0)
                    {
                        float px, py;
                        int len = tempSize;
                        for (int i = 0; i < len; i+=2)
                        {
                            PointF currPos = currentPositionFun(path);
                            if (bRelative)
                            {
                                px = currPos.x + tempPoints.get(i);
                            }else{
                                px = tempPoints.get(i);
                            }
                            if (bRelative)
                            {
                                py = currPos.y + tempPoints.get(i + 1);
                            }else{
                                py = tempPoints.get(i + 1);
                            }

                            // The first segment uses the stored mirror only after Q or T;
                            // otherwise the control is the current point, which gives a straight
                            // segment. Later segments in the same command chain from each other's
                            // mirrored control.
                            float fControlX, fControlY;
                            //get inverted last control / first of new from last to current
                            if ( i > 0 || lastState == EPathParserState.IN_QUADBEZTO || lastState == EPathParserState.IN_SMOOTHQUADBEZTO )
                            {
                                fControlX = lastControlX;
                                fControlY = lastControlY;
                            }
                            else
                            {
                                fControlX = currPos.x;
                                fControlY = currPos.y;
                            }

                            path.quadTo(fControlX,fControlY,px,py);
                            // Example: control (2,0) and end (3,0) leave (4,0) as the next control
                            // point.
                            currentPosition.set(px, py);
                            //invert last control point of current quad bezier
                            lastControlX = px - (fControlX - px);
                            lastControlY = py - (fControlY- py);
                        }
                    }
                    else
                    {
                        nextState = EPathParserState.ERROR;
                    }
                    indizes[0] = tempIndizes;
                    if (nextState != EPathParserState.ERROR) nextState = findCmd(sPathData, indizes);
                    break;
                }
                case ERROR:
                {
                    // A malformed command reaches this case on the next pass and discards
                    // everything built so far.
                    return new Path();
                }
                case NONE:{
                    // No command letter followed the last numbers; the cursor jumps to the end so
                    // the loop stops and the path is kept.
                    indizes[0] = sPathData.length();
                    nextState = curState;
                    break;
                }
                default:{
                    // Any state without its own case is logged and ends parsing, keeping the path
                    // built so far.
                    Log.v("getPathTraitFromString","default");
                    indizes[0] = sPathData.length();
                    nextState = curState;
                    break;
                }
            }

            // Records the command just run so S and T can tell what came before them.
            lastState = curState;
            curState = nextState;


        }

        // A malformed last command ends the loop in ERROR, which discards the path as well.
        if (curState == EPathParserState.ERROR) return new Path();
        // A Z as the final character is found by findCmd, which moves the cursor to the end, so
        // its case never runs; the contour is closed here instead, as for "M0,0L5,5Z".
        if (curState == EPathParserState.IN_CLOSEPATH) path.close();

        PathMeasure pathMeasure = new PathMeasure(path, false);

        return path;

    }

    /**
     * Maps a token to a parser state from its first character alone, folding case and setting
     * bRelative as findCmd does. An empty token, which split yields for a leading space, gives
     * NONE.
     */
    private EPathParserState Cmd(String cmd){
        if(!cmd.isEmpty()){
            char char_cmd = cmd.charAt(0);

            if ( char_cmd  >= 'a' && char_cmd <= 'z')
            {
                bRelative = true;
                char_cmd = Character.toUpperCase(char_cmd);
            }else{
                bRelative = false;
            }
            switch (char_cmd)
            {
                case 'M': return EPathParserState.IN_MOVETO;
                case 'L': return EPathParserState.IN_LINETO;
                case 'H': return EPathParserState.IN_HLINETO;
                case 'V': return EPathParserState.IN_VLINETO;
                case 'Z': return EPathParserState.IN_CLOSEPATH;
                case 'C': return EPathParserState.IN_CUBBEZTO;
                case 'A': return EPathParserState.IN_ELLIPARCTO;
                case 'S': return EPathParserState.IN_SMOOTHCUBEBEZTO;
                case 'Q': return EPathParserState.IN_QUADBEZTO;
                case 'T': return EPathParserState.IN_SMOOTHQUADBEZTO;
                default: return EPathParserState.NONE;
            }
        }
        else return EPathParserState.NONE;

    }

    /**
     * Parses an "x,y" token into a point. A token without a comma throws
     * ArrayIndexOutOfBoundsException, a non-number throws NumberFormatException, and parts after
     * the second are ignored.
     */
    private PointF Coords(String xy){

        String[] sorted_xy = xy.split(",");

        return new PointF(Float.parseFloat(String.valueOf(sorted_xy[0])),Float.parseFloat(String.valueOf(sorted_xy[1])));

    }

    /**
     * Reads space-separated tokens in which each command token is followed by its points as "x,y"
     * tokens, as in "M 0,0 L 5,5 C 1,1 2,2 3,3 Z". All coordinates are taken as absolute, since
     * the bRelative flag set by Cmd is not read here.
     */
    public Path pathString2Path(String pathdata){

        EPathParserState curState = EPathParserState.START;
        // split(" ") drops trailing empty tokens but keeps a leading one, so a line starting with
        // a space gives NONE at once and nothing is drawn.
        String[] arrCoords = pathdata.split(" ");
        Path path = new Path();

        PointF c1 = new PointF(0,0);
        PointF c2 = new PointF(0,0);
        PointF p = new PointF(0,0);
        PointF lastMove = new PointF(0,0);

        for (String coord: arrCoords){

            PointF tempPoint = new PointF(0,0);

            // START expects a command token, and each command state consumes exactly one point and
            // returns to START. A second point after M or L, as in "M 1,2 3,4", is therefore read
            // as a command, gives NONE and ends all further drawing.
            switch ( curState )
            {
                case START:{
                    curState = Cmd(coord);
                    break;
                }

                case IN_MOVETO:{
                    p = Coords(coord);
                    // Sets the point a later Z draws back to.
                    lastMove.set(p);
                    path.moveTo(p.x,p.y);
                    curState = EPathParserState.START;
                    break;
                }

                case IN_LINETO:{
                    p = Coords(coord);
                    path.lineTo(p.x,p.y);
                    curState = EPathParserState.START;
                    break;
                }

                // Z takes no point: the token after it is read as the next command, and a line is
                // drawn back to the last moveto rather than closing the contour.
                case IN_CLOSEPATH:{
                    tempPoint= new PointF(lastMove.x, lastMove.y);
                    path.lineTo(tempPoint.x,tempPoint.y);
                    curState = Cmd(coord);
                    break;
                }

                // A cubic takes three tokens in turn: the first control point, the second control
                // point (C2), then the end point (C3).
                case IN_CUBBEZTO:{
                    c1.set(Coords(coord));
                    curState = EPathParserState.C2;
                    break;
                }

                case C2:{
                    c2.set(Coords(coord));
                    curState = EPathParserState.C3;
                    break;
                }

                case C3:{
                    tempPoint = Coords(coord);
                    p.set(tempPoint.x,tempPoint.y);
                    path.cubicTo(c1.x,c1.y,c2.x,c2.y,p.x,p.y);
                    curState = EPathParserState.START;
                    break;
                }

                // NONE and every state without a case land here and stay, so all remaining tokens
                // are skipped.
                default:
                    break;
            }
        }
        // A trailing Z has no following token to trigger its case, so its line back to the last
        // moveto is drawn here.
        if (curState == EPathParserState.IN_CLOSEPATH) path.lineTo(lastMove.x, lastMove.y);
        return path;
    }

    /**
     * Appends each path in list order into one new Path, so the contours keep the order
     * sortThePath produced.
     */
    public Path pathList2Path(List<Path> ddd){

        Path fullPath = new Path();
        for(Path ref: ddd){
            fullPath.addPath(ref);
        }
        return fullPath;
    }

    /**
     * Splits the text into lines and parses each line as its own path with pathString2Path. With
     * isFallImage every line is used and a counter-clockwise rectangle over rectF is added as one
     * more path; otherwise the first line is skipped.
     */
    public Path pathString2PathList(String paths, boolean isFallImage,RectF rectF){

        Log.e("pathString2PathList","isFallImage = "+isFallImage);
        List<Path> pathList = new ArrayList<Path>();
        String[] arrPaths = paths.split("\n");
        if(isFallImage){
           for(int i= 0;i<arrPaths.length;i++){
               pathList.add(pathString2Path(arrPaths[i]));
           }
            Path fullImage = new Path();
            fullImage.addRect(rectF, Path.Direction.CCW);
            pathList.add(fullImage);
       }
        else{
            for(int i= (int)1;i<arrPaths.length;i++){
                pathList.add(pathString2Path(arrPaths[i]));
            }
        }

        // sort paths before converting from list<> to Path
        pathList = sortThePath(pathList);

        return pathList2Path(pathList);
    }

    /**
     * Orders the paths greedily: it picks a first path by its start point, then repeatedly appends
     * the remaining path whose start is nearest the end of the one just added. Starts and ends
     * come from pointAtPercent at 0 and 1, so only each path's first contour counts. Entries are
     * removed from arrayPath as it goes, leaving the caller's list empty; an empty list gives an
     * empty result.
     */
    List<Path> sortThePath(List<Path> arrayPath){

        List<Path> sortedPath = new ArrayList<Path>();
        List<PointF> startPoints = new ArrayList<PointF>();
        List<PointF> endPoints = new ArrayList<PointF>();

        // The sentinel is replaced by any start point below it in x or in y.
        PointF currentPathStartingPoint = new PointF(1000000,1000000);

        for(int i=0;i<arrayPath.size();i++){
            PointF tempPoint = pointAtPercent( (float)0.0 , arrayPath.get(i));
            // This is not a strict minimum and depends on order: for starts (5,50), (10,2), (3,40)
            // the choice goes to (5,50), then (10,2) since 2 < 50, then (3,40) since 3 < 10.
            if(tempPoint.x < currentPathStartingPoint.x || tempPoint.y < currentPathStartingPoint.y){
                currentPathStartingPoint = tempPoint;
            }
            // startPoints, endPoints and arrayPath share indices, and every removal below takes
            // the same index from all three to keep them aligned.
            startPoints.add(tempPoint);
            endPoints.add(pointAtPercent( (float)1.0 , arrayPath.get(i)));
        }

        for(int j=0;j<startPoints.size();j++){
            // == compares object identity, which matches because the chosen point is the same
            // PointF stored in startPoints. If no start point beat the sentinel, no path is taken
            // here and the greedy step measures from the sentinel.
            if(currentPathStartingPoint == startPoints.get(j)){
                startPoints.remove(j);
                // The first path's end becomes the point the next start is measured from.
                currentPathStartingPoint = endPoints.get(j);
                endPoints.remove(j);
                sortedPath.add(arrayPath.get(j));

                arrayPath.remove(j);

                break;
            }
        }

        // append the path starting nearest to the end of the previous one
        while (startPoints.size() > 0){

            // If every distance is at least this bound, indexLowest stays 0 and the first
            // remaining path is taken.
            double lowestDistance = 10000000;
            int indexLowest = 0;
            for(int k=0;k<startPoints.size();k++){
                PointF bigger;
                PointF lower;

                bigger = currentPathStartingPoint;
                lower = startPoints.get(k);

                // Straight-line distance; the strict test keeps the lowest index on ties. Example:
                // from end (0,0), starts (3,4) and (6,8) lie 5 and 10 away, so (3,4) wins.
                if (lowestDistance > Math.sqrt((bigger.x - lower.x) * (bigger.x - lower.x) + (bigger.y - lower.y) * (bigger.y - lower.y))) {
                    lowestDistance = Math.sqrt((bigger.x - lower.x) * (bigger.x - lower.x) + (bigger.y - lower.y) * (bigger.y - lower.y));
                    indexLowest = k;

                }

            }

            startPoints.remove(indexLowest);
            // The chosen path's end is read before it is removed, because removal shifts later
            // indices down.
            currentPathStartingPoint = endPoints.get(indexLowest);
            endPoints.remove(indexLowest);
            sortedPath.add(arrayPath.get(indexLowest));

            arrayPath.remove(indexLowest);

        }
        return  sortedPath;


    }
}

/*
 * Static helpers with no instance state. They save a list of items as an XML file under
 * DCIM/Doodle/XML and list the saved names. They turn typed text, or a semicolon-separated M/L
 * command string, into an android.graphics.Path, and render a path into a black-on-white bitmap.
 * They build the matrix that applies an item's ordered flips and quarter turns, clamp numbers
 * typed into an EditText and write the corrected value back, format decimals and durations,
 * convert bitmaps to and from Base64, and load a greyed, size-limited bitmap from a file. The only
 * shared state is the three static DecimalFormat instances used by the XML writer and the
 * formatting and clamping helpers.
 */
package com.rendadex.voidmicrobt.Util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import com.rendadex.voidmicrobt.Auxiliary.ImageProcess;
import com.rendadex.voidmicrobt.Auxiliary.MirrorType;
import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;
import com.rendadex.voidmicrobt.Auxiliary.VMPathSupport;
import com.rendadex.voidmicrobt.Item.IVMItem;
import com.rendadex.voidmicrobt.Item.VMImageItem;
import com.rendadex.voidmicrobt.Item.VMItemType;
import com.rendadex.voidmicrobt.Item.VMPathItem;
import com.rendadex.voidmicrobt.Item.VMTextAlignment;
import com.rendadex.voidmicrobt.Item.VMTextItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class Util {
    /**
     * Formatters with a fixed '.' decimal separator, because Locale.US symbols are used whatever
     * the device locale is. df2 gives two places, df1 one and df4 four, so 3 becomes "3.00", "3.0"
     * and "3.0000". DecimalFormat is not synchronized, so these shared instances should be used
     * from one thread at a time.
     */
    public static DecimalFormat df2 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    public static DecimalFormat df1 = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    public static DecimalFormat df4 = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Returns the base names of the XML files directly inside DCIM/Doodle/XML on external storage,
     * so "plan.xml" gives "plan". Subfolders are skipped, and an empty folder gives an empty list.
     */
    public static ArrayList<String> getXMLFileName() {
        ArrayList<String> arrayList = new ArrayList<String>(1);
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dcim = new File(sdcard, "DCIM");
        File doodle = new File(dcim, "Doodle");
        File xml = new File(doodle, "XML");
        // Creates the folder chain if needed, so listFiles is asked about a directory that exists.
        xml.mkdirs();
        File[] files = xml.listFiles();
        for(int i = 0; i < files.length; i++){
            if(files[i].isFile()){
                String filename = files[i].getName();
                // Only the exact suffixes ".xml" and ".XML" count, so "a.Xml" is left out. The
                // name is cut at its last dot, so "a.b.xml" gives "a.b".
                if(filename.endsWith(".XML") || filename.endsWith(".xml")) {
                    arrayList.add(filename.substring(0, filename.lastIndexOf('.')));
                }
            }
        }
        return arrayList;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 and returns its Base64 text, which Base64.DEFAULT
     * breaks into lines. JPEG carries no alpha channel. A null bitmap gives null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray
                // still returns every byte written.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Reverses bitmapToBase64 by decoding the Base64 text and handing the bytes to BitmapFactory.
     * Bytes that are not an image give null. Text that is not valid Base64 makes Base64.decode
     * throw IllegalArgumentException.
     */
    public static Bitmap base64ToBitmap(String base64Data) {

        //将字符串转换成Bitmap类型

        byte[] bytes = Base64.decode(base64Data,Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        return bitmap;
    }

    /**
     * Writes one Item element per list entry to DCIM/Doodle/XML/<filename>.xml, replacing any file
     * with that name. Type-specific fields come first, then the fields shared by every item.
     * Decimal values are written with four decimal places. Returns false when the file could not
     * be written.
     */
    public static boolean writeXmlFromItemList(List<IVMItem> list, String filename) {
        // 创建一个xml对象
        Document document = DocumentHelper.createDocument();
        //根节点
        Element rootElement = document.addElement("Root");

        for (IVMItem item:list) {
            Log.e("itemList","num ++");
            Element itemElement = rootElement.addElement("Item");
            // Type is added before the switch fills it, so it stays the first child. If the item
            // type matches none of the cases, Type stays empty and only the shared children
            // follow.
            Element typeElement = itemElement.addElement("Type");

            //文字的处理
            switch (item.getType()) {
                case Text:
                    typeElement.setText("Text");
                    Element text = itemElement.addElement("Text");
                    // CDATA keeps the text literal, so characters such as < or & in it need no
                    // escaping.
                    text.addCDATA(((VMTextItem) item).getText());
                    itemElement.addElement("LineSpacing").setText(Integer.toString(((VMTextItem) item).getLineSpacing()));
                    itemElement.addElement("WordSpacing").setText(Integer.toString(((VMTextItem) item).getWordSpacing()));
                    // The direction flag is written as "true" or "false".
                    itemElement.addElement("TextDirection").setText(Boolean.toString(((VMTextItem) item).getTextDirection()));
                    itemElement.addElement("FontName").setText(((VMTextItem) item).getFontName());
                    Element alignment = itemElement.addElement("Alignment");
                    // An alignment that matches none of the three cases leaves Alignment empty.
                    switch (((VMTextItem) item).getTextAlignment()) {
                        case AlignCenter:
                            alignment.setText("AlignCenter");
                            break;
                        case AlignLeft:
                            alignment.setText("AlignLeft");
                            break;
                        case AlignRight:
                            alignment.setText("AlignRight");
                            break;
                    }
                    break;
                case Path:
                    typeElement.setText("Path");
                    itemElement.addElement("PathStr").addText(new VMPathSupport(((VMPathItem) item).getPath()).toString());
                    break;
                case Image:
                    typeElement.setText("Image");
                    Element img = itemElement.addElement("ImagePath");
                    // Only the file path is stored, not the pixels, so reloading the item needs
                    // the image file to still be at that path.
                    img.setText(((VMImageItem) item).getFilePath());
                    Element imgProcessingType = itemElement.addElement("ImageProcessingType");
                    // As with Alignment, a processing type outside these four leaves the element
                    // empty.
                    switch (((VMImageItem) item).getImageProcessingType()) {
                        case Grey:
                            imgProcessingType.setText("Grey");
                            break;
                        case Halftone:
                            imgProcessingType.setText("Halftone");
                            break;
                        case Negative:
                            imgProcessingType.setText("Negative");
                            break;
                        case Threshold:
                            imgProcessingType.setText("Threshold");
                            break;
                    }
                    break;
            }
            // Coordinates, size, the decimal scan settings, motor errors and bounds all go through
            // df4, so 12.5 is written as "12.5000". ScanTimes is written as a plain integer.
            itemElement.addElement("X").setText(df4.format(item.getCoordinate().x));
            itemElement.addElement("Y").setText(df4.format(item.getCoordinate().y));
            itemElement.addElement("Width").setText(df4.format(item.getWidth()));
            itemElement.addElement("Height").setText(df4.format(item.getHeight()));
            itemElement.addElement("ScanTimes").setText(Integer.toString(item.getScanTimes()));
            itemElement.addElement("ScanBuffer").setText(df4.format(item.getScanBuffer()));
            itemElement.addElement("ScanError").setText(df4.format(item.getScanError()));
            itemElement.addElement("ScanPower").setText(df4.format(item.getScanPower()));
            itemElement.addElement("ScanSpeed").setText(df4.format(item.getScanSpeed()));
            itemElement.addElement("ScanAccuracy").setText(df4.format(item.getScanAccuracy()));
            Element scanningType = itemElement.addElement("ScanningType");
            switch (item.getItemScanningType()) {
                case Edge:
                    scanningType.setText("Edge");
                    break;
                case Filling:
                    scanningType.setText("Filling");
                    break;
            }
            itemElement.addElement("XMotorMovementError").setText(df4.format(item.getXMotorMovementError()));
            itemElement.addElement("YMotorMovementError").setText(df4.format(item.getYMotorMovementError()));
            //回忆的Bound在此！
            itemElement.addElement("Left").setText(df4.format(item.getBound().left));
            itemElement.addElement("Top").setText(df4.format(item.getBound().top));
            itemElement.addElement("Right").setText(df4.format(item.getBound().right));
            itemElement.addElement("Bottom").setText(df4.format(item.getBound().bottom));

            //镜像和Matrix
            Element mirrorList = itemElement.addElement("MirrorList");
            // Mirror steps are joined in list order with a comma after every entry, so [TurnLeft,
            // Horizontal] gives "TurnLeft,Horizontal," and an empty list gives an empty element.
            // The order matters because setMirrorTransform applies the steps in sequence.
            String list1 = "";
            for (MirrorType type:item.getMirrorList()) {
                switch (type){
                    case TurnLeft:
                        list1 += "TurnLeft" + ",";
                        break;
                    case TurnRight:
                        list1 += "TurnRight" + ",";
                        break;
                    case Horizontal:
                        list1 += "Horizontal" + ",";
                        break;
                    case Vertical:
                        list1 += "Vertical" + ",";
                        break;
                }
            }
            mirrorList.setText(list1);
            // The transform is stored as whatever Matrix.toString returns.
            itemElement.addElement("Matrix").setText(item.getTransform().toString());
        }
        // 设置xml相关属性
        OutputFormat format = OutputFormat.createPrettyPrint();
        // 设置编码格式为utf-8
        format.setEncoding("UTF-8");
        // 转换输出流
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole document is serialized into memory first. A serialization failure therefore
        // returns false before the target file is opened, and an existing file with that name is
        // left as it was.
        try {
            XMLWriter writer = new XMLWriter(os, format);
            writer.write(document);
            writer.close();
        } catch (IOException e) {
            System.out.println("生成xml文件失败。文件名【 " + filename + " 】");
            return false;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dcim = new File(path, "DCIM");
        File doodle = new File(dcim, "Doodle");
        File xml = new File(doodle, "XML");
        xml.mkdirs();
        // The ".xml" suffix is appended here, so a filename passed as "x.xml" is saved as
        // "x.xml.xml". An existing file with the final name is truncated and overwritten.
        File file = new File(xml, filename + ".xml");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(os.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Maps one point through the matrix and returns a new PointF, leaving p unchanged. A pure
     * translation by (5, -2) turns (1, 1) into (6, -1).
     */
    public static PointF pointTransform(PointF p, Matrix m) {
        float pointsIn[] = {p.x, p.y};
        float pointsOut[] = {0, 0};

        m.mapPoints(pointsOut, pointsIn);

        return new PointF(pointsOut[0], pointsOut[1]);

    }

    /**
     * Only the space character counts as blank, so "  " is blank but a tab or newline is not. The
     * empty string is blank.
     */
    public static boolean stringIsBlank(String s) {
        if (s.length() == 0)
            return true;
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) != ' ')
                return false;
        }
        return true;
    }

    /**
     * 保留两位小数
     */
    public static String decimalPlaces2(double number) {
        // DecimalFormat rounds half-even by default, so 0.125 becomes "0.12" while 0.375 becomes
        // "0.38".
        return String.valueOf(df2.format(number));
    }
    /**
     * One decimal place with a '.' separator: 2 gives "2.0", and 2.25 gives "2.2" under half-even
     * rounding.
     */
    public static String decimalPlaces1(double number) {
        return String.valueOf(df1.format(number));
    }
    /**
     * Four decimal places, the same format the XML writer uses: 1 gives "1.0000".
     */
    public static String decimalPlaces4(double number) {
        return String.valueOf(df4.format(number));
    }

    /**
     * Lays out multi-line text as one Path in the given typeface at text size 104. Each glyph is
     * built one at a time, so charSpacing can be added between glyphs. With vertical false, lines
     * run left to right and stack downward. With vertical true, each line becomes a top-to-bottom
     * column and columns run left to right. Alignment then shifts each line or column against the
     * widest or tallest one, and the result is moved so its bounds start at (0, 0). The spacing
     * values are added directly to path coordinates.
     */
    public static Path string2Path(String str, boolean vertical, int charSpacing, int lineSpacing, VMTextAlignment textAlignment, Typeface typeface) {


        Paint p = new Paint();
        p.setTextSize(104);

        p.setTypeface(typeface);

        Path path = new Path();

        // String.split drops trailing empty strings, so "ab\n" gives one line. "a\n\nb" keeps an
        // empty middle line that still takes up space.
        String str_arr[] = str.split("\n");
        Path path_list[] = new Path[str_arr.length];
        // Holds, per line, the start offset of every glyph plus one end offset. The alignment
        // steps shift these points with their line, but they do not become part of the returned
        // Path.
        List<List <PointF> > point_list = new ArrayList<>();
        int path_list_num = 0;

        // Height of one line of this font at size 104. It is the advance used for spaces in
        // columns and for blank lines.
        float line_height = p.descent() - p.ascent();

        if (vertical) {
            float x_offset = 0;
            float y_offset = 0;
            for(String str1:str_arr){
                Path path1 = new Path();
                List<PointF> point_list_temp = new ArrayList<>();

                Path path_temp = new Path();
                // Bounds of the whole line laid out normally. Their height becomes the fixed step
                // between glyphs in a column, so every non-space character of a line advances by
                // the same amount.
                p.getTextPath(str1, 0, str1.length(), 0, 0, path_temp);
                RectF rect_temp = new RectF();
                path_temp.computeBounds(rect_temp, false);

                y_offset = 0;
                for (int i = 0; i < str1.length(); i++) {
                    Path p_temp = new Path();
                    // Each glyph is generated at the origin with its baseline at y = 0 and then
                    // moved to its own slot, which is what allows charSpacing to be inserted
                    // between characters.
                    p.getTextPath(str1, i, i+1, 0, 0, p_temp);

                    Matrix matrix = new Matrix();
                    matrix.preTranslate(0, y_offset);
                    p_temp.transform(matrix);

                    //获取每个字符的pathPoint！！！！！！！！
                    PathMeasure pm1 = new PathMeasure(p_temp, true);
                    point_list_temp.add(new PointF(x_offset, y_offset));

                    // A space has no outline to measure, so in a column it advances by a full line
                    // height instead.
                    if (str1.charAt(i) == ' ') {
                        y_offset += (line_height + charSpacing);
                    }
                    else {
                        RectF rect2 = new RectF();
                        p_temp.computeBounds(rect2, false);
                        y_offset += (rect_temp.height() + charSpacing);
                    }

                    // addPath copies the glyph's current geometry, so the translation above must
                    // happen before this call.
                    path1.addPath(p_temp);
                }

                path_list[path_list_num] = path1;
                // A column with visible glyphs starts the next column at its own right edge. A
                // blank column has no useful bounds, so the next column moves by the width of "w"
                // plus lineSpacing.
                if(!Util.stringIsBlank(str1)) {
                    point_list_temp.add(new PointF(x_offset, y_offset));
                    Matrix matrix = new Matrix();
                    matrix.preTranslate(x_offset, 0);
                    path_list[path_list_num].transform(matrix);

                    RectF rect1 = new RectF();
                    path_list[path_list_num].computeBounds(rect1, false);
                    // the line is already shifted, so its right edge is the next column start
                    x_offset = (Math.abs(rect1.width() + rect1.left) + lineSpacing);
                }
                else {
                    point_list_temp.add(new PointF(x_offset, y_offset));
                    Matrix matrix = new Matrix();
                    matrix.preTranslate(x_offset, 0);
                    path_list[path_list_num].transform(matrix);

                    x_offset += (Math.abs((p.measureText("w"))) + lineSpacing);
                }

                point_list.add(point_list_temp);
                path_list_num++;
            }


            // Vertical alignment works on column heights. AlignLeft keeps every column starting at
            // the top, AlignCenter moves each column down by half its gap to the tallest column,
            // and AlignRight moves it by the whole gap. With a tallest column of 400 and a column
            // of 300, the shift is 50 for AlignCenter and 100 for AlignRight.
            switch (textAlignment) {
                case AlignLeft:
                    for(Path path2 : path_list){
                        path.addPath(path2);

                    }
                    break;
                case AlignCenter:
                    // The first pass finds the tallest column, because the second pass needs that
                    // maximum before it shifts any column.
                    float max_height = 0;
                    for(Path path_temp : path_list){
                        RectF rect_temp = new RectF();
                        path_temp.computeBounds(rect_temp, false);
                        if (rect_temp.height() > max_height)
                            max_height = rect_temp.height();
                    }
                    int num1 = 0;
                    for(Path path2 : path_list){
                        RectF rect2 = new RectF();
                        path2.computeBounds(rect2, false);
                        float height_offset = max_height - rect2.height();
                        Matrix m1 = new Matrix();
                        m1.preTranslate(0, height_offset / 2);
                        path2.transform(m1);
                        // This column's recorded points move by the same matrix, so they stay
                        // matched to its glyphs.
                        List<PointF> pointF_list = point_list.get(num1);
                        for (int i = 0; i < pointF_list.size(); i++) {
                            PointF pointF = pointF_list.get(i);
                            pointF_list.set(i, pointTransform(pointF, m1));
                        }
                        point_list.set(num1, pointF_list);

                        path.addPath(path2);
                        num1++;
                    }
                    break;
                case AlignRight:
                    float max_height1 = 0;
                    for(Path path_temp : path_list){
                        RectF rect_temp = new RectF();
                        path_temp.computeBounds(rect_temp, false);
                        if (rect_temp.height() > max_height1)
                            max_height1 = rect_temp.height();
                    }
                    int num2 = 0;
                    for(Path path2 : path_list){
                        RectF rect2 = new RectF();
                        path2.computeBounds(rect2, false);
                        float height_offset = max_height1 - rect2.height();
                        Matrix m1 = new Matrix();
                        m1.preTranslate(0, height_offset);
                        path2.transform(m1);
                        List<PointF> pointF_list = point_list.get(num2);
                        for (int i = 0; i < pointF_list.size(); i++) {
                            PointF pointF = pointF_list.get(i);
                            pointF_list.set(i, pointTransform(pointF, m1));
                        }
                        point_list.set(num2, pointF_list);

                        path.addPath(path2);
                        num2++;
                    }
                    break;
            }
        }
        else {
            // Horizontal layout. x_offset restarts at 0 for each line while y_offset carries over,
            // so lines stack downward.
            float x_offset = 0;
            float y_offset = 0;
            for(String str1:str_arr) {
                Path path1 = new Path();
                List<PointF> point_list_temp = new ArrayList<>();
                x_offset = 0;
                for (int i = 0; i < str1.length(); i++) {
                    Path p_temp = new Path();
                    p.getTextPath(str1, i, i+1, 0, 0, p_temp);
                    Matrix matrix = new Matrix();
                    matrix.preTranslate(x_offset, 0);
                    p_temp.transform(matrix);

                    // Records where this glyph starts before x_offset moves past it.
                    point_list_temp.add(new PointF(x_offset, y_offset));
                    if (str1.charAt(i) == ' ') {
                        // A space has an empty outline, so it advances by its measured width plus
                        // charSpacing.
                        x_offset += (p.measureText( String.valueOf(str1.charAt(i))) + charSpacing);
                    }
                    else {
                        RectF rect2 = new RectF();
                        p_temp.computeBounds(rect2, false);
                        // the glyph is already shifted, so its right edge is the next start
                        x_offset = (Math.abs(rect2.width() + rect2.left) + charSpacing);
                    }
                    path1.addPath(p_temp);
                }
                path_list[path_list_num] = path1;
                // A line with visible glyphs sets the next y_offset from its own shifted bounds,
                // as |height + bottom| plus lineSpacing. A blank line has no outline, so it
                // advances by line_height plus lineSpacing instead.
                if (!Util.stringIsBlank(str1)) {
                    point_list_temp.add(new PointF(x_offset, y_offset));
                    Matrix matrix = new Matrix();
                    matrix.preTranslate(0, y_offset);
                    path_list[path_list_num].transform(matrix);

                    RectF rect1 = new RectF();
                    path_list[path_list_num].computeBounds(rect1, false);
                    y_offset = (Math.abs(rect1.height() + rect1.bottom) + lineSpacing);
                }
                else {
                    point_list_temp.add(new PointF(x_offset, y_offset));
                    Matrix matrix = new Matrix();
                    matrix.preTranslate(0, y_offset);
                    path_list[path_list_num].transform(matrix);

                    y_offset += (Math.abs((line_height)) + lineSpacing);

                }
                point_list.add(point_list_temp);
                path_list_num++;
            }


            // AlignCenter shifts each line right by half its difference to the widest line, and
            // AlignRight by the whole difference. With a widest line of 300 and a line of 200,
            // that is 50 or 100. AlignLeft adds the lines unshifted.
            switch (textAlignment) {
                case AlignLeft:
                    for(Path path2:path_list) {
                        path.addPath(path2);
                    }
                    break;
                case AlignCenter:
                    float max_width = 0;
                    for(Path path_temp : path_list){
                        RectF rect_temp = new RectF();
                        path_temp.computeBounds(rect_temp, false);
                        if (rect_temp.width() > max_width)
                            max_width = rect_temp.width();
                    }
                    int num1 = 0;
                    for(Path path2 : path_list){
                        RectF rect2 = new RectF();
                        path2.computeBounds(rect2, false);
                        float width_offset = max_width - rect2.width();
                        Matrix m1 = new Matrix();
                        m1.preTranslate(width_offset / 2, 0);
                        path2.transform(m1);
                        List<PointF> pointF_list = point_list.get(num1);
                        for (int i = 0; i < pointF_list.size(); i++) {
                            PointF pointF = pointF_list.get(i);
                            pointF_list.set(i, pointTransform(pointF, m1));
                        }
                        point_list.set(num1, pointF_list);

                        path.addPath(path2);
                        num1++;
                    }
                    break;
                case AlignRight:
                    float max_width1 = 0;
                    for(Path path_temp : path_list){
                        RectF rect_temp = new RectF();
                        path_temp.computeBounds(rect_temp, false);
                        if (rect_temp.width() > max_width1)
                            max_width1 = rect_temp.width();
                    }
                    int num2 = 0;
                    for(Path path2 : path_list){
                        RectF rect2 = new RectF();
                        path2.computeBounds(rect2, false);
                        float width_offset = max_width1 - rect2.width();
                        Matrix m1 = new Matrix();
                        m1.preTranslate(width_offset, 0);
                        path2.transform(m1);
                        List<PointF> pointF_list = point_list.get(num2);
                        for (int i = 0; i < pointF_list.size(); i++) {
                            PointF pointF = pointF_list.get(i);
                            pointF_list.set(i, pointTransform(pointF, m1));
                        }
                        point_list.set(num2, pointF_list);

                        path.addPath(path2);
                        num2++;
                    }
                    break;
            }
        }


        // Moves the combined outline so its bounds start at (0, 0). Bounds with left 3 and top -80
        // give a shift of (-3, 80). Glyphs built on a baseline at y = 0 lie mostly at negative y,
        // so without this step the text would start above the origin.
        RectF r = new RectF();
        path.computeBounds(r, false);
        Matrix m = new Matrix();
        m.preTranslate(-r.left, -r.top);
        path.transform(m);

        return path;
    }

    /**
     * Inserts ch before position index of obj, so ("-.5", 1, "0") gives "-0.5". The index must be
     * between 0 and obj.length(), or StringBuffer.insert throws.
     */
    public static String stringInsert(String obj,int index,String ch){
        StringBuffer sb=new StringBuffer(obj);
        sb.insert(index, ch);
        return sb.toString();
    }



    /**
     * Parses the text as an int, clamps it to [min, max] and returns it. The EditText is rewritten
     * only when the text is empty, a lone "-", or out of range. Empty text or "-" becomes 0 and
     * shows "0". "150" with max 100 returns 100 and shows "100". If 0 itself is outside the range,
     * the field is written twice and ends with the clamped value. Text that is not an integer,
     * such as "1.5", makes Integer.parseInt throw NumberFormatException.
     */
    public static int maxAndMinLimit(String input, int max, int min, EditText editText) {
        int result;
        if (input.isEmpty() || input.equals("-")) {
            input = "0";
            editText.setText("0");
        }
        int value = Integer.parseInt(input);
        if (value > max) {
            result = max;
            editText.setText(String.valueOf(result));
        } else if (value < min){
            result = min;
            editText.setText(String.valueOf(result));
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Float version with repairs for a leading dot. ".5" becomes "0.5" and "-.5" becomes "-0.5",
     * each written back to the field before parsing. A trailing dot such as "3." parses as 3.
     * Clamped results are shown with two decimals, so 600.25 with max 500 shows "500.00".
     */
    public static float maxAndMinLimit(String input, float max, float min, EditText editText) {
        float result;
        if (input.isEmpty() || input.equals("-")) {
            input = "0";
            editText.setText(input);
        }
        if (input.charAt(0) == '.') {
            input = stringInsert(input,0,"0");
            editText.setText(input);
        }
        // The steps above leave at least one character and have already replaced a lone "-", so a
        // leading '-' here always has a second character to read.
        if (input.charAt(0) == '-' && input.charAt(1) == '.') {
            input = stringInsert(input,1,"0");
            editText.setText(input);
        }
        float value = Float.parseFloat(input);
        if (value > max) {
            result = max;
            editText.setText(decimalPlaces2(result));
        } else if (value < min){
            result = min;
            editText.setText(decimalPlaces2(result));
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Double version. It turns empty input and a lone "-" into "0", then applies the same
     * leading-dot repairs. Clamped values are shown with two decimals.
     */
    public static double maxAndMinLimit(String input, double max, double min, EditText editText) {
        double result;
        if (input.isEmpty() || input.equals("-")) {
            input = "0";
            editText.setText(input);
        }
        if (input.charAt(0) == '.') {
            input = stringInsert(input,0,"0");
            editText.setText(input);
        }
        // After these repairs Double.parseDouble reads the text. A value within range is returned
        // as parsed, without rewriting the field.
        if (input.charAt(0) == '-' && input.charAt(1) == '.') {
            input = stringInsert(input,1,"0");
            editText.setText(input);
        }
        double value = Double.parseDouble(input);
        if (value > max) {
            result = max;
            editText.setText(decimalPlaces2(result));
        } else if (value < min){
            result = min;
            editText.setText(decimalPlaces2(result));
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Same as the float maxAndMinLimit, except that a clamped result is shown with one decimal, so
     * 600.25 with max 500 shows "500.0".
     */
    public static float maxAndMinLimit1(String input, float max, float min, EditText editText) {
        float result;
        if (input.isEmpty() || input.equals("-")) {
            input = "0";
            editText.setText(input);
        }
        if (input.charAt(0) == '.') {
            input = stringInsert(input,0,"0");
            editText.setText(input);
        }
        if (input.charAt(0) == '-' && input.charAt(1) == '.') {
            input = stringInsert(input,1,"0");
            editText.setText(input);
        }
        float value = Float.parseFloat(input);
        if (value > max) {
            result = max;
            editText.setText(decimalPlaces1(result));
        } else if (value < min){
            result = min;
            editText.setText(decimalPlaces1(result));
        } else {
            result = value;
        }
        return result;
    }


    /**
     * 垂直镜像
     */
    private static void verticalMirror(VMItemType type, Bitmap bitmap, Path path, Matrix itemPath, Matrix m) {
        // Bounds of the item content in its transformed position: the full bitmap rectangle for
        // images, and the path's bounds for every other type. Only the argument that matches the
        // type is read.
        RectF rectF = new RectF();
        switch (type) {
            case Image:
                rectF.set(new RectF(0,0, bitmap.getWidth(), bitmap.getHeight()));
                itemPath.mapRect(rectF, rectF);
                break;
            default:
                path.computeBounds(rectF, false);
                itemPath.mapRect(rectF, rectF);
                break;
        }
        Matrix mirror = new Matrix();
        // Row-major 3×3 values of a scale by -1 on y, which flips the content to the other side of
        // the x axis.
        float mf[] = {1,0,0,0,-1,0,0,0,1};
        mirror.setValues(mf);
        m.postConcat(mirror);
        // Maps the bounds in place through everything accumulated in m, including the new flip, so
        // the shift below uses the size after all the steps so far.
        m.mapRect(rectF);
        // Shifts down by the flipped height to bring the content back. Bounds y 0..50 become y
        // -50..0 after the flip and 0..50 after this shift.
        m.postTranslate(0, rectF.height());
    }

    /**
     * 水平镜像
     */
    private static void horizontalMirror(VMItemType type, Bitmap bitmap, Path path, Matrix itemPath, Matrix m) {
        RectF rectF = new RectF();
        switch (type) {
            case Image:
                rectF.set(new RectF(0,0, bitmap.getWidth(), bitmap.getHeight()));
                itemPath.mapRect(rectF, rectF);
                break;
            default:
                path.computeBounds(rectF, false);
                itemPath.mapRect(rectF, rectF);
                break;
        }
        Matrix mirror = new Matrix();
        // Scale by -1 on x, then shift right by the flipped width. Bounds x 0..100 go to -100..0
        // and then back to 0..100.
        float mf[] = {-1,0,0,0,1,0,0,0,1};
        mirror.setValues(mf);
        m.postConcat(mirror);
        m.mapRect(rectF);
        m.postTranslate(rectF.width(), 0);
    }

    /**
     * 向右转
     */
    private static void turnRight(VMItemType type, Bitmap bitmap, Path path, Matrix itemPath, Matrix m) {
        RectF rectF = new RectF();
        switch (type) {
            case Image:
                rectF.set(new RectF(0,0, bitmap.getWidth(), bitmap.getHeight()));
                itemPath.mapRect(rectF, rectF);
                break;
            default:
                path.computeBounds(rectF, false);
                itemPath.mapRect(rectF, rectF);
                break;
        }
        Matrix mirror = new Matrix();
        // setRotate(90) maps (x, y) to (-y, x). Bounds x 0..100, y 0..50 become x -50..0, y
        // 0..100, and shifting right by the width 50 brings x back to 0..50.
        mirror.setRotate(90);
        m.postConcat(mirror);
        m.mapRect(rectF);
        m.postTranslate(rectF.width(), 0);
    }

    /**
     * 向左转
     */
    private static void turnLeft(VMItemType type, Bitmap bitmap, Path path, Matrix itemPath, Matrix m) {
        RectF rectF = new RectF();
        switch (type) {
            case Image:
                rectF.set(new RectF(0,0, bitmap.getWidth(), bitmap.getHeight()));
                itemPath.mapRect(rectF, rectF);
                break;
            default:
                path.computeBounds(rectF, false);
                itemPath.mapRect(rectF, rectF);
                break;
        }
        Matrix mirror = new Matrix();
        // A 270-degree rotation maps (x, y) to (y, -x). Bounds x 0..100, y 0..50 become x 0..50, y
        // -100..0, and shifting down by the height 100 brings y back to 0..100.
        mirror.setRotate(270);
        m.postConcat(mirror);
        m.mapRect(rectF);
        m.postTranslate(0,rectF.height());
    }

    /**
     * 镜像
     */
    public static Matrix setMirrorTransform(List<MirrorType> list, VMItemType type, Bitmap bitmap, Path path, Matrix itemPath) {
        // Starts from identity, so an empty list returns the identity matrix. Each step is
        // post-concatenated onto m, so the list is applied in order and a later step acts on the
        // result of the earlier ones: [Horizontal, TurnRight] flips first, then turns. Every step
        // measures the content through itemPath and the steps so far to choose its shift.
        Matrix m = new Matrix();
        for (MirrorType itemMirrorType : list) {
            switch (itemMirrorType) {
                case Vertical:
                    verticalMirror(type, bitmap, path, itemPath, m);
                    break;
                case Horizontal:
                    horizontalMirror(type, bitmap, path, itemPath, m);
                    break;
                case TurnRight:
                    turnRight(type, bitmap, path, itemPath, m);
                    break;
                case TurnLeft:
                    turnLeft(type, bitmap, path, itemPath, m);
                    break;
            }
        }
        return m;
    }

    /**
     * Converts dp to whole pixels using the display density. Adding 0.5 before the int cast rounds
     * positive values to the nearest pixel: at density 2.75, 10 dp gives 27.5 + 0.5 = 28.
     */
    public static int dpToPx(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dip * scale + 0.5f);
    }

    /**
     * Converts the machine size from millimetres with CONFIG_MM_TO_PIX and draws grid lines every
     * 125 units, starting at 0 and stopping before w or h. The outline rectangle closes the far
     * edges. For w = 300 the vertical lines sit at 0, 125 and 250, and the rectangle supplies the
     * one at 300.
     */
    public static Path calculateBackgroundPath(float machineWidthMM, float machineHeightMM) {
        float w = (float) (machineWidthMM * VMDefaultParameters.CONFIG_MM_TO_PIX);
        float h = (float) (machineHeightMM * VMDefaultParameters.CONFIG_MM_TO_PIX);
        Path path1 = new Path();
        for (float i = 0; i < w; i+=125) {
            path1.moveTo(i, 0);
            path1.lineTo(i, h);
        }
        for (float j = 0; j < h; j+=125) {
            path1.moveTo(0, j);
            path1.lineTo(w, j);
        }
        path1.addRect(0,0, w, h, Path.Direction.CCW);
        return path1;
    }

    /**
     * Measures how long a unit segment along the x axis becomes under the matrix. Translation does
     * not change that length, so a matrix that scales by 2 and rotates gives 2. With unequal x and
     * y scales, only the x-direction result is returned.
     */
    public static float getScaleFromMatrix(Matrix matrix) {
        Path path = new Path();
        path.moveTo(0,0);
        path.lineTo(1,0);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length1 = pathMeasure.getLength();
        path.transform(matrix);
        PathMeasure pathMeasure1 = new PathMeasure(path, false);
        float length2 = pathMeasure1.getLength();
        return length2 / length1;
    }

    /**
     * Uses the device's hardware address when the device reports no name. An empty name is
     * returned as it is.
     */
    public static String getBluetoothName(BluetoothDevice device) {
        String name;
        if (device.getName() == null) {
            name = device.getAddress();
        } else {
            name = device.getName();
        }
        return name;
    }

    /**
     * Renders the path filled in black on a white ARGB_8888 bitmap, sized to the path's exact
     * bounds plus a 2-pixel margin on every side. Bounds 40.2 wide give (int)40.2 + 4 = 44 pixels,
     * the cast dropping the fraction. The input path is not modified, because the translated copy
     * goes into path1. An empty path gives a 4 × 4 white bitmap.
     */
    public static Bitmap path2Image(Path path) {
        RectF boundsF = new RectF();
        path.computeBounds(boundsF, true);
        Matrix matrix = new Matrix();
        // Moves the bounds' top-left corner to (2, 2), so the margin also appears on the left and
        // top.
        matrix.postTranslate(-(boundsF.left - 2), -(boundsF.top - 2));
        Path path1 = new Path();
        path.transform(matrix, path1);
        Bitmap bm = Bitmap.createBitmap(((int)boundsF.width() + 4), ((int)boundsF.height() + 4), Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.parseColor("#ffffffff"));
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        Canvas canvas = new Canvas(bm);
        canvas.setBitmap(bm);
        canvas.save();
        canvas.drawPath(path1, paint);
        canvas.restore();
        return bm;
    }

    /**
     * Formats a number of seconds, leaving out only leading zero units. 3725 gives "1h 2min 5s",
     * 3600 gives "1h 0min 0s", 65 gives "1min 5s", and 0 gives "0s".
     */
    public static String int2TimeString(int sumTime) {
        String returnCycleStr;
        int h = sumTime / 3600;
        int m = (sumTime % 3600) / 60;
        int s = (sumTime % 60);

        if (h != 0) {
            returnCycleStr = "" + h;
            returnCycleStr += "h ";
            returnCycleStr += m;
            returnCycleStr += "min ";
            returnCycleStr += s;
            returnCycleStr += "s";
        } else if (m != 0) {
            returnCycleStr = "" + m;
            returnCycleStr += "min ";
            returnCycleStr += s;
            returnCycleStr += "s";
        } else if (s != 0) {
            returnCycleStr = "" + s;
            returnCycleStr += "s";
        } else {
            returnCycleStr = "0s";
        }
        return returnCycleStr;
    }

    /**
     * Converts the image to grey, then scales it so its larger side is at most 2000 while keeping
     * the aspect ratio. A 4000 by 3000 image gets scale 0.5 and becomes 2000 by 1500; smaller
     * images keep scale 1. A file that is gone or is no picture gives null.
     */
    public static Bitmap getBitmapFromFilePath(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            return null;
        }
        // The grey conversion runs on the full-size image, before any scaling.
        bitmap = ImageProcess.convertGray(bitmap);

        double bitmap_width = bitmap.getWidth();
        double bitmap_height = bitmap.getHeight();

        double scale = 1;

        // Each ratio is limit over size, and the smaller one is kept. The side that exceeds its
        // limit by more decides the scale, so both sides end up within their limits.
        if (bitmap_width > VMDefaultParameters.mMaxImageWidth || bitmap_height > VMDefaultParameters.mMaxImageHeight) {
            scale = VMDefaultParameters.mMaxImageWidth / bitmap_width;
            double scale1 = VMDefaultParameters.mMaxImageHeight / bitmap_height;
            if (scale > scale1)
                scale = scale1;
        }

        Matrix matrix = new Matrix();
        matrix.postScale((float) scale, (float) scale);
        // Passing filter true smooths the pixels when the image is scaled.
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return resizeBmp;
    }

    /**
     * Rebuilds a Path from ";"-separated commands, each "M x,y" for moveTo or "L x,y" for lineTo,
     * with at least one whitespace after the letter. "M 0,0;L 10.5,20" gives one segment. Each
     * entry must match in full, so one with surrounding spaces, a minus sign or an exponent is
     * skipped without error. The numbers may contain several dots, in which case Float.parseFloat
     * throws NumberFormatException.
     */
    public static Path string2Path(String str) {
        String str_arr[] = str.split(";");
        Path path = new Path();
        for (String path_str : str_arr) {
            Log.e("pathStr", path_str);
            String regex = "([ML])\\s+([0-9.]+),([0-9.]+)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(path_str);
            if(matcher.matches()){
                // 获取匹配到的子组内容
                String drawType = matcher.group(1);
                String x_str = matcher.group(2);
                String y_str = matcher.group(3);
                Log.e("pathStr", drawType + x_str + y_str);
                if(drawType.equals("M")) {
                    Log.e("string2Path", "m");
                    path.moveTo(Float.parseFloat(x_str),Float.parseFloat(y_str));
                } else if(drawType.equals("L")) {
                    Log.e("string2Path", "l");
                    path.lineTo(Float.parseFloat(x_str),Float.parseFloat(y_str));

                }
            }
        }
        return path;
    }

    /**
     * Returns CONFIG_PIX_TO_MM divided by inputMM, so halving the input doubles the result. An
     * input of 0 makes 1 / inputMM infinite under double division.
     */
    public static double printSpacingUtil(double inputMM) {
        double coefficient = VMDefaultParameters.CONFIG_PIX_TO_MM;
        return coefficient * (1 / inputMM);
    }

}

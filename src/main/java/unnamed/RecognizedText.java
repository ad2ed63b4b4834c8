package unnamed;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.internal.mlkit_vision_text_common.zzbw;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpa;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpe;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpg;
import com.google.android.gms.internal.mlkit_vision_text_common.zzpi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Recognized text.
 */
public class RecognizedText {
    /**
     * String representation of the entire text.
     */
    public final String text;
    public final List blocks = new ArrayList<>();

    /**
     * Builds the block tree from the recognizer result. Every element below gets the same matrix,
     * so all boxes and corner points share one coordinate space. A null matrix keeps the reported
     * coordinates.
     */
    public RecognizedText(zzpg result, Matrix matrix) {
        text = result.zza();

        blocks.addAll(zzbw.zza(result.zzb(), new TextBlockMapper(matrix)));
    }

    /**
     * The given blocks are copied into this object's own list, so later changes to textBlocks do
     * not show here. The first argument is stored as the text.
     */
    public RecognizedText(String text, List<TextBlock> textBlocks) {
        blocks.addAll(textBlocks);
        this.text = text;
    }

    /**
     * Returns a list of text blocks that are recognized in the image.
     */
    public List<TextBlock> getBlocks() {
        // Callers get a read-only view, but it still follows the public blocks list, which can be
        // changed directly.
        return Collections.unmodifiableList(blocks);
    }

    /**
     * Base class for recognized text items.
     */
    public static class Element {
        /**
         * String representation of the element.
         */
        public final String text;
        /**
         * The bounding box of the element, transformed by the matrix if one is given.
         */
        public final Rect boundingBox;
        /**
         * The corner points of the element, transformed by the matrix if one is given.
         */
        public final Point[] cornerPoints;
        /**
         * The language recognized for the element.
         */
        public final String language;

        /**
         * The box and each corner point are copied before the optional transform, so this
         * constructor never changes the caller's Rect or Points. With a null matrix the copies
         * keep the input coordinates. An empty corner list gives an empty array.
         */
        public Element(String text, Rect boundingBox, List<Point> cornerPoints, String language, Matrix matrix) {
            this.text = text;

            Rect transformedRect = new Rect(boundingBox);
            if (matrix != null) {
                MatrixTransforms.transformRect(transformedRect, matrix);
            }
            this.boundingBox = transformedRect;

            Point[] resultCornerPoints = new Point[cornerPoints.size()];
            for (int index = 0; index < cornerPoints.size(); ++index) {
                resultCornerPoints[index] = new Point(cornerPoints.get(index));
            }
            if (matrix != null) {
                MatrixTransforms.transformPoints(resultCornerPoints, matrix);
            }
            this.cornerPoints = resultCornerPoints;
            this.language = language;
        }

        /**
         * Returns the language recognized for the element.
         */
        public String getLanguage() {
            return language;
        }

        /**
         * Null text reads as an empty string, so the getText methods never return null.
         */
        public final String getTextOrEmpty() {
            return text == null ? "" : text;
        }
    }

    /**
     * Representation of a text block which consists of {@link Line}s.
     */
    public static class TextBlock extends Element {
        public final List lines;

        public TextBlock(zzpa block, Matrix matrix) {
            super(block.zzc(), block.zza(), block.zzd(), block.zzb(), matrix);

            // Each line is built with the block's matrix, so its coordinates match the block's.
            this.lines = zzbw.zza(block.zze(), new LineMapper(matrix));
        }

        /**
         * The lines list is stored as given. The matrix applies only to this block's own box and
         * corners, not to the lines.
         */
        public TextBlock(String text, Rect boundingBox, List<Point> cornerPoints, String language, Matrix matrix, List<Line> lines) {
            super(text, boundingBox, cornerPoints, language, matrix);
            this.lines = lines;
        }

        /**
         * String representation of the recognized text block.
         */
        public String getText() {
            return getTextOrEmpty();
        }
    }

    /**
     * Representation of a text line which consists of {@link Word}s.
     */
    public static class Line extends Element {
        /**
         * The confidence value for the line.
         */
        public final float confidence;

        /** The rotation angle of the line. */
        public final float angle;

        /**
         * A list of words in the line.
         */
        public final List<Element> elements;

        public Line(String text, Rect boundingBox, List<Point> cornerPoints, String language, Matrix matrix, List<Element> elements, float angle, float confidence) {
            super(text, boundingBox, cornerPoints, language, matrix);
            this.elements = elements;
            this.angle = angle;
            this.confidence = confidence;
        }

        /**
         * Angle and confidence come from the arguments, not from the raw line. Words share this
         * line's matrix.
         */
        public Line(zzpe line, Matrix matrix, float angle, float confidence) {
            super(line.zze(), line.zzc(), line.zzf(), line.zzd(), matrix);
            List<zzpc> rawWords = line.zzg();

            this.elements = zzbw.zza(rawWords, new WordMapper(matrix));
            this.angle = angle;
            this.confidence = confidence;
        }

        /**
         * String representation of the recognized text line.
         */
        public String getText() {
            return getTextOrEmpty();
        }
    }

    /**
     * Representation of a word which consists of {@link Symbol}s.
     */
    public static class Word extends Element {
        /**
         * The rotation angle of the word.
         */
        public final float angle;
        /**
         * The confidence value for the word.
         */
        public final float confidence;

        /**
         * The list of symbols that make up the word.
         */
        public final List<Symbol> symbols;

        public Word(zzpc word, Matrix matrix) {
            super(word.zze(), word.zzc(), word.zzf(), word.zzd(), matrix);

            this.angle = word.zzb();
            this.confidence = word.zza();

            // A missing symbol list is treated as empty
            List<zzpi> rawSymbols = word.zzg();
            symbols = zzbw.zza(rawSymbols == null ? new ArrayList<>() : rawSymbols, new SymbolMapper(matrix));
        }

        public Word(String text, Rect boundingBox, List<Point> cornerPoints, String language, Matrix matrix, float angle, float confidence, List<Symbol> symbols) {
            super(text, boundingBox, cornerPoints, language, matrix);
            this.angle = angle;
            this.confidence = confidence;
            this.symbols = symbols;
        }
    }

    /**
     * Representation of a symbol.
     */
    public static class Symbol extends Element {
        /**
         * The rotation angle of the symbol.
         */
        public final float angle;
        /**
         * The confidence value for the symbol.
         */
        public final float confidence;

        public Symbol(zzpi symbol, Matrix matrix) {
            // Symbols get an empty language, so language is never null here.
            super(symbol.zzd(), symbol.zzc(), symbol.zze(), "", matrix);

            this.confidence = symbol.zzb();
            this.angle = symbol.zza();
        }
    }
}

// Stand-in for the maker's MooColumnSetMetadataLibrary: only the members this project calls.
package org.gardavan.sengee.op.util;

import java.util.List;
import java.util.Map;

import org.gardavan.base.types.DataType;
import org.gardavan.base.types.DataTypeName;
import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.base.types.NDArrayType;
import org.gardavan.datax.sd.ColumnSetMetadata;
import org.gardavan.datax.sd.GeneralColumnMetadata;
import org.gardavan.datax.sd.GeneralColumnSetMetadata;

/**
 * The column sets of the model operators' data types, in the order their rows fill them.
 */
public abstract class MooColumnSetMetadataLibrary {
    protected static final DataType STRING = DataTypeUtils.STRING_TYPE;
    protected static final DataType DOUBLE = DataTypeUtils.DOUBLE_TYPE;
    protected static final DataType INTEGER = DataTypeUtils.INTEGER_TYPE;
    protected static final DataType MAP = new DataType(DataTypeName.Object, Map.class);
    protected static final DataType LIST = new DataType(DataTypeName.Object, List.class);
    protected static final DataType BYTES = new DataType(DataTypeName.Object, byte[].class);
    protected static final DataType OBJECT = new DataType(DataTypeName.Object, Object.class);

    protected static ColumnSetMetadata create(String name, Object... namesAndTypes) {
        ColumnSetMetadata columnSetMetadata = new GeneralColumnSetMetadata(name);
        return add(columnSetMetadata, namesAndTypes);
    }

    protected static ColumnSetMetadata add(ColumnSetMetadata columnSetMetadata, Object... namesAndTypes) {
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata columnMetadata = new GeneralColumnMetadata((String) namesAndTypes[i]);
            columnMetadata.setType((DataType) namesAndTypes[i + 1]);
            columnSetMetadata.addColumn(columnMetadata);
        }
        return columnSetMetadata;
    }

    /** prompt. */
    public static ColumnSetMetadata createPromptMetadata() {
        return create("/prompt", "prompt", STRING);
    }

    /** prompt, text, mooParams (the request's parameters). */
    public static ColumnSetMetadata createTextGenOutputMetadata() {
        return create("/textGen", "prompt", STRING, "text", STRING, "mooParams", MAP);
    }

    /** id, embedding (an NDArray of the dimension and element type). */
    public static ColumnSetMetadata createTextEmbeddingMetadata(int dimension, DataType elementType) {
        return create("/embedding/txt", "id", STRING, "embedding", new NDArrayType(dimension, elementType));
    }

    /** name (the stream's), embedding. */
    public static ColumnSetMetadata createStreamEmbeddingMetadata(int dimension, DataType elementType) {
        return create("/embedding/stream", "name", STRING, "embedding", new NDArrayType(dimension, elementType));
    }

    /** id, label, score. */
    public static ColumnSetMetadata createTextClassificationMetadata() {
        return create("/classification/txt", "id", STRING, "label", STRING, "score", DOUBLE);
    }

    /** name (the stream's), label, score. */
    public static ColumnSetMetadata createStreamClassificationMetadata() {
        return create("/classification/stream", "name", STRING, "label", STRING, "score", DOUBLE);
    }

    /** id, entity, score, index, word, start, end. */
    public static ColumnSetMetadata createTokenMetadata() {
        return create("/token", "id", STRING, "token", STRING, "label", STRING, "prob", DOUBLE, "index", INTEGER,
                "startPos", INTEGER, "endPos", INTEGER);
    }

    /** The input columns followed by "<columnName>Tokens", the array of token maps of the text column. */
    public static ColumnSetMetadata createCompactTokensMetadata(ColumnSetMetadata columnSetMetadata, String columnName) {
        return add(new GeneralColumnSetMetadata(columnSetMetadata), columnName + "Tokens", OBJECT_ARRAY_TYPE);
    }

    /** sequence, score, token, tokenStr. */
    public static ColumnSetMetadata createFillMaskMetadata() {
        return create("/fillMask", "sequence", STRING, "score", DOUBLE, "token", INTEGER, "tokenStr", STRING);
    }

    /** name (the stream's), label, score, mask (the mask image's bytes). */
    public static ColumnSetMetadata createImageSegmentationMetadata() {
        return create("/segmentation/img", "name", STRING, "label", STRING, "score", DOUBLE, "mask", BYTES);
    }

    /** The input columns and "rank". */
    public static ColumnSetMetadata createRankMetadata(ColumnSetMetadata columnSetMetadata) {
        return add(new GeneralColumnSetMetadata(columnSetMetadata), "rank", DOUBLE);
    }

    /** id, text. */
    public static ColumnSetMetadata createText2TextMetadata() {
        return create("/text2text", "id", OBJECT, "text", STRING);
    }

    /** name (the stream's), text. */
    public static ColumnSetMetadata createStream2TextMetadata() {
        return create("/stream2text", "name", STRING, "text", STRING);
    }

    /** appContext, chatContext: lists of LLMMessage. */
    public static ColumnSetMetadata createAgentContextMetadata() {
        return create("/agentContext", "appContext", LIST, "chatContext", LIST);
    }

    /** tools: a list of LLMToolEntry. */
    public static ColumnSetMetadata createToolsContextMetadata() {
        return create("/toolsContext", "tools", LIST);
    }

    /** srcText, dstText, and the similarity column of that name. */
    public static ColumnSetMetadata createTextSimilarityMetadata(String simColumn) {
        return create("/similarity/txt", "srcText", STRING, "dstText", STRING, simColumn, DOUBLE);
    }

    /** An array of values of any kind, such as token maps. */
    public static final DataType OBJECT_ARRAY_TYPE = new DataType(DataTypeName.Array, Object.class);

    protected static ColumnSetMetadata columns(String name, Object... namesAndTypes) {
        ColumnSetMetadata metadata = new GeneralColumnSetMetadata(name);
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            GeneralColumnMetadata column = new GeneralColumnMetadata((String) namesAndTypes[i]);
            column.setType((DataType) namesAndTypes[i + 1]);
            metadata.addColumn(column);
        }
        return metadata;
    }

    /** A two-dimensional region: a map of x, y, w, h (pixels). */
    public static DataType buildD2RegionType() {
        return new DataType(DataTypeName.Object, Map.class);
    }

    /** name (the stream's), label, score, box (a two-dimensional region). */
    public static ColumnSetMetadata createImageDetectionMetadata() {
        return create("/detection/image", "name", STRING, "label", STRING, "score", DOUBLE, "box", buildD2RegionType());
    }

    /** srcName, dstName (the streams'), and the similarity column of that name. */
    public static ColumnSetMetadata createImageSimilarityMetadata(String simColumn) {
        return create("/similarity/img", "srcName", STRING, "dstName", STRING, simColumn, DOUBLE);
    }

    /** name (the stream's), analyzation (a map of each analysed attribute to its result). */
    public static ColumnSetMetadata createStreamAnalyzationMetadata() {
        return create("/analyzation/stream", "name", STRING, "analyzation", MAP);
    }
}

package app.strings;

public class PackedStrings {
    private static final String[] valueChunks = new String[]{
            "",
    };

    private static final String[] indexChunks = new String[]{
            "",
            "",
    };

    private static final String[] offsetChunks = new String[]{
            "",
    };

    /**
     * Rebuilds a string from the packed tables. Each string's start offset is
     * stored as two chars (low and high 16 bits) in the offset chunks, and the
     * next string's offset marks its end. Every position in that range points
     * through the index chunks to a char in the value chunks.
     */
    public static String readString(int stringId) {
        int offsetChunk = stringId / 4096;
        int offsetIndex = stringId % 4096;
        int end = stringId + 1;
        int nextOffsetChunk = end / 4096;
        int nextOffsetIndex = end % 4096;
        String offsets = offsetChunks[offsetChunk];
        String nextOffsets = offsetChunks[nextOffsetChunk];
        int offsetPos = offsetIndex * 2;
        int start = offsets.charAt(offsetPos) | (offsets.charAt(offsetPos + 1) << 16);
        int endOffset = nextOffsets.charAt(nextOffsetIndex * 2) | (nextOffsets.charAt(nextOffsetIndex * 2 + 1) << 16);
        int length = endOffset - start;
        char[] chars = new char[length];
        for(int i = 0; i < length; i++) {
            int pos = start + i;
            int indexChunk = pos / 8192;
            int indexInChunk = pos % 8192;
            int indexValue = indexChunks[indexChunk].charAt(indexInChunk);
            int valueChunk = indexValue / 8192;
            int valueInChunk = indexValue % 8192;
            chars[i] = valueChunks[valueChunk].charAt(valueInChunk);
        }
        return new String(chars);
    }
}

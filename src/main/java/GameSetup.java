/*
 * Turns packed resource blocks into per-layer arrays of short records, loads and frees each
 * scene's sprites, and shows or hides the panels of the layer 15 options menu. It also holds
 * button handlers for shop offers, sales, debug cheats and unit caps. All of it works on static
 * fields of GameState: initResourceTables must allocate the tables before ensureLoaded fills one
 * of its 28 slots, and setupScene must create a scene's controls before applyStageEffects clears
 * them. The tips, credits, option, settings and debug panels each have a show and hide pair,
 * guarded by a GameState flag so that a repeated call does nothing. Sections of the options menu
 * replace the option list, and closeMenuSection brings it back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameSetup {
    /**
     * Number of shorts the header fills in a parsed record (slots 0 to 4). The header takes 8
     * bytes in the buffer; recordHeaderBytes gives that width.
     */
    static int recordHeaderSize() {
        return 5;
    }

    /**
     * Header width in the buffer: one byte, three shorts and one byte, so 1 + 2 + 2 + 2 + 1 = 8.
     */
    private static int recordHeaderBytes() {
        return 8;
    }

    /**
     * Body bytes each record type takes after its header, used by the counting pass to step over a
     * record. Each value must equal what the matching readRecord method consumes. For example, 204
     * reads two shorts, six bytes, three shorts and three bytes: 4 + 6 + 6 + 3 = 19.
     */
    private static int recordBodyBytes(int type) {
        switch (type) {
            case 201:
                return 9;
            case 202:
                return 10;
            case 203:
                return 14;
            case 204:
                return 19;
            case 205:
                return 23;
            case 206:
                return 12;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 7;
            default:
                // An unknown type has no body, so the counting pass advances over its header
                // alone.
                return 0;
        }
    }

    /**
     * Body length in shorts, which fixes the length of each parsed record array. It differs from
     * recordBodyBytes because a short read from two bytes fills only one slot: 204 has 19 body
     * bytes but only 14 slots, indices 5 to 18.
     */
    static int recordSizeForType(int type) {
        switch (type) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
                return 14;
            case 205:
                return 18;
            case 206:
                return 10;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Walks the rows of a loaded block from the last index down to 0 and hands each one to
     * WorldController.copyTemplateRow. baseNodes[resourceType] must be non-null here, and
     * loadResourceBlock fills it before calling this.
     */
    static void releaseResourceBlock(int resourceType) {
        int count = GameState.baseNodes[resourceType].length;
        for (int i = count - 1; i >= 0; i--) {
            WorldController.copyTemplateRow(resourceType, i);
        }
    }

    /**
     * Reads the eight header bytes into slots 0 to 4 and returns the offset just past them. Slots
     * 0 and 4 are masked with 255, so they hold 0 to 255. Slot 0 is the type byte that
     * loadResourceBlock switches on. Slots 1 to 3 keep whatever sign readShort returns.
     */
    private static int readRecordHeader(byte[] data, int offset, short[] record) {
        record[0] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[1] = MathUtil.readShort(data, offset);
        offset += 2;
        record[2] = MathUtil.readShort(data, offset);
        offset += 2;
        record[3] = MathUtil.readShort(data, offset);
        offset += 2;
        record[4] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 201 puts two shorts and then five unsigned bytes into slots 5 to 11, 9 bytes after the
     * header. Each readRecord method returns the advanced offset, so the caller's next record
     * starts right after it.
     */
    private static int readRecord201(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = MathUtil.readShort(data, offset);
        offset += 2;
        record[6] = MathUtil.readShort(data, offset);
        offset += 2;
        record[7] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[8] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[9] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[10] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[11] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 202 has the layout of 201 plus one more unsigned byte: slots 5 to 12 and 10 body bytes.
     */
    private static int readRecord202(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = MathUtil.readShort(data, offset);
        offset += 2;
        record[6] = MathUtil.readShort(data, offset);
        offset += 2;
        record[7] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[8] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[9] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[10] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[11] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[12] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 203 holds two shorts and then ten unsigned bytes: slots 5 to 16 and 14 body bytes.
     */
    private static int readRecord203(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = MathUtil.readShort(data, offset);
        offset += 2;
        record[6] = MathUtil.readShort(data, offset);
        offset += 2;
        record[7] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[8] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[9] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[10] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[11] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[12] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[13] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[14] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[15] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[16] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 204 mixes widths. Slots 5, 6 and 13 to 15 hold shorts, and slots 7 to 12 and 16 to 18
     * hold unsigned bytes, 19 body bytes in all.
     */
    private static int readRecord204(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = MathUtil.readShort(data, offset);
        offset += 2;
        record[6] = MathUtil.readShort(data, offset);
        offset += 2;
        record[7] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[8] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[9] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[10] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[11] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[12] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[13] = MathUtil.readShort(data, offset);
        offset += 2;
        record[14] = MathUtil.readShort(data, offset);
        offset += 2;
        record[15] = MathUtil.readShort(data, offset);
        offset += 2;
        record[16] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[17] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[18] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 205 holds eight unsigned bytes, five shorts and five unsigned bytes in slots 5 to 22,
     * so 8 + 10 + 5 = 23 body bytes.
     */
    private static int readRecord205(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[6] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[7] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[8] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[9] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[10] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[11] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[12] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[13] = MathUtil.readShort(data, offset);
        offset += 2;
        record[14] = MathUtil.readShort(data, offset);
        offset += 2;
        record[15] = MathUtil.readShort(data, offset);
        offset += 2;
        record[16] = MathUtil.readShort(data, offset);
        offset += 2;
        record[17] = MathUtil.readShort(data, offset);
        offset += 2;
        record[18] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[19] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[20] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[21] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[22] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 206 holds one unsigned byte, two shorts and seven unsigned bytes in slots 5 to 14, 12
     * body bytes.
     */
    private static int readRecord206(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[6] = MathUtil.readShort(data, offset);
        offset += 2;
        record[7] = MathUtil.readShort(data, offset);
        offset += 2;
        record[8] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[9] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[10] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[11] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[12] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[13] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[14] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 207 stores its thirteen body bytes in slots 5 to 17 without the 255 mask the other
     * readers apply, so each slot keeps the value readByte returns as is.
     */
    private static int readRecord207(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = MathUtil.readByte(data, offset);
        offset++;
        record[6] = MathUtil.readByte(data, offset);
        offset++;
        record[7] = MathUtil.readByte(data, offset);
        offset++;
        record[8] = MathUtil.readByte(data, offset);
        offset++;
        record[9] = MathUtil.readByte(data, offset);
        offset++;
        record[10] = MathUtil.readByte(data, offset);
        offset++;
        record[11] = MathUtil.readByte(data, offset);
        offset++;
        record[12] = MathUtil.readByte(data, offset);
        offset++;
        record[13] = MathUtil.readByte(data, offset);
        offset++;
        record[14] = MathUtil.readByte(data, offset);
        offset++;
        record[15] = MathUtil.readByte(data, offset);
        offset++;
        record[16] = MathUtil.readByte(data, offset);
        offset++;
        record[17] = MathUtil.readByte(data, offset);
        offset++;
        return offset;
    }

    /**
     * Type 208 has a single unsigned body byte, in slot 5.
     */
    private static int readRecord208(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Type 209 holds seven unsigned bytes in slots 5 to 11.
     */
    private static int readRecord209(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[6] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[7] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[8] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[9] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[10] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        record[11] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

    /**
     * Loads every record of one resource block into GameState.baseNodes[resourceId]. It
     * reads the buffer twice: the first pass only counts records so the arrays can be sized
     * exactly, and the second pass parses them. Both passes must walk the buffer with the same
     * byte sizes, or the record boundaries drift apart.
     */
    private static void loadResourceBlock(int resourceId) {
        // The whole block comes back as one byte array. An empty array gives zero records and
        // zero-length tables.
        byte[] buffer = MathUtil.packData(resourceId);
        int offset = 0;
        int recordCount = 0;
        // first pass: count the records by skipping over their byte sizes
        while (offset < buffer.length) {
            recordCount++;
            int type = MathUtil.readByte(buffer, offset) & 255;
            // Each record takes 8 header bytes plus a body whose size depends on its type. For
            // example, a 204 record takes 8 + 19 = 27 bytes. A type missing from recordBodyBytes
            // adds only the 8 header bytes here.
            offset += recordHeaderBytes() + recordBodyBytes(type);
        }
        offset = 0;
        // All three tables for the block are sized to the count from the first pass. tileData and
        // elementTexts get only their outer arrays here.
        GameState.baseNodes[resourceId] = new short[recordCount][];
        GameState.tileData[resourceId] = new short[recordCount][];
        GameState.elementTexts[resourceId] = new String[recordCount];
        // Second pass: for each record it reads the type again from the record's first byte, sizes
        // that record's array, and lets the matching reader advance the offset.
        for (int i = 0; i < recordCount; i++) {
            int type = MathUtil.readByte(buffer, offset) & 255;
            // Example: type 201 gives 5 + 7 = 12 slots, exactly the indices 0 to 11 that
            // readRecord201 writes.
            int recordSize = recordHeaderSize() + recordSizeForType(type);
            GameState.baseNodes[resourceId][i] = new short[recordSize];
            // Every type needs three matching entries: recordBodyBytes (body bytes),
            // recordSizeForType (body shorts) and a case here. Without a case, no reader runs and
            // offset does not move for this record.
            switch (type) {
                case 201:
                    offset = readRecord201(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 202:
                    offset = readRecord202(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 203:
                    offset = readRecord203(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 204:
                    offset = readRecord204(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 205:
                    offset = readRecord205(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 206:
                    offset = readRecord206(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 207:
                    offset = readRecord207(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 208:
                    offset = readRecord208(buffer, offset, GameState.baseNodes[resourceId][i]);
                    break;
                case 209:
                    offset = readRecord209(buffer, offset, GameState.baseNodes[resourceId][i]);
            }
        }
        // Once every record is parsed, the rows go on through releaseResourceBlock, the same step
        // ensureLoaded runs for a block that is already loaded.
        releaseResourceBlock(resourceId);
    }

    /**
     * A non-null tileData entry marks a block as already loaded. In that case the pack is not read
     * again and only the per-row copy runs. initResourceTables sets every entry to null, so the
     * first call for each id parses the block.
     */
    static void ensureLoaded(int resourceId, boolean showLoadMessage) {
        if (GameState.tileData[resourceId] != null) {
            releaseResourceBlock(resourceId);
            return;
        }
        // With the flag set, the call opens pack "/6" around the load and closes it afterwards.
        // With it clear, no pack is opened or closed here, so packData reads from whatever the
        // caller has set up.
        if (showLoadMessage) {
            MathUtil.openPack("/6");
        }
        loadResourceBlock(resourceId);
        if (showLoadMessage) {
            MathUtil.closePack();
        }
    }

    /**
     * Queues the sprites a scene needs, all from group 1 with the same arguments 1 and 24. It then
     * loads them from pack "/7" in one batch and builds the controls that scenes 25 and 29 use.
     * applyStageEffects undoes this when the scene is left.
     */
    static void setupScene(int scene) {
        boolean queuesImages = true;
        switch (scene) {
            case 2:
                // Scene 2 is the only scene that also loads a resource block, number 27, with its
                // own pack handling.
                ensureLoaded(27, true);
                Renderer.preloadSprite(1, 0, 1, 24);
                Renderer.preloadSprite(1, 20, 1, 24);
                Renderer.preloadSprite(1, 19, 1, 24);
                break;
            // Scenes 4 and 5 share sprite 33; scene 4 also takes sprites 0, 49 and 20.
            case 4:
            case 5:
                if (scene == 4) {
                    Renderer.preloadSprite(1, 0, 1, 24);
                    Renderer.preloadSprite(1, 49, 1, 24);
                    Renderer.preloadSprite(1, 20, 1, 24);
                }
                Renderer.preloadSprite(1, 33, 1, 24);
                break;
            case 7:
                Renderer.preloadSprite(1, 4, 1, 24);
                break;
            case 8:
                Renderer.preloadSprite(1, 28, 1, 24);
                break;
            case 10:
                Renderer.preloadSprite(1, 12, 1, 24);
                break;
            case 11:
                Renderer.preloadSprite(1, 12, 1, 24);
                Renderer.preloadSprite(1, 14, 1, 24);
                Renderer.preloadSprite(1, 11, 1, 24);
                break;
            case 12:
                Renderer.preloadSprite(1, 11, 1, 24);
                break;
            case 13:
                Renderer.preloadSprite(1, 7, 1, 24);
                break;
            case 14:
                Renderer.preloadSprite(1, 7, 1, 24);
                Renderer.preloadSprite(1, 14, 1, 24);
                Renderer.preloadSprite(1, 34, 1, 24);
                break;
            case 25:
                Renderer.preloadSprite(1, 7, 1, 24);
                Renderer.preloadSprite(1, 32, 1, 24);
                Renderer.preloadSprite(1, 35, 1, 24);
                Renderer.preloadSprite(1, 34, 1, 24);
                break;
            case 26:
                Renderer.preloadSprite(1, 11, 1, 24);
                break;
            case 27:
                Renderer.preloadSprite(1, 11, 1, 24);
                Renderer.preloadSprite(1, 34, 1, 24);
                break;
            case 28:
                Renderer.preloadSprite(1, 12, 1, 24);
                Renderer.preloadSprite(1, 4, 1, 24);
                break;
            case 29:
                Renderer.preloadSprite(1, 16, 1, 24);
                Renderer.preloadSprite(1, 27, 1, 24);
                Renderer.preloadSprite(1, 35, 1, 24);
                Renderer.preloadSprite(1, 36, 1, 24);
                break;
            case 30:
                Renderer.preloadSprite(1, 35, 1, 24);
                Renderer.preloadSprite(1, 36, 1, 24);
                break;
            case 34:
                Renderer.preloadSprite(1, 43, 1, 24);
                Renderer.preloadSprite(1, 37, 1, 24);
                Renderer.preloadSprite(1, 38, 1, 24);
                break;
            // Scene 36 has no break, so after its own three sprites it runs on into the scene 17
            // list and queues those as well.
            case 36:
                Renderer.preloadSprite(1, 18, 1, 24);
                Renderer.preloadSprite(1, 31, 1, 24);
                Renderer.preloadSprite(1, 10, 1, 24);

            case 17:
                Renderer.preloadSprite(1, 1, 1, 24);
                Renderer.preloadSprite(1, 6, 1, 24);
                Renderer.preloadSprite(1, 3, 1, 24);
                Renderer.preloadSprite(1, 2, 1, 24);
                Renderer.preloadSprite(1, 13, 1, 24);
                Renderer.preloadSprite(1, 10, 1, 24);
                Renderer.preloadSprite(1, 12, 1, 24);
                Renderer.preloadSprite(1, 9, 1, 24);
                Renderer.preloadSprite(1, 23, 1, 24);
                Renderer.preloadSprite(1, 22, 1, 24);
                Renderer.preloadSprite(1, 40, 1, 24);
                Renderer.preloadSprite(1, 41, 1, 24);
                Renderer.preloadSprite(1, 5, 1, 24);
                Renderer.preloadSprite(1, 48, 1, 24);
                break;
            // Scene 37 has nothing to preload but still counts as a scene that opens the pack and
            // runs the image queue.
            case 37:
                break;
            case 38:
                Renderer.preloadSprite(1, 4, 1, 24);
                Renderer.preloadSprite(1, 28, 1, 24);
                Renderer.preloadSprite(1, 45, 1, 24);
                break;
            case 39:
                Renderer.preloadSprite(1, 34, 1, 24);
                break;
            default:
                // Any other scene skips opening pack "/7" and processing the queue.
                queuesImages = false;
        }
        if (queuesImages) {
            MathUtil.openPack("/7");
            GameState.processImageQueue(1, 1);
            MathUtil.closePack();
        }
        // Scene 25 builds seven controls from GameState.sprites[32], and scene 29 builds ten from
        // sprites[36]; these are the same ids queued above for those scenes.
        switch (scene) {
            case 25:
                GameState.chests = new AudioControl[7];
                for (int i = 0; i < 7; i++) {
                    GameState.chests[i] = new AudioControl(GameState.sprites[32], 0, 0);
                }
                break;
            case 29:
                GameState.lockedButtons = new AudioControl[6];
                for (int i = 0; i < 6; i++) {
                    GameState.lockedButtons[i] = new AudioControl(GameState.sprites[36], 0, 0);
                }
                GameState.slotButtons = new AudioControl[3];
                for (int i = 0; i < 3; i++) {
                    GameState.slotButtons[i] = new AudioControl(GameState.sprites[36], 0, 0);
                }
                GameState.stageButton = new AudioControl(GameState.sprites[36], 0, 0);
        }
    }

    /**
     * Allocates the tables at startup: 28 resource slots in tileData, baseNodes and elementTexts,
     * 10 scroll groups and panel extras, 250 node images with their flags, 122 sprites and 30
     * controls. It must run before ensureLoaded or setupScene, which index into these arrays. A
     * null tileData slot is what ensureLoaded reads as not yet loaded.
     */
    static void initResourceTables() {
        GameState.tileData = new short[28][][];
        GameState.baseNodes = new short[28][][];
        GameState.elementTexts = new String[28][];
        GameState.scrollGroups = new int[10][];
        GameState.panelExtra = new int[10][];
        GameState.nodeImages = new Image[250];
        GameState.nodeImageFlags = new byte[250];
        for (int i = 0; i < 28; i++) {
            GameState.tileData[i] = null;
            GameState.baseNodes[i] = null;
            GameState.elementTexts[i] = null;
        }
        GameState.sprites = new ImageScaler[122];
        for (int i = 0; i < 122; i++) {
            GameState.sprites[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            GameState.scrollGroups[i] = null;
        }
        GameState.controls = new AudioControl[30];
        for (int i = 0; i < 30; i++) {
            GameState.controls[i] = null;
        }
    }

    /**
     * Shows the tips section. It enables the tips elements and makes 48, 54 and 55 touchable, then
     * sets menuMode 1 with the cursor on the first entry and makes layer 15 active before
     * refreshMenu. The flag makes a second call do nothing until hideTipsPanel clears it.
     */
    public static void showTipsPanel() {
        if (!GameState.tipsElementsShown) {
            GameState.tipsElementsShown = true;

            // The tips panel shows the frame without elements 144 and 150. hideTipsPanel
            // puts them back.
            setMenuButtons(false);
            GameRules.setTileEnabled(15, 48, true);
            Renderer.setTouchable(15, 48, true);
            GameRules.setTileEnabled(15, 52, true);
            GameRules.setTileEnabled(15, 53, true);
            GameRules.setTileEnabled(15, 151, true);
            GameRules.setTileEnabled(15, 51, true);
            GameRules.setTileEnabled(15, 54, true);
            Renderer.setTouchable(15, 54, true);
            GameRules.setTileEnabled(15, 55, true);
            Renderer.setTouchable(15, 55, true);
            GameState.menuMode = 1;
            GameState.menuCursor = 0;
            GameRules.setActiveLayer(15);
            GameState.refreshMenu();
        }
    }

    /**
     * Turns off the tips elements and their touch flags and clears the flag. Element 151, which
     * showTipsPanel enables, is left as it is.
     */
    public static void hideTipsPanel() {
        if (GameState.tipsElementsShown) {
            GameRules.setTileEnabled(15, 48, false);
            Renderer.setTouchable(15, 48, false);
            GameRules.setTileEnabled(15, 52, false);
            Renderer.setTouchable(15, 52, false);
            GameRules.setTileEnabled(15, 53, false);
            Renderer.setTouchable(15, 53, false);
            GameRules.setTileEnabled(15, 51, false);
            GameRules.setTileEnabled(15, 54, false);
            Renderer.setTouchable(15, 54, false);
            GameRules.setTileEnabled(15, 55, false);
            Renderer.setTouchable(15, 55, false);
            GameState.tipsElementsShown = false;

            setMenuButtons(true);
        }
    }

    /**
     * Shows the credits section. It restores buttons 144 and 150, builds the credits text, enables
     * elements 18, 20 and 22 with 18 and 20 touchable, and moves scroll group 0 after setting its
     * slot 9 to -40. It then loads audio 12.
     */
    public static void showCreditsPanel() {
        if (!GameState.creditsElementsShown) {
            GameState.creditsElementsShown = true;
            setMenuButtons(true);
            Stages.buildCreditsText();
            GameRules.setTileEnabled(15, 18, true);
            Renderer.setTouchable(15, 18, true);
            GameRules.setTileEnabled(15, 20, true);
            Renderer.setTouchable(15, 20, true);
            GameRules.setTileEnabled(15, 22, true);
            GameRules.setActiveLayer(15);
            // scrollGroups[0] must already exist here; initResourceTables leaves every scroll
            // group null.
            GameState.scrollGroups[0][9] = -40;
            GameRules.moveChain(0);
            // Music restarts only when sound is on and channel 0 reports SOUND_PLAYING.
            if (GameRules.isSoundEnabled() && AudioControl.getState(0) == AudioControl.SOUND_PLAYING) {
                GameState.restartMusic();
            }

            GameController.loadAudio(12, true);
        }
    }

    /**
     * Turns off the credits elements, clears overlays[12] and then the flag, so showCreditsPanel
     * can build the section again.
     */
    public static void hideCreditsPanel() {
        if (GameState.creditsElementsShown) {
            GameRules.setTileEnabled(15, 18, false);
            Renderer.setTouchable(15, 18, false);
            GameRules.setTileEnabled(15, 20, false);
            Renderer.setTouchable(15, 20, false);
            GameRules.setTileEnabled(15, 22, false);
            GameState.overlays[12] = null;

            GameState.creditsElementsShown = false;
        }
    }

    /**
     * Builds the visible option list once per showing, guarded by optionsShown. Option 64 is
     * dropped when there is no stored user id or when the id is "0" or empty. Option 839 is
     * dropped when hasMoreGames() is false. visibleMenuOptions must have room for
     * allMenuOptions.length entries.
     */
    public static void initMenuOptions() {
        if (!GameState.optionsShown) {
            setMenuButtons(true);
            int num = 0;
            String lastUser = MathUtil.readUserId();
            // Example: with options {64, 65, 839}, no stored id and a store page, 64 is skipped
            // and the visible list is {65, 839} with num 2.
            for (int i = 0; i < GameState.allMenuOptions.length; i++) {
                if (GameState.allMenuOptions[i] == 64 && (lastUser == null || lastUser.equals("0") || lastUser.equals("")) || GameState.allMenuOptions[i] == 839 && !GameSetup.hasMoreGames()) {
                } else {
                    GameState.visibleMenuOptions[num] = GameState.allMenuOptions[i];
                    num++;
                }
            }
            // The list scroll covers num entries, with five rows in view.
            GameState.initListScroll(0, 0, num, 5, 0);
            GameState.visibleMenuOptionCount = num;
            // Each visible row i uses two elements: 2 + 2i, which is touchable, and 3 + 2i. Row 1
            // uses 4 and 5. A row showing 839 also gets four fields of its two tileData records
            // set.
            for (int i = 0; i < GameState.visibleMenuOptionCount; i++) {
                if (GameState.visibleMenuOptions[i] == 839) {
                    GameState.tileData[15][3 + 2 * i][12] = 1;
                    GameState.tileData[15][2 + 2 * i][5] = 20;
                    GameState.tileData[15][2 + 2 * i][21] = 0;
                    GameState.tileData[15][2 + 2 * i][6] = 162;
                }
                GameRules.setTileEnabled(15, 3 + 2 * i, true);
                GameRules.setTileEnabled(15, 2 + 2 * i, true);
                Renderer.setTouchable(15, 2 + 2 * i, true);
            }
            // Rows from the visible count up to row 4 are hidden; with 3 options, rows 3 and 4
            // (elements 8 and 10) go off.
            for (int i = GameState.visibleMenuOptionCount; i < 5; i++) {
                GameRules.setTileEnabled(15, 2 + 2 * i, false);
                Renderer.setTouchable(15, 2 + 2 * i, false);
            }
            GameRules.setTileEnabled(15, 151, true);
            GameRules.setTileEnabled(15, 14, true);
            Renderer.setTouchable(15, 14, true);
            GameRules.setActiveLayer(15);

            // The flag is set only after the list is built, so the guard above stops a rebuild
            // until hideOptionList clears it.
            GameState.optionsShown = true;
            if (GameRules.isSoundEnabled() && AudioControl.getState(0) == AudioControl.SOUND_PLAYING) {
                GameState.restartMusic();
            }
        }
    }

    /**
     * Turns off the option list elements and clears optionsShown, which lets the next
     * initMenuOptions rebuild the list from the start.
     */
    public static void hideOptionList() {
        if (GameState.optionsShown) {
            GameRules.setTileEnabled(15, 147, false);
            Renderer.setTouchable(15, 147, false);
            GameRules.setTileEnabled(15, 2, false);
            Renderer.setTouchable(15, 2, false);
            GameRules.setTileEnabled(15, 3, false);
            GameRules.setTileEnabled(15, 4, false);
            Renderer.setTouchable(15, 4, false);
            GameRules.setTileEnabled(15, 16, false);
            GameRules.setTileEnabled(15, 6, false);
            Renderer.setTouchable(15, 6, false);
            GameRules.setTileEnabled(15, 8, false);
            Renderer.setTouchable(15, 8, false);
            GameRules.setTileEnabled(15, 152, false);
            Renderer.setTouchable(15, 152, false);
            GameRules.setTileEnabled(15, 14, false);
            Renderer.setTouchable(15, 14, false);
            GameRules.setTileEnabled(15, 10, false);
            Renderer.setTouchable(15, 10, false);

            GameState.optionsShown = false;
        }
    }

    /**
     * Turns off the settings rows, elements 12, 34 and 151 and their touch flags, then clears
     * settingsElementsShown so showSettingsList can run again.
     */
    public static void hideSettingsList() {
        if (GameState.settingsElementsShown) {
            GameRules.setTileEnabled(15, 24, false);
            Renderer.setTouchable(15, 24, false);
            GameRules.setTileEnabled(15, 28, false);
            Renderer.setTouchable(15, 28, false);
            GameRules.setTileEnabled(15, 30, false);
            Renderer.setTouchable(15, 30, false);
            GameRules.setTileEnabled(15, 12, false);
            Renderer.setTouchable(15, 12, false);
            GameRules.setTileEnabled(15, 34, false);
            Renderer.setTouchable(15, 34, false);
            GameRules.setTileEnabled(15, 26, false);
            Renderer.setTouchable(15, 26, false);
            GameRules.setTileEnabled(15, 151, false);
            Renderer.setTouchable(15, 151, false);

            GameState.settingsElementsShown = false;
        }
    }

    /**
     * Shows the settings list: the settings rows 24, 26 and 28 and elements 12, 34 and 151 become
     * visible and touchable, and layer 15 becomes active.
     */
    public static void showSettingsList() {
        if (!GameState.settingsElementsShown) {
            GameRules.setTileEnabled(15, 24, true);
            Renderer.setTouchable(15, 24, true);
            GameRules.setTileEnabled(15, 28, true);
            Renderer.setTouchable(15, 28, true);
            GameRules.setTileEnabled(15, 12, true);
            Renderer.setTouchable(15, 12, true);
            // Element 30 is kept hidden whenever the settings list is shown, even though
            // hideSettingsList treats it as part of the same set.
            GameRules.setTileEnabled(15, 30, false);
            Renderer.setTouchable(15, 30, false);
            GameRules.setTileEnabled(15, 151, true);
            Renderer.setTouchable(15, 151, true);
            GameRules.setTileEnabled(15, 34, true);
            Renderer.setTouchable(15, 34, true);
            GameRules.setTileEnabled(15, 26, true);
            Renderer.setTouchable(15, 26, true);
            GameRules.setActiveLayer(15);
            GameState.settingsElementsShown = true;
        }
    }

    /**
     * Hides the debug panel's elements. This method is gated by debugElementsShown, not by
     * settingsElementsShown, so it does not affect the settings list.
     */
    public static void hideDebugPanel() {
        if (GameState.debugElementsShown) {
            GameRules.setTileEnabled(15, 62, false);
            Renderer.setTouchable(15, 62, false);
            GameRules.setTileEnabled(15, 60, false);
            Renderer.setTouchable(15, 60, false);
            GameRules.setTileEnabled(15, 63, false);
            GameRules.setTileEnabled(15, 64, false);
            GameRules.setTileEnabled(15, 65, false);
            Renderer.setTouchable(15, 65, false);
            GameRules.setTileEnabled(15, 66, false);
            Renderer.setTouchable(15, 66, false);
            GameRules.setTileEnabled(15, 67, false);
            GameRules.setTileEnabled(15, 68, false);
            Renderer.setTouchable(15, 68, false);
            GameRules.setTileEnabled(15, 70, false);
            GameRules.setTileEnabled(15, 71, false);
            GameRules.setTileEnabled(15, 72, false);
            Renderer.setTouchable(15, 72, false);
            GameRules.setTileEnabled(15, 73, false);
            GameRules.setTileEnabled(15, 74, false);
            Renderer.setTouchable(15, 74, false);
            GameRules.setTileEnabled(15, 76, false);
            GameRules.setTileEnabled(15, 77, false);
            GameRules.setTileEnabled(15, 78, false);
            Renderer.setTouchable(15, 78, false);
            GameRules.setTileEnabled(15, 79, false);
            GameRules.setTileEnabled(15, 80, false);
            Renderer.setTouchable(15, 80, false);
            GameRules.setTileEnabled(15, 82, false);
            GameRules.setTileEnabled(15, 83, false);
            GameRules.setTileEnabled(15, 84, false);
            Renderer.setTouchable(15, 84, false);
            GameRules.setTileEnabled(15, 85, false);
            GameRules.setTileEnabled(15, 86, false);
            Renderer.setTouchable(15, 86, false);
            GameRules.setTileEnabled(15, 88, false);
            Renderer.setTouchable(15, 88, false);
            GameRules.setTileEnabled(15, 90, false);
            Renderer.setTouchable(15, 90, false);
            GameRules.setTileEnabled(15, 91, false);
            Renderer.setTouchable(15, 91, false);
            GameRules.setTileEnabled(15, 92, false);
            Renderer.setTouchable(15, 92, false);
            GameRules.setTileEnabled(15, 93, false);
            Renderer.setTouchable(15, 93, false);
            GameRules.setTileEnabled(15, 94, false);
            Renderer.setTouchable(15, 94, false);
            GameRules.setTileEnabled(15, 95, false);
            Renderer.setTouchable(15, 95, false);
            GameRules.setTileEnabled(15, 99, false);
            GameRules.setTileEnabled(15, 100, false);
            GameRules.setTileEnabled(15, 101, false);
            GameRules.setTileEnabled(15, 102, false);
            GameRules.setTileEnabled(15, 103, false);
            Renderer.setTouchable(15, 103, false);
            GameRules.setTileEnabled(15, 104, false);
            Renderer.setTouchable(15, 104, false);
            GameRules.setTileEnabled(15, 105, false);
            Renderer.setTouchable(15, 105, false);
            GameRules.setTileEnabled(15, 107, false);
            Renderer.setTouchable(15, 107, false);
            GameRules.setTileEnabled(15, 109, false);
            Renderer.setTouchable(15, 109, false);
            GameRules.setTileEnabled(15, 114, false);
            Renderer.setTouchable(15, 114, false);
            GameRules.setTileEnabled(15, 115, false);
            Renderer.setTouchable(15, 115, false);
            GameRules.setTileEnabled(15, 112, false);
            Renderer.setTouchable(15, 112, false);
            GameRules.setTileEnabled(15, 113, false);
            Renderer.setTouchable(15, 113, false);
            GameRules.setTileEnabled(15, 111, false);
            GameRules.setTileEnabled(15, 116, false);
            GameRules.setTileEnabled(15, 117, false);
            GameRules.setTileEnabled(15, 118, false);
            GameRules.setTileEnabled(15, 119, false);
            GameRules.setTileEnabled(15, 120, false);
            for (int currentId = 121; currentId <= 138; currentId++) {
                GameRules.setTileEnabled(15, currentId, false);
            }

            GameState.debugElementsShown = false;
        }
    }

    /** Store page offered as option 839, set by initMoreGames. */
    private static boolean moreGames;

    /**
     * Load step 34: the option that opens the store page (text 839) is offered only when the
     * MIDlet names a store page in MIDlet-Info-URL.
     */
    static void initMoreGames(MIDlet midlet, Display display, int width, int height) {
        String url = midlet.getAppProperty("MIDlet-Info-URL");
        moreGames = url != null && url.length() > 0;
    }

    /**
     * Reads the flag initMoreGames set; before that call it is false, the default for a static
     * boolean.
     */
    static boolean hasMoreGames() {
        return moreGames;
    }

    // ---- options menu (layer 15): the sections and their buttons ----

    /**
     * Option-list rows 0-4 (15/2 + 2r) open the option their row shows, as fire on the selected
     * row does.
     */
    static void openOptionRow0() {
        // Example: with listOffset 3, this first row opens visibleMenuOptions[3]. listOffset is
        // shared with the settings rows below.
        openMenuItem(GameState.visibleMenuOptions[GameState.listOffset + 0]);
    }

    static void openOptionRow1() {
        openMenuItem(GameState.visibleMenuOptions[GameState.listOffset + 1]);
    }

    static void openOptionRow2() {
        openMenuItem(GameState.visibleMenuOptions[GameState.listOffset + 2]);
    }

    static void openOptionRow3() {
        openMenuItem(GameState.visibleMenuOptions[GameState.listOffset + 3]);
    }

    static void openOptionRow4() {
        openMenuItem(GameState.visibleMenuOptions[GameState.listOffset + 4]);
    }

    // settings rows 0 to 2 (15/24, 15/26, 15/28; rows are 24 + 2r)
    static void openSettingsRow0() {
        // Settings rows read settingsItems through the same listOffset that the option rows use.
        openMenuItem(GameState.settingsItems[GameState.listOffset + 0]);
    }

    static void openSettingsRow1() {
        openMenuItem(GameState.settingsItems[GameState.listOffset + 1]);
    }

    static void openSettingsRow2() {
        openMenuItem(GameState.settingsItems[GameState.listOffset + 2]);
    }

    /**
     * Acts on an option or settings entry by its text id: 65 opens the settings list, 66 the sound
     * panel, 74 the push-notice panel, 80 the tips, 75 the credits; 78 and 79 flip the two sound options (the
     * panel's 15/40 and 15/43); 839 opens the store page. A section replaces the option list until
     * closeMenuSection.
     */
    static void openMenuItem(int textId) {
        // Every entry first plays sound 60; an unknown text id plays it and does nothing else.
        GameController.playIfEnabled(60);
        switch (textId) {
            case 65:
                // Settings: the catalog key mode takes over, and the list scroll is set up for all
                // settingsItems with five rows in view.
                leaveOptionList();
                GameState.settingsPanel = true;
                GameState.catalogModeActive = true;
                GameState.menuSection = 1;
                GameState.initListScroll(0, 0, GameState.settingsItems.length, 5, 0);
                showSettingsList();
                break;
            case 66:
                // Sound panel: elements 39 to 47 become visible, but only 40, 43 and 46 take
                // touches.
                leaveOptionList();
                GameState.soundPanel = true;
                GameState.volumeModeActive = true;
                GameState.menuSection = 3;
                showMenuGroup(39, 47, true);
                Renderer.setTouchable(15, 40, true);
                Renderer.setTouchable(15, 43, true);
                Renderer.setTouchable(15, 46, true);
                GameRules.setActiveLayer(15);
                break;
            case 74:
                // Push panel: optionToggle starts from the stored pushEnabled value, and 140 and
                // 142 are the touchable buttons.
                leaveOptionList();
                GameState.pushPanel = true;
                GameState.toggleModeActive = true;
                GameState.optionToggle = GameState.pushEnabled;
                GameState.menuSection = 5;
                showMenuGroup(139, 143, true);
                Renderer.setTouchable(15, 140, true);
                Renderer.setTouchable(15, 142, true);
                GameRules.setActiveLayer(15);
                break;
            case 80:
                // Tips start at tip 1 with no scroll.
                leaveOptionList();
                GameState.tipsPanel = true;
                GameState.sliderModeActive = true;
                GameState.menuSection = 4;
                GameState.tipIndex = 1;
                GameState.tipScroll = 0;
                showTipsPanel();
                break;
            case 78:
                // Options 78, 79 and 839 act in place and leave the option list open.
                Stages.toggleOptionOne();
                break;
            case 79:
                Stages.toggleOptionTwo();
                break;
            case 839:
                Stages.openWebLink();
                break;
            case 64:
                // Option 64 marks the online state for reset and rebuilds the list, which checks
                // the stored user id again to decide whether 64 still appears.
                GameState.pendingOnlineReset = true;
                WorldController.handleDialogClose();
                leaveOptionList();
                initMenuOptions();
                break;
            case 75:
                leaveOptionList();
                GameState.creditsPanel = true;
                GameState.menuSection = 2;
                showCreditsPanel();
                break;
        }
    }

    // the option list and the settings list give their keys up to the section opened
    private static void leaveOptionList() {
        hideOptionList();
        GameState.listModeActive = false;
        GameState.catalogModeActive = false;
    }

    // shows or hides the elements first..last of layer 15 (touch flags aside)
    private static void showMenuGroup(int first, int last, boolean shown) {
        for (int i = first; i <= last; i++) {
            GameRules.setTileEnabled(15, i, shown);
        }
    }

    /**
     * Back from a section (credits 15/18, sound 15/46, tips 15/48): every section is hidden and
     * the option list comes back.
     */
    static void closeMenuSection() {
        // Each hide method is guarded by its own flag, so those whose section is not open return
        // at once.
        GameController.playIfEnabled(56);
        hideTipsPanel();
        hideCreditsPanel();
        hideSettingsList();
        hideDebugPanel();
        showMenuGroup(39, 47, false);
        Renderer.setTouchable(15, 40, false);
        Renderer.setTouchable(15, 43, false);
        Renderer.setTouchable(15, 46, false);
        showMenuGroup(139, 143, false);
        Renderer.setTouchable(15, 140, false);
        Renderer.setTouchable(15, 142, false);
        GameState.settingsPanel = false;
        GameState.soundPanel = false;
        GameState.pushPanel = false;
        GameState.tipsPanel = false;
        GameState.creditsPanel = false;
        GameState.catalogModeActive = false;
        GameState.volumeModeActive = false;
        GameState.toggleModeActive = false;
        GameState.sliderModeActive = false;
        GameState.iconModeActive = false;
        // Keys go back to the list mode before initMenuOptions. The option list was hidden on the
        // way into a section, so optionsShown is false and the rebuild runs.
        GameState.listModeActive = true;
        GameState.menuSection = 0;
        initMenuOptions();
    }

    // 15/151: back to the option list, or out of the options menu from the option list itself
    static void menuBack() {
        // optionsShown is true only while the option list itself is up. Back from the list
        // therefore leaves the menu, and back from a section returns to the list.
        if (GameState.optionsShown) {
            resetMenuState();
        } else {
            closeMenuSection();
        }
    }

    // push-notice panel: 15/140 turns the notices on, 15/142 off; both return to the option list
    static void enablePushNotices() {
        // Turning notices on takes effect only when pushSupported is true; otherwise pushEnabled
        // stays false.
        GameState.pushEnabled = GameState.pushSupported;
        closeMenuSection();
    }

    static void disablePushNotices() {
        // Off is stored unconditionally before the option list comes back.
        GameState.pushEnabled = false;
        closeMenuSection();
    }

    /**
     * Shows the debug panel, the elements that hideDebugPanel hides: DEBUG_SHOWN are made
     * visible, DEBUG_ACTIVE also touchable.
     */
    static void showDebugPanel() {
        if (!GameState.debugElementsShown) {
            leaveOptionList();
            // DEBUG_SHOWN and DEBUG_ACTIVE hold the same ids that hideDebugPanel turns off one by
            // one, so a new debug element must be added in both places. Elements 121 to 138 are
            // shown by the loop below but never made touchable.
            for (int i = 0; i < DEBUG_SHOWN.length; i++) {
                GameRules.setTileEnabled(15, DEBUG_SHOWN[i], true);
            }
            for (int i = 0; i < DEBUG_ACTIVE.length; i++) {
                Renderer.setTouchable(15, DEBUG_ACTIVE[i], true);
            }
            for (int i = 121; i <= 138; i++) {
                GameRules.setTileEnabled(15, i, true);
            }
            GameState.iconModeActive = true;
            GameRules.setActiveLayer(15);
            GameState.debugElementsShown = true;
            refreshDebugPage();
        }
    }

    /**
     * Debug panel elements to make visible; 121 to 138 are handled by their own loop.
     */
    private static final int[] DEBUG_SHOWN = { 60, 62, 63, 64, 65, 66, 67, 68, 70, 71, 72, 73, 74, 76, 77, 78, 79, 80, 82, 83, 84, 85, 86, 88, 90, 91, 92, 93, 94, 95, 99, 100, 101, 102, 103, 104, 105, 107, 109, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120 };

    /**
     * The part of DEBUG_SHOWN that also takes touches.
     */
    private static final int[] DEBUG_ACTIVE = { 60, 62, 65, 66, 68, 72, 74, 78, 80, 84, 86, 88, 90, 91, 92, 93, 94, 95, 103, 104, 105, 107, 109, 112, 113, 114, 115 };

    /**
     * Debug page: the four entries of page debugPage (15/99-102, entry = page * 4 + row) get their
     * entry numbers as labels.
     */
    static void refreshDebugPage() {
        // Example: debugPage 2 labels 15/99 to 15/102 with 8, 9, 10 and 11.
        for (int i = 0; i < 4; i++) {
            GameController.setLabel(Integer.toString(GameState.debugPage * 4 + i), 15, 99 + i);
        }
        GameRules.setActiveLayer(15);
    }

    // debug button 15/78, beside the gems label 15/77 (15/72 adds coins the same way)
    static void addDebugGems() {
        GameController.playIfEnabled(60);
        GameState.addGems(100000);
    }

    /**
     * Elements 0 and 145 are enabled in both cases, and 144 and 150 follow the flag. The tips
     * section passes false; credits and the option list pass true.
     */
    public static void setMenuButtons(boolean flag) {

        GameRules.setTileEnabled(15, 0, true);
        GameRules.setTileEnabled(15, 145, true);
        if (flag) {
            GameRules.setTileEnabled(15, 144, true);
            GameRules.setTileEnabled(15, 150, true);
        } else {
            GameRules.setTileEnabled(15, 144, false);
            GameRules.setTileEnabled(15, 150, false);
        }
    }

    /**
     * Sound 63 is skipped when the last sound played was 56. The deliveries tab then opens, and
     * the grid is rebuilt from fieldCount with the arguments 2 and 3.
     */
    static void showOrdersTab() {
        if (GameState.lastSound != 56) {
            GameController.playIfEnabled(63);
        }
        GameRules.showDeliveriesTab();
        GameCommands.initGrid(GameState.fieldCount, 2, 3);
    }

    /**
     * Cancels the entry on the third visible row. In state 27 the order index also adds
     * orderScroll: with orderScroll 4 and scrollIndex 1, order 7 is cancelled. In other states it
     * cancels queue entry scrollIndex + 2.
     */
    static void cancelThirdListEntry() {
        GameController.playIfEnabled(56);
        if (GameController.currentState() == 27) {
            GameController.cancelOrder(GameState.orderScroll + GameState.scrollIndex + 2);
        } else {
            Stages.cancelQueueEntry(GameState.scrollIndex + 2);
        }
    }

    /**
     * Offer 2 trades offerPrices[2] gems for offerAmounts[2] coins, and trySpendGems decides
     * whether the gems are there. On success the gem and coin labels on layer 8 (elements 7 and 4)
     * are refreshed.
     */
    static void buyCoinOffer2() {
        if (GameEngine.trySpendGems(GameState.offerPrices[2])) {
            GameEngine.addCoins(GameState.offerAmounts[2]);
            GameController.setLabel(GameRules.formatNumber(GameState.getGems()), 8, 7);
            GameController.setLabel(GameRules.formatNumber(GameState.getCoins()), 8, 4);
        } else {
            // On failure the calling thread blocks for 200 ms between error sound 55 and the
            // purchase message; an interrupt only cuts the wait short.
            GameController.playIfEnabled(55);
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {

            }
            GameController.showPurchaseMessage(2);
            GameController.playIfEnabled(57);
        }
    }

    static void playAndVibrate() {
        GameController.playIfEnabled(60);
        GameState.vibrate(1000);
    }

    /**
     * Opens the entry on the third visible row if the player's level meets its requirement. In
     * state 27 the entry is recipe recipeScroll + 2 + listScroll, checked against recipeLevels,
     * and state 9 is pushed. Otherwise it is entry tabStart[questTab] + 2 + scrollOffset of the
     * quest tab, checked against entryLevelReq, and state 10 is pushed. Example: level 5 against a
     * requirement of 6 plays sound 55 and pushes nothing.
     */
    static void openRow2IfUnlocked() {
        if (GameController.currentState() == 27) {
            // The selection is stored before the level test, so it changes even when the entry
            // stays locked.
            GameState.orderSelection = GameState.recipeScroll + 2 + GameState.listScroll;
            if (GameState.getLevel() >= GameState.recipeLevels[GameState.orderSelection]) {
                GameController.playIfEnabled(60);
                GameController.pushState(9);
            } else {
                GameController.playIfEnabled(55);
            }
        } else {
            GameState.selectedEntry = GameState.tabStart[GameState.questTab] + 2 + GameState.scrollOffset;
            if (GameState.getLevel() >= GameState.entryLevelReq[GameState.questTab][GameState.selectedEntry]) {
                GameController.playIfEnabled(60);
                GameController.pushState(10);
            } else {
                GameController.playIfEnabled(55);
            }
        }
    }

    /**
     * Debug buttons play sound 60 and then apply their cheat; this one also plays 49 before
     * calling advanceLevel.
     */
    static void addDebugLevel() {
        GameController.playIfEnabled(60);
        GameController.playIfEnabled(49);
        GameEngine.advanceLevel();
    }

    static void finishDebugTimers() {
        GameController.playIfEnabled(60);
        // Every timer start is set to 0.
        GameState.setAllTimerStarts(0);
    }

    static void finishDebugCooldowns() {
        GameController.playIfEnabled(60);
        // Every cooldown end is set to 0.
        GameState.setAllCooldownEnds(0);
    }

    static void endDebugTutorial() {
        GameController.playIfEnabled(60);
        // The tutorial step is set to 0.
        GameState.setTutorialStep(0);
    }

    static void addDebugExp() {
        GameController.playIfEnabled(60);
        // Grants 100 through processLevelGains, so any level change follows the normal gain path.
        GameEngine.processLevelGains(100);
    }

    /**
     * Redraws every element of one layer in index order. tileData[levelArray] must be loaded
     * first, since a null slot makes the length read throw.
     */
    static void refreshAllTiles(int levelArray) {
        for (int i = 0; i < GameState.tileData[levelArray].length; i++) {
            Renderer.drawElement(levelArray, i);
        }
    }

    /**
     * Back from the debug panel to the option list: the debug flag is cleared, then the list is
     * rebuilt.
     */
    static void returnToOptionList() {
        GameController.playIfEnabled(56);
        hideDebugPanel();
        initMenuOptions();
    }

    /**
     * closeScreen and closePanelScreen both play back sound 56 and ask GameController to pop the
     * current state.
     */
    static void closeScreen() {
        GameController.playIfEnabled(56);
        GameController.requestPop();
    }

    static void closePanelScreen() {
        GameController.playIfEnabled(56);
        GameController.requestPop();
    }

    /**
     * Adds 100000 coins through GameEngine.addCoins; addDebugGems adds the same amount of gems.
     */
    static void addDebugCoins() {
        GameController.playIfEnabled(60);
        GameEngine.addCoins(100000);
    }

    /**
     * Maps stage numbers 1..12 to a task row and tells whether that task is active. Any other stage
     * number checks task row 0.
     */
    static boolean isRegionTaskActive() {
        // Example: stage 5 checks task row 130, while stage 0 or 13 falls back to row 0.
        int taskRow = 0;
        switch (GameState.currentLevelIndex) {
            case 1:
                taskRow = 24;
                break;
            case 2:
                taskRow = 43;
                break;
            case 3:
                taskRow = 59;
                break;
            case 4:
                taskRow = 89;
                break;
            case 5:
                taskRow = 130;
                break;
            case 6:
                taskRow = 153;
                break;
            case 7:
                taskRow = 183;
                break;
            case 8:
                taskRow = 210;
                break;
            case 9:
                taskRow = 243;
                break;
            case 10:
                taskRow = 251;
                break;
            case 11:
                taskRow = 283;
                break;
            case 12:
                taskRow = 290;
                break;
        }
        return GameScreens.isTaskActive(taskRow);
    }

    /**
     * Panel buttons act by screen state: in state 15 they use or load gift items, in state 16
     * craft items, and any other state ignores them.
     */
    static void openPanelZero() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(0);
                break;
            case 16:
                Stages.applyCraftItem(0);
        }
    }

    static void openPanelOne() {
        switch (GameController.currentState()) {
            case 15:
                Stages.loadGiftItems(1);
                break;
            case 16:
                Stages.loadCraftItems(1);
        }
    }

    static void openPanelTwo() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(2);
                break;
            case 16:
                Stages.applyCraftItem(2);
        }
    }

    /**
     * Collection buttons read field 6 of a layer 16 record; the five buttons use records 63, 69,
     * 75, 81 and 87, six apart. Only when the field is 48 is collection n redeemed, with sound 48;
     * otherwise error sound 55 plays.
     */
    static void checkGoldItemOne() {
        if (GameState.tileData[16][63][6] == 48) {
            GameController.playIfEnabled(48);
            Stages.redeemCollection(1);
        } else {
            GameController.playIfEnabled(55);
        }
    }

    static void checkGoldItemTwo() {
        if (GameState.tileData[16][69][6] == 48) {
            GameController.playIfEnabled(48);
            Stages.redeemCollection(2);
        } else {
            GameController.playIfEnabled(55);
        }
    }

    static void checkGoldItemThree() {
        if (GameState.tileData[16][75][6] == 48) {
            GameController.playIfEnabled(48);
            Stages.redeemCollection(3);
        } else {
            GameController.playIfEnabled(55);
        }
    }

    static void openPanelThree() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(3);
                break;
            case 16:
                Stages.applyCraftItem(3);
        }
    }

    static void checkGoldItemFour() {
        if (GameState.tileData[16][81][6] == 48) {
            GameController.playIfEnabled(48);
            Stages.redeemCollection(4);
        } else {
            GameController.playIfEnabled(55);
        }
    }

    static void openPanelFour() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(4);
                break;
            case 16:
                Stages.applyCraftItem(4);
        }
    }

    static void checkGoldItemFive() {
        if (GameState.tileData[16][87][6] == 48) {
            GameController.playIfEnabled(48);
            Stages.redeemCollection(5);
        } else {
            GameController.playIfEnabled(55);
        }
    }

    /**
     * This button passes item index 1 in both states.
     */
    static void openPanelFive() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(1);
                break;
            case 16:
                Stages.applyCraftItem(1);
        }
    }

    static void flushFrame() {
        Renderer.repaintNow();
    }

    static void openPanelThirtyTwo() {
        switch (GameController.currentState()) {
            case 15:
                Stages.loadGiftItems(32);
                break;
            case 16:
                Stages.loadCraftItems(32);
        }
    }

    static void openPanelThirtyThree() {
        switch (GameController.currentState()) {
            case 15:
                Stages.loadGiftItems(33);
                break;
            case 16:
                Stages.loadCraftItems(33);
        }
    }

    /**
     * Leaves the options menu by hiding the option list and the credits, settings and debug
     * panels, then requests a pop.
     */
    static void resetMenuState() {
        GameController.playIfEnabled(60);
        hideOptionList();
        hideCreditsPanel();
        hideSettingsList();
        hideDebugPanel();
        GameController.requestPop();
    }

    static void returnToMapIfStage25() {
        GameController.playIfEnabled(60);
        // The mission state is reset only when the state on top of stateStack is 25; the click
        // sound plays either way.
        if (GameState.stateStack[GameState.stateTop] == 25) {
            ScreenLogic.resetMissionState();
        }
    }

    /**
     * Frees a scene's sprites by queuing a release for each one in group 1 with the arguments
     * 65535, 1 and 0. It then runs the queue with argument 2, where setupScene used 1.
     */
    static void applyStageEffects(int stageId) {
        switch (stageId) {
            case 2:
                GameState.releaseImage(1, 19, 65535, 1, 0);
                break;
            case 4:
            case 5:
                GameState.releaseImage(1, 0, 65535, 1, 0);
                break;
            case 7:
                GameState.releaseImage(1, 4, 65535, 1, 0);
                break;
            case 8:
                GameState.releaseImage(1, 28, 65535, 1, 0);
                break;
            case 10:
                GameState.releaseImage(1, 12, 65535, 1, 0);
                break;
            // Stage 11 has no break, so it also frees sprite 11 along with stage 12.
            case 11:
                GameState.releaseImage(1, 14, 65535, 1, 0);
            case 12:
                GameState.releaseImage(1, 11, 65535, 1, 0);
                break;
            case 13:
                GameState.releaseImage(1, 7, 65535, 1, 0);
                break;
            case 14:
                GameState.releaseImage(1, 7, 65535, 1, 0);
                break;
            // Stage 36 has no break, so after sprites 18 and 31 it runs on into the stage 17 list.
            case 36:
                GameState.releaseImage(1, 18, 65535, 1, 0);
                GameState.releaseImage(1, 31, 65535, 1, 0);
            case 17:
                GameState.releaseImage(1, 12, 65535, 1, 0);
                GameState.releaseImage(1, 6, 65535, 1, 0);
                GameState.releaseImage(1, 3, 65535, 1, 0);
                GameState.releaseImage(1, 2, 65535, 1, 0);
                GameState.releaseImage(1, 9, 65535, 1, 0);
                GameState.releaseImage(1, 10, 65535, 1, 0);
                GameState.releaseImage(1, 23, 65535, 1, 0);
                GameState.releaseImage(1, 40, 65535, 1, 0);
                GameState.releaseImage(1, 5, 65535, 1, 0);
                break;
            // Clears the seven controls created for scene 25. These lines assume setupScene(25)
            // has already created the chests array.
            case 25:
                for (int i = 0; i < 7; i++) {
                    GameState.chests[i] = null;
                }
                GameState.releaseImage(1, 7, 65535, 1, 0);
                GameState.releaseImage(1, 32, 65535, 1, 0);
                GameState.releaseImage(1, 35, 65535, 1, 0);
                GameState.releaseImage(1, 34, 65535, 1, 0);
                break;
            case 26:
                GameState.releaseImage(1, 11, 65535, 1, 0);
                break;
            case 27:
                GameState.releaseImage(1, 34, 65535, 1, 0);
                GameState.releaseImage(1, 11, 65535, 1, 0);
                break;
            case 28:
                GameState.releaseImage(1, 4, 65535, 1, 0);
                break;
            // Like case 25, this needs setupScene(29) to have built lockedButtons and slotButtons
            // first.
            case 29:
                for (int i = 0; i < 6; i++) {
                    GameState.lockedButtons[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    GameState.slotButtons[i] = null;
                }
                GameState.stageButton = null;
                GameState.releaseImage(1, 16, 65535, 1, 0);
                GameState.releaseImage(1, 27, 65535, 1, 0);
                GameState.releaseImage(1, 35, 65535, 1, 0);
                GameState.releaseImage(1, 36, 65535, 1, 0);
                break;
            case 30:
                GameState.releaseImage(1, 35, 65535, 1, 0);
                GameState.releaseImage(1, 36, 65535, 1, 0);
                break;
            case 34:
                GameState.releaseImage(1, 43, 65535, 1, 0);
                GameState.releaseImage(1, 37, 65535, 1, 0);
                GameState.releaseImage(1, 38, 65535, 1, 0);
                break;
            case 38:
                GameState.releaseImage(1, 4, 65535, 1, 0);
                GameState.releaseImage(1, 28, 65535, 1, 0);
                break;
            case 39:
                GameState.releaseImage(1, 34, 65535, 1, 0);
                break;
        }
        GameState.processImageQueue(1, 2);
    }

    /**
     * Layer 1 element 41 is shown and made touchable together, so it never appears without taking
     * touches.
     */
    static void setQuickButtonVisible(boolean flag) {
        GameRules.setTileEnabled(1, 41, flag);
        Renderer.setTouchable(1, 41, flag);
    }

    /**
     * Maps command codes to their handlers; a code not listed does nothing.
     */
    static void dispatchCommand(int command) {
        switch (command) {
            case 131076:
                Renderer.handleLeftSoftKey();
                break;
            case 131081:
                GameEngine.showTutorialHint();
                break;
            case 131083:
                ScreenLogic.openTab0();
                break;
            case 131086:
                ScreenLogic.openTab1();
                break;
            case 131087:
                ScreenLogic.openTab2();
                break;
            case 131088:
                ScreenLogic.openTab3();
                break;
            case 131089:
                ScreenLogic.openTab4();
                break;
            case 131105:
                ScreenLogic.purchaseSlot0();
                break;
            case 131118:
                GameController.openHomeMenu();
                break;
            case 131119:
                ScreenLogic.purchaseSlot1();
                break;
            case 131132:
                ScreenLogic.showMenuPanel();
                break;
            case 131133:
                ScreenLogic.purchaseSlot2();
                break;
            case 131146:
                GameScreens.openShopPanel();
                break;
            case 131147:
                ScreenLogic.buyCurrentLandRegion();
                break;
            case 131160:
                Stages.selectOptionThree();
                break;
            case 131161:
                ScreenLogic.purchaseSlot4();
                break;
            case 131174:
                GameEngine.toggleRow4Details();
                break;
            case 131175:
                GameCommands.openShopEntry();
                break;
            case 131188:
                WorldController.confirmSelection();
                break;
            case 131194:
                ScreenLogic.closeOptionsScreen();
        }
    }

    /** Queues a load of palette 0 of sprite slot (group, slot); processImageQueue carries it out. */
    static void queueSpriteLoad(int group, int slot) {
        GameState.releaseImage(group, slot, 1, 0, -1);
    }

    /**
     * Clears the stage number, the area bounds and every battle counter. The counters are stored
     * through GameState.encode, so zero is written as encode(0) or encode(0L) rather than a plain
     * 0.
     */
    static void resetBattleState() {
        GameState.stageNumber = 0;

        GameState.areaX1 = 0;
        GameState.areaX2 = 0;
        GameState.areaY1 = 0;
        GameState.areaY2 = 0;
        GameState.battleScore = GameState.encode(0L);
        GameState.battleReward = GameState.encode(0L);
        GameState.battleKills = GameState.encode(0);
        GameState.battleLosses = GameState.encode(0);
        GameState.battleDamageDealt = GameState.encode(0);
        GameState.battleDamageTaken = GameState.encode(0);
        GameState.battleItemsUsed = GameState.encode(0);
        GameState.battleTurns = GameState.encode(0);
        GameState.battleSynced = false;
        GameState.syncResult = 0;
        GameState.syncState = 0;

        GameState.syncDone = false;
        GameState.syncPending = false;
        GameState.syncTime = 0L;
    }

    /**
     * Counts the units of kind 52 that Unit.create places in the level bounds, capped by the
     * 100-slot array. It returns true only when at least one unit is new and the new count plus
     * the existing matches exceeds GameState.getUnitCap().
     */
    static boolean exceedsUnitCap() {
        // loadLevelBounds fills areaX1 to areaY2, which the search below reads, so it must come
        // first.
        WorldController.loadLevelBounds();
        Unit[] array = new Unit[100];
        int newCount = Unit.collectInRect(0, 52, GameState.areaX1, GameState.areaY1, GameState.areaX2, GameState.areaY2, array, 100);
        int placedCount = NodeQueries.countMatching(0, 52);
        // Example: with a cap of 20, 18 placed and 3 new, 21 > 20 gives true. With no new units
        // the result is false whatever the placed count.
        return newCount > 0 && placedCount + newCount > GameState.getUnitCap();
    }

    /**
     * Does the same as exceedsUnitCap for kind 54, but sums scoreValue instead of counting
     * units and compares the total with GameState.getBuildingCap().
     */
    static boolean exceedsBuildingCap() {
        WorldController.loadLevelBounds();

        Unit[] array = new Unit[100];
        int newCount = Unit.collectInRect(0, 54, GameState.areaX1, GameState.areaY1, GameState.areaX2, GameState.areaY2, array, 100);
        int newScore = 0;
        // Example: two new units worth 5 and 7 give 12; with 40 already placed and a cap of 50, 52
        // > 50 returns true.
        for (int i = 0; i < newCount; i++) {
            newScore += array[i].scoreValue;
        }
        int placedScore = Unit.sumScore(0, 54);
        return newScore > 0 && placedScore + newScore > GameState.getBuildingCap();
    }

    /**
     * Moves the current scroll offset (the sale's total) into bonusAmount, the coins the board
     * pays when it closes, and resets the offset to 0. It then applies each slot's pending count
     * as an item decrease plus effect 16 on that slot's target, and takes it off the slot's
     * pending (taskDone) and sale (taskTarget) counts. The return value reports whether anything
     * has been spent in total, not only during this call.
     */
    static boolean sellPendingGoods() {
        // Example: offset 300 with bonusAmount 0 leaves bonusAmount 300 and the offset 0.
        GameState.bonusAmount += currentScrollOffset();
        setScrollOffset(0);
        for (int i = 0; i < GameState.fieldCount; i++) {
            // Example: taskDone 3 and taskTarget 5 remove three items of row taskRowIndex[i],
            // leave taskTarget 2 and reset taskDone to 0. Slots with nothing pending are skipped
            // without a sound.
            if (GameState.taskDone[i] > 0) {
                GameController.playIfEnabled(48);
                GameState.addItem(0, GameState.taskRowIndex[i], -GameState.taskDone[i]);
                GameState.trackEvent(GameState.taskLevel[i], GameState.taskDone[i], 16);
                Stages.updateAchievements(GameState.taskLevel[i], GameState.taskDone[i], 16);
                GameState.taskTarget[i] -= GameState.taskDone[i];
                GameState.taskDone[i] = 0;
            }
        }

        return GameState.bonusAmount > 0;
    }

    /**
     * Takes one unit of the selected slot off the sale and lowers the total by that slot's
     * taskNeedA, clamped at 0 by scrollBy. Example: a total of 100 with taskNeedA 40 gives 60.
     * With nothing pending, or no taskDone array yet, it plays sound 55 and changes nothing.
     */
    static void removeOneFromSale() {
        if (GameState.taskDone == null || GameState.taskDone[GameState.slotIndex] <= 0) {
            GameController.playIfEnabled(55);
        } else {
            GameState.taskDone[GameState.slotIndex]--;
            scrollBy(-GameState.taskNeedA[GameState.slotIndex]);
            GameController.playIfEnabled(63);
        }
        // Element 123 on layer 3 follows the total: field 6 becomes 70 with frame 1 while anything
        // is for sale, and 72 with frame 0 at zero.
        if (currentScrollOffset() > 0) {
            GameState.tileData[3][123][6] = 70;
            GameState.setWidgetFrame(3, 123, 1);
        } else {
            GameState.tileData[3][123][6] = 72;
            GameState.setWidgetFrame(3, 123, 0);
        }
    }

    static void refreshLayout() {
        GameRules.relayout();
    }

    /**
     * Example: with maxScrollOffset 500, an offset of 480 plus 40 gives 500, and 10 minus 40 gives
     * 0.
     */
    static void scrollBy(int delta) {
        int n = currentScrollOffset() + delta;
        if (n < 0) {
            n = 0;
        } else if (n > GameState.maxScrollOffset) {
            n = GameState.maxScrollOffset;
        }
        setScrollOffset(n);
    }

    /**
     * The offset is kept in two encoded fields. When they decode to the same value that value is
     * used; when they differ, the copy's value wins.
     */
    static int currentScrollOffset() {
        long x1 = GameState.decodeValue(GameState.scrollOffset);
        long x2 = GameState.decodeValue(GameState.scrollOffsetCopy);
        int offset;
        if (x1 == x2) {
            offset = (int) x1;
        } else {
            offset = (int) x2;
        }
        return offset;
    }

    /**
     * Both fields get the same encoded value, so currentScrollOffset finds them equal after this
     * call.
     */
    static void setScrollOffset(int position) {
        GameState.scrollOffset = GameState.encode(position);
        GameState.scrollOffsetCopy = GameState.scrollOffset;
    }

    /**
     * Does nothing on the orders tab. Element 115 stays visible while pending is less than
     * available for the selected slot. For example, with 3 available and 3 pending it is hidden.
     * Element 118 is visible while anything is pending.
     */
    static void updateSlotIcons() {
        if (GameState.recipeMode) {
            return;
        }
        boolean is_done = GameState.taskTarget[GameState.slotIndex] - GameState.taskDone[GameState.slotIndex] == 0;
        if (is_done) {
            GameRules.setTileEnabled(3, 115, false);
        } else {
            GameRules.setTileEnabled(3, 115, true);
        }
        // Element 118 depends only on the pending count, separately from the 115 check above.
        if (GameState.taskDone[GameState.slotIndex] == 0) {
            GameRules.setTileEnabled(3, 118, false);
        } else {
            GameRules.setTileEnabled(3, 118, true);
        }
    }

}

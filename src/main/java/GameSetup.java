import javax.microedition.lcdui.Image;

public final class GameSetup {
    /**
     * Slot count of the common record header in shorts: indices 0..4, as filled by
     * readRecordHeader.
     */
    static int recordHeaderSize() {
        return 5;
    }

    /**
     * Byte length of the common record header: 1 + 2 + 2 + 2 + 1 = 8 bytes, as consumed by
     * readRecordHeader.
     */
    private static int recordTailSize() {
        return 8;
    }

    /**
     * Gives the body length in bytes for each record type, counted after the 8-byte header. Each
     * value must equal the bytes consumed by the matching readRecordNNN. For example, 201 reads 2
     * + 2 + 5 × 1 = 9 bytes.
     */
    private static int recordTailSizeFor(int type) {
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
                return 0;
        }
    }

    /**
     * Gives the body length in shorts (array slots) for each record type. Added to
     * recordHeaderSize it must equal the highest index the reader writes plus one. For example,
     * 206 writes indices 0..14, which gives 5 + 10 = 15 slots. Byte and slot counts differ
     * wherever a field is two bytes wide: 204 reads 19 bytes into 14 slots.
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
     * Calls copyTemplateRow once for every template row of the block, working from the last row to
     * the first.
     */
    static void releaseResourceBlock(int resourceType) {
        int count = GameState.elementTemplates[resourceType].length;
        for (int i = count - 1; i >= 0; i--) {
            ImageScaler.copyTemplateRow(resourceType, i);
        }
    }

    /**
     * Reads the header shared by all record types. Slot 0 is the type byte itself, so the type
     * byte is stored as part of the record rather than skipped. Both single-byte fields are masked
     * to 0..255. Returns the offset just past the 8 header bytes.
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
     * Each readRecordNNN reads the header and then its own body, and returns the offset of the
     * next record. The field widths and their order here define the type's byte layout.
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

    private static int readRecord207(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        // Unlike the other record types, 207 stores its body bytes without the & 255 mask. Its
        // values are therefore whatever MathUtil.readByte returns, which can be negative when that
        // method returns Java's signed byte.
        record[5] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[6] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[7] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[8] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[9] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[10] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[11] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[12] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[13] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[14] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[15] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[16] = (short) MathUtil.readByte(data, offset);
        offset++;
        record[17] = (short) MathUtil.readByte(data, offset);
        offset++;
        return offset;
    }

    private static int readRecord208(byte[] data, int offset, short[] record) {
        offset = readRecordHeader(data, offset, record);
        record[5] = (short) (MathUtil.readByte(data, offset) & 255);
        offset++;
        return offset;
    }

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
     * Loads every record of one resource block into GameState.elementTemplates[resourceId]. It
     * reads the buffer twice: the first pass only counts records so the arrays can be sized
     * exactly, and the second pass parses them. Both passes must walk the buffer with the same
     * byte sizes, or the record boundaries drift apart.
     */
    private static void loadResourceBlock(int resourceId) {
        byte[] buffer = MathUtil.readResource(resourceId);
        int offset = 0;
        int recordCount = 0;
        // first pass: count the records by skipping over their byte sizes
        while (offset < buffer.length) {
            recordCount++;
            int type = MathUtil.readByte(buffer, offset) & 255;
            // Each record takes 8 header bytes plus a body whose size depends on its type. For
            // example, a 204 record takes 8 + 19 = 27 bytes. A type missing from recordTailSizeFor
            // adds only the 8 header bytes here.
            offset += recordTailSize() + recordTailSizeFor(type);
        }
        offset = 0;
        // The element and text rows are left null. Only the template rows are filled by this
        // method.
        GameState.elementTemplates[resourceId] = new short[recordCount][];
        GameState.elements[resourceId] = new short[recordCount][];
        GameState.elementTexts[resourceId] = new String[recordCount];
        for (int i = 0; i < recordCount; i++) {
            int type = MathUtil.readByte(buffer, offset) & 255;
            // The size is counted in shorts, not bytes: 5 header shorts plus the body fields. For
            // example, a 205 record is 5 + 18 = 23 shorts, which fills indices 0..22. A type
            // missing from recordSizeForType gets a 5-short row.
            int recordSize = recordHeaderSize() + recordSizeForType(type);
            GameState.elementTemplates[resourceId][i] = new short[recordSize];
            // Every type needs three matching entries: recordTailSizeFor (body bytes),
            // recordSizeForType (body shorts) and a case here. Without a case, no reader runs and
            // offset does not move for this record.
            switch (type) {
                case 201:
                    offset = readRecord201(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 202:
                    offset = readRecord202(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 203:
                    offset = readRecord203(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 204:
                    offset = readRecord204(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 205:
                    offset = readRecord205(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 206:
                    offset = readRecord206(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 207:
                    offset = readRecord207(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 208:
                    offset = readRecord208(buffer, offset, GameState.elementTemplates[resourceId][i]);
                    break;
                case 209:
                    offset = readRecord209(buffer, offset, GameState.elementTemplates[resourceId][i]);
            }
        }
        // Runs copyTemplateRow over every parsed row once parsing is done.
        releaseResourceBlock(resourceId);
    }

    /**
     * A non-null elements entry marks the block as already loaded. In that case, only the per-row
     * copy runs again and the file is not re-read. The loading message is shown only on the path
     * that actually reads the file.
     */
    static void ensureLoaded(int resourceId, boolean showLoadMessage) {
        if (GameState.elements[resourceId] != null) {
            releaseResourceBlock(resourceId);
            return;
        }
        if (showLoadMessage) {
            MathUtil.beginLoading("/6");
        }
        loadResourceBlock(resourceId);
        if (showLoadMessage) {
            MathUtil.endLoading();
        }
    }

    /**
     * Queues the images a scene needs and loads them behind a loading message. It then creates the
     * scene's effect controls. Scenes not listed here skip the loading step entirely.
     */
    static void setupScene(int scene) {
        boolean tempVariable1 = true;
        switch (scene) {
            // Scene 2 is the only scene that also makes sure resource block 27 is loaded.
            case 2:
                ensureLoaded(27, true);
                Renderer.queueImage(1, 0, 1, 24);
                Renderer.queueImage(1, 20, 1, 24);
                Renderer.queueImage(1, 19, 1, 24);
                break;
            // Scenes 4 and 5 share image 33. Only scene 4 also queues images 0, 49 and 20.
            case 4:
            case 5:
                if (scene == 4) {
                    Renderer.queueImage(1, 0, 1, 24);
                    Renderer.queueImage(1, 49, 1, 24);
                    Renderer.queueImage(1, 20, 1, 24);
                }
                Renderer.queueImage(1, 33, 1, 24);
                break;
            case 7:
                Renderer.queueImage(1, 4, 1, 24);
                break;
            case 8:
                Renderer.queueImage(1, 28, 1, 24);
                break;
            case 10:
                Renderer.queueImage(1, 12, 1, 24);
                break;
            case 11:
                Renderer.queueImage(1, 12, 1, 24);
                Renderer.queueImage(1, 14, 1, 24);
                Renderer.queueImage(1, 11, 1, 24);
                break;
            case 12:
                Renderer.queueImage(1, 11, 1, 24);
                break;
            case 13:
                Renderer.queueImage(1, 7, 1, 24);
                break;
            case 14:
                Renderer.queueImage(1, 7, 1, 24);
                Renderer.queueImage(1, 14, 1, 24);
                Renderer.queueImage(1, 34, 1, 24);
                break;
            case 25:
                Renderer.queueImage(1, 7, 1, 24);
                Renderer.queueImage(1, 32, 1, 24);
                Renderer.queueImage(1, 35, 1, 24);
                Renderer.queueImage(1, 34, 1, 24);
                break;
            case 26:
                Renderer.queueImage(1, 11, 1, 24);
                break;
            case 27:
                Renderer.queueImage(1, 11, 1, 24);
                Renderer.queueImage(1, 34, 1, 24);
                break;
            case 28:
                Renderer.queueImage(1, 12, 1, 24);
                Renderer.queueImage(1, 4, 1, 24);
                break;
            case 29:
                Renderer.queueImage(1, 16, 1, 24);
                Renderer.queueImage(1, 27, 1, 24);
                Renderer.queueImage(1, 35, 1, 24);
                Renderer.queueImage(1, 36, 1, 24);
                break;
            case 30:
                Renderer.queueImage(1, 35, 1, 24);
                Renderer.queueImage(1, 36, 1, 24);
                break;
            case 34:
                Renderer.queueImage(1, 43, 1, 24);
                Renderer.queueImage(1, 37, 1, 24);
                Renderer.queueImage(1, 38, 1, 24);
                break;
            // There is no break here, so scene 36 also queues every image listed for scene 17.
            case 36:
                Renderer.queueImage(1, 18, 1, 24);
                Renderer.queueImage(1, 31, 1, 24);
                Renderer.queueImage(1, 10, 1, 24);

            case 17:
                Renderer.queueImage(1, 1, 1, 24);
                Renderer.queueImage(1, 6, 1, 24);
                Renderer.queueImage(1, 3, 1, 24);
                Renderer.queueImage(1, 2, 1, 24);
                Renderer.queueImage(1, 13, 1, 24);
                Renderer.queueImage(1, 10, 1, 24);
                Renderer.queueImage(1, 12, 1, 24);
                Renderer.queueImage(1, 9, 1, 24);
                Renderer.queueImage(1, 23, 1, 24);
                Renderer.queueImage(1, 22, 1, 24);
                Renderer.queueImage(1, 40, 1, 24);
                Renderer.queueImage(1, 41, 1, 24);
                Renderer.queueImage(1, 5, 1, 24);
                Renderer.queueImage(1, 48, 1, 24);
                break;
            // Scene 37 queues nothing but still keeps the flag true, so the loading step below
            // still runs for it.
            case 37:
                break;
            case 38:
                Renderer.queueImage(1, 4, 1, 24);
                Renderer.queueImage(1, 28, 1, 24);
                Renderer.queueImage(1, 45, 1, 24);
                break;
            case 39:
                Renderer.queueImage(1, 34, 1, 24);
                break;
            default:
                // Only unlisted scenes clear the flag and skip processImageQueue.
                tempVariable1 = false;
        }
        System.currentTimeMillis();
        // The loading message is shown only when at least one listed case matched, including scene
        // 37's empty case.
        if (tempVariable1 == true) {
            MathUtil.beginLoading("/7");
            GameState.processImageQueue(1, 1);
            MathUtil.endLoading();
        }
        // The effect controls are built after the image queue has been processed. They take
        // sprites 32 and 36, which scenes 25 and 29 queue above.
        switch (scene) {
            case 25:
                GameState.stage25Effects = new AudioControl[7];
                for (int i = 0; i < 7; i++) {
                    GameState.stage25Effects[i] = new AudioControl(GameState.sprites[32], 0, 0);
                }
                break;
            case 29:
                GameState.stage29Effects = new AudioControl[6];
                for (int i = 0; i < 6; i++) {
                    GameState.stage29Effects[i] = new AudioControl(GameState.sprites[36], 0, 0);
                }
                GameState.stage29ExtraEffects = new AudioControl[3];
                for (int i = 0; i < 3; i++) {
                    GameState.stage29ExtraEffects[i] = new AudioControl(GameState.sprites[36], 0, 0);
                }
                GameState.stage29MainEffect = new AudioControl(GameState.sprites[36], 0, 0);
        }
    }

    /**
     * Allocates the global tables. Their fixed sizes bound every index used elsewhere: 28 resource
     * blocks, 10 panels, 250 images, 122 sprites and 30 controls. A block whose elements entry is
     * null counts as not loaded in ensureLoaded.
     */
    static void initResourceTables() {
        GameState.elements = new short[28][][];
        GameState.elementTemplates = new short[28][][];
        GameState.elementTexts = new String[28][];
        GameState.panelData = new int[10][];
        GameState.panelExtra = new int[10][];
        GameState.images = new Image[250];
        GameState.imageFlags = new byte[250];
        for (int i = 0; i < 28; i++) {
            GameState.elements[i] = (short[][]) null;
            GameState.elementTemplates[i] = (short[][]) null;
            GameState.elementTexts[i] = null;
        }
        GameState.sprites = new SpriteSheet[122];
        for (int i = 0; i < 122; i++) {
            GameState.sprites[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            GameState.panelData[i] = null;
        }
        GameState.controls = new AudioControl[30];
        for (int i = 0; i < 30; i++) {
            GameState.controls[i] = null;
        }
    }

    /**
     * Every enable and disable pair below is guarded by its shown flag, so a repeated call does
     * nothing. The flag is set before the work on enable and cleared at the end on disable.
     */
    public static void enableMainMenuButtons() {
        if (!GameState.mainMenuShown) {
            GameState.mainMenuShown = true;

            // The main menu shows the frame without elements 144 and 150. disableMainMenuButtons
            // puts them back.
            setMenuButtons(false);
            GameRules.setElementVisible(15, 48, true);
            Renderer.setElementActive(15, 48, true);
            GameRules.setElementVisible(15, 52, true);
            GameRules.setElementVisible(15, 53, true);
            GameRules.setElementVisible(15, 151, true);
            GameRules.setElementVisible(15, 51, true);
            GameRules.setElementVisible(15, 54, true);
            Renderer.setElementActive(15, 54, true);
            GameRules.setElementVisible(15, 55, true);
            Renderer.setElementActive(15, 55, true);
            GameState.menuMode = 1;
            GameState.menuCursor = 0;
            GameRules.refreshScreen(15);
            GameState.refreshMenu();
        }
    }

    public static void disableMainMenuButtons() {
        if (GameState.mainMenuShown) {
            GameRules.setElementVisible(15, 48, false);
            Renderer.setElementActive(15, 48, false);
            GameRules.setElementVisible(15, 52, false);
            Renderer.setElementActive(15, 52, false);
            GameRules.setElementVisible(15, 53, false);
            Renderer.setElementActive(15, 53, false);
            GameRules.setElementVisible(15, 51, false);
            GameRules.setElementVisible(15, 54, false);
            Renderer.setElementActive(15, 54, false);
            GameRules.setElementVisible(15, 55, false);
            Renderer.setElementActive(15, 55, false);
            GameState.mainMenuShown = false;

            setMenuButtons(true);
        }
    }

    public static void enableMenuButtons() {
        if (!GameState.menuButtonsShown) {
            GameState.menuButtonsShown = true;
            setMenuButtons(true);
            Stages.prepareMenuLayout();
            GameRules.setElementVisible(15, 18, true);
            Renderer.setElementActive(15, 18, true);
            GameRules.setElementVisible(15, 20, true);
            Renderer.setElementActive(15, 20, true);
            GameRules.setElementVisible(15, 22, true);
            GameRules.refreshScreen(15);
            // Sets field 9 of panel 0 to -40 before the panel is refreshed.
            GameState.panelData[0][9] = -40;
            GameRules.refreshPanel(0);
            // Music restarts only when sound is on and control 0 reports state 12.
            if (GameRules.isSoundEnabled() && AudioControl.getState(0) == 12) {
                GameState.restartMusic();
            }

            GameRules.setOverlayVisible(12, true);
        }
    }

    public static void disableMenuButtons() {
        if (GameState.menuButtonsShown) {
            GameRules.setElementVisible(15, 18, false);
            Renderer.setElementActive(15, 18, false);
            GameRules.setElementVisible(15, 20, false);
            Renderer.setElementActive(15, 20, false);
            GameRules.setElementVisible(15, 22, false);
            // The overlay is dropped by clearing its slot directly rather than by hiding it.
            GameState.overlays[12] = null;

            GameState.menuButtonsShown = false;
        }
    }

    /**
     * Builds the visible option list once per showing, guarded by optionsShown. Option 64 is
     * dropped when there is no stored user id or when the id is "0" or empty. Option 839 is
     * dropped when Option.isFeatureEnabled() is false. visibleMenuOptions must have room for
     * allMenuOptions.length entries.
     */
    public static void initMenuOptions() {
        if (!GameState.optionsShown) {
            setMenuButtons(true);
            int num = 0;
            String lastUser = MathUtil.readUserId();
            for (int i = 0; i < GameState.allMenuOptions.length; i++) {
                // This branch is left empty on purpose: matching options are skipped, and every
                // other option is appended in order.
                if (GameState.allMenuOptions[i] == 64 && (lastUser == null || lastUser.equals("0") || lastUser.equals("")) || GameState.allMenuOptions[i] == 839 && !Option.isFeatureEnabled()) {
                } else {
                    GameState.visibleMenuOptions[num] = GameState.allMenuOptions[i];
                    num++;
                }
            }
            GameState.setupList(0, 0, num, 5, 0);
            // Row i uses the element pair 3 + 2i and 2 + 2i. For example, row 2 uses elements 7
            // and 6. The 5 passed to setupList and the bound of the loop below together cap the
            // list at 5 rows.
            for (int i = 0; i < GameState.visibleMenuOptionCount; i++) {
                if (GameState.visibleMenuOptions[i] == 839) {
                    // Option 839 gets its own field values in its row's elements, wherever that
                    // row falls in the list.
                    GameState.elements[15][3 + 2 * i][12] = 1;
                    GameState.elements[15][2 + 2 * i][5] = 20;
                    GameState.elements[15][2 + 2 * i][21] = 0;
                    GameState.elements[15][2 + 2 * i][6] = 162;
                }
                GameRules.setElementVisible(15, 3 + 2 * i, true);
                GameRules.setElementVisible(15, 2 + 2 * i, true);
                Renderer.setElementActive(15, 2 + 2 * i, true);
            }
            // Rows past the last visible option are hidden and deactivated, so a shorter list does
            // not leave stale buttons behind.
            for (int i = GameState.visibleMenuOptionCount; i < 5; i++) {
                GameRules.setElementVisible(15, 2 + 2 * i, false);
                Renderer.setElementActive(15, 2 + 2 * i, false);
            }
            GameRules.setElementVisible(15, 151, true);
            GameRules.setElementVisible(15, 14, true);
            Renderer.setElementActive(15, 14, true);
            GameRules.refreshScreen(15);

            GameState.optionsShown = true;
            if (GameRules.isSoundEnabled() && AudioControl.getState(0) == 12) {
                GameState.restartMusic();
            }
        }
    }

    /**
     * Hides the controls that initMenuOptions showed, plus several fixed elements. It is gated by
     * optionsShown, the same flag that initMenuOptions sets.
     */
    public static void disableInventoryButtons() {
        if (GameState.optionsShown) {
            GameRules.setElementVisible(15, 147, false);
            Renderer.setElementActive(15, 147, false);
            GameRules.setElementVisible(15, 2, false);
            Renderer.setElementActive(15, 2, false);
            GameRules.setElementVisible(15, 3, false);
            GameRules.setElementVisible(15, 4, false);
            Renderer.setElementActive(15, 4, false);
            GameRules.setElementVisible(15, 16, false);
            GameRules.setElementVisible(15, 6, false);
            Renderer.setElementActive(15, 6, false);
            GameRules.setElementVisible(15, 8, false);
            Renderer.setElementActive(15, 8, false);
            GameRules.setElementVisible(15, 152, false);
            Renderer.setElementActive(15, 152, false);
            GameRules.setElementVisible(15, 14, false);
            Renderer.setElementActive(15, 14, false);
            GameRules.setElementVisible(15, 10, false);
            Renderer.setElementActive(15, 10, false);

            GameState.optionsShown = false;
        }
    }

    public static void disableTopBar() {
        if (GameState.battleButtonsShown) {
            GameRules.setElementVisible(15, 24, false);
            Renderer.setElementActive(15, 24, false);
            GameRules.setElementVisible(15, 28, false);
            Renderer.setElementActive(15, 28, false);
            GameRules.setElementVisible(15, 30, false);
            Renderer.setElementActive(15, 30, false);
            GameRules.setElementVisible(15, 12, false);
            Renderer.setElementActive(15, 12, false);
            GameRules.setElementVisible(15, 34, false);
            Renderer.setElementActive(15, 34, false);
            GameRules.setElementVisible(15, 26, false);
            Renderer.setElementActive(15, 26, false);
            GameRules.setElementVisible(15, 151, false);
            Renderer.setElementActive(15, 151, false);

            GameState.battleButtonsShown = false;
        }
    }

    public static void enableBattleButtons() {
        if (!GameState.battleButtonsShown) {
            GameRules.setElementVisible(15, 24, true);
            Renderer.setElementActive(15, 24, true);
            GameRules.setElementVisible(15, 28, true);
            Renderer.setElementActive(15, 28, true);
            GameRules.setElementVisible(15, 12, true);
            Renderer.setElementActive(15, 12, true);
            // Element 30 is kept hidden whenever the battle buttons are shown, even though
            // disableTopBar treats it as part of the same set.
            GameRules.setElementVisible(15, 30, false);
            Renderer.setElementActive(15, 30, false);
            GameRules.setElementVisible(15, 151, true);
            Renderer.setElementActive(15, 151, true);
            GameRules.setElementVisible(15, 34, true);
            Renderer.setElementActive(15, 34, true);
            GameRules.setElementVisible(15, 26, true);
            Renderer.setElementActive(15, 26, true);
            GameRules.refreshScreen(15);
            GameState.battleButtonsShown = true;
        }
    }

    /**
     * Hides the battle panel's elements. This method is gated by battlePanelShown, not by
     * battleButtonsShown, so it does not affect the top bar buttons.
     */
    public static void disableBattleButtons() {
        if (GameState.battlePanelShown) {
            GameRules.setElementVisible(15, 62, false);
            Renderer.setElementActive(15, 62, false);
            GameRules.setElementVisible(15, 60, false);
            Renderer.setElementActive(15, 60, false);
            GameRules.setElementVisible(15, 63, false);
            GameRules.setElementVisible(15, 64, false);
            GameRules.setElementVisible(15, 65, false);
            Renderer.setElementActive(15, 65, false);
            GameRules.setElementVisible(15, 66, false);
            Renderer.setElementActive(15, 66, false);
            GameRules.setElementVisible(15, 67, false);
            GameRules.setElementVisible(15, 68, false);
            Renderer.setElementActive(15, 68, false);
            GameRules.setElementVisible(15, 70, false);
            GameRules.setElementVisible(15, 71, false);
            GameRules.setElementVisible(15, 72, false);
            Renderer.setElementActive(15, 72, false);
            GameRules.setElementVisible(15, 73, false);
            GameRules.setElementVisible(15, 74, false);
            Renderer.setElementActive(15, 74, false);
            GameRules.setElementVisible(15, 76, false);
            GameRules.setElementVisible(15, 77, false);
            GameRules.setElementVisible(15, 78, false);
            Renderer.setElementActive(15, 78, false);
            GameRules.setElementVisible(15, 79, false);
            GameRules.setElementVisible(15, 80, false);
            Renderer.setElementActive(15, 80, false);
            GameRules.setElementVisible(15, 82, false);
            GameRules.setElementVisible(15, 83, false);
            GameRules.setElementVisible(15, 84, false);
            Renderer.setElementActive(15, 84, false);
            GameRules.setElementVisible(15, 85, false);
            GameRules.setElementVisible(15, 86, false);
            Renderer.setElementActive(15, 86, false);
            GameRules.setElementVisible(15, 88, false);
            Renderer.setElementActive(15, 88, false);
            GameRules.setElementVisible(15, 90, false);
            Renderer.setElementActive(15, 90, false);
            GameRules.setElementVisible(15, 91, false);
            Renderer.setElementActive(15, 91, false);
            GameRules.setElementVisible(15, 92, false);
            Renderer.setElementActive(15, 92, false);
            GameRules.setElementVisible(15, 93, false);
            Renderer.setElementActive(15, 93, false);
            GameRules.setElementVisible(15, 94, false);
            Renderer.setElementActive(15, 94, false);
            GameRules.setElementVisible(15, 95, false);
            Renderer.setElementActive(15, 95, false);
            GameRules.setElementVisible(15, 99, false);
            GameRules.setElementVisible(15, 100, false);
            GameRules.setElementVisible(15, 101, false);
            GameRules.setElementVisible(15, 102, false);
            GameRules.setElementVisible(15, 103, false);
            Renderer.setElementActive(15, 103, false);
            GameRules.setElementVisible(15, 104, false);
            Renderer.setElementActive(15, 104, false);
            GameRules.setElementVisible(15, 105, false);
            Renderer.setElementActive(15, 105, false);
            GameRules.setElementVisible(15, 107, false);
            Renderer.setElementActive(15, 107, false);
            GameRules.setElementVisible(15, 109, false);
            Renderer.setElementActive(15, 109, false);
            GameRules.setElementVisible(15, 114, false);
            Renderer.setElementActive(15, 114, false);
            GameRules.setElementVisible(15, 115, false);
            Renderer.setElementActive(15, 115, false);
            GameRules.setElementVisible(15, 112, false);
            Renderer.setElementActive(15, 112, false);
            GameRules.setElementVisible(15, 113, false);
            Renderer.setElementActive(15, 113, false);
            GameRules.setElementVisible(15, 111, false);
            GameRules.setElementVisible(15, 116, false);
            GameRules.setElementVisible(15, 117, false);
            GameRules.setElementVisible(15, 118, false);
            GameRules.setElementVisible(15, 119, false);
            GameRules.setElementVisible(15, 120, false);
            // Elements 121 to 138 are only hidden, never deactivated.
            for (int currentId = 121; currentId <= 138; currentId++) {
                GameRules.setElementVisible(15, currentId, false);
            }

            GameState.battlePanelShown = false;
        }
    }

    /**
     * Elements 0 and 145 are always made visible. The flag only decides 144 and 150.
     */
    public static void setMenuButtons(boolean flag) {

        GameRules.setElementVisible(15, 0, true);
        GameRules.setElementVisible(15, 145, true);
        if (flag) {
            GameRules.setElementVisible(15, 144, true);
            GameRules.setElementVisible(15, 150, true);
        } else {
            GameRules.setElementVisible(15, 144, false);
            GameRules.setElementVisible(15, 150, false);
        }
    }

    static void showSaveMessage() {
        if (GameState.lastSound != 56) {
            GameState.playSound(63);
        }
        GameRules.prepareDialog();
        GameCommands.initGrid(GameState.slotCount, 2, 3);
    }

    static void openItemDetail() {
        GameState.playSound(56);
        if (GameController.currentState() == 27) {
            GameController.buyItem(GameState.shopListOffset + 2);
        } else {
            Stages.showItemDetail(GameState.itemListOffset + 2);
        }
    }

    /**
     * On success, both balance labels are redrawn. On failure, the 200 ms sleep separates the two
     * sounds, and an interrupted sleep is ignored.
     */
    static void tryEscape() {
        if (GameEngine.trySpendGems(GameState.gemPrices[2])) {
            GameEngine.addCoins(GameState.coinPacks[2]);
            GameController.setLabel(GameRules.formatNumber(GameState.primaryBalance()), 8, 7);
            GameController.setLabel(GameRules.formatNumber(GameState.secondaryBalance()), 8, 4);
        } else {
            GameState.playSound(55);
            try {
                Thread.sleep(200L);
            } catch (Exception exception) {

            }
            GameController.showPriceDialog(2);
            GameState.playSound(57);
        }
    }

    static void openShopAndWait() {
        GameState.playSound(60);
        GameState.vibrate(1000);
    }

    /**
     * The selected index is the scroll position plus 2 plus the cursor row. For example, a scroll
     * of 3 and row 1 gives index 5 + 1 = 6. State 27 reads the shop price table. Every other state
     * reads the current category's price table.
     */
    static void checkWithdrawal() {
        if (GameController.currentState() == 27) {
            GameState.shopSelection = GameState.shopScroll + 2 + GameState.cursorRow;
            if (GameState.availableFunds() >= GameState.shopPrices[GameState.shopSelection]) {
                GameState.playSound(60);
                GameController.pushState(9);
            } else {
                GameState.playSound(55);
            }
        } else {
            GameState.categorySelection = GameState.categoryScroll[GameState.categoryIndex] + 2 + GameState.cursorRow;
            if (GameState.availableFunds() >= GameState.categoryPrices[GameState.categoryIndex][GameState.categorySelection]) {
                GameState.playSound(60);
                GameController.pushState(10);
            } else {
                GameState.playSound(55);
            }
        }
    }

    static void openRewardScreen() {
        GameState.playSound(60);
        GameState.showRewardScreen(49);
        GameEngine.advanceLevel();
    }

    static void goToMapScreen() {
        GameState.playSound(60);
        GameState.showMapScreen(0);
    }

    static void goToPlayerMenu() {
        GameState.playSound(60);
        GameState.showPlayerMenu(0);
    }

    static void goToSettingsMenu() {
        GameState.playSound(60);
        GameState.showSettingsMenu(0);
    }

    static void openRecruitPanel() {
        GameState.playSound(60);
        GameEngine.processLevelGains(100);
    }

    static void refreshAllTiles(int levelArray) {
        for (int i = 0; i < GameState.elements[levelArray].length; i++) {
            Renderer.refreshElement(levelArray, i);
        }
    }

    static void refreshAndMenu() {
        GameState.playSound(56);
        disableBattleButtons();
        initMenuOptions();
    }

    static void leaveToLobby() {
        GameState.playSound(56);
        GameController.requestPop();
    }

    static void leaveToHome() {
        GameState.playSound(56);
        GameController.requestPop();
    }

    static void openRecruitFar() {
        GameState.playSound(60);
        GameEngine.addCoins(100000);
    }

    /**
     * Maps stage numbers 1..12 to a task id. Any other stage number checks task 0.
     */
    static boolean canAffordCurrentStage() {
        int n = 0;
        switch (GameState.stageNumber) {
            case 1:
                n = 24;
                break;
            case 2:
                n = 43;
                break;
            case 3:
                n = 59;
                break;
            case 4:
                n = 89;
                break;
            case 5:
                n = 130;
                break;
            case 6:
                n = 153;
                break;
            case 7:
                n = 183;
                break;
            case 8:
                n = 210;
                break;
            case 9:
                n = 243;
                break;
            case 10:
                n = 251;
                break;
            case 11:
                n = 283;
                break;
            case 12:
                n = 290;
                break;
        }
        return GameScreens.isTaskActive(n);
    }

    /**
     * These openPanel methods act only in states 15 and 16. Any other state does nothing.
     */
    static void openPanelZero() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(0);
                break;
            case 16:
                Stages.useItemSlot(0);
        }
    }

    static void openPanelOne() {
        switch (GameController.currentState()) {
            case 15:
                Stages.loadShopItems(1);
                break;
            case 16:
                Stages.loadInventory(1);
        }
    }

    static void openPanelTwo() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(2);
                break;
            case 16:
                Stages.useItemSlot(2);
        }
    }

    /**
     * The gold item can be selected only when field 6 of its element in block 16 equals 48.
     * Otherwise the refusal sound plays.
     */
    static void checkGoldItemOne() {
        if (GameState.elements[16][63][6] == 48) {
            GameState.playSound(48);
            Stages.selectGoldItem(1);
        } else {
            GameState.playSound(55);
        }
    }

    static void checkGoldItemTwo() {
        if (GameState.elements[16][69][6] == 48) {
            GameState.playSound(48);
            Stages.selectGoldItem(2);
        } else {
            GameState.playSound(55);
        }
    }

    static void checkGoldItemThree() {
        if (GameState.elements[16][75][6] == 48) {
            GameState.playSound(48);
            Stages.selectGoldItem(3);
        } else {
            GameState.playSound(55);
        }
    }

    static void openPanelThree() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(3);
                break;
            case 16:
                Stages.useItemSlot(3);
        }
    }

    static void checkGoldItemFour() {
        if (GameState.elements[16][81][6] == 48) {
            GameState.playSound(48);
            Stages.selectGoldItem(4);
        } else {
            GameState.playSound(55);
        }
    }

    static void openPanelFour() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(4);
                break;
            case 16:
                Stages.useItemSlot(4);
        }
    }

    static void checkGoldItemFive() {
        if (GameState.elements[16][87][6] == 48) {
            GameState.playSound(48);
            Stages.selectGoldItem(5);
        } else {
            GameState.playSound(55);
        }
    }

    /**
     * Panel "five" acts on slot 1, not slot 5.
     */
    static void openPanelFive() {
        switch (GameController.currentState()) {
            case 15:
                Stages.useSelectedItem(1);
                break;
            case 16:
                Stages.useItemSlot(1);
        }
    }

    static void flushFrame() {
        Renderer.repaintNow();
    }

    static void openPanelThirtyTwo() {
        switch (GameController.currentState()) {
            case 15:
                Stages.loadShopItems(32);
                break;
            case 16:
                Stages.loadInventory(32);
        }
    }

    static void openPanelThirtyThree() {
        switch (GameController.currentState()) {
            case 15:
                Stages.loadShopItems(33);
                break;
            case 16:
                Stages.loadInventory(33);
        }
    }

    /**
     * Hides every menu group and then asks the controller to pop the current state. The disable
     * calls return early for groups that are not shown.
     */
    static void resetMenuState() {
        GameState.playSound(60);
        disableInventoryButtons();
        disableMenuButtons();
        disableTopBar();
        disableBattleButtons();
        GameController.requestPop();
    }

    static void returnToMapIfStage25() {
        GameState.playSound(60);
        if (GameState.stageTypes[GameState.currentStageIndex] == 25) {
            ScreenLogic.resetMissionState();
        }
    }

    /**
     * Releases the images a stage queued in setupScene, then processes queue 1 with mode 2. The
     * image lists here do not match setupScene's lists image for image. Change both methods
     * together.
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
            // There is no break here, so stage 11 releases image 14 and then also image 11 from
            // case 12.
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
            // There is no break here, so stage 36 releases images 18 and 31 and then everything in
            // case 17.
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
            // has already created the stage25Effects array.
            case 25:
                for (int i = 0; i < 7; i++) {
                    GameState.stage25Effects[i] = null;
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
            // Clears every control setupScene(29) created (6 + 3 + 1). These lines expect those
            // arrays to exist.
            case 29:
                for (int i = 0; i < 6; i++) {
                    GameState.stage29Effects[i] = null;
                }
                for (int i = 0; i < 3; i++) {
                    GameState.stage29ExtraEffects[i] = null;
                }
                GameState.stage29MainEffect = null;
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

    static void setQuickButtonVisible(boolean flag) {
        GameRules.setElementVisible(1, 41, flag);
        Renderer.setElementActive(1, 41, flag);
    }

    /**
     * Codes not listed here are ignored.
     */
    static void dispatchCommand(int arg) {
        switch (arg) {
            case 131076:
                Renderer.handleLeftSoftKey();
                break;
            case 131081:
                Renderer.handleRightSoftKey();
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
                ScreenLogic.purchaseSlot3();
                break;
            case 131160:
                Stages.openInventoryMenu();
                break;
            case 131161:
                ScreenLogic.purchaseSlot4();
                break;
            case 131174:
                GameEngine.openShop();
                break;
            case 131175:
                GameCommands.handleTap();
                break;
            case 131188:
                ImageScaler.showPurchaseResult();
                break;
            case 131194:
                ScreenLogic.closeOptionsScreen();
        }
    }

    static void drawTileAt(int tileX, int tileY) {
        GameState.placeTile(tileX, tileY, 1, 0, -1);
    }

    /**
     * Score, reward and counter fields are stored through encodeValue and encodeInt rather than as
     * raw zeros. Any other code that reads them must decode them.
     */
    static void resetBattleState() {
        GameState.stageNumber = 0;

        GameState.areaX1 = 0;
        GameState.areaX2 = 0;
        GameState.areaY1 = 0;
        GameState.areaY2 = 0;
        GameState.battleScore = GameState.encodeValue(0L);
        GameState.battleReward = GameState.encodeValue(0L);
        GameState.battleKills = GameState.encodeInt(0);
        GameState.battleLosses = GameState.encodeInt(0);
        GameState.battleDamageDealt = GameState.encodeInt(0);
        GameState.battleDamageTaken = GameState.encodeInt(0);
        GameState.battleItemsUsed = GameState.encodeInt(0);
        GameState.battleTurns = GameState.encodeInt(0);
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
     * the existing matches exceeds unitLimit.
     */
    static boolean hasEnoughResourcesA() {
        ImageScaler.loadLevelBounds();
        Unit[] array = new Unit[100];
        int n = Unit.create(0, 52, GameState.areaX1, GameState.areaY1, GameState.areaX2, GameState.areaY2, array, 100);
        int n2 = NodeQueries.countMatching(0, 52);
        return n > 0 && n2 + n > GameState.unitLimit();
    }

    /**
     * Does the same as hasEnoughResourcesA for kind 54, but sums scoreValue instead of counting
     * units and compares the total with scoreLimit.
     */
    static boolean hasEnoughResourcesB() {
        ImageScaler.loadLevelBounds();

        Unit[] array = new Unit[100];
        int n = Unit.create(0, 54, GameState.areaX1, GameState.areaY1, GameState.areaX2, GameState.areaY2, array, 100);
        int n2 = 0;
        for (int i = 0; i < n; i++) {
            n2 += array[i].scoreValue;
        }
        int n3 = Unit.sumScore(0, 54);
        return n2 > 0 && n3 + n2 > GameState.scoreLimit();
    }

    /**
     * Moves the current scroll offset into spentTotal and resets the offset to 0. It then applies
     * each slot's pending count as an item decrease plus effect 16 on that slot's target.
     * slotPendingCount is not reset here. The return value reports whether anything has been spent
     * in total, not only during this call.
     */
    static boolean applyPendingDamage() {
        GameState.spentTotal += currentScrollOffset();
        setScrollOffset(0);
        for (int i = 0; i < GameState.slotCount; i++) {
            if (GameState.slotPendingCount[i] > 0) {
                GameState.playSound(48);
                GameState.changeItemCount(0, GameState.slotItemId[i], -GameState.slotPendingCount[i]);
                GameState.applyEffect(GameState.slotTarget[i], GameState.slotPendingCount[i], 16);
                Stages.showAmountPopup(GameState.slotTarget[i], GameState.slotPendingCount[i], 16);
            }
        }

        return GameState.spentTotal > 0;
    }

    /**
     * A null pending array or a count of 0 only plays the refusal sound. Otherwise it takes one
     * pending unit from the selected slot and lowers the offset by that slot's cost, clamped at 0.
     * Element 123 of block 3 then shows frame 1 while the offset stays positive, and frame 0 once
     * it reaches 0.
     */
    static void consumeCharge() {
        if (GameState.slotPendingCount == null || GameState.slotPendingCount[GameState.selectedSlot] <= 0) {
            GameState.playSound(55);
        } else {
            GameState.slotPendingCount[GameState.selectedSlot]--;
            scrollBy(-GameState.slotCost[GameState.selectedSlot]);
            GameState.playSound(63);
        }
        if (currentScrollOffset() > 0) {
            GameState.elements[3][123][6] = 70;
            GameState.setElementFrame(3, 123, 1);
        } else {
            GameState.elements[3][123][6] = 72;
            GameState.setElementFrame(3, 123, 0);
        }
    }

    static void refreshLayout() {
        GameRules.relayout();
    }

    /**
     * Clamps the result to 0..maxScrollOffset. For example, with an offset of 5 and a delta of -8,
     * the result is 0. With an offset of 5, a maximum of 10 and a delta of +8, the result is 10.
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
     * The offset is kept twice in encoded form. When the two copies decode to different values,
     * the copy wins. Both copies must always be written together, as setScrollOffset does.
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
     * Writes both encoded copies. Assigning only one of them would make currentScrollOffset fall
     * back to the copy.
     */
    static void setScrollOffset(int position) {
        GameState.scrollOffset = GameState.encodeValue(position);
        GameState.scrollOffsetCopy = GameState.scrollOffset;
    }

    /**
     * Does nothing while slots are locked. Element 115 stays visible while pending is less than
     * available for the selected slot. For example, with 3 available and 3 pending it is hidden.
     * Element 118 is visible while anything is pending.
     */
    static void updateSlotIcons() {
        if (GameState.slotsLocked) {
            return;
        }
        boolean is_done = GameState.slotAvailable[GameState.selectedSlot] - GameState.slotPendingCount[GameState.selectedSlot] == 0;
        if (is_done) {
            GameRules.setElementVisible(3, 115, false);
        } else {
            GameRules.setElementVisible(3, 115, true);
        }
        if (GameState.slotPendingCount[GameState.selectedSlot] == 0) {
            GameRules.setElementVisible(3, 118, false);
        } else {
            GameRules.setElementVisible(3, 118, true);
        }
    }

}

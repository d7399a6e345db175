final class Unit
{
    /**
     * List heads indexed by listIdx; initStatics creates five of them. Each entry is the first
     * node, and the rest are reached through next. Every query indexes this array directly, so
     * listIdx must be 0 to 4 and initStatics must already have run.
     */
    static Unit[] units;
    /**
     * Mirror flag from the most recent setAction call on any unit. Action 0 reuses it, so an idle
     * pose keeps the facing of the walk that came before it.
     */
    static boolean lastFlip = false;
    /**
     * When set, scrollWithMap ignores drag deltas, even in action 0.
     */
    boolean noAutoMove = false;
    /**
     * Camera limits in unzoomed map pixels. inBounds sets them to the size of map layer 0, and
     * clampOrWalk scales them by zoom before clamping.
     */
    int boundsLeft;
    int boundsRight;
    int boundsTop;
    int boundsBottom;
    /**
     * Milliseconds left in a startMove glide. clampOrWalk subtracts frameTime each frame and ends
     * the glide when the value reaches zero or below.
     */
    int moveTimer;
    /**
     * Start of the one-day wait for type 50 subtypes 11 and 12, in seconds since the epoch.
     * onFinish sets it to 0, which makes the elapsed time far exceed 86400 so that the bonus fires
     * on the next update.
     */
    long startTime;
    /**
     * Latch that makes the one-time bonus in updateSpecial happen once per unit.
     */
    boolean bonusTaken = false;
    /**
     * Millisecond countdown between ambient animations in updateSpecial. A non-negative value
     * means waiting, and a negative value means the animation is playing. It starts at 0, so the
     * first animation begins on the first update.
     */
    int cooldown;
    boolean spawnedOnce = false;
    /**
     * Wall-clock milliseconds at which setState(3) started the timed phase. buildDuration is
     * measured in seconds against it.
     */
    long buildStart;
    int buildDuration;
    /**
     * Purchase data copied from the GameState visit fields by beginVisit and spent by tryCommit. A
     * positive coinCost is tried before gemCost.
     */
    int coinCost;
    int gemCost;
    int xpReward;
    byte variant;
    /**
     * Set by beginVisit so that the visit fields are copied only once. setState(1) and the
     * failed-payment paths clear it.
     */
    boolean pendingPurchase = false;
    byte flags;
    /**
     * Wall-clock milliseconds when setWaitState(2) began the wait. waitDuration is compared
     * against it in seconds.
     */
    long waitStart;
    /**
     * Wall-clock milliseconds when the care timer of a type 54 unit started. Zero means the timer
     * never started, which disables the warnings and the expiry check.
     */
    long timerStart;
    /**
     * Care time limit in seconds, loaded by resetTimers from table 0 column 25 (minutes times 60).
     * The default of Integer.MAX_VALUE keeps the timer from expiring before the first reset, and
     * onFinish sets it to 0 to force expiry.
     */
    int timerLimit = Integer.MAX_VALUE;
    /**
     * Number of feedings needed at the current stage (table 0 column 14). collect counts them in
     * stageCount and sets flag 2048 once the count reaches this value.
     */
    int stageProgress;
    int stageCount;
    int stageId;
    /**
     * Growth countdown length in seconds (table 0 column 13 times 60). countdownStart holds
     * seconds since the epoch, unlike the millisecond timestamps used elsewhere.
     */
    int countdownSec;
    long countdownStart;
    /**
     * Quantity of requiredItem that onTap checks and that collect pays for each feeding.
     */
    int feedAmount;
    boolean hintShown = false;
    /**
     * One-shot latches for the care-timer warnings at 75, 50 and 25 percent. collect rearms them
     * on each feeding.
     */
    boolean warned75 = false;
    boolean warned50 = false;
    boolean warned25 = false;
    /**
     * Set when the action 7 animation of a type 54 unit ends. While set, an overlay made from
     * image 16 is shown, and the next spawnDrops adds one to each non-zero drop count and then
     * clears it.
     */
    boolean delivered = false;
    /**
     * Coin amount dropped by spawnDrops only while flag 2048 is set. Loaded from table 0 column
     * 17.
     */
    int bonusCoins;
    short requiredItem;
    /**
     * Both flags mark an escape move that is in progress. Each is cleared when posX and posY equal
     * the target.
     */
    boolean avoidingLandmark = false;
    boolean retreating = false;
    /**
     * Module indices into the stage image (table 0 columns 29 and 30). They supply drawOffset,
     * used for the icon in drawIcons, and labelOffset, used for the overlay position.
     */
    short iconRectIndex;
    short labelRectIndex;
    int drawOffsetX;
    int drawOffsetY;
    int labelOffsetX;
    int labelOffsetY;
    short extraShort;
    /**
     * While growthPaused is set and pauseStart, a wall-clock millisecond value, is positive,
     * updateWithOverlay stretches countdownSec by the paused time.
     */
    boolean growthPaused = false;
    long pauseStart;
    /**
     * Drop counts recorded by advanceStage from table 0 columns 18 and 21. They are skipped when
     * the matching item column is 5 or 110.
     */
    int primaryDrops;
    int secondaryDrops;
    /**
     * Kind of a type 47 drop unit. It selects the flight target in updateMotion and what is
     * credited on arrival: 10 goes to processLevelGains, 9 to addCoins, 2 to addEnergy, 29 to a
     * packed item, and 30 to a reward panel entry.
     */
    int effectType;
    /**
     * Flight clock. updateMotion adds four times frameTime each frame, so an animDuration of 1000
     * ends after about 250 ms of frame time.
     */
    int animTick;
    int animDuration;
    /**
     * World position where the drop appeared. The bounce offsets and the flight interpolation are
     * measured from it.
     */
    int startX;
    int startY;
    // low 16 bits: item index, high bits: count
    int itemCode;
    /**
     * bounceDone true skips or ends the hop phase. bounceRight picks the horizontal direction of
     * the hops.
     */
    boolean bounceDone = false;
    boolean bounceRight = false;
    /**
     * Hop state: jumpOffsetX and jumpOffsetY are the current offsets from the start point,
     * jumpTick is the time in the current hop, jumpTimer is the total hop time, and jumpCount is
     * the hop number (starting at 1, with hopping ending at 3).
     */
    int jumpOffsetX;
    int jumpOffsetY;
    int jumpPower;
    int jumpTick;
    int jumpTimer;
    int jumpCount;
    /**
     * When true, a finished flight unlinks the drop and credits its reward. When false, it only
     * sets flag 8.
     */
    boolean collectOnArrival = true;
    /**
     * Static counters limiting how many times type 21 and type 23 units replay. A count of -1
     * means unlimited, and a count at or above its limit ends the unit.
     */
    static int spawnCount;
    static int spawnLimit = 10;
    static int respawnCount;
    static int respawnLimit = 10;
    /**
     * Centre for the type 23 replays. spawnTargetUnit copies it from the first type 50 subtype 18
     * unit.
     */
    static int spawnX;
    static int spawnY;
    int extraValue;
    /**
     * Doubly linked list neighbours. pickUnit walks back through prev from the tail.
     */
    Unit next;
    Unit prev;
    int targetIndex = -1;
    int type;
    /**
     * Unzoomed world position. Screen coordinates are derived in updateScreenPos, and for type 13
     * these fields are the camera's view origin.
     */
    int posX;
    int posY;
    /**
     * Draw layer, placed in the high bits of sortKey so that it outranks posY.
     */
    int zLayer;
    /**
     * Movement speed in pixels per second for stepToward. For example, 150 means 6 pixels in a 40
     * ms frame.
     */
    int speed;
    int screenX;
    int screenY;
    int storedSortKey;
    /**
     * Offset added to posX and posY before zoom scaling when screen coordinates are computed.
     */
    int originX;
    int originY;
    /**
     * Footprint in tiles. containsCursor centres it on the unit's tile, and wander doubles it for
     * the blocking check.
     */
    int width;
    int height;
    /**
     * Frame of image 14 used for the selection marker. setup picks it from the footprint through
     * Stages.lookupVariantIndex or fixes it at 16.
     */
    int spriteFrame;
    /**
     * Value added up per type by sumScore, counted only for units with flag 512.
     */
    short scoreValue;
    /**
     * Row index into the IntTable tables for most unit types. It also selects the special
     * behaviour of type 50. -1 after construction.
     */
    int subtype = -1;
    /**
     * Identifier searched by findByUid. reset sets it to -1, so a search for -1 returns the first
     * unit whose identifier was never assigned.
     */
    int uniqueId;
    int targetX;
    int targetY;
    /**
     * Bit set read through hasFlags, which requires every requested bit. addFlags and clearFlags
     * repaint the old image region whenever bit 8 is involved.
     */
    int statusFlags;
    /**
     * Current state. Its meaning depends on type: setAction covers type 42, setState type 49,
     * setWaitState type 52, setAnimation type 54 and setMove type 51.
     */
    int action;
    int modelId;
    int modelFrame;
    /**
     * Palette applied before drawing. Flag 0x10000 adds half the image's palette count, so with
     * four palettes, index 1 becomes 3.
     */
    int paletteIndex;
    /**
     * Image index and frame drawn behind or beside the main model. -1 turns it off.
     */
    int effectModel;
    int effectFrame;
    /**
     * Item index given by a harvest, or the packed data of a type 54 unit. -1 means no item drop
     * in spawnRewards.
     */
    int itemData;
    /**
     * Linked unit. For a marker it is the owner, and for an owner it is the type 33 marker that
     * copies its position every frame.
     */
    Unit partner;
    /**
     * Animated sprite. A null sprite makes drawUnit fall back to static frames, and several state
     * routines need it to be non-null.
     */
    AudioControl sprite;
    int labelX;
    int labelY;
    /**
     * Secondary animation drawn at screen position plus labelX and labelY, used for the stage-up
     * and readiness indicators.
     */
    AudioControl overlay;
    boolean selected;
    int cardType;
    int timeRemaining;
    byte soundId;
    /**
     * Shared four-int buffer for frame bounds. Any drawing method may overwrite it, so values are
     * used right after they are filled.
     */
    static int[] scratchRect;
    /**
     * Up to 500 four-int rectangles as left, top, right, bottom. The first clipCount are tested
     * for overlap by drawClipped and drawWithClips.
     */
    static int[][] clipRects;
    static int clipCount;
    /**
     * Wait length in seconds for type 52 action 2.
     */
    int waitDuration;
    // sprite bank slot of the model image (table 0 column 31)
    int spriteIndex;
    // type 52 data from table 2: capacity (column 14), gem price (column 11) and footprint size
    // (column 15), kept as small or large size by row
    int capacity;
    int price;
    byte size;
    byte smallSize;
    byte largeSize;
    // set while the unit waits in the action queue
    boolean queued;
    // growth level saved with type 54
    int level;
    // a notice waits to be shown for this unit
    boolean pendingNotice;

    /**
     * Walks the whole list and counts units of the exact type, ignoring flags. An empty list gives
     * 0.
     */
    static int countType(int listIdx, int type)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null; unit = unit.next)
            if (unit.type == type)
                count++;

        return count;
    }

    /**
     * Returns the unit under the pointer. A forward pass tests sprite hit areas and records the
     * last node. If none hits, a backward pass from that tail tests tile footprints. Sprite hits
     * therefore win, and among footprint hits the unit nearest the tail wins. Only units with flag
     * 512 count, a type of -1 matches any type, and null is returned before initStatics or when
     * nothing hits.
     */
    static Unit pickUnit(int listIdx, int type)
    {
        if (units != null)
        {
            // Starting from the head means that a list with one node still gives the backward pass
            // a start point.
            Unit tail = units[listIdx];
            for (Unit cur = tail; cur != null; cur = cur.next)
            {
                if ((type == -1 || cur.type == type) && cur.hasFlags(512) && cur.hitTestSprite())
                    return cur;
                tail = cur;
            }

            for (Unit cur = tail; cur != null; cur = cur.prev)
                if ((type == -1 || cur.type == type) && cur.hasFlags(512) && cur.containsCursor())
                    return cur;
        }

        return null;
    }

    /**
     * Returns the first unit with that uniqueId in list order, or null.
     */
    static Unit findByUid(int listIdx, int uniqueId)
    {
        Unit unit = units[listIdx];
        for (; unit != null; unit = unit.next)
            if (unit.uniqueId == uniqueId)
                return unit;

        return null;
    }

    /**
     * Copies matching units into result from index 0 and stops at maxCount, so result needs at
     * least maxCount slots. Entries after the returned count are left untouched, and -1 for type
     * or subtype matches anything. No flags are checked.
     */
    static int collectSubtype(int listIdx, int type, int subtype, Unit[] result, int maxCount)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null && count < maxCount; unit = unit.next)
            if ((type == -1 || unit.type == type) && (subtype == -1 || unit.subtype == subtype))
                result[count++] = unit;

        return count;
    }

    /**
     * Needs flag 512, a subtype within the inclusive range, and an odd subtype. For example, a
     * range of 1 to 6 keeps subtypes 1, 3 and 5. Negative odd values never match, because Java's
     * remainder keeps the sign.
     */
    static int collectSubtypeOdd(int listIdx, int type, int subtypeMin, int subtypeMax, Unit[] result, int maxCount)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null && count < maxCount; unit = unit.next)
            if ((type == -1 || unit.type == type) && unit.hasFlags(512) && unit.subtype >= subtypeMin && unit.subtype <= subtypeMax && unit.subtype % 2 == 1)
                result[count++] = unit;

        return count;
    }

    /**
     * Like collectSubtype, but only units with flag 512 count.
     */
    static int collectActiveSubtype(int listIdx, int type, int subtype, Unit[] result, int maxCount)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null && count < maxCount; unit = unit.next)
            if ((type == -1 || unit.type == type) && unit.hasFlags(512) && (subtype == -1 || unit.subtype == subtype))
                result[count++] = unit;

        return count;
    }

    /**
     * The same odd, inclusive-range filter as collectSubtypeOdd, applied to cardType instead of
     * subtype, with flag 512 required.
     */
    static int collectActiveOddRange(int listIdx, int type, int cardMin, int cardMax, Unit[] result, int maxCount)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null && count < maxCount; unit = unit.next)
            if ((type == -1 || unit.type == type) && unit.hasFlags(512) && unit.cardType >= cardMin && unit.cardType <= cardMax && unit.cardType % 2 == 1)
                result[count++] = unit;

        return count;
    }

    /**
     * The type must match exactly (-1 is not a wildcard), flag 512 must be set, and
     * GameState.isNear must accept the pair with ref.
     */
    static int collectNear(int listIdx, int type, Unit[] result, int maxCount, Unit ref)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null && count < maxCount; unit = unit.next)
            if (unit.type == type && unit.hasFlags(512) && GameState.isNear(unit, ref))
                result[count++] = unit;

        return count;
    }

    /**
     * Filters on cardType, not on action. -1 works as a wildcard for type and cardType, and no
     * flags are checked. updateWithOverlay uses it to find defenders.
     */
    static int collectByAction(int listIdx, int type, int cardType, Unit[] result, int maxCount)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null && count < maxCount; unit = unit.next)
            if ((type == -1 || unit.type == type) && (cardType == -1 || unit.cardType == cardType))
                result[count++] = unit;

        return count;
    }

    /**
     * Converts each unit's position to a tile and keeps units inside the half-open rectangle, left
     * ≤ x < right and top ≤ y < bottom. Units whose type is -1 are skipped even when the type
     * argument is -1. The two conversion arrays are allocated once per call.
     */
    static int collectInRect(int listIdx, int type, int left, int right, int top, int bottom, Unit[] result, int maxCount)
    {
        Unit unit = units[listIdx];
        int count = 0;
        int[] screen = new int[2];
        int[] map = new int[2];
        for (; unit != null && count < maxCount; unit = unit.next)
        {
            screen[0] = unit.posX;
            screen[1] = unit.posY;
            GameEngine.screenToTile(screen, map);
            if ((type == -1 || type == unit.type) && unit.type != -1 && map[0] >= left && map[0] < right && map[1] >= top && map[1] < bottom)
                result[count++] = unit;
        }

        return count;
    }

    /**
     * Recomputes flag 512 for every unit in the list from whether its tile's region is unlocked.
     * Hit testing and the active queries read this flag, so it should be refreshed after regions
     * change.
     */
    static void updateVisibility(int listIdx)
    {
        Unit unit = units[listIdx];
        for (; unit != null; unit = unit.next)
        {
            int[] screen = new int[2];
            int[] map = new int[2];
            screen[0] = unit.posX;
            screen[1] = unit.posY;
            GameEngine.screenToTile(screen, map);
            if (GameEngine.isUnlocked(GameEngine.getRegionIndex(map[0], map[1])))
                unit.addFlags(512);
            else
                unit.clearFlags(512);
        }
    }

    /**
     * Adds up the counts in item drops (type 47, effect 29) that are still in the list. Items 110,
     * 5 and 111 to 116 are skipped because updateMotion credits them somewhere other than
     * GameState.addItem. The result feeds the storage-capacity checks.
     */
    static int sumBonusCounts(int listIdx)
    {
        Unit unit = units[listIdx];
        int total = 0;
        for (; unit != null; unit = unit.next)
        {
            if (unit.type != 47 || unit.effectType != 29)
                continue;
            int itemType = unit.itemCode & 0xffff;
            if (itemType == 110 || itemType == 5 || itemType >= 111 && itemType <= 116)
                continue;
            // Takes the count from the high half. For example, an itemCode of 0x00030007 is item 7
            // with a count of 3 and adds 3.
            total += (unit.itemCode & 0xffff0000) >> 16;
        }

        return total;
    }

    /**
     * True as soon as any type 47 unit appears in the list, whatever its effect.
     */
    static boolean hasBuilding(int listIdx)
    {
        for (Unit unit = units[listIdx]; unit != null; unit = unit.next)
            if (unit.type == 47)
                return true;

        return false;
    }

    /**
     * Counts only type 47 units with effectType 10.
     */
    static int countBuildings(int listIdx)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null; unit = unit.next)
            if (unit.type == 47 && unit.effectType == 10)
                count++;

        return count;
    }

    /**
     * Adds scoreValue over units of the exact type that have flag 512. The short values widen to
     * int.
     */
    static int sumScore(int listIdx, int type)
    {
        Unit unit = units[listIdx];
        int total = 0;
        for (; unit != null; unit = unit.next)
            if (unit.type == type && unit.hasFlags(512))
                total += unit.scoreValue;

        return total;
    }

    /**
     * The type must match exactly, flag 4096 must be set, and cardType must match. No wildcards
     * are accepted.
     */
    static int collectFlaggedByAction(int listIdx, int type, int cardType, Unit[] result, int maxCount)
    {
        Unit unit = units[listIdx];
        int count = 0;
        for (; unit != null && count < maxCount; unit = unit.next)
            if (unit.type == type && unit.hasFlags(4096) && unit.cardType == cardType)
                result[count++] = unit;

        return count;
    }

    /**
     * Clears the unit, then fills its fields from params using a layout that depends on the type.
     * An unknown type becomes -1, so the next updateByType hands it to NodeSorter.unlink. The
     * target is set to the position after the switch, and static units (flag 0x1000000) have their
     * region repainted.
     */
    private void setup(int type, int[] params)
    {
        reset();
        this.type = type;
        // reset has just set modelId to -1, so the clearDrawn call triggered by bit 8 draws
        // nothing here and only the bit is set.
        addFlags(8);
        switch (this.type)
        {
            // Type 10 needs only position and layer. drawBackground and drawUnit draw it in their
            // own way, and updateByType skips its screen position.
            case 10:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                break;

            case 11:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                modelId = params[3];
                modelFrame = params[4];
                break;

            // Type 13 holds the view origin. Its bounds are set to the map size, the view moves to
            // the start point, and flag 8 is cleared so drawUnit never draws it.
            case 13:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                action = 0;
                inBounds();
                AudioControl.setViewOrigin(0, posX, posY);
                clearFlags(8);
                break;

            // params: 0 to 2 are position and layer, 3 subtype, 4 image, 5 palette, 6 frame, 7 and
            // 8 the footprint, and 9 and 10 request flags 64 and 128. Images with animations get a
            // playing sprite and flag 0x2000000, and the rest are drawn as static frames.
            case 20:
            {
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                subtype = params[3];
                modelId = params[4];
                paletteIndex = params[5];
                modelFrame = params[6];
                width = params[7];
                height = params[8];
                spriteFrame = Stages.lookupVariantIndex(width, height);
                if (GameState.images[modelId].animationCount() > 0)
                {
                    ImageScaler image = GameState.images[modelId];
                    sprite = new AudioControl(image, posX, posY);
                    sprite.play(0, -1);
                    addFlags(0x2000000);
                } else
                {
                    addFlags(0x1000000);
                }
                // 515 sets bits 512, 2 and 1 together.
                addFlags(515);
                int setsFlag64 = params[9];
                int setsFlag128 = params[10];
                if (setsFlag64 == 1)
                    addFlags(64);
                if (setsFlag128 == 1)
                    addFlags(128);
                break;
            }

            case 21:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                addFlags(0x10000);
                break;

            // Uses fixed image 144 instead of a params value, with flags 512 and 2 set.
            case 22:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                sprite = new AudioControl(GameState.images[144], posX, posY);
                sprite.play(0, -1);
                addFlags(514);
                modelId = 144;
                modelFrame = 0;
                break;

            case 23:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                addFlags(0x10000);
                break;

            // A sprite is created only when params[6] is not -1, and that value is the animation
            // played. The same image serves as the effect model, with frame params[7]. params[8]
            // is the speed used by stepToward.
            case 32:
                posX = params[0];
                posY = params[1];
                targetX = posX;
                targetY = posY;
                zLayer = params[2];
                modelId = params[3];
                modelFrame = params[4];
                paletteIndex = params[5];
                if (params[6] != -1)
                {
                    sprite = new AudioControl(GameState.images[modelId], posX, posY);
                    sprite.play(params[6], -1);
                }
                effectModel = modelId;
                effectFrame = params[7];
                speed = params[8];
                break;

            // Marker layout as sent by showBubble: {x, y, layer 150, image 10, frame, origin -37,
            // -94, animation 0, loop value 1}. Shorter params arrays give a static frame instead
            // of a sprite.
            case 33:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                modelId = params[3];
                modelFrame = params[4];
                originX = params[5];
                originY = params[6];
                if (params.length > 7)
                {
                    sprite = new AudioControl(GameState.images[modelId], posX, posY);
                    sprite.play(params[7], params[8]);
                } else
                {
                    addFlags(0x1000000);
                }
                paletteIndex = 0;
                break;

            case 34:
                break;

            // The sprite must exist before setAction(0), which plays on it. Speed is fixed at 150.
            case 42:
            {
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                modelId = params[3];
                ImageScaler image = GameState.images[modelId];
                sprite = new AudioControl(image, posX, posY);
                targetX = posX;
                targetY = posY;
                speed = 150;
                addFlags(0x2000000);
                setAction(0);
                break;
            }

            // Drop units are created at 0,0, and setEffect then sets the real start point. The 2x2
            // footprint and flag 512 make them hit-testable.
            case 47:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                width = 2;
                height = 2;
                addFlags(512);
                collectOnArrival = true;
                break;

            // 0x1000202 is static drawing plus bits 512 and 2. The footprint is fixed at 4x4 and
            // uses marker frame 16.
            case 48:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                modelId = params[3];
                modelFrame = params[4];
                paletteIndex = params[5];
                addFlags(0x1000202);
                width = 4;
                height = 4;
                spriteFrame = 16;
                break;

            // setState(1) sets zLayer to 11 and modelId to -1, so the layer from params[2] does
            // not last.
            case 49:
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                width = 4;
                height = 4;
                spriteFrame = 16;
                addFlags(64);
                addFlags(0x1000203);
                setState(1);
                break;

            // params: 3 subtype, 4 image, 5 frame, 6 and 7 the footprint, and 8 to 10 request
            // flags 64, 128 and 1. Subtype 18 records the landmark position that type 54 avoidance
            // and spawnTargetUnit rely on, and subtype 1 is forced onto layer 14.
            case 50:
            {
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                subtype = params[3];
                modelId = params[4];
                modelFrame = params[5];
                width = params[6];
                height = params[7];
                spriteFrame = Stages.lookupVariantIndex(width, height);
                addFlags(0x1000202);
                int setsFlag64 = params[8];
                int setsFlag128 = params[9];
                int setsFlag1 = params[10];
                if (setsFlag64 == 1)
                    addFlags(64);
                if (setsFlag128 == 1)
                    addFlags(128);
                if (setsFlag1 == 1)
                    addFlags(1);
                if (subtype == 18)
                {
                    effectModel = 135;
                    effectFrame = 0;
                    GameState.landmarkX = posX;
                    GameState.landmarkY = posY;
                }
                if (subtype == 1)
                    zLayer = 14;
                break;
            }

            // Reads params 0 to 2, 4 and 6 only. The walk target is set to the position, and
            // setMove(0) needs the sprite created just before it.
            case 51:
            {
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                modelId = params[4];
                ImageScaler image = GameState.images[modelId];
                modelFrame = 0;
                sprite = new AudioControl(image, posX, posY);
                targetX = posX;
                targetY = posY;
                speed = params[6] + 0;
                setMove(0);
                addFlags(0x2000000);
                break;
            }

            // 0x1000223 is static drawing plus bits 512, 32, 2 and 1. setWaitState(2) starts the
            // wait clock at creation time.
            case 52:
            {
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                width = 4;
                height = 4;
                spriteFrame = 16;
                modelId = params[3];
                addFlags(0x1000223);
                int setsFlag64 = params[4];
                int setsFlag128 = params[5];
                if (setsFlag64 == 1)
                    addFlags(64);
                if (setsFlag128 == 1)
                    addFlags(128);
                setWaitState(2);
                break;
            }

            // params: 3 and 4 are the footprint, 5 the image, 6 the palette, 7 set to 1 gives flag
            // 32 (growth countdown mode), 8 itemData, 9 the frame, and 10 and 11 request flags 64
            // and 128. setAnimation needs the sprite built just before it.
            case 54:
            {
                posX = params[0];
                posY = params[1];
                zLayer = params[2];
                width = params[3];
                height = params[4];
                spriteFrame = 16;
                ImageScaler image = GameState.images[params[5]];
                paletteIndex = params[6];
                if (params[7] == 1)
                    addFlags(32);
                itemData = params[8];
                modelId = params[5];
                modelFrame = params[9];
                sprite = new AudioControl(image, posX, posY);
                setAnimation(0);
                addFlags(0x2000201);
                int setsFlag64 = params[10];
                int setsFlag128 = params[11];
                if (setsFlag64 == 1)
                    addFlags(64);
                if (setsFlag128 == 1)
                    addFlags(128);
                speed = 50;
                break;
            }

            default:
                this.type = -1;
                break;
        }
        // Overrides any target set in the switch, so a new unit reports isMoving false.
        targetX = posX;
        targetY = posY;
        if (hasFlags(0x1000000))
            clearDrawn();
    }

    /**
     * Advances the sprite first, so isFinished checks in the state routines see this frame's
     * progress. It then runs the routine for the type and, for every type except 10 and 13,
     * recomputes the screen position and moves the sprite there.
     */
    final void updateByType()
    {
        if (sprite != null)
            sprite.update(MathUtil.frameTime);
        switch (type)
        {
            case -1:
                NodeSorter.unlink(this);
                break;

            case 21:
                updateWander();
                break;

            case 22:
                updateIdle();
                break;

            case 23:
                updateChase();
                break;

            case 32:
                // Type 32 stops moving once it stands exactly on its target.
                if (posX == targetX && posY == targetY)
                    break;
                stepToward();
                break;

            case 33:
                // A marker tracks its owner's position. Once its sprite finishes, the reference is
                // dropped and drawUnit falls back to drawing the static modelId frame.
                posX = partner.posX;
                posY = partner.posY;
                if (sprite != null && sprite.isFinished())
                    sprite = null;
                break;

            case 42:
                updateAction();
                break;

            case 47:
                updateMotion();
                break;

            case 49:
                updateTimers();
                break;

            case 50:
                updateSpecial();
                break;

            case 51:
                updateMove();
                break;

            case 52:
                updateWait();
                break;

            case 54:
                updateWithOverlay();
                break;

            default:
                break;
        }
        if (type != 10 && type != 13)
        {
            updateScreenPos();
            if (sprite != null)
                sprite.setPosition(screenX, screenY);
        }
    }

    /**
     * hasFlags needs both bit 0x1000000 and bit 8.
     */
    final void drawEffects()
    {
        if (effectModel > -1 && hasFlags(0x1000008))
            drawModel(effectModel, effectFrame);
    }

    /**
     * For type 10, while the camera's Y is under 384, fills a band 46 pixels high and tiles images
     * 79, 78 and 77 across the map width at rows 183, 354 and 384 with widths 623, 187 and 310.
     * All of these values scale with zoom, so at zoom 50 the first row has width 311 at y 91. For
     * other types it draws the static model into layer 0.
     */
    final void drawBackground()
    {
        if (type == 10)
        {
            if (GameState.camera.posY < 384)
            {
                int height = 46;
                // beginScale(13) is paired with endScale(13) under the same zoom test at the end
                // of the block.
                if (GameState.zoom != 100)
                {
                    MathUtil.beginScale(13);
                    MathUtil.setScale(GameState.zoom);
                    height = (46 * GameState.zoom) / 100;
                }
                AudioControl.setColor(0, -15814924);
                AudioControl.fillRect(0, 0, 0, AudioControl.mapWidth(0), height, GameState.clipEnabled);
                int mapW = AudioControl.mapWidth(0);
                int tileW = 623;
                int row = 183;
                if (GameState.zoom != 100)
                {
                    tileW = (623 * GameState.zoom) / 100;
                    row = (183 * GameState.zoom) / 100;
                }
                for (int x = 0; x < mapW; x += tileW)
                    AudioControl.drawImage(0, GameState.images[79], 0, x, row, 0, GameState.clipEnabled, null);

                tileW = 187;
                row = 354;
                if (GameState.zoom != 100)
                {
                    tileW = (187 * GameState.zoom) / 100;
                    row = (354 * GameState.zoom) / 100;
                }
                for (int x = 0; x < mapW; x += tileW)
                    AudioControl.drawImage(0, GameState.images[78], 0, x, row, 0, GameState.clipEnabled, null);

                tileW = 310;
                row = 384;
                if (GameState.zoom != 100)
                {
                    tileW = (310 * GameState.zoom) / 100;
                    row = (384 * GameState.zoom) / 100;
                }
                for (int x = 0; x < mapW; x += tileW)
                    AudioControl.drawImage(0, GameState.images[77], 0, x, row, 0, GameState.clipEnabled, null);

                if (GameState.zoom != 100)
                    MathUtil.endScale(13);
            }
        } else
        if (hasFlags(0x1000008) && modelId > -1 && modelFrame > -1)
            drawModel(modelId, modelFrame);
    }

    /**
     * Type 10 copies map layer 0 to the screen. Other units draw only with flag 8 set: static
     * units go through the clip-rectangle path, units with a sprite draw the sprite and, when flag
     * 0x2000000 is set, register its zoomed bounds through UiFactory.addClipRect, and units with
     * neither draw their frames directly. Type 47 adds its amount text, and type 54 adds its
     * icons.
     */
    final void drawUnit()
    {
        if (type == 10)
            AudioControl.drawLayer(MathUtil.graphics, 0, 0, 0);
        else
        if (hasFlags(8))
        {
            if (hasFlags(0x1000000) && sprite == null)
            {
                if (modelId > -1 && modelFrame > -1)
                {
                    ImageScaler image = GameState.getImage(modelId);
                    int palette = paletteIndex;
                    // Flag 0x10000 moves to the second half of the palettes, the same rule used in
                    // every draw path.
                    if (hasFlags(0x10000))
                        palette += image.paletteCount >> 1;
                    image.setPalette(palette);
                    drawWithClips(image);
                }
            } else
            {
                int palette = paletteIndex;
                if (sprite != null)
                {
                    if (hasFlags(0x10000))
                        palette += sprite.image.paletteCount >> 1;
                    sprite.image.setPalette(palette);
                    sprite.setPosition(screenX, screenY);
                    sprite.scale = GameState.zoom;
                    sprite.draw();
                    // The animated bounds are registered, scaled by zoom, on every draw of units
                    // marked 0x2000000.
                    if (hasFlags(0x2000000))
                    {
                        GameState.images[modelId].getAnimationBounds(scratchRect, sprite.animation, sprite.frame, posX, posY, sprite.mirror);
                        if (GameState.zoom != 100)
                        {
                            scratchRect[0] = (scratchRect[0] * GameState.zoom) / 100;
                            scratchRect[1] = (scratchRect[1] * GameState.zoom) / 100;
                            scratchRect[2] = (scratchRect[2] * GameState.zoom) / 100;
                            scratchRect[3] = (scratchRect[3] * GameState.zoom) / 100;
                        }
                        UiFactory.addClipRect(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);
                    }
                } else
                {
                    if (effectModel > -1)
                        drawFrame(effectModel, effectFrame);
                    if (modelId > -1)
                        drawFrame(modelId, modelFrame);
                }
            }
            if (type == 47)
                drawScoreText();
        }
        switch (type)
        {
            case 54:
                drawIcons();
                break;

            default:
                break;
        }
        // The selection marker uses frame spriteFrame of image 14. It is drawn only for the
        // selected unit, when on screen and when Stages.isAreaBlocked reports it.
        if (selected && GameState.selectedUnit == this && isOnScreen(14, spriteFrame) && Stages.isAreaBlocked(this))
            if (GameState.zoom == 100)
                GameState.images[14].drawFrame(MathUtil.graphics, spriteFrame, screenX, screenY, 0);
            else
                GameState.images[14].drawScaled(MathUtil.graphics, spriteFrame, screenX, screenY, 0, GameState.zoom);
    }

    final void drawOverlay()
    {
        if (overlay != null)
        {
            overlay.setPosition(screenX + labelX, screenY + labelY);
            overlay.scale = GameState.zoom;
            overlay.draw();
        }
    }

    /**
     * Draws into map layer 0 at the world position scaled by zoom, without subtracting the camera.
     * It then repeats the draw, clipped, for each stored clip rectangle that the frame overlaps. A
     * missing image or a negative frame draws nothing.
     */
    private void drawModel(int modelIndex, int modelFrameIndex)
    {
        ImageScaler image;
        if ((image = GameState.getImage(modelIndex)) != null && modelFrameIndex >= 0)
        {
            int x = posX;
            int y = posY;
            if (GameState.zoom != 100)
            {
                MathUtil.beginScale(13);
                MathUtil.setScale(GameState.zoom);
                x = (x * GameState.zoom) / 100;
                y = (y * GameState.zoom) / 100;
            }
            int palette = paletteIndex;
            if (hasFlags(0x10000))
                palette += image.paletteCount >> 1;
            image.setPalette(palette);
            AudioControl.drawImage(0, image, modelFrameIndex, x, y, 0, GameState.clipEnabled, null);
            drawClipped(modelIndex, modelFrameIndex);
            if (GameState.zoom != 100)
                MathUtil.endScale(13);
        }
    }

    /**
     * Draws straight to the screen graphics at screenX and screenY, using drawScaled when zoom is
     * not 100.
     */
    private void drawFrame(int modelIndex, int modelFrameIndex)
    {
        ImageScaler image = GameState.getImage(modelIndex);
        int palette = paletteIndex;
        if (image == null || modelFrameIndex < 0)
            return;
        if (hasFlags(0x10000))
            palette += image.paletteCount >> 1;
        image.setPalette(palette);
        if (GameState.zoom == 100)
            image.drawFrame(MathUtil.graphics, modelFrameIndex, screenX, screenY, 0);
        else
            image.drawScaled(MathUtil.graphics, modelFrameIndex, screenX, screenY, 0, GameState.zoom);
    }

    /**
     * The overlap test treats the frame bounds and the clip rectangles as left, top, right and
     * bottom, with touching edges counting as overlap. Each overlapping rectangle gets its own
     * clipped draw into layer 0.
     */
    private void drawClipped(int modelIndex, int modelFrameIndex)
    {
        if (modelFrameIndex > -1)
        {
            ImageScaler image;
            (image = GameState.getImage(modelIndex)).getFrameBounds(scratchRect, modelFrameIndex, posX, posY, 0);
            if (GameState.zoom != 100)
            {
                scratchRect[0] = (scratchRect[0] * GameState.zoom) / 100;
                scratchRect[1] = (scratchRect[1] * GameState.zoom) / 100;
                scratchRect[2] = (scratchRect[2] * GameState.zoom) / 100;
                scratchRect[3] = (scratchRect[3] * GameState.zoom) / 100;
            }
            for (int i = 0; i < clipCount; i++)
                if (scratchRect[2] >= clipRects[i][0] && scratchRect[0] <= clipRects[i][2] && scratchRect[3] >= clipRects[i][1] && scratchRect[1] <= clipRects[i][3])
                {
                    int x = posX;
                    int y = posY;
                    if (GameState.zoom != 100)
                    {
                        x = (x * GameState.zoom) / 100;
                        y = (y * GameState.zoom) / 100;
                    }
                    int palette = paletteIndex;
                    if (hasFlags(0x10000))
                        palette += image.paletteCount >> 1;
                    image.setPalette(palette);
                    AudioControl.drawImage(0, image, modelFrameIndex, x, y, 0, true, clipRects[i]);
                }

        }
    }

    /**
     * For each clip rectangle that overlaps the frame, converts its corners to view coordinates,
     * sets the graphics clip to that area, draws the frame, and resets the clip to the full
     * screen. At zoom 100, nothing is drawn during tutorial steps 0 and 1.
     */
    private void drawWithClips(ImageScaler image)
    {
        image.getFrameBounds(scratchRect, modelFrame, posX, posY, 0);
        if (GameState.zoom != 100)
        {
            scratchRect[0] = (scratchRect[0] * GameState.zoom) / 100;
            scratchRect[1] = (scratchRect[1] * GameState.zoom) / 100;
            scratchRect[2] = (scratchRect[2] * GameState.zoom) / 100;
            scratchRect[3] = (scratchRect[3] * GameState.zoom) / 100;
        }
        for (int i = 0; i < clipCount; i++)
            if (scratchRect[2] >= clipRects[i][0] && scratchRect[0] <= clipRects[i][2] && scratchRect[3] >= clipRects[i][1] && scratchRect[1] <= clipRects[i][3])
            {
                // tmpTL first holds the bottom-right corner, which converts into tmpBR. It is then
                // reused for the top-left corner, so the two calls must stay in this order.
                int[] tmpTL = new int[2];
                int[] tmpBR = new int[2];
                tmpTL[0] = clipRects[i][2];
                tmpTL[1] = clipRects[i][3];
                GameRules.toViewCoords(tmpTL, tmpBR);
                GameRules.toViewCoords(clipRects[i], tmpTL);
                int left = tmpTL[0];
                int top = tmpTL[1];
                int right = tmpBR[0];
                int bottom = tmpBR[1];
                MathUtil.setClip(left, top, right - left, bottom - top);
                if (GameState.zoom == 100)
                {
                    if (GameState.tutorialStep > 1 || GameState.tutorialStep == -1)
                        image.drawFrame(MathUtil.graphics, modelFrame, screenX, screenY, 0);
                } else
                {
                    image.drawScaled(MathUtil.graphics, modelFrame, screenX, screenY, 0, GameState.zoom);
                }
                MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
            }

    }

    /**
     * True when the frame rectangle, offset from screenX and screenY, overlaps the screen. An edge
     * that only touches does not count, and a missing image or a negative frame gives false.
     */
    private boolean isOnScreen(int modelIndex, int modelFrameIndex)
    {
        return isInView(GameState.getImage(modelIndex), modelFrameIndex);
    }

    private boolean isInView(ImageScaler image, int modelFrameIndex)
    {
        if (image == null || modelFrameIndex <= -1)
            return false;
        int sx = screenX + image.frameOffsetX(modelFrameIndex);
        int sy = screenY + image.frameOffsetY(modelFrameIndex);
        int width = image.frameWidth(modelFrameIndex);
        int height = image.frameHeight(modelFrameIndex);
        int rx = sx + width;
        int ry = sy + height;
        int left = 0;
        int top = 0;
        if (rx > left && sx < left + MathUtil.screenWidth() && ry > top && sy < top + MathUtil.screenHeight())
            return true;
        return false;
    }

    /**
     * Adds the origin, scales by zoom percent and subtracts the camera. For example, posX 500 at
     * zoom 50 with camera X 100 gives screenX 150.
     */
    final void updateScreenPos()
    {
        screenX = ((posX + originX) * GameState.zoom) / 100 - GameState.camera.posX;
        screenY = ((posY + originY) * GameState.zoom) / 100 - GameState.camera.posY;
    }

    /**
     * Layer in bits 20 and above, posY below. For example, layer 11 at Y 300 gives 11534636. Rows
     * stay within their layer only while posY is below 1048576.
     */
    final int sortKey()
    {
        return (zLayer << 20) + posY;
    }

    /**
     * Needs a non-null sprite. Action 1 picks one of two walk animations plus a mirror from the
     * quadrant of the target. Action 2 picks the animation and sound from the current task kind.
     * The chosen mirror is also stored in the shared lastFlip field.
     */
    final void setAction(int action)
    {
        int dir = 0;
        boolean flip = false;
        int loops = -1;
        switch (action)
        {
            case 0:
                // Idle keeps the mirror from the previous call on any unit.
                dir = 2;
                flip = lastFlip;
                break;

            case 1:
                // Quadrant of the target: right and below gives animation 0 mirrored, right and
                // level or above gives 1, left and below gives 0, and left and level or above
                // gives 1 mirrored.
                if (targetX > posX)
                    if (targetY > posY)
                    {
                        dir = 0;
                        flip = true;
                    } else
                    {
                        dir = 1;
                    }
                else
                if (targetY > posY)
                    dir = 0;
                else
                {
                    dir = 1;
                    flip = true;
                }
                GameController.playIfEnabled(53);
                break;

            case 2:
                // Animation and sound depend on the kind of the queued task at queueHead. Kind 2
                // plays sound 22 for a target subtype of 0, 51 or 52, and sound 40 for any other
                // target or none.
                int sndId;
                // queueHead must be a valid index into both queueKind and queueUnit.
                switch (GameState.queueKind[GameState.queueHead])
                {
                    case 0:
                        dir = 4;
                        sndId = 46;
                        break;

                    case 1:
                        dir = 4;
                        sndId = 39;
                        break;

                    case 2:
                        dir = 3;
                        if (GameState.queueUnit[GameState.queueHead] != null && (GameState.queueUnit[GameState.queueHead].subtype == 0 || GameState.queueUnit[GameState.queueHead].subtype == 51 || GameState.queueUnit[GameState.queueHead].subtype == 52))
                        {
                            sndId = 22;
                        } else
                        if (GameState.queueUnit[GameState.queueHead] != null && (GameState.queueUnit[GameState.queueHead].subtype == 1 || GameState.queueUnit[GameState.queueHead].subtype == 53 || GameState.queueUnit[GameState.queueHead].subtype == 54))
                            sndId = 40;
                        else
                            sndId = 40;
                        break;

                    case 3:
                        dir = 6;
                        sndId = 35;
                        break;

                    case 4:
                        dir = 4;
                        sndId = -1;
                        flip = true;
                        break;

                    case 5:
                        dir = 3;
                        sndId = -1;
                        break;

                    case 6:
                        dir = 3;
                        sndId = 22;
                        break;

                    default:
                        dir = 2;
                        sndId = 53;
                        break;
                }
                // Task animations play once. updateAction returns to idle when they finish.
                loops = 1;
                if (sndId != -1)
                    GameController.playIfEnabled(sndId);
                break;

            case 3:
                dir = 7;
                loops = 3;
                flip = true;
                break;

            default:
                break;
        }
        this.action = action;
        // Stored on every call, including for actions that set no mirror.
        lastFlip = flip;
        sprite.play(dir, loops);
        if (flip)
            sprite.setTransform(2);
        else
            sprite.setTransform(0);
    }

    /**
     * Per-frame step for type 42. Action 0 replays idle when finished, action 1 walks until
     * reaching the target, action 2 waits for the task animation, and action 3 waits for the
     * three-loop animation before showing a message and clearing sequenceState.
     */
    private void updateAction()
    {
        switch (action)
        {
            case 0:
                if (sprite.isFinished())
                    setAction(0);
                break;

            case 1:
                stepToward();
                if (posX == targetX && posY == targetY)
                    setAction(0);
                break;

            case 2:
                // Animation 2 is the idle animation, so seeing it means that the task animation
                // has already been replaced.
                int frameId = sprite.animation;
                if (sprite.isFinished() || frameId == 2)
                {
                    setAction(0);
                    // Setting queueStep to 3 tells the action queue that this unit's task
                    // animation has ended.
                    GameState.queueStep = 3;
                }
                break;

            case 3:
                if (sprite.isFinished())
                {
                    setAction(0);
                    Renderer.showMessage(292, 293, 15, 0, 1);
                    GameState.sequenceState = 0;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only when a walk starts. A tap is accepted only with inputBlock at 0 and a drag
     * shorter than 50. The pointer is converted to local and then tile coordinates before the key
     * and tool checks.
     */
    final boolean handleClick()
    {
        boolean result = false;
        int pressedKey = GameState.getPressedKey();
        // No taps are handled while the celebration animation plays.
        if (action == 3)
            return false;
        if (GameState.inputBlock == 0 && GameState.getDragDistance() < 50)
        {
            int[] world = new int[2];
            int[] tile;
            (tile = new int[2])[0] = GameState.pointerX;
            tile[1] = GameState.pointerY;
            GameRules.toLocalCoords(tile, world);
            GameEngine.screenToTile(world, tile);
            // When the pressed key is neither 5 nor 11, or while a tool is active, a tap on a locked region
            // only records pendingRegion. A walk is never started in that case.
            if (pressedKey != 5 && pressedKey != 11 || GameState.toolMode != -1)
            {
                // Takes effect only in game mode 0 when idle, on a locked region above 0, with no
                // tool active and both key tasks completed. Outside the tutorial it records that
                // region as currentLevelIndex.
                if (GameState.gameMode == 0 && MathUtil.isIdle() && !GameEngine.isUnlocked(GameEngine.getRegionIndex(tile[0], tile[1])) && GameEngine.getRegionIndex(tile[0], tile[1]) > 0 && GameState.toolMode == -1
                        && GameScreens.isTaskCompleted(GameState.keyTaskIds[0]) && GameScreens.isTaskCompleted(GameState.keyTaskIds[1]))
                {
                    int region = GameEngine.getRegionIndex(tile[0], tile[1]);
                    if (GameEngine.getRegionIndex(tile[0], tile[1]) > 0 && GameState.tutorialStep == -1)
                        GameState.currentLevelIndex = region;
                }
            } else
            if (GameEngine.isWalkable(tile[0], tile[1]))
            {
                // A walkable tile starts the walk toward the tapped screen point.
                result = true;
                moveToScreen(GameState.pointerX, GameState.pointerY);
            } else
            {
                int region;
                // A tap on an unwalkable tile in a region that has not been checked yet, after the
                // tutorial and both key tasks, selects that region and pushes state 12.
                if (GameState.gameMode == 0 && GameEngine.getRegionIndex(tile[0], tile[1]) > 0 && ((region = GameEngine.getRegionIndex(tile[0], tile[1])) >= 1 && !GameState.regionChecked[region]
                        && GameState.tutorialStep == -1 && GameScreens.isTaskCompleted(GameState.keyTaskIds[0]) && GameScreens.isTaskCompleted(GameState.keyTaskIds[1])))
                {
                    GameState.currentLevelIndex = region;
                    GameController.pushState(12);
                }
            }
        }
        return result;
    }

    /**
     * Converts a screen point to local coordinates, then walks there.
     */
    private void moveToScreen(int scrX, int scrY)
    {
        int[] screen = new int[2];
        int[] map;
        (map = new int[2])[0] = scrX;
        map[1] = scrY;
        GameRules.toLocalCoords(map, screen);
        moveTo(screen[0], screen[1]);
    }

    final void moveTo(int desX, int desY)
    {
        targetX = desX;
        targetY = desY;
        // A target more than 180 pixels away on either axis first jumps 80 percent of the way. For
        // example, from X 0 to a target of 1000, posX becomes 800, and the walk covers the last
        // 200.
        if (Math.abs(targetX - posX) > 180 || Math.abs(targetY - posY) > 180)
        {
            posX += ((targetX - posX) * 80) / 100;
            posY += ((targetY - posY) * 80) / 100;
        }
        setAction(1);
    }

    final void moveTowardPoint(int desX, int desY)
    {
        targetX = desX;
        targetY = desY;
        // Same 180-pixel jump rule as moveTo.
        if (Math.abs(targetX - posX) > 180 || Math.abs(targetY - posY) > 180)
        {
            posX += ((targetX - posX) * 80) / 100;
            posY += ((targetY - posY) * 80) / 100;
        }
        setAction(1);
    }

    private void inBounds()
    {
        boundsLeft = 0;
        boundsTop = 0;
        boundsRight = AudioControl.mapWidth(0);
        boundsBottom = AudioControl.mapHeight(0);
    }

    final void scrollWithMap()
    {
        // In action 0 the drag deltas move this unit directly, unless noAutoMove is set, the drag
        // has ended or scrolling is locked.
        if (action == 0 && !noAutoMove && GameState.dragging && !GameState.scrollLocked)
        {
            posX += GameState.dragDX;
            posY += GameState.dragDY;
        }
    }

    final void edgeScroll()
    {
        if (action == 0)
        {
            // Moves one pixel per millisecond of frameTime on each axis where the selected unit is
            // within 40 pixels of a screen edge. GameState.selectedUnit must not be null here.
            if (GameState.selectedUnit.screenX < 40)
                posX -= 1 * MathUtil.frameTime;
            else
            if (GameState.selectedUnit.screenX > MathUtil.screenWidth() - 40)
                posX += 1 * MathUtil.frameTime;
            if (GameState.selectedUnit.screenY < 40)
                posY -= 1 * MathUtil.frameTime;
            else
            if (GameState.selectedUnit.screenY > MathUtil.screenHeight() - 40)
                posY += 1 * MathUtil.frameTime;
        }
    }

    final void clampOrWalk()
    {
        if (action == 0)
        {
            // Action 0 keeps the position within the zoomed map minus one screen size.
            int minX = boundsLeft * GameState.zoom / 100;
            int minY = boundsTop * GameState.zoom / 100;
            // When the zoomed map is smaller than the screen, maxX falls below minX and minX wins.
            int maxX = Math.max(minX, boundsRight * GameState.zoom / 100 - MathUtil.screenWidth());
            int maxY = Math.max(minY, boundsBottom * GameState.zoom / 100 - MathUtil.screenHeight());
            if (posX < minX)
                posX = minX;
            else
            if (posX > maxX)
                posX = maxX;
            if (posY < minY)
                posY = minY;
            else
            if (posY > maxY)
                posY = maxY;
        } else
        if (action == 1)
        {
            // Action 1 glides so that the world point at the screen centre approaches the target.
            moveTimer -= MathUtil.frameTime;
            int[] world = new int[2];
            int[] center;
            (center = new int[2])[0] = MathUtil.screenWidth() >> 1;
            center[1] = MathUtil.screenHeight() >> 1;
            GameRules.toLocalCoords(center, world);
            // Offset from the current centre point to the target.
            int desX = targetX - world[0];
            int desY = targetY - world[1];
            int unusedStep = 0;
            int perc;
            // Each frame covers frameTime/moveTimer of what remains. For example, with 450 ms left
            // and a 50 ms frame, perc is 11, so the move is 11 percent of the offset. A timer at
            // or below zero snaps the full offset and returns to action 0.
            if (moveTimer > 0)
            {
                if ((perc = MathUtil.frameTime * 100 / moveTimer) > 100)
                    perc = 100;
            } else
            {
                moveTimer = 0;
                action = 0;
                perc = 100;
            }
            int stepX = desX * perc / 100;
            int stepY = desY * perc / 100;
            posX += stepX;
            posY += stepY;
        }
        // Pushes the result to layer 0 in both modes.
        AudioControl.setViewOrigin(0, posX, posY);
    }

    final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
        AudioControl.setViewOrigin(0, posX, posY);
    }

    final void startMove(int desX, int desY, int time)
    {
        targetX = desX;
        targetY = desY;
        action = 1;
        moveTimer = time;
    }

    /**
     * Recomputes the camera after the zoom change, keeping the map point at the screen's centre.
     * Any division by GameState.zoom assumes the old zoom is not 0.
     */
    static void setZoom(int zoom)
    {
        if (GameState.zoom != zoom)
        {
            // Example: with centre X 240, camera X 100 and zoom 100, the centre sees map X 340.
            // Changing to zoom 200 sets camera X to (100+240)·200/100 − 240 = 440, and 440+240 at
            // 200 percent is still map X 340.
            int centerX = MathUtil.screenWidth() >> 1;
            int centerY = MathUtil.screenHeight() >> 1;
            int x = ((GameState.camera.posX - (centerX * GameState.zoom) / 100 + centerX) * 100) / GameState.zoom;
            int y = ((GameState.camera.posY - (centerY * GameState.zoom) / 100 + centerY) * 100) / GameState.zoom;
            // The new zoom is stored between the two conversions, so the second one uses it.
            GameState.zoom = zoom;
            GameState.camera.posX = ((x + centerX) * GameState.zoom) / 100 - centerX;
            GameState.camera.posY = ((y + centerY) * GameState.zoom) / 100 - centerY;
        }
    }

    private void updateSpecial()
    {
        // Per-frame step for type 50, chosen by subtype. Subtype 18 only stores the landmark
        // position, in setup.
        if (subtype == 18)
        {
            return;
        }
        if ((subtype == 12 || subtype == 11) && GameState.gameMode == 0 && hasFlags(512))
        {
            // Seconds since the epoch, so 86400 is one day.
            long now = System.currentTimeMillis() / 1000L;
            long diff;
            // While the day is running and this unit is the selected item, the progress bar and
            // the remaining minutes are kept current.
            if ((diff = now - startTime) < 86400L && GameState.selectedItem == this)
            {
                Renderer.setProgress((int)diff, 86400);
                timeRemaining = Renderer.minutesRoundedUp((int)(86400L - diff));
            }
            // When the day has passed, sets flag 16 once and attaches a marker that uses frame 13.
            // The open selection panel is closed so that it does not show the finished timer.
            if (!bonusTaken && diff >= 86400L)
            {
                bonusTaken = true;
                addFlags(16);
                linkPartner(create(33, 0, new int[] {
                    posX, posY, 150, 10, 13, -37, -94, 0, 1
                }));
                if (ScreenLogic.isTitleVisible())
                    ScreenLogic.selectItem(false, null);
            }
        } else
        if (subtype == 15)
        {
            // The old sprite is remembered so that any change this frame repaints the static
            // image's region.
            AudioControl previous = sprite;
            if (ScreenLogic.hasAnyActiveTask())
            {
                // While any task is active, the sprite plays animation 0 once after each pause of
                // about 1 to 4 seconds. The pause restarts when playback ends.
                if (cooldown >= 0)
                {
                    cooldown -= MathUtil.frameTime;
                    if (cooldown < 0)
                    {
                        sprite = new AudioControl(GameState.images[modelId], screenX, screenY);
                        sprite.play(0, 1);
                    }
                } else
                if (sprite != null)
                {
                    if (sprite.isFinished())
                    {
                        sprite = null;
                        cooldown = MathUtil.random(1000, 4000);
                    }
                }
            } else
            if (sprite != null)
                sprite = null;
            if (previous != sprite)
                clearDrawn();
        } else
        if (subtype == 9)
        {
            Object tmp = null;
            // Runs only in mode 0 with a claimable order. It also attaches the frame 13 marker
            // once, after both key tasks are done.
            if (GameState.gameMode == 0 && GameState.hasClaimableOrder())
            {
                if (!spawnedOnce && GameScreens.isTaskCompleted(GameState.keyTaskIds[0]) && GameScreens.isTaskCompleted(GameState.keyTaskIds[1]))
                {
                    spawnedOnce = true;
                    linkPartner(create(33, 0, new int[] {
                        posX, posY, 150, 10, 13, -37, -94, 0, 1
                    }));
                }
                // Same cooldown cycle as subtype 15, but with pauses of about 10 to 30 seconds.
                if (cooldown >= 0)
                {
                    cooldown -= MathUtil.frameTime;
                    if (cooldown < 0)
                    {
                        sprite = new AudioControl(GameState.images[modelId], screenX, screenY);
                        sprite.play(0, 1);
                    }
                } else
                if (sprite != null)
                {
                    if (sprite.isFinished())
                    {
                        cooldown = MathUtil.random(10000, 30000);
                        sprite = null;
                    }
                }
            } else
            {
                // When the order condition ends, the sprite and the marker are removed, and
                // spawnedOnce is cleared so that the marker can return.
                if (sprite != null)
                {
                    sprite = null;
                    clearDrawn();
                }
                if (spawnedOnce)
                {
                    unlinkPartner();
                    spawnedOnce = false;
                }
            }
        } else
        if (subtype == 2)
        {
            // While any timer has expired, an overlay from image 147 is placed at the position of
            // the first module of frame 1 and played once after each pause of about 3 to 4
            // seconds.
            if (GameCommands.anyTimerExpired())
            {
                if (overlay == null)
                {
                    ImageScaler image = GameState.images[modelId];
                    short rect = image.frameStart[1];
                    labelX = image.getModuleX(rect);
                    labelY = image.getModuleY(rect);
                    overlay = new AudioControl(GameState.images[147], screenX, screenY);
                }
                // The cooldown starts at 0, so the first play starts on the first frame after the
                // overlay is created.
                if (cooldown >= 0)
                {
                    cooldown -= MathUtil.frameTime;
                    if (cooldown < 0)
                        overlay.play(0, 1);
                } else
                {
                    overlay.update(MathUtil.frameTime);
                    if (overlay.isFinished())
                        cooldown = MathUtil.random(3000, 4000);
                }
            } else
            if (overlay != null)
                overlay = null;
        } else
        if (subtype == 1)
        {
            System.currentTimeMillis();
            long unusedTime = 0L;
            if (overlay != null)
                overlay = null;
        } else
        if (subtype == 14)
        {
            // One claimable order is enough to set flag 16 and attach the frame 13 marker, once
            // per unit.
            if (!bonusTaken && GameState.hasClaimableOrder())
            {
                bonusTaken = true;
                addFlags(16);
                linkPartner(create(33, 0, new int[] {
                    posX, posY, 150, 10, 13, -37, -94, 0, 1
                }));
            }
            long now = System.currentTimeMillis() / 1000L;
            boolean running = false;
            // Checks whether any active order is still inside its start time plus duration, in
            // seconds. An order with a start time of 0 never counts.
            for (int i = 0; !running && i < GameState.activeOrderCount; i++)
                running = GameState.orderStartTimes[i] > 0L && now < GameState.orderStartTimes[i] + GameState.orderDurations[i];

            // A running order plays sprite animation 1 and sound 36 when the sprite is created. No
            // running order drops the sprite.
            if (running)
            {
                if (sprite == null)
                {
                    sprite = new AudioControl(GameState.images[modelId], screenX, screenY);
                    sprite.play(1, -1);
                    GameController.playIfEnabled(36);
                }
            } else
            if (sprite != null)
                sprite = null;
        }
    }

    static void startRespawn()
    {
        // sequenceState 1 makes onTap ignore taps until the type 42 celebration clears it.
        GameState.sequenceState = 1;
        // Sets up four replays of the type 23 unit.
        spawnTargetUnit(4);
    }

    /**
     * Per-frame step for type 49. Action 3 moves to 4 after half of buildDuration seconds, and
     * action 4 moves to 5 at the full duration. With a duration of 60, state 4 arrives at 30 s and
     * state 5 at 60 s. Tutorial steps 8 and 45, and 46 to 57 for the last step, hold it back.
     */
    private void updateTimers()
    {
        if (overlay != null)
            overlay.update(MathUtil.frameTime);
        if (action == 3)
        {
            long elapsed = (System.currentTimeMillis() - buildStart) / 1000L;
            if (elapsed >= buildDuration / 2 && GameState.tutorialStep != 8 && GameState.tutorialStep != 45)
                setState(4);
            // A duration of 0 skips the progress update, which also avoids showing a zero total.
            if (GameState.selectedItem == this && buildDuration != 0)
            {
                Renderer.setProgress((int)elapsed, buildDuration);
                timeRemaining = formatTime((int)(buildDuration - elapsed));
            }
        } else
        if (action == 4)
        {
            long elapsed = (System.currentTimeMillis() - buildStart) / 1000L;
            if (elapsed >= buildDuration && (GameState.tutorialStep < 46 || GameState.tutorialStep > 57) && GameState.tutorialStep != 8 && GameState.tutorialStep != 45)
                setState(5);
            if (GameState.selectedItem == this && buildDuration != 0)
            {
                Renderer.setProgress((int)elapsed, buildDuration);
                timeRemaining = formatTime((int)(buildDuration - elapsed));
            }
        } else
        if (GameState.selectedItem == this)
        {
            ScreenLogic.selectItem(false, null);
        }
        // An overlay from image 16 exists only in action 5. It is created when entering that state
        // and removed when the state is left. An overlay from another image is left alone.
        if (overlay != null && overlay.image == GameState.images[16] || action != 5)
        {
            if (overlay != null && action != 5 && overlay.image == GameState.images[16])
                overlay = null;
        } else
        {
            overlay = new AudioControl(GameState.images[16], screenX, screenY);
            overlay.play(0, -1);
            overlay.paletteIndex = 0;
        }
        if (overlay != null && action == 5)
        {
            int palette = 0;
            // Flag 1024 selects overlay palette 1, and palette 0 is used otherwise. It is applied
            // only when it differs from the current palette.
            if (hasFlags(1024))
                palette = 1;
            if (overlay.image.palette != palette)
                overlay.image.setPalette(palette);
        }
    }

    /**
     * Action 1 starts a purchase: it fills the visit fields, then queues action 0 if affordable,
     * or shows a shortfall message. Action 5 with toggleSide 1 queues a harvest, as long as one
     * more item fits in storage. The count includes drops still in flight (sumBonusCounts) and
     * pendingStorage.
     */
    final boolean tryEnter()
    {
        // Tutorial steps 4, 7 and 44 count any tap as done.
        if (GameState.tutorialStep == 4 || GameState.tutorialStep == 7 || GameState.tutorialStep == 44)
            GameState.stepDone = true;
        if (action == 1 && GameState.toggleSide == 0)
        {
            // Below the required level the tap is used up (true) and nothing else happens.
            if (GameState.requiredLevel <= GameState.getLevel())
            {
                if (GameState.tutorialStep == 45)
                    GameState.visitSubtype = 1;
                beginVisit(GameState.visitSubtype);
                // Coins are checked first when a coin cost is set. Gems are checked only if the
                // coin test fails and a gem cost is set.
                if (GameState.visitCoinCost > 0 && GameEngine.canAfford(GameState.visitCoinCost) || GameState.visitGemCost > 0 && Renderer.canAffordGems(GameState.visitGemCost))
                {
                    GameEngine.enqueueAction(0, this);
                } else
                {
                    // The message shows the shortfall. For example, a cost of 500 with 320 coins
                    // inserts 180 into text 379.
                    GameState.messageId = -1;
                    if (GameState.visitCoinCost > 0)
                    {
                        GameState.messageText = MathUtil.replaceToken(GameController.getText(379), "%d", GameRules.formatNumber(GameState.visitCoinCost - GameState.getCoins()));
                        GameState.messageId = 18;
                        GameState.messageIsGems = false;
                    } else
                    if (GameState.visitGemCost > 0)
                    {
                        GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(GameState.visitGemCost - GameState.getGems()));
                        GameState.messageId = 19;
                        GameState.messageIsGems = true;
                    }
                    if (GameState.messageId != -1)
                    {
                        GameController.pushState(34);
                        GameState.messagePending = true;
                    }
                    // Resetting toggleSide and pendingPurchase lets the next tap start again.
                    GameState.toggleSide = -1;
                    pendingPurchase = false;
                }
            }
            return true;
        }
        if (action == 5 && GameState.toggleSide == 1)
        {
            // A harvest needs engine flag 1 and storage not already marked full.
            if (!GameEngine.isFlagSet(1))
                return false;
            if (GameState.storageFull)
                return false;
            // Either count overflowing in mode 0 marks storage full, opens the selection panel and
            // shows the message. For example, with capacity 50, 48 stored and 2 in flight, 48+2+1
            // = 51 goes over the limit.
            if (GameState.gameMode == 0 && GameEngine.countItems(5) + sumBonusCounts(2) + 1 > Renderer.getCapacity() || GameState.gameMode == 0 && GameEngine.countItems(5) + GameState.pendingStorage + 1 > Renderer.getCapacity())
            {
                GameState.storageFull = true;
                Stages.openSelectionPanel(false, 1, GameState.storageNotice);
                Renderer.showMessage(471, 477, 7, 0);
                return false;
            }
            GameEngine.enqueueAction(1, this);
            return true;
        } else
        {
            return false;
        }
    }

    final boolean tryLeave()
    {
        // A tap on an empty plot outside the tutorial steps listed switches to mode 0 and returns
        // true.
        if (action == 1 && GameState.toggleSide != 0 && GameState.gameMode == 0 && GameState.tutorialStep != 40 && GameState.tutorialStep != 5 && GameState.tutorialStep != 38)
        {
            GameRules.changeMode(0);
            if (GameState.tutorialStep == 7)
            {
                WorldController.clearPendingTarget();
                // Tutorial step 7 writes 1 into two tileData entries of table 1 and clears the
                // pending target.
                GameState.tileData[1][11][10] = 1;
                GameState.tileData[1][84][10] = 1;
            }
            if (GameState.tutorialStep == 44)
                GameState.stepDone = true;
            return true;
        }
        // Tutorial steps 14 to 36 block everything below.
        if (GameState.tutorialStep >= 14 && GameState.tutorialStep <= 36)
        {
            return false;
        }
        // While the unit grows and no mode is chosen, the tap opens its selection panel (outside
        // the tutorial) and returns false.
        if ((action == 3 || action == 4) && GameState.toggleSide == -1)
        {
            if (GameState.tutorialStep == -1)
            {
                GameController.playIfEnabled(46);
                ScreenLogic.selectItem(true, this);
            }
            return false;
        }
        // A ready plot switches to mode 1 and returns true.
        if (action == 5 && GameState.toggleSide != 1)
        {
            GameRules.changeMode(1);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Copies the pending visit fields into this unit once per purchase, guarded by
     * pendingPurchase.
     */
    final void beginVisit(int id)
    {
        if (pendingPurchase)
            return;
        pendingPurchase = true;
        subtype = (char)id;
        itemData = GameState.visitItem;
        buildDuration = GameState.visitDuration;
        xpReward = GameState.visitXp;
        coinCost = GameState.visitCoinCost;
        gemCost = GameState.visitGemCost;
        subtype = GameState.visitSubtype;
        cardType = GameState.visitCard;
        modelId = GameState.visitModel;
        variant = GameState.visitVariant;
    }

    final void tryCommit()
    {
        // Pays coins when coinCost is positive, and falls back to gems only if that payment fails.
        // Success starts the timed phase through setState(3).
        if (coinCost > 0 && GameEngine.tryRemoveCoins(coinCost) || gemCost > 0 && GameEngine.trySpendGems(gemCost))
        {
            setState(3);
            // Tutorial steps 45 and 8 advance the guide. Outside the tutorial, the purchase is
            // tracked as event 12.
            if (GameState.tutorialStep == 45)
            {
                GameState.guideProgress++;
            } else
            if (GameState.tutorialStep == 8)
                GameState.guideProgress++;
            else
            if (GameState.tutorialStep == -1)
                GameState.trackEvent(cardType, 1, 12);
        } else
        {
            // Failure builds the same shortfall message as tryEnter and clears toggleSide and
            // pendingPurchase so that the purchase can be retried.
            GameState.messageId = -1;
            if (coinCost > 0)
            {
                GameState.messageText = MathUtil.replaceToken(GameController.getText(379), "%d", GameRules.formatNumber(coinCost - GameState.getCoins()));
                GameState.messageId = 18;
                GameState.messageIsGems = false;
            } else
            if (gemCost > 0)
            {
                GameState.messageText = MathUtil.replaceToken(GameController.getText(381), "%d", GameRules.formatNumber(gemCost - GameState.getGems()));
                GameState.messageId = 19;
                GameState.messageIsGems = true;
            }
            if (GameState.messageId != -1)
            {
                GameController.pushState(34);
                GameState.messagePending = true;
            }
            GameState.toggleSide = -1;
            pendingPurchase = false;
        }
    }

    final void harvest()
    {
        // Resets the plot before spawning rewards, but spawnRewards still reads the xpReward and
        // itemData set by the purchase.
        setState(1);
        if (GameState.tutorialStep == 38)
            GameState.guideProgress++;
        else
        if (GameState.tutorialStep == 5)
            GameState.guideProgress++;
        spawnRewards(false);
        // The next purchase starts from the first default card, and the boost flag 1024 is used
        // up.
        cardType = GameState.defaultCards[0];
        clearFlags(1024);
    }

    /**
     * Spawns drop units in list 2 at this unit's position. An effect-10 drop carries xpReward. An
     * item drop is created in mode 0, or in other modes only when storage has room and a chance
     * roll passes. An effect-30 drop appears at or above the first level threshold on a second
     * chance roll.
     */
    private void spawnRewards(boolean second)
    {
        // Placeholder position and layer 14. setEffect replaces the position.
        int[] params = {
            0, 0, 14
        };
        Unit xpDrop = create(47, 2, params);
        xpDrop.setEffect(posX, posY, 10, 1000, false, false, xpReward);
        if (itemData != -1 && (GameState.gameMode == 0 || GameEngine.countItems(5) < Renderer.getCapacity() && MathUtil.random(0, 100) < GameState.chances[20]))
        {
            Unit itemDrop = create(47, 2, params);
            int value = itemData;
            // A first harvest gives 1 item and a second gives 3. Flag 1024 adds one more, so a
            // boosted second harvest gives 4.
            int amount = 1;
            if (second)
                amount = 3;
            if (hasFlags(1024))
                amount++;
            if (second && GameState.tutorialStep == -1)
                Stages.updateAchievements(cardType, amount, 14);
            if (GameState.tutorialStep == -1)
                GameState.trackEvent(cardType, amount, 14);
            // Packs the item index in the low 16 bits and the amount in the high bits. For
            // example, item 7 with amount 4 is 0x40007.
            itemDrop.setEffect(posX, posY, 29, 1000, false, true, value | amount << 16);
        }
        if (GameState.getLevel() >= GameState.levelThresholds[0] && MathUtil.random(0, 100) < GameState.chances[10])
        {
            Unit bonusDrop = create(47, 2, params);
            // Starts 60 pixels to the left so that it does not sit on the other drops.
            bonusDrop.setEffect(posX - 60, posY, 30, 2000, false, false, 1);
        }
    }

    /**
     * State change for type 49. The old region is repainted first, because zLayer and the frame
     * change. State 1 empties the plot, 3 records buildStart and removes the marker, 4 and 5
     * select frames 1 and 2 on layer 12, and 8 only changes the layer. The effect model is reset
     * to image 6, frame 0, on every call.
     */
    final void setState(int action)
    {
        clearDrawn();
        this.action = action;
        switch (this.action)
        {
            case 1:
                modelId = -1;
                modelFrame = -1;
                subtype = 0;
                pendingPurchase = false;
                zLayer = 11;
                break;

            case 3:
                modelFrame = 0;
                // Wall-clock milliseconds. updateTimers turns the difference into seconds.
                buildStart = System.currentTimeMillis();
                zLayer = 11;
                unlinkPartner();
                break;

            case 4:
                modelFrame = 1;
                modelFrame = 1;
                zLayer = 12;
                break;

            case 5:
                modelFrame = 2;
                zLayer = 12;
                break;

            case 8:
                zLayer = 11;
                break;

            default:
                break;
        }
        // Applied after the switch, so it also applies to states the switch does not list.
        effectModel = 6;
        effectFrame = 0;
    }

    /**
     * Sets boost flag 1024 on every type 49 and 52 unit in list 0. harvest, finishWait and
     * finishSelf clear it, and the boosts include the extra harvest item and overlay palette 1.
     */
    static void resumeBuilds()
    {
        Unit unit = units[0];
        for (; unit != null; unit = unit.next)
            if (unit.type == 49 || unit.type == 52)
                unit.addFlags(1024);

    }

    private void updateWait()
    {
        // Action 2 waits for waitDuration seconds and then calls setWaitState(3). The progress
        // display is updated only while this unit is selected and the duration is not zero.
        if (action == 2)
        {
            long diff = (System.currentTimeMillis() - waitStart) / 1000L;
            if (diff >= waitDuration)
                setWaitState(3);
            if (GameState.selectedItem == this && waitDuration != 0)
            {
                Renderer.setProgress((int)diff, waitDuration);
                timeRemaining = formatTime((int)(waitDuration - diff));
            }
            return;
        }
        // Outside the wait, a selection of this unit is closed.
        if (GameState.selectedItem == this)
        {
            ScreenLogic.selectItem(false, null);
        }
    }

    final boolean tryStartPhase()
    {
        // Action 3 switches to mode 1 before tryAssign, so the toggleSide check there sees the new
        // mode.
        if (action == 3)
            GameRules.changeMode(1);
        return tryAssign();
    }

    private boolean tryAssign()
    {
        // A collection reserves three slots, matching the amount of 3 that spawnRewards(true)
        // gives.
        if (action == 3 && GameState.toggleSide == 1)
        {
            if (GameState.storageFull)
                return false;
            // For example, with capacity 50, 46 stored and 2 in flight, 46+2+3 = 51 marks storage
            // full.
            if (GameState.gameMode == 0 && GameEngine.countItems(5) + sumBonusCounts(2) + 3 > Renderer.getCapacity() || GameState.gameMode == 0 && GameEngine.countItems(5) + GameState.pendingStorage + 3 > Renderer.getCapacity())
            {
                GameState.storageFull = true;
                Stages.openSelectionPanel(false, 1, GameState.storageNotice);
                // If some room remains, a notice with "%slots" replaced by 3 explains the
                // shortfall. Otherwise the standard full-storage message is shown.
                if (GameEngine.countItems(5) < Renderer.getCapacity())
                {
                    String str = MathUtil.replaceToken(GameController.getText(476), "%slots", "3");
                    GameState.showNotice(GameController.getText(475), str, 7, 0);
                } else
                {
                    Renderer.showMessage(471, 477, 7, 0);
                }
                return false;
            }
            GameEngine.enqueueAction(1, this);
            GameState.toggleSide = -1;
            return true;
        } else
        {
            return false;
        }
    }

    final boolean tryDismiss()
    {
        // During the wait, outside tutorial step 18 and with no mode chosen, a tap opens the
        // selection panel.
        if (action == 2)
            if (GameState.tutorialStep != 18)
                if (GameState.toggleSide == -1)
                {
                    GameController.playIfEnabled(46);
                    ScreenLogic.selectItem(true, this);
                    return true;
                }
        // A ready unit switches to mode 1 on a tap, unless mode 1 is already set.
        if (action == 3 && GameState.toggleSide != 1)
        {
            GameRules.changeMode(1);
            return true;
        } else
        {
            return false;
        }
    }

    final void finishWait()
    {
        // Restarts the wait before spawning the second-harvest rewards, so the next cycle begins
        // at once.
        setWaitState(2);
        spawnRewards(true);
        clearFlags(1024);
    }

    final void setWaitState(int action)
    {
        // Repaints the old frame before frame and flags change. State 3 also clears flag 32.
        clearDrawn();
        this.action = action;
        switch (this.action)
        {
            case 2:
                waitStart = System.currentTimeMillis();
                modelFrame = 0;
                break;

            case 3:
                clearFlags(32);
                modelFrame = 1;
                break;

            default:
                break;
        }
    }

    /**
     * Removes a type 49 unit for good. Its region is repainted if its frame lies inside the view
     * origin, and the whole view is marked dirty otherwise. Occupancy is then cleared, drops are
     * spawned from table 11 row subtype (columns 3 to 6 give XP, coins and the extra range), and
     * the unit is handed to NodeSorter.unlink.
     */
    final void finishBuild()
    {
        if (modelId > -1 && modelFrame > -1)
        {
            ImageScaler image;
            int halfW = (image = GameState.getImage(modelId)).frameWidth(modelFrame) >> 1;
            int halfH = image.frameHeight(modelFrame) >> 1;
            if (posX - halfW > AudioControl.getViewX(0) && posY - halfH > AudioControl.getViewY(0))
            {
                clearDrawn();
            } else
            {
                GameRules.markViewDirty();
            }
        }
        GameEngine.clearOccupied(this);
        IntTable bt;
        // Rows of table 11 are indexed by subtype, so it must be a valid row.
        int xp = (bt = IntTable.load(11)).values[subtype][3];
        int coins = bt.values[subtype][4];
        int minRew = bt.values[subtype][5];
        int maxRew = bt.values[subtype][6];
        int[] params = {
            0, 0, 14
        };
        Object tmp = null;
        if (xp > 0)
        {
            Unit xpDrop = create(47, 2, params);
            xpDrop.setEffect(posX, posY, 10, 1000, false, false, xp);
        }
        if (coins > 0)
        {
            Unit coinDrop = create(47, 2, params);
            coinDrop.setEffect(posX, posY, 9, 1000, false, true, coins);
        }
        int amount;
        // The extra drop appears only when the range maximum is positive and the random amount
        // drawn is positive.
        if (maxRew > 0 && (amount = MathUtil.random(minRew, maxRew + 1)) > 0)
        {
            Unit extraDrop = create(47, 2, params);
            extraDrop.setEffect(posX, posY, 2, 1000, false, true, amount);
        }
        NodeSorter.unlink(this);
    }

    private void updateWithOverlay()
    {
        // Per-frame step for type 54. It updates the overlay, the readiness indicator, escape
        // moves, the action state, the growth countdown or care timer, the marker and ambient
        // sound. Without a sprite it does nothing.
        if (sprite == null)
            return;
        if (overlay != null)
        {
            int state;
            // Overlay animation 0 anchors at the label module, whose offsets are loaded from table
            // 0 on first use. Other animations float 50 pixels above the unit.
            if ((state = overlay.animation) == 0)
            {
                if (labelRectIndex == 0)
                {
                    IntTable bt = IntTable.load(0);
                    labelRectIndex = (short)bt.values[subtype][30];
                    ImageScaler image;
                    short rect = (image = GameState.images[bt.values[subtype][31]]).frameStart[labelRectIndex];
                    labelOffsetX = image.getModuleX(rect);
                    labelOffsetY = image.getModuleY(rect);
                    labelX = labelOffsetX;
                    labelY = labelOffsetY;
                }
            } else
            {
                overlay.setPosition(screenX, screenY - 50);
            }
            overlay.scale = GameState.zoom;
            if (overlay.isFinished())
            {
                // If the stage-up overlay (animation 1) finishes during tutorial step 18, that
                // step is complete.
                if (state == 1 && GameState.tutorialStep == 18)
                    GameState.stepDone = true;
                overlay = null;
            } else
            {
                overlay.update(MathUtil.frameTime);
            }
        }
        // The same pattern as updateTimers, keyed on delivered: the image 16 overlay, palette 1,
        // exists only while delivered is set.
        if (overlay != null && overlay.image == GameState.images[16] || !delivered)
        {
            if (overlay != null && !delivered && overlay.image == GameState.images[16])
                overlay = null;
        } else
        {
            overlay = new AudioControl(GameState.images[16], screenX, screenY);
            overlay.play(0, -1);
            overlay.paletteIndex = 1;
        }
        // Outside unlocked regions the unit only replays idle and skips timers, markers and sound.
        if (!hasFlags(512))
        {
            if (sprite.isFinished())
                setAnimation(0);
            return;
        }
        // Escape checks run only within 100 pixels of the screen, so units far off screen are not
        // moved.
        if (isNearScreen())
        {
            // Entering the box 150..530 right of and 340..570 below the landmark, while another
            // unit is selected, sends this unit to the box's left edge. avoidingLandmark clears on
            // arrival.
            if (!avoidingLandmark && GameState.selectedUnit != null && GameState.selectedUnit != this && posX > GameState.landmarkX + 150 && posX < GameState.landmarkX + 530
                    && posY > GameState.landmarkY + 340 && posY < GameState.landmarkY + 570)
            {
                avoidingLandmark = true;
                moveOrder(GameState.landmarkX + 150, GameState.landmarkY + 446);
            }
            if (avoidingLandmark && posX == targetX && posY == targetY)
                avoidingLandmark = false;
            // Up to ten type 50 units with the defender card are checked. The array is cleared
            // before and after use.
            Unit[] defenders = new Unit[10];
            for (int i = 0; i < 10; i++)
                defenders[i] = null;

            // Units within 100 pixels on both axes of a defender (type 50 with card plantIds[10])
            // retreat to 150 pixels left of it. retreating blocks new orders until arrival.
            collectByAction(0, 50, GameState.plantIds[10], defenders, 10);
            for (int i = 0; i < 10; i++)
                if (defenders[i] != null && posX > defenders[i].posX - 100 && posX < defenders[i].posX + 100 && posY > defenders[i].posY - 100 && posY < defenders[i].posY + 100 && !retreating)
                {
                    retreating = true;
                    moveOrder(defenders[i].posX - 150, defenders[i].posY);
                }

            for (int i = 0; i < 10; i++)
                defenders[i] = null;

            if (retreating && posX == targetX && posY == targetY)
                retreating = false;
        }
        switch (action)
        {
            case 0:
                // Idle continues (re-entering idle) while a tool is active, this unit's panel is
                // open, the unit is off screen, another wander has started, or a 50 percent roll
                // says so. Otherwise the unit wanders.
                if (sprite.isFinished())
                    if (GameState.toolMode == 0 || GameState.toolMode == 1 || GameState.toolMode == 3 || ScreenLogic.isTitleVisible() && GameState.selectedItem == this || !isNearScreen() || GameState.wanderStarted || MathUtil.random(0, 100) < 50)
                    {
                        setAnimation(0);
                    } else
                    {
                        wander();
                    }
                break;

            case 1:
            {
                // Tutorial step 15 forces idle, but the step below still runs this frame.
                if (GameState.tutorialStep == 15)
                    setAnimation(0);
                // The step is undone when the new tile is not walkable, or when this unit is
                // focused in an open panel. Approach moves (avoidingLandmark) skip the walkability
                // check.
                int savedX = posX;
                int savedY = posY;
                stepToward();
                if (avoidingLandmark)
                    break;
                int[] world = new int[2];
                int[] tile = new int[2];
                world[0] = posX;
                world[1] = posY;
                GameEngine.screenToTile(world, tile);
                // An open panel focused on this unit undoes the step and idles. The walkability
                // test still runs on the new tile afterwards.
                if (ScreenLogic.isTitleVisible() && GameState.selectedItem == this)
                {
                    posX = savedX;
                    posY = savedY;
                    setAnimation(0);
                }
                if (!GameEngine.isWalkable(tile[0], tile[1]))
                {
                    posX = savedX;
                    posY = savedY;
                    setAnimation(0);
                    break;
                }
                if (posX == targetX && posY == targetY)
                    setAnimation(0);
                break;
            }

            // Action 2 shows the need marker (flag 4) if it is not already set, then idles when
            // the animation ends.
            case 2:
                if (!hasFlags(4))
                    showBubble(4);
                if (sprite.isFinished())
                    setAnimation(0);
                break;

            case 3:
                if (sprite.isFinished())
                {
                    // The first feeding animation to finish while controller state 18 is active
                    // starts tutorial step 33, only once, guarded by tutorialFlag.
                    if (!GameState.tutorialFlag && GameController.currentState() == 18)
                    {
                        GameState.tutorialFlag = true;
                        GameState.stepDone = false;
                        GameState.stepStarted = false;
                        GameState.tutorialStep = 33;
                    }
                    setAnimation(0);
                }
                break;

            // spawnDrops runs once, because action 5 is replaced by 2 in the same frame.
            case 5:
                spawnDrops();
                resetTimers();
                setAnimation(2);
                break;

            // The end of action 7 marks delivered, which brings the bonus overlay and adds one
            // drop to the next yield.
            case 7:
                if (sprite.isFinished())
                {
                    setAnimation(0);
                    delivered = true;
                }
                break;

            default:
                break;
        }
        // Flag 32 means growth mode: the countdown in seconds runs, and advanceStage fires once
        // elapsed reaches countdownSec.
        if (hasFlags(32))
        {
            long now = System.currentTimeMillis();
            long nowSec = now / 1000L;
            long elapsed = nowSec - countdownStart;
            if (growthPaused && pauseStart > 0L)
            {
                // With growthPaused set, the countdown grows by the time since pauseStart, so a
                // paused stretch does not count towards growth.
                long paused = now - pauseStart;
                countdownSec = (int)(IntTable.load(0).values[subtype][13] * 60 + paused / 1000L);
            }
            if (countdownSec > 0 && GameState.selectedItem == this)
            {
                Renderer.setProgress((int)elapsed, countdownSec);
                timeRemaining = formatTime((int)(countdownSec - elapsed));
            }
            // For example, with countdownSec 300 and countdownStart at 1000, the stage advances
            // when the clock reads 1300 seconds.
            if (elapsed >= countdownSec)
                advanceStage();
        } else
        if (!hasFlags(4) && !hasFlags(16))
        {
            // Otherwise the care timer runs, but only while no need or ready marker (flags 4 and
            // 16) is set.
            long now = System.currentTimeMillis();
            // During tutorial step 33 the timer is held at zero.
            if (GameState.tutorialStep == 33)
                timerStart = now;
            long elapsed = (now - timerStart) / 1000L;
            // Warnings run only without flag 256 and once task 20 is active or its key task is
            // done. The chain checks 75 percent first and raises at most one warning per frame, so
            // with a limit of 600 s they come after 150, 300 and 450 s.
            if (!hasFlags(256) && (GameScreens.isTaskActive(20) || GameScreens.isTaskCompleted(GameState.keyTaskIds[20])))
                if (elapsed > timerLimit * 3 / 4 && timerStart > 0L && !warned75)
                {
                    warned75 = true;
                    // A hint marker needs a 35 percent roll and appears at most once per care
                    // cycle.
                    if (!hintShown && MathUtil.random(0, 100) < 35)
                    {
                        showBubble(256);
                        hintShown = true;
                    }
                } else
                if (elapsed > timerLimit >> 1 && timerStart > 0L && !warned50)
                {
                    warned50 = true;
                    if (!hintShown && MathUtil.random(0, 100) < 35)
                    {
                        showBubble(256);
                        hintShown = true;
                    }
                } else
                if (elapsed > timerLimit >> 2 && timerStart > 0L && !warned25)
                {
                    warned25 = true;
                    if (!hintShown && MathUtil.random(0, 100) < 35)
                    {
                        showBubble(256);
                        hintShown = true;
                    }
                }
            // Expiry shows the ready marker (flag 16) and closes the panel, except in tutorial
            // step 34. Flag 16 then keeps this branch from running again until collection clears
            // it.
            if (elapsed >= timerLimit && timerStart != 0L)
            {
                if (GameState.tutorialStep == 35)
                    GameState.stepDone = true;
                if (GameState.tutorialStep != 34)
                {
                    showBubble(16);
                    ScreenLogic.selectItem(false, null);
                }
            }
            if (GameState.selectedItem == this && timerLimit != 0)
            {
                Renderer.setProgress((int)elapsed, timerLimit);
                timeRemaining = formatTime((int)(timerLimit - elapsed));
            }
        }
        // If the marker for flag 4, 16 or 256 has been removed, it is recreated, in that order of
        // priority. The return also skips the ambient sound.
        if (hasFlags(4) && (partner == null || partner.type == -1))
        {
            showBubble(4);
            return;
        }
        if (hasFlags(16) && (partner == null || partner.type == -1))
        {
            showBubble(16);
            return;
        }
        if (hasFlags(256) && (partner == null || partner.type == -1))
        {
            showBubble(256);
            return;
        }
        // One shared soundPlaying flag lets only one unit play ambient sound at a time. soundTicks
        // counts frames until soundTickLimit releases it.
        if (!GameState.soundPlaying && !GameRules.isMusicPlaying())
        {
            // A unit near the screen that is not selected plays its sound on a 10 percent roll.
            if ((GameState.selectedUnit == null || GameState.selectedUnit != this) && isNearScreen() && MathUtil.random(0, 100) < 10)
            {
                GameController.playIfEnabled(soundId);
                GameState.soundPlaying = true;
                GameState.soundTicks = 0;
            }
        } else
        if (GameState.soundPlaying && GameState.soundTicks >= GameState.soundTickLimit)
            GameState.soundPlaying = false;
        else
        if (GameState.soundPlaying && GameState.soundTicks < GameState.soundTickLimit)
            GameState.soundTicks++;
    }

    private void drawIcons()
    {
        // Needs a sprite when flag 8 is set. Frame 8 of sprites[1] is drawn at the icon module
        // during animations 1, 2, 6 and 7, moved 10 pixels right when zoomed.
        if (hasFlags(8))
        {
            int anim;
            if (((anim = sprite.animation) == 1 || anim == 6 || anim == 2 || anim == 7) && GameState.sprites[1] != null)
            {
                int x = screenX + drawOffsetX;
                int y = screenY + drawOffsetY;
                if (GameState.zoom == 100)
                {
                    GameState.sprites[1].drawFrame(MathUtil.graphics, 8, x, y, 0);
                } else
                {
                    x += 10;
                    GameState.sprites[1].drawScaled(MathUtil.graphics, 8, x, y, 0, GameState.zoom);
                }
            }
            // Flag 2048 adds frame 34 of sprites[1] above the unit. Zoomed drawing ends up with a
            // Y offset of 0.
            if (hasFlags(2048))
            {
                int x;
                int y;
                if (GameState.zoom == 100)
                {
                    x = screenX + 5;
                    y = screenY + -80;
                } else
                {
                    x = screenX + 2;
                    y = screenY + -40;
                }
                if (GameState.zoom == 100)
                {
                    GameState.sprites[1].drawFrame(MathUtil.graphics, 34, x, y, 0);
                } else
                {
                    y += 40;
                    GameState.sprites[1].drawScaled(MathUtil.graphics, 34, x, y, 0, GameState.zoom);
                }
            }
        }
    }

    private void wander()
    {
        // Set before the tutorial test, so even a cancelled wander blocks other units' wanders in
        // updateWithOverlay.
        GameState.wanderStarted = true;
        // Picks a tile up to four steps away on each axis and walks there only if the area twice
        // the footprint is free. Otherwise the unit idles.
        int dx = MathUtil.random(-4, 4);
        int dy = MathUtil.random(-4, 4);
        int[] world = new int[2];
        int[] tile = new int[2];
        world[0] = posX;
        world[1] = posY;
        GameEngine.screenToTile(world, tile);
        tile[0] += dx;
        tile[1] += dy;
        if (GameState.tutorialStep != -1)
        {
            setAnimation(0);
            return;
        }
        if (!GameState.isAreaBlocked(tile[0], tile[1], width << 1, height << 1))
        {
            GameEngine.tileToScreen(tile, world);
            moveOrder(world[0], world[1]);
        } else
        {
            setAnimation(0);
        }
    }

    final void moveOrder(int desX, int desY)
    {
        targetX = desX;
        targetY = desY;
        setAnimation(1);
    }

    final boolean onTap()
    {
        // Taps are ignored during the type 23 sequence, and while animation 3 or 7 plays.
        if (GameState.sequenceState == 1)
            return false;
        if (action == 3)
            return false;
        if (action == 7)
            return false;
        // Every accepted tap plays the unit's sound and clears it as the pending target.
        GameController.playIfEnabled(soundId);
        if (GameState.pendingTarget == this)
            WorldController.clearPendingTarget();
        // Markers are checked in the order need (4), ready (16), hint (256). Each queues an action
        // and returns.
        if (hasFlags(4))
        {
            // The item need is met when at least feedAmount of requiredItem are held.
            if (GameState.getItemCount(requiredItem) >= feedAmount)
                GameEngine.enqueueAction(4, this);
            else
                GameState.showNotice(391, 7, 0);
            return true;
        }
        if (hasFlags(16))
        {
            // For example, with capacity 50, 49 stored and 1 in flight, the total of 50 counts as
            // full in mode 0.
            if (GameEngine.countItems(5) + sumBonusCounts(2) >= Renderer.getCapacity() && GameState.gameMode == 0)
            {
                Renderer.showMessage(471, 477, 7, 0);
                return false;
            }
            GameEngine.enqueueAction(7, this);
            return true;
        }
        if (hasFlags(256))
        {
            GameEngine.enqueueAction(4, this);
            return true;
        }
        // Without any marker, the tap idles the unit and opens its panel.
        setAnimation(0);
        ScreenLogic.selectItem(true, this);
        // A timerLimit of 0 with a started timer means onFinish forced expiry, so the ready marker
        // is shown at once.
        if (!hasFlags(32) && timerLimit == 0 && timerStart != 0L && GameState.gameMode == 0)
        {
            showBubble(16);
            ScreenLogic.selectItem(false, null);
        }
        return false;
    }

    final void resetTimers()
    {
        // Column 25 is in minutes. For example, 10 gives 600 seconds, and timerStart is stored in
        // milliseconds.
        timerLimit = IntTable.load(0).values[subtype][25] * 60;
        timerStart = System.currentTimeMillis();
    }

    final void resetCountdown()
    {
        // Column 13 is in minutes. countdownStart is kept in seconds to match updateWithOverlay.
        countdownSec = IntTable.load(0).values[subtype][13] * 60;
        countdownStart = System.currentTimeMillis() / 1000L;
    }

    /**
     * Handles the flag 4 and flag 256 actions. Feeding pays feedAmount of requiredItem, restarts the
     * care timer and rearms all warnings. Reaching stageProgress feedings sets flag 2048 once.
     */
    final void collect()
    {
        if (hasFlags(4))
        {
            // In mode 0, feeding pays, counts toward the stage and plays the feeding animation. If
            // the animation is already playing, only sound 55 plays.
            if (action != 3 && GameState.gameMode == 0)
            {
                GameEngine.tryPay(feedAmount, requiredItem);
                setAnimation(3);
                stageCount++;
                // Flag 2048 is set once, when stageCount first reaches stageProgress, and then
                // enables bonusCoins and the icon.
                if (stageCount >= stageProgress && !hasFlags(2048))
                {
                    addFlags(2048);
                    GameCommands.showMessageById(469, 470, 7, 0);
                    GameState.trackCardCount(0);
                }
                GameState.trackEvent(cardType, 1, 19);
                clearFlags(4);
                // Removing the marker and restarting the timer at now begins a new care cycle.
                cancelTrail();
                timerStart = System.currentTimeMillis();
                hintShown = false;
                warned25 = false;
                warned50 = false;
                warned75 = false;
                delivered = false;
                GameController.playIfEnabled(35);
            } else
            if (GameState.gameMode != 0)
            {
                // Outside mode 0, the feeding animation and the timer reset happen without payment
                // or tracking.
                setAnimation(3);
                clearFlags(4);
                cancelTrail();
                timerStart = System.currentTimeMillis();
                hintShown = false;
                warned25 = false;
                warned50 = false;
                warned75 = false;
                delivered = false;
                GameController.playIfEnabled(35);
            } else
            {
                GameController.playIfEnabled(55);
            }
        } else
        if (hasFlags(256))
        {
            // A hint tap plays animation 7 and a one-time heart overlay from image 13, with the
            // tap tracked as event 20.
            setAnimation(7);
            GameState.trackEvent(cardType, 1, 20);
            clearFlags(256);
            cancelTrail();
            overlay = new AudioControl(GameState.images[13], screenX, screenY);
            overlay.play(0, 2);
            labelX = labelOffsetX;
            labelY = labelOffsetY;
            GameController.playIfEnabled(31);
        }
    }

    final void startCollect()
    {
        // Tutorial step 36 completes on collection.
        if (GameState.tutorialStep == 36)
            GameState.stepDone = true;
        // Action 5 makes the next updateWithOverlay call spawnDrops.
        setAnimation(5);
        clearFlags(16);
        cancelTrail();
        timerStart = System.currentTimeMillis();
    }

    private void spawnDrops()
    {
        int[] params = {
            0, 0, 14
        };
        // Always spawns an effect-10 drop worth 1. The item drops that follow depend on mode,
        // storage and one shared roll.
        Unit point = create(47, 2, params);
        point.setEffect(posX, posY, 10, 1000, false, false, 1);
        IntTable bt;
        // Table 0 row subtype: columns 18 to 20 give count, item and chance of the primary drop,
        // and columns 21 to 23 give those of the secondary drop.
        int primaryCount = (bt = IntTable.load(0)).values[subtype][18];
        int primaryItem = bt.values[subtype][19];
        int primaryChance = bt.values[subtype][20];
        int secondaryCount = bt.values[subtype][21];
        int secondaryItem = bt.values[subtype][22];
        int secondaryChance = bt.values[subtype][23];
        stageId = bt.values[subtype][7];
        boolean spawned = false;
        // A delivered bonus raises each non-zero count by one. For example, 2 becomes 3, and it is
        // used once.
        if (delivered)
        {
            if (primaryCount > 0)
                primaryCount++;
            if (secondaryCount > 0)
                secondaryCount++;
            delivered = false;
        }
        // Mode 0 always reaches the rolls. Other modes need free storage and a chance roll first.
        if (GameState.gameMode == 0 || GameEngine.countItems(5) < Renderer.getCapacity() && MathUtil.random(0, 100) < GameState.chances[20])
        {
            int roll = MathUtil.random(0, 100);
            int primaryBits = 0;
            int unusedBits = 0;
            // One roll serves both chances. For example, with chances of 80 and 20, a roll of 10
            // drops both, 50 drops only the primary and 90 drops neither.
            if (roll < primaryChance)
            {
                itemData = primaryItem;
                primaryBits = primaryCount << 16;
                Unit drop = create(47, 2, params);
                if (GameState.gameMode != 0)
                    primaryBits = 1;
                drop.setEffect(posX, posY, 29, 1000, false, true, itemData | primaryBits);
                spawned = true;
            }
            if (roll < secondaryChance)
            {
                // In mode 0 the secondary drop carries its full count and appears 50 pixels to the
                // right.
                if (GameState.gameMode == 0)
                {
                    itemData = secondaryItem;
                    create(47, 2, params).setEffect(posX + 50, posY + 10, 29, 1000, false, true, itemData | secondaryCount << 16);
                    spawned = true;
                } else
                if (primaryBits == 0)
                {
                    itemData = secondaryItem;
                    Unit drop = create(47, 2, params);
                    drop.setEffect(posX + 50, posY + 10, 29, 1000, false, true, itemData | 1);
                    spawned = true;
                }
            }
            // Bonus coins need flag 2048 and a positive amount, and appear 65 pixels to the right.
            if (hasFlags(2048) && bonusCoins > 0)
            {
                Unit coinDrop = create(47, 2, params);
                coinDrop.setEffect(posX + 65, posY, 9, 1000, false, true, bonusCoins);
            }
        }
        // Task objectives move only when an item drop was created.
        if (spawned)
            GameEngine.updateTaskObjectives(cardType, 1, 41, hasFlags(2048));
    }

    private void advanceStage()
    {
        if (hasFlags(32))
        {
            // Moves to the next row of table 0: subtype is incremented, and feeding, drop,
            // footprint, image and offset values are reloaded. The next row must exist and name an
            // image.
            int previousCard = cardType;
            ScreenLogic.selectItem(false, null);
            clearFlags(32);
            // Rows are taken to follow in stage order, so the next row is the next stage.
            subtype++;
            IntTable bt = IntTable.load(0);
            feedAmount = bt.values[subtype][24];
            stageProgress = bt.values[subtype][14];
            bonusCoins = bt.values[subtype][17];
            stageCount = 0;
            width = bt.values[subtype][27];
            height = bt.values[subtype][28];
            stageId = bt.values[subtype][7];
            ImageScaler image = GameState.images[bt.values[subtype][31]];
            paletteIndex = bt.values[subtype][32];
            modelFrame = bt.values[subtype][33];
            iconRectIndex = (short)bt.values[subtype][29];
            labelRectIndex = (short)bt.values[subtype][30];
            // The existing sprite switches to the new stage image, so no new sprite is made.
            if (sprite != null && image != null)
            {
                sprite.setSprite(image);
                sprite.play(0, -1);
            }
            // The stage-up overlay plays animation 1 once, 50 pixels above the unit.
            overlay = new AudioControl(GameState.images[13], screenX, screenY - 50);
            overlay.play(1, 1);
            // The old card is tracked as event 21 before cardType changes to the new row's card.
            if (GameState.gameMode == 0)
                GameState.trackEvent(previousCard, 1, 21);
            cardType = bt.values[subtype][1];
            if (GameState.gameMode == 0)
            {
                GameState.trackCardCount(cardType);
                ScreenLogic.updateInfoPanel(true);
            }
            // The care timer restarts for the new stage, and flag 32 was cleared above, so the
            // care timer now runs instead of growth.
            resetTimers();
            setAnimation(2);
            // Drop counts are recorded only when the item column is not 5 or 110.
            if (bt.values[subtype][19] != 5 && bt.values[subtype][19] != 110)
                primaryDrops = bt.values[subtype][18];
            if (bt.values[subtype][22] != 5 && bt.values[subtype][22] != 110)
                secondaryDrops = bt.values[subtype][21];
            GameController.playIfEnabled(43);
            // Icon and label offsets come from the new image's module rectangles.
            short rect = image.frameStart[iconRectIndex];
            drawOffsetX = image.getModuleX(rect);
            drawOffsetY = image.getModuleY(rect);
            short labelRect = image.frameStart[labelRectIndex];
            labelOffsetX = image.getModuleX(labelRect);
            labelOffsetY = image.getModuleY(labelRect);
            avoidingLandmark = false;
        }
    }

    /**
     * State change for type 54. Flag 32 shifts most animations by 5, selecting the growth
     * variants. Flag 1 is set on entry and cleared by actions 3 and 7.
     */
    final void setAnimation(int action)
    {
        int anim = 0;
        int loops = -1;
        int flip = 0;
        addFlags(1);
        switch (action)
        {
            // Idle plays a random number of loops before updateWithOverlay decides again.
            case 0:
                if (hasFlags(32))
                    anim = 5;
                else
                    anim = 0;
                loops = MathUtil.random(1, 5);
                break;

            case 1:
            {
                // Walk quadrant: right and below gives 3 mirrored, right and level or above gives
                // 4, left and below gives 3, and left and level or above gives 4 mirrored.
                int offset = 0;
                if (hasFlags(32))
                    offset = 5;
                int dir;
                if (targetX > posX)
                {
                    if (targetY > posY)
                    {
                        dir = 3;
                        flip = 1;
                    } else
                    {
                        dir = 4;
                    }
                } else
                if (targetY > posY)
                    dir = 3;
                else
                {
                    dir = 4;
                    flip = 1;
                }
                anim = dir + offset;
                break;
            }

            // Feeding plays animation 1, or 6 while growing, three times.
            case 3:
                clearFlags(1);
                if (hasFlags(32))
                    anim = 6;
                else
                    anim = 1;
                loops = 3;
                break;

            case 4:
                if (hasFlags(32))
                    anim = 5;
                else
                    anim = 0;
                break;

            // The hint response reuses the idle animation for five loops.
            case 7:
                clearFlags(1);
                if (hasFlags(32))
                    anim = 5;
                else
                    anim = 0;
                loops = 5;
                break;

            default:
                break;
        }
        // When the animation is unchanged, setAnimation is told so.
        boolean sameAnimation = false;
        // sprite.setAnimation is passed whether the animation stays the same, together with the
        // new loop count.
        if (sprite.animation == anim)
            sameAnimation = true;
        // action is updated before playback. Actions 2 and 5 fall to the default case, which is
        // animation 0.
        this.action = action;
        sprite.setAnimation(anim, loops, sameAnimation);
        if (flip != 0)
            sprite.setTransform(2);
        else
            sprite.setTransform(0);
    }

    final void showBubble(int flag)
    {
        // The need marker is not used outside mode 0.
        if (GameState.gameMode != 0 && flag == 4)
            return;
        // Any earlier marker is removed first, so each unit has one marker.
        cancelTrail();
        addFlags(flag);
        int frame = 0;
        // Flag 4 uses frame 14, flag 16 frame 13 and flag 256 frame 12. Any other flag uses frame
        // 0 of image 10.
        if (flag == 4)
            frame = 14;
        else if (flag == 16)
            frame = 13;
        else if (flag == 256)
            frame = 12;
        // The marker goes into list 0 on layer 150 with origin −37, −94, linked both ways to this
        // unit.
        linkPartner(create(33, 0, new int[] {
            posX, posY, 150, 10, frame, -37, -94, 0, 1
        }));
    }

    final void cancelTrail()
    {
        unlinkPartner();
    }

    private static int formatTime(int t)
    {
        return Renderer.minutesRoundedUp(t);
    }

    final void clearTarget()
    {
        // Each flag is tested against a partner that has not yet been cleared, so at most one pass
        // both removes the marker and sets partner to null.
        if (hasFlags(4) && partner != null)
        {
            unlinkPartner();
            partner = null;
        }
        if (hasFlags(16) && partner != null)
        {
            unlinkPartner();
            partner = null;
        }
        if (hasFlags(256) && partner != null)
        {
            unlinkPartner();
            partner = null;
        }
    }

    /**
     * Per-frame step for type 47. The unit first hops from its start point, then flies toward a
     * point fixed relative to the camera, and on arrival may hand itself to NodeSorter.unlink and
     * credit its value. A unit without flag 8 does nothing.
     */
    final void updateMotion()
    {
        if (!hasFlags(8))
            return;
        if (!bounceDone)
        {
            // jumpTick restarts with each hop, while jumpTimer keeps growing and drives the
            // sideways drift.
            jumpTick += MathUtil.frameTime;
            jumpTimer += MathUtil.frameTime;
            int tick = jumpTick * 2;
            int dir = bounceRight ? 1 : -1;
            if (jumpCount < 3)
            {
                // Drifts 4 pixels per 100 ms in the bounce direction.
                jumpOffsetX = jumpPower * jumpTimer * dir / 100;
                // A parabola in t = 2·jumpTick. At t = 100 the offset is 4 − 40 = −36, it returns
                // to 0 at t = 1000, and it turns positive after about 500 ms, which ends the hop.
                jumpOffsetY = 4 * tick * tick / 10000 + -40 * tick / 100;
                // Each hop after the first is scaled by 40 percent per hop number above 1. Hop 2
                // therefore rises at most about 40 percent as high.
                for (int i = 1; i < jumpCount; i++)
                    jumpOffsetY = jumpOffsetY * 40 / 100;

                // Landing starts the next hop. Since jumpCount starts at 1, two hops play before
                // the count reaches 3.
                if (jumpOffsetY > 0)
                {
                    jumpCount++;
                    jumpOffsetY = jumpOffsetY * -40 / 100;
                    jumpTick = 0;
                }
            } else
            {
                // Sound 37 plays once when the hops end. An effect-30 drop also opens its reward
                // panel entry.
                bounceDone = true;
                GameController.playIfEnabled(37);
                if (effectType == 30)
                    Stages.setRewardPanel(true, ((modelId & ~0x8000) - 107) * 4 + modelFrame);
            }
            posX = startX + jumpOffsetX;
            posY = startY + jumpOffsetY;
            return;
        }
        // The flight clock runs four times as fast as frame time.
        animTick += 4 * MathUtil.frameTime;
        // The target is the camera plus an anchor from tileData[1] selected by the effect. Effects
        // 27 and 10 add half a sprite frame width to both axes, item 5 and other items use
        // different anchors, and effect 30 uses row 97 plus the frame.
        if (effectType == 27)
        {
            targetX = GameState.camera.posX + GameState.tileData[1][30][2] + (GameState.sprites[1].frameWidth(7) >> 1);
            targetY = GameState.camera.posY + GameState.tileData[1][30][3] + (GameState.sprites[1].frameWidth(7) >> 1);
        } else
        if (effectType >= 29)
        {
            int itemType;
            if ((itemType = itemCode & 0xffff) == 5)
            {
                targetX = GameState.camera.posX + GameState.tileData[1][32][2];
                targetY = GameState.camera.posY + GameState.tileData[1][32][3];
            } else
            {
                targetX = GameState.camera.posX + GameState.tileData[1][67][2];
                targetY = GameState.camera.posY + GameState.tileData[1][67][3];
            }
        } else
        if (effectType == 10)
        {
            targetX = GameState.camera.posX + GameState.tileData[1][25][2] + (GameState.sprites[1].frameWidth(1) >> 1);
            targetY = GameState.camera.posY + GameState.tileData[1][25][3] + (GameState.sprites[1].frameWidth(1) >> 1);
        } else
        {
            targetX = GameState.camera.posX;
            targetY = GameState.camera.posY;
        }
        if (effectType == 30)
        {
            targetX = GameState.camera.posX + GameState.tileData[1][97 + modelFrame][2];
            targetY = GameState.camera.posY + GameState.tileData[1][97 + modelFrame][3];
        }
        if (animDuration > 0)
        {
            // X moves linearly and Y quadratically with animTick/animDuration, so the path curves.
            // The target is divided back by zoom to get unzoomed world pixels.
            posX = startX + ((targetX * 100) / GameState.zoom - startX) * animTick / animDuration;
            posY = startY + ((targetY * 100) / GameState.zoom - startY) * (animTick * animTick) / animDuration / animDuration;
        }
        // Arrival is the first frame where animTick exceeds animDuration. Flag 8 is set either
        // way.
        if (animTick > animDuration)
        {
            addFlags(8);
            if (collectOnArrival)
            {
                NodeSorter.unlink(this);
                if (effectType == 10)
                {
                    GameEngine.processLevelGains(itemCode);
                    return;
                }
                if (effectType == 9)
                {
                    GameEngine.addCoins(itemCode);
                    return;
                }
                if (effectType == 2)
                {
                    GameState.addEnergy(itemCode);
                    return;
                }
                if (effectType == 29)
                {
                    // Unpacks the item index and count, for example 0x30007 to item 7 and count 3.
                    int itemType = itemCode & 0xffff;
                    int count = (itemCode & ~0xffff) >> 16;
                    // Item 110 adds tickets, item 5 advances a timer, items 111 to 116 add parts 0
                    // to 5, and any other item goes into storage, releases reserved slots and
                    // saves.
                    if (itemType == 110)
                    {
                        GameState.addTickets(count);
                        short card;
                        Stages.updateAchievements(card = GameState.itemCards[itemType], count, 34);
                        GameState.trackEvent(card, count, 34);
                        GameState.trackEvent(card, count, 22);
                    } else
                    if (itemType == 5)
                        GameEngine.advanceTimer(count);
                    else
                    if (itemType >= 111 && itemType <= 116)
                        GameEngine.addPart(count, itemType - 111);
                    else
                    {
                        GameState.addItem(0, itemType, count);
                        if (count > 0)
                            Renderer.reserveSlots(-count);
                        GameState.saveState();
                    }
                    // Items 0 to 5 are also tracked as event 22 under their card.
                    if (itemType >= 0 && itemType < 6)
                    {
                        short card = GameState.itemCards[itemType];
                        GameState.trackEvent(card, count, 22);
                    }
                }
            }
        }
    }

    /**
     * Sets up a drop flight. Bit 0x8000 in modelId marks an index into sprites rather than
     * images. itemId is the amount, or for type 29 the packed item and count. skipBounce true goes
     * straight to the flight.
     */
    final void setEffect(int x, int y, int type, int duration, boolean skipBounce, boolean bounceRight, int itemId)
    {
        // The screen position is set to the start point so that the first draw happens there. The
        // flight clock and the hops restart.
        effectType = type;
        startX = x;
        startY = y;
        screenX = startX;
        screenY = startY;
        animDuration = duration;
        animTick = 0;
        bounceDone = skipBounce;
        this.bounceRight = bounceRight;
        itemCode = itemId;
        // Item drops take their image and frame from the item tables, with 0x8000 marking the
        // sprites table.
        if (type == 29)
        {
            int itemType = itemCode & 0xffff;
            new StringBuffer().append("itemIndex : ").append(itemType).toString();
            modelId = GameState.itemModels[itemType] | 0x8000;
            modelFrame = GameState.itemFrames[itemType];
        } else if (type == 30)
        {
            // Splits the unlocked index into image 107 plus index/4 and frame index%4. For
            // example, index 9 gives image 109, frame 1. That sprite is then requested and loaded
            // from the "/7" pack.
            int unlockedIndex = Stages.getUnlockedIndex();
            int model = 107 + unlockedIndex / 4;
            modelId = model | 0x8000;
            modelFrame = unlockedIndex % 4;
            Renderer.preloadSprite(1, model, 1, 24);
            MathUtil.openPack("/7");
            GameController.processSpriteRequests(1);
            MathUtil.closePack();
        } else
        {
            // Other effects use sprites slot 1, with the frame equal to the effect number.
            modelId = 0x8001;
            modelFrame = effectType;
        }
        jumpTick = 0;
        jumpTimer = 0;
        // Hop state: 4 pixels of drift per 100 ms, starting at hop 1.
        jumpPower = 4;
        jumpCount = 1;
    }

    final void redraw()
    {
        drawFrame(modelId, modelFrame);
    }

    final void drawScoreText()
    {
        // Effects 10, 9 and 2 show itemCode itself, effect 29 shows the packed count, and any
        // other effect shows nothing.
        int amount = 0;
        if (effectType != 10 && effectType != 9 && effectType != 2)
        {
            if (effectType == 29)
                amount = (itemCode & ~0xffff) >> 16;
        } else
        {
            amount = itemCode;
        }
        if (amount > 0)
        {
            int unusedX = 0;
            int unusedY = 0;
            int x = ((posX + originX) * GameState.zoom) / 100 - GameState.camera.posX;
            int y = ((posY + originY) * GameState.zoom) / 100 - GameState.camera.posY;
            // Draws "+" and the formatted amount 10 pixels right of and below the screen position,
            // recomputed here from posX and posY.
            GameRules.drawText((new StringBuffer()).append("+").append(GameRules.formatNumber(amount)).toString(), x + 10, y + 10, 0, 0, 0, 0, 2, 1, false, false);
        }
    }

    final void refreshSprite()
    {
        if (sprite != null)
        {
            sprite.scale = GameState.zoom;
            sprite.setPosition(screenX, screenY);
            sprite.draw();
        }
    }

    /**
     * Per-frame step for type 21. Each time the one-shot animation ends, it replays at a random
     * point kept one frame size inside the screen, with a random sound and palette, until
     * spawnCount reaches spawnLimit.
     */
    final void updateWander()
    {
        if (sprite != null && sprite.isFinished() && (spawnCount == -1 || spawnCount < spawnLimit))
        {
            GameController.playIfEnabled(MathUtil.random(25, 29));
            sprite.play(0, 1);
            int rectW = sprite.image.frameWidth(0);
            int rectH = sprite.image.frameHeight(0);
            // The screen point is converted to unzoomed world coordinates with ·100/zoom.
            posX = (GameState.camera.posX + MathUtil.random(rectW, MathUtil.screenWidth() - rectW)) * 100 / GameState.zoom;
            posY = (GameState.camera.posY + MathUtil.random(rectH, MathUtil.screenHeight() - rectH)) * 100 / GameState.zoom;
            // When the top state on the stack is 13, the screen position is refreshed at once.
            if (GameState.stateStack[GameState.stateTop] == 13)
            {
                screenX = (posX * GameState.zoom) / 100 - GameState.camera.posX;
                screenY = (posY * GameState.zoom) / 100 - GameState.camera.posY;
            }
            int palette = MathUtil.random(0, sprite.image.paletteCount);
            sprite.paletteIndex = palette;
            // A spawnCount of -1 stays -1, which means unlimited replays.
            if (spawnCount > -1)
                spawnCount++;
            return;
        }
        if (sprite != null && sprite.isFinished() && spawnCount >= spawnLimit)
        {
            sprite = null;
            // Type -1 makes the next update hand this unit to NodeSorter.unlink. It is set before
            // the search, so if no other type 21 unit remains, image 85 is released and the sprite
            // requests are processed.
            type = -1;
            if (NodeQueries.findByType(0, 21, new Unit[1], 1) == 0)
            {
                GameState.releaseImage(0, 85, 65535, 1, 0);
                GameController.processSpriteRequests(0);
            }
        }
    }

    /**
     * Per-frame step for type 23. Each finished play restarts animation 1 within one frame size of
     * spawnX and spawnY. After respawnLimit plays, the unit is ended and the type 42 unit starts
     * its celebration.
     */
    private void updateChase()
    {
        if (sprite != null && sprite.isFinished() && (respawnCount == -1 || respawnCount < respawnLimit))
        {
            sprite.play(1, 1);
            int rectW = sprite.image.frameWidth(0);
            int rectH = sprite.image.frameHeight(0);
            posX = spawnX + MathUtil.random(-rectW, rectW);
            posY = spawnY + MathUtil.random(-rectH, rectH);
            if (respawnCount > -1)
                respawnCount++;
            return;
        }
        if (sprite != null && sprite.isFinished() && respawnCount >= respawnLimit)
        {
            sprite = null;
            type = -1;
            NodeQueries.findByType(0, 23, new Unit[1], 1);
            int unusedCount = 0;
            NodeRefresh.updateSlots();
            Unit[] targets = new Unit[1];
            // A type 42 unit must exist in list 0, because setAction(3) is called on the first
            // unit found.
            NodeQueries.findByType(0, 42, targets, 1);
            targets[0].setAction(3);
            GameController.playIfEnabled(33);
            UiFactory.createFireworks(3);
        }
    }

    /**
     * Takes the spawn point from the landmark unit (type 50, subtype 18), keeping the previous
     * point if there is none. It then sets the replay limit and starts a type 23 unit playing
     * animation 1 once. An existing type 23 unit is reused, otherwise a new one is created through
     * UiFactory.
     */
    private static Unit spawnTargetUnit(int count)
    {
        Unit[] targets = new Unit[1];
        collectSubtype(0, 50, 18, targets, 1);
        if (targets[0] != null)
        {
            spawnX = targets[0].posX;
            spawnY = targets[0].posY;
        }
        GameController.playIfEnabled(30);
        // -1 means unlimited replays, and any other count becomes the new limit.
        if (count == -1)
        {
            respawnCount = -1;
        } else
        {
            respawnCount = 0;
            Unit.respawnLimit = count;
        }
        if (countType(0, 23) > 0)
        {
            Unit[] found = new Unit[1];
            NodeQueries.findByType(0, 23, found, 1);
            ImageScaler image = GameState.images[13];
            found[0].sprite = new AudioControl(image, found[0].posX, found[0].posY);
            found[0].sprite.play(1, 1);
            return found[0];
        }
        Unit temp = UiFactory.createEntity(23, new int[] {
            spawnX * 100 / GameState.zoom, spawnY * 100 / GameState.zoom, 255
        });
        ImageScaler image = GameState.images[13];
        temp.sprite = new AudioControl(image, temp.posX, temp.posY);
        temp.sprite.play(1, 1);
        return temp;
    }

    /**
     * State change for type 51. Action 0 plays animation 1, and action 1 plays animation 0,
     * mirrored when the target is not to the right. action is stored even when the sprite lacks
     * the animation and nothing plays.
     */
    private void setMove(int action)
    {
        int anim = 0;
        int facing = 0;
        switch (action)
        {
            case 0:
                anim = 1;
                break;

            case 1:
                if (targetX > posX)
                {
                    anim = 0;
                    break;
                }
                anim = 0;
                facing = 1;
                break;

            default:
                break;
        }
        this.action = action;
        if (sprite.animationCount() > anim)
        {
            sprite.play(anim, -1);
            if (facing != 0)
                sprite.setTransform(2);
            else
                sprite.setTransform(0);
        }
    }

    /**
     * Type 51 walks in action 1 and returns to idle on reaching the target exactly.
     */
    private void updateMove()
    {
        switch (action)
        {
            case 0:
                if (sprite.isFinished())
                    setMove(0);
                break;

            case 1:
                stepToward();
                if (posX == targetX && posY == targetY)
                    setMove(0);
                break;

            default:
                break;
        }
    }

    final void walkTo(int desX, int desY)
    {
        targetX = desX;
        targetY = desY;
        setMove(1);
    }

    /**
     * Type 22 stays still in action 0. In other actions it loops animation 0 and refreshes its
     * screen position.
     */
    private void updateIdle()
    {
        if (action == 0)
            return;
        if (sprite.isFinished())
            sprite.play(0, -1);
        updateScreenPos();
    }

    final void removeFromMap()
    {
        GameEngine.clearOccupied(this);
        NodeSorter.unlink(this);
    }

    final void resetPosition()
    {
        // Marks the footprint occupied and restarts animation 0 in action 1. A sprite is required.
        GameEngine.markOccupied(this);
        action = 1;
        sprite.play(0, -1);
        modelFrame = 0;
    }

    static Unit create(int type, int listIdx, int[] params)
    {
        // Every unit is a new instance, so fields that reset does not touch start at their
        // declared defaults.
        Unit out = new Unit();
        out.setup(type, params);
        // Inserted after setup, since insertion may read sortKey or other fields set there.
        NodeOps.insertSorted(out, listIdx);
        return out;
    }

    static void initStatics()
    {
        // Five list heads, plus 500 preallocated clip rectangles that the drawing methods index
        // without bounds checks beyond clipCount.
        units = new Unit[5];
        scratchRect = new int[4];
        clipRects = new int[500][];
        clipCount = 0;
        for (int i = 0; i < 500; i++)
            clipRects[i] = new int[4];

    }

    private void reset()
    {
        // Clears links, drawing and identity fields. The footprint defaults to 1x1, and the model
        // and effect are off.
        next = null;
        prev = null;
        sprite = null;
        overlay = null;
        targetIndex = -1;
        type = 0;
        posX = 0;
        posY = 0;
        zLayer = 0;
        screenX = 0;
        screenY = 0;
        storedSortKey = 0;
        labelX = 0;
        labelY = 0;
        uniqueId = -1;
        statusFlags = 0;
        modelId = -1;
        modelFrame = -1;
        paletteIndex = 0;
        effectModel = -1;
        selected = false;
        width = 1;
        height = 1;
        soundId = 0;
        originX = 0;
        originY = 0;
    }

    private boolean containsCursor()
    {
        // The footprint is the width × height tiles centred on the unit's tile, half-open on the
        // far sides. With width 4 at tile 10, it covers tiles 8 to 11.
        int[] tilePos = new int[2];
        int[] tileCell = new int[2];
        tilePos[0] = posX;
        tilePos[1] = posY;
        GameEngine.screenToTile(tilePos, tileCell);
        tileCell[0] -= width >> 1;
        tileCell[1] -= height >> 1;
        int[] mapPos = new int[2];
        mapPos[0] = GameState.pointerX;
        mapPos[1] = GameState.pointerY;
        // The pointer goes through the same local-then-tile conversion as handleClick.
        GameRules.toLocalCoords(mapPos, tilePos);
        GameEngine.screenToTile(tilePos, mapPos);
        if (mapPos[0] >= tileCell[0] && mapPos[0] < tileCell[0] + width && mapPos[1] >= tileCell[1] && mapPos[1] < tileCell[1] + height)
            return true;
        return false;
    }

    /**
     * Only plain image indices are hit tested. Bit 0x8000 selects sprites, and any bit above 16
     * fails the test. Only hit area 0 is used, widened by 20 pixels on each side.
     */
    private boolean hitTestSprite()
    {
        if (modelId == -1 || modelFrame == -1)
            return false;
        // A modelId with bits above 16 set, such as a -1 effect model, is not tested.
        if ((modelId & 0xffff0000) != 0)
            return false;
        int areaCount;
        if ((modelId & 0x8000) != 0)
            areaCount = GameState.sprites[modelId & 0x7fff].hitAreaCount(modelFrame);
        else
            areaCount = GameState.images[modelId].hitAreaCount(modelFrame);
        if (areaCount > 0)
        {
            int[] rect = new int[4];
            int[] mapPos = new int[2];
            int[] tilePos = new int[2];
            mapPos[0] = GameState.pointerX;
            mapPos[1] = GameState.pointerY;
            GameRules.toLocalCoords(mapPos, tilePos);
            if ((modelId & 0x8000) != 0)
                GameState.sprites[modelId & 0x7fff].getFrameBounds(modelFrame, 0, rect, 0);
            else
                GameState.images[modelId].getFrameBounds(modelFrame, 0, rect, 0);
            // Here the bounds are read as an offset plus a size from the unit's position, so right
            // is x plus width.
            int objX = posX + rect[0];
            int objY = posY + rect[1];
            int objRight = objX + rect[2];
            int objBottom = objY + rect[3];
            // Pointer coordinates get a 20-pixel margin on each side to make small targets easier
            // to tap.
            if (tilePos[0] + 20 >= objX && tilePos[0] - 20 <= objRight && tilePos[1] + 20 >= objY && tilePos[1] - 20 <= objBottom)
                return true;
            return false;
        }
        return false;
    }

    final boolean isMoving()
    {
        // Exact equality, so a unit snapped onto its target reports false.
        if (targetX == posX && targetY == posY)
            return false;
        return true;
    }

    final void addFlags(int id)
    {
        // Any request containing bit 8 repaints the current region, even when the bit is already
        // set.
        if ((id & 8) != 0)
        {
            clearDrawn();
        }
        statusFlags |= id;
    }

    final void clearFlags(int id)
    {
        if ((id & 8) != 0)
            clearDrawn();
        statusFlags &= ~id;
    }

    final boolean hasFlags(int id)
    {
        // Every requested bit must be set. For example, hasFlags(0x1000008) needs both 0x1000000
        // and 8, and hasFlags(0) is always true.
        if ((statusFlags & id) == id)
            return true;
        return false;
    }

    /**
     * Forces the current timer of a unit to finish. Type 49 becomes ready (a zero duration also
     * stops the progress display), type 54 either ends growth or forces care expiry, type 52 ends
     * its wait, and type 50 has its day timer made to expire.
     */
    final void onFinish()
    {
        if (type == 49)
        {
            buildDuration = 0;
            setState(5);
        } else
        if (type == 54)
        {
            if (hasFlags(32))
            {
                countdownSec = 0;
                advanceStage();
            } else
            {
                timerLimit = 0;
            }
            // The progress display is set to full at once for type 54.
            GameState.progressPercent = 100;
            GameState.progressText = "0:0:0";
        } else
        if (type == 52)
            setWaitState(3);
        else
        if (type == 50)
        {
            // Zero start time makes the elapsed seconds exceed 86400 on the next update.
            startTime = 0L;
        }
    }

    private void stepToward()
    {
        // Moves by speed·frameTime/1000 pixels along the straight line, snapping an axis to the
        // target when its step would overshoot or truncate to 0.
        int dx = targetX - posX;
        int dy = targetY - posY;
        int dist;
        if ((dist = MathUtil.sqrt(dx * dx + dy * dy)) == 0)
            return;
        // step length in 8-bit fixed point
        int step = (speed * MathUtil.frameTime << 8) / 1000;
        // Continuing, with dx 30, dy 40 and dist 50: moveX = 30·1536/50 >> 8 = 3 and moveY = 4.
        int moveX = dx * step / dist >> 8;
        int moveY = dy * step / dist >> 8;
        // Snapping when the step rounds to 0 lets a short remaining distance finish instead of
        // stalling.
        if ((moveX < 0 ? -moveX : moveX) < (dx < 0 ? -dx : dx) && moveX != 0)
            posX += moveX;
        else
            posX = targetX;
        if ((moveY < 0 ? -moveY : moveY) < (dy < 0 ? -dy : dy) && moveY != 0)
        {
            posY += moveY;
            return;
        }
        posY = targetY;
    }

    /**
     * The table is chosen by the mapped card code: 20 gives table 4 column 18, 49 gives table 2
     * column 18, 50 gives table 3 column 33, and 54 gives table 0 column 11 with flag 2048 or
     * column 10 without. Any other code gives 0.
     */
    final int rewardValue()
    {
        int val = 0;
        switch (IdMapper.mapCode(cardType))
        {
            case 20:
                val = IntTable.load(4).values[subtype][18];
                break;

            case 49:
                val = IntTable.load(2).values[subtype][18];
                break;

            case 50:
                val = IntTable.load(3).values[subtype][33];
                break;

            case 54:
                IntTable tbl = IntTable.load(0);
                if (hasFlags(2048))
                {
                    val = tbl.values[subtype][11];
                    break;
                }
                val = tbl.values[subtype][10];
                break;

            default:
                break;
        }
        return val;
    }

    final void finishSelf()
    {
        // Removes the unit and drops its reward as coins. A type 49 plot that is still growing is
        // reset to empty instead.
        int tVal = 0;
        if (type == 49)
        {
            // A plot that is idle or ready is removed like other units, with occupancy cleared
            // when flag 2 is set.
            if (action != 3 && action != 4)
            {
                if (hasFlags(2))
                    GameEngine.clearOccupied(this);
                tVal = rewardValue();
                NodeSorter.unlink(this);
            } else
            {
                tVal = rewardValue();
                // During growth, the value is read before setState(1) resets the plot.
                setState(1);
                cardType = GameState.defaultCards[0];
                clearFlags(1024);
            }
        } else
        {
            if (hasFlags(2))
                GameEngine.clearOccupied(this);
            tVal = rewardValue();
            NodeSorter.unlink(this);
        }
        // The marker is removed in every case, and an effect-9 drop in list 2 carries the value.
        unlinkPartner();
        Unit coinDrop = create(47, 2, new int[] {
            0, 0, 14
        });
        coinDrop.setEffect(posX, posY, 9, 1000, false, false, tVal);
    }

    final int typeCode()
    {
        // Maps types 50, 20, 54 and 52 to codes 1 to 4, and any other type to -1.
        int tCode = -1;
        switch (type)
        {
            case 20:
                tCode = 2;
                break;

            case 50:
                tCode = 1;
                break;

            case 52:
                tCode = 4;
                break;

            case 54:
                tCode = 3;
                break;

            default:
                break;
        }
        return tCode;
    }

    private void linkPartner(Unit other)
    {
        // Links both ways. An earlier partner is not ended here, so callers remove it first, as
        // showBubble does through cancelTrail.
        partner = other;
        other.partner = this;
    }

    final void unlinkPartner()
    {
        // Only marks the partner type -1, so that its own next update hands it to
        // NodeSorter.unlink. This unit's partner reference is kept.
        if (partner != null)
            partner.type = -1;
    }

    final void clearDrawn()
    {
        // Repaints the regions of both the effect frame and the main frame at the current
        // position.
        clearRegion(effectModel, effectFrame);
        clearRegion(modelId, modelFrame);
    }

    private void clearRegion(int modelIndex, int modelFrame)
    {
        // Rounds the frame bounds outward to the cell size of image 0, frame 0. With 32-pixel
        // cells, bounds 45 to 70 become 32 to 96. The result is registered as a clip rectangle,
        // and layer 0 is invalidated unless a full redraw is pending.
        if (modelIndex > -1 && modelFrame > -1)
        {
            int cellW = GameState.images[0].frameWidth(0);
            int cellH = GameState.images[0].frameHeight(0);
            ImageScaler image;
            (image = GameState.getImage(modelIndex)).getFrameBounds(scratchRect, modelFrame, posX, posY, 0);
            scratchRect[0] = (scratchRect[0] / cellW) * cellW;
            scratchRect[1] = (scratchRect[1] / cellH) * cellH;
            scratchRect[2] = (((scratchRect[2] + cellW) - 1) / cellW) * cellW;
            scratchRect[3] = (((scratchRect[3] + cellH) - 1) / cellH) * cellH;
            UiFactory.addClipRect(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);
            if (!GameState.isFullRedraw())
                AudioControl.invalidate(scratchRect[0], scratchRect[1], scratchRect[2] - scratchRect[0], scratchRect[3] - scratchRect[1], 0);
        }
    }

    private boolean isNearScreen()
    {
        int[] worldPos = new int[2];
        int[] screenPos = new int[2];
        worldPos[0] = posX;
        worldPos[1] = posY;
        GameRules.toViewCoords(worldPos, screenPos);
        // True within a 100-pixel margin around the screen, in view coordinates.
        if (screenPos[0] > -100 && screenPos[0] < MathUtil.screenWidth() + 100 && screenPos[1] >= -100 && screenPos[1] < MathUtil.screenHeight() + 100)
            return true;
        return false;
    }
}

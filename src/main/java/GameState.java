import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: runs the frame loop on its own thread, sends events to the state handlers and
 * holds the game's state in static fields.
 */
public class GameState extends BaseCanvas implements Runnable
{
   // ---- fields ----

   // state stack, load script, save records, sprite-slot groups, sounds; the order list of state 27
   static int activeOrderCount;
   static int animalCount;
   static int[] animalData;
   static boolean audioReady;
   static int buyCount;
   static int buyIndex;
   static int[] carouselFrames;
   static int[] carouselIcons;
   static boolean carouselOpen;
   static int carouselPos;
   static int cash;
   static int coins;
   static int confirmChoice = -1;
   static boolean confirmToggle;
   static int connectionPhase;
   static int currentLandRegion;
   static boolean[] cropsSeen = new boolean[13];
   static int cursorRow;
   static long[] dailyRewards = new long[6];
   static int dayCounter;
   static int daysPlayed;
   static int debugItem;
   static String debugItemName;
   static int debugPage;
   static int decorCount;
   static boolean[] decorFlipped;
   static int[] decorIds;
   static int[] decorPositions;
   static int[] decorRotation;
   static long[] decorTimes;
   static int defaultLanguage;
   static int defaultTarget;
   static int dragTime;
   static ImageScaler[] effectSprites = new ImageScaler[6]; // sprite group 2
   static int elapsedTime;
   static int energy;
   static long experience;
   static int friendCount;
   static long[] friendVisitTimes = new long[64];
   static int[] giftIds = new int[100];
   static int giftsSent;
   static int[] groupSizes;
   static int harvestCount;
   static Unit heldUnit;
   static boolean hintSeenBarn;
   static boolean hintSeenField;
   static boolean hintSeenFriends;
   static boolean hintSeenMarket;
   static boolean hintSeenOrders;
   static boolean hintSeenShop;
   static boolean hudLock;
   static String inputText = "";
   static boolean interrupted;
   static boolean introShown;
   static boolean isConnected;
   static int[] itemNameIds = new int[297];
   static int language;
   static long lastDailyBonus;
   static Unit lastHeldUnit;
   static long lastSaveTime;
   static long lastVisitTime;
   static int listOffset;
   static boolean loadDone;
   static boolean loading;
   static int[] loadScript;
   static int[] machineAmounts;
   static boolean[] machineAuto;
   static int machineCount;
   static int[] machineProducts;
   static long[] machineStartTimes;
   static byte[] machineStates;
   static int mapIndex;
   static long mapVariant;
   static int menuTarget;
   static boolean musicMuted;
   static javax.microedition.media.Player musicPlayer;
   static boolean newGame;
   static int onlineStarted;
   static int[] orderDurations;
   static int[] orderFrames;
   static int[] orderIcons;
   static int[] orderIds;
   static int[] orderNames;
   static int orderScroll;
   static int[] orderSkipCosts; // gem price shown on a waiting order
   static int orderSlots;
   static long[] orderStartTimes;
   static byte[] orderStates;
   static String[] orderTimeTexts;
   static int[] orderWaits;
   static int pageIndex;
   static int panelStep;
   static int pendingCommand = -1;
   static int pendingOp = -1;
   static int pendingPurchases;
   static int pendingState;
   static long playTime;
   static int plotCount;
   static int[] plotCrop;
   static boolean[] plotFertilized;
   static int[] plotGrowth;
   static int[] plotHealth;
   static boolean[] plotReady;
   static int[] plotState;
   static int[] plotTime;
   static boolean[] plotWatered;
   static int[] plotYield;
   static int[][] profileCounters = new int[10][6];
   static boolean progressReset;
   static boolean purchaseBusy;
   static int[][] questInfo = new int[20][3];
   static int[][] questProgress = new int[20][6];
   static int recipeCount;
   static int[] recipeDurations;
   static int[] recipeFrames;
   static int[] recipeIcons;
   static int[] recipeIds;
   static byte[] recipeLevels;
   static int[] recipePrices;
   static int[] recipeRewards;
   static int recipeScroll;
   static int[] recipeValues;
   static boolean requestDone;
   static boolean requestFailed;
   static int retryCount;
   static long saveCounter;
   static int scriptPos;
   static boolean secondOptionSelected;
   static int selectedFarmSlot;
   static int selectedPlot;
   static Unit selectedTarget;
   static int selection;
   static int sellCount;
   static boolean serverError;
   static long sessionCount;
   static int shopSubTab;
   static int shopTab;
   static byte[][] slotFlags;
   static short[][] slotMasks;
   static short[][] slotPalettes;
   static int soundCount = 67;
   static boolean soundEnabled;
   static java.io.InputStream[] soundStreams = new java.io.InputStream[67];
   static String[] soundTypes;
   static int spriteGroup;
   static ImageScaler[][] spriteGroups;
   static boolean spritesLoading;
   static int spriteTimer;
   static int spriteTotal;
   static byte[] stateFlags;
   static int[] stateStack; // state numbers, 15 slots
   static int stateTop = -1; // top index of stateStack, -1 = empty
   static int statsBought;
   static int statsHarvested;
   static int statsSold;
   static boolean targetValid;
   static int[] toolLevels = new int[6];
   static Unit toolTarget;
   static long totalCashSpent;
   static int totalCoinsEarned;
   static boolean tutorialDone;
   static boolean vibrationEnabled;
   static int visitIndex = -1; // -1 = own farm
   static int waitFrames;
   static int zoomLevel;

   // boot, splash and loading, build catalogue, task board, level-up, unit action queue
   static int[] actionCards = { 3000 }; // card of a bought plot (table 2 row 0)
   static int[] actionData;
   static int actionDataCount;
   static int[] actionKind;
   static int actionQueueCount; // entries in the unit action ring (64)
   static int[] actionX;
   static int[] actionY;
   static Unit activePanel;
   static boolean bannerBuy;
   static char bannerKind;
   static boolean bannerOn;
   static int bonusAmount;
   static boolean cancelQueue;
   static boolean cardVisible;
   static byte[] collisionMap;
   static boolean[] openLandRegions = new boolean[13];
   static boolean[] landRegionsBought = { true, false, false, false, false, false, false, false, false, false, false, false, false }; // land regions; 0 is the starting land
   static int dialogChar;
   static boolean dialogPending;
   static boolean firstRun;
   static int flags;
   static int focusSlot = -1;
   static boolean forceFocus;
   static int gridCursor;
   static int gridStyle;
   static int[] heroCounts;
   static int[] heroLevels;
   static boolean iapEnabled;
   static int[] startupLoadScript = { 38, 30, 31, 32, 34, 37, 39, 36, 40, 7, 41, 140, 0, 6, 20, 45, 140, 0, 125, 126, 42, 44, 22, 46, 47, 49 };
   static String lastMessage;
   static int lastTimerDone;
   static int layerId;
   static int[] levelBonusA;
   static short[] levelBonusB;
   static int[] levelGains;
   static int[][] limitCounts;
   static int listCount;
   static int listMode;
   static int listSub = -1;
   static boolean loadingActive;
   static int maxCoins = 999999999; // coins are capped here (addCoins)
   static int[] returnLoadScript = { 22, 44, 46, 47 };
   static boolean needsRedraw;
   static int newItemIndex;
   static int[][] ownedCounts;
   static int ownedUnitCount;
   static boolean pageChanged;
   static int pageRow;
   static int pageStep;
   static int pageTimer;
   static int panelMode;
   static int partyOffset;
   static int pendingCount;
   static boolean pendingFlag;
   static boolean pendingFlagA;
   static boolean pendingFlagB;
   static String pendingName = "";
   static Object pendingObj; // object of the pending action
   static Object pendingPayload;
   static boolean pendingReset;
   static String pendingResource;
   static Unit pendingUnit;
   static int platformId;
   static Unit playerUnit;
   static int prevSlotTotal;
   static int purchaseStep;
   static int[] queueTimerDelta;
   static int queueHead;
   static int[] queueKind;
   static int queueStep;
   static Unit[] queueUnit;
   static int[] resumeLoadScript = { 22, 46, 47, 49 };
   static int returnState = -1;
   static int rewardAmount;
   static int[] runningState;
   static int[] startBalance = { 1000, 50 }; // coins and gems of a new game
   static int[][] scriptArgs;
   static short[][] scriptCodes;
   static int scriptCount;
   static int scriptIdMax;
   static short[] scriptIds;
   static int scriptIndex;
   static int scriptWait;
   static int scrollIndex;
   static int scrollLimit = 158; // the catalogue's scroll group turns its list past -scrollLimit (see shopScrollLimit): card pitch 148
   static int scrollPx;
   static int[] slotAux;
   static int[] slotBaseIds = { 5000 }; // neighbour key of farm slot 1 (table 8 col 1)
   static int[] slotBonus;
   static int[] slotCostCoins;
   static int[] slotCostGems;
   static int[] slotCountA;
   static int[] slotDuration;
   static int[] slotIconA;
   static int[] slotIconB;
   static int[] slotItemIds;
   static boolean[] slotLocked;
   static int[] slotNameIds;
   static int[] slotStock;
   static int slotTotal;
   static int[] slotValue;
   static int spaceFactor = 50; // storage slots per storage barn (card 1005) on the farm
   static int taskCount;
   static short[] taskDone = new short[117]; // of each good the task board lists, the count put up for sale (0s until it lists some)
   static byte[] taskFlag;
   static short[] taskIconA;
   static short[] taskIconB;
   static short[] taskLevel;
   static int[] taskNameIds;
   static int[] taskNeedA;
   static int[] taskProgressA;
   static int[] taskRowIndex;
   static int ticks;
   static short[] tileSprites;
   static int timer;
   static int timerCount;
   static boolean[] timerDoneA;
   static boolean[] timerDoneB;
   static boolean[] timerDoneC;
   static int[] timerIds;
   static int[] timerKindA;
   static int[] timerKindB;
   static int[] timerKindC;
   static int timerMax;
   static int[] timerMaxA;
   static int[] timerMaxB;
   static int[] timerMaxC;
   static int[] timerParamA;
   static int[] timerParamB;
   static int[] timerParamC;
   static int timerSlots;
   static int[] timerTypes;
   static int[] timerValA;
   static int[] timerValB;
   static int[] timerValC;
   static int totalTicks;

   // farm views, dialogs, premium shop, storage list, credits
   static int activeList;
   static Unit activeObject;
   static int[] barDelays = new int[6];
   static int[] barDurations = new int[6];
   static int[] barElapsed = new int[6];
   static int[] barTargets = new int[6];
   static int[] barValues = new int[6];
   static int[] bonusItems;
   static boolean busy;
   static boolean cashDirty;
   static int[] cashIndices = new int[5]; // "Cash" catalogue entries, -1 = none
   static int cashItemCount;
   static boolean cashListMode;
   static boolean cashListVisible;
   static boolean cashLoaded;
   static String[] cashNames = new String[5];
   static int[] cashPrices = new int[5];
   static boolean cashTabSelected;
   static long[] cashValues = new long[5];
   static int cashVersion;
   static boolean choosingItem;
   static int[] codeDigits = new int[5];
   static int codeLength;
   static int coinReward;
   static int[] completedTasks;
   static boolean confirmVisible;
   static short[] creditsLines;
   static int creditsY;
   static int cycleCount;
   static int cycleIndex;
   static Unit cyclingObject;
   static int deferredEffectId;
   static boolean detailReady;
   static int detailSelection;
   static boolean dialogOpen;
   static String dialogPrice;
   static String dialogText;
   static int dialogTime;
   static String dialogTitle;
   static int dialogType;
   static int dragCount;
   static Unit draggedObject;
   static boolean dragging;
   static int dragState = -1;
   static boolean effectDeferred;
   static int effectPhase;
   static boolean effectSoundPlayed;
   static long effectStart;
   static int errorCode;
   static boolean[] eventFlags;
   static short[] eventTaskIds;
   static int exitTimer;
   static int firstCost;
   static int firstNameId;
   static int firstOwned;
   static boolean firstTaskHint;
   static int flySource;
   static int flyStep;
   static int focusedObjective;
   static FontRenderer[] fonts = new FontRenderer[5]; // layout fonts 0..4
   static boolean homeLoaded;
   static boolean iconFlying;
   static int[] iconOffsets;
   static boolean inputBlocked;
   static boolean itemPanelOpen;
   static boolean keepSelection;
   static int[] keyTaskIds; // task id of each task row (table 6), set at init
   static int lastDragY;
   static int lastListOffset;
   static boolean mapDragged;
   static int[] marqueeOffsets = new int[4]; // x offset of each shown coin offer's price label (narrow ones scroll)
   static int menuSelection;
   static int menuStage;
   static int neighborIndex;
   static int nextDialogState;
   static int[] obj1Costs;
   static boolean[] obj1Done;
   static int[] obj1Flags;
   static int[] obj1Goal;
   static int[] obj1Progress;
   static String[] obj1Texts;
   static int[] obj1Types;
   static int[] obj2Costs;
   static boolean[] obj2Done;
   static int[] obj2Flags;
   static int[] obj2Goal;
   static int[] obj2Progress;
   static String[] obj2Texts;
   static int[] obj2Types;
   static int[] obj3Costs;
   static boolean[] obj3Done;
   static int[] obj3Flags;
   static int[] obj3Goal;
   static int[] obj3Progress;
   static String[] obj3Texts;
   static int[] obj3Types;
   static int[] offerAmounts = new int[6];
   static int offerCount = 6; // coin offers of the premium shop (IntTable 30 rows)
   static boolean offerListVisible;
   static int[] offerPrices = new int[6];
   static boolean offerTabSelected;
   static int pendingAction = -1;
   static boolean pendingCashOpen;
   static int pendingMode = -1;
   static int pendingNotice = -1;
   static int pendingResult;
   static int pendingTaskId = -1;
   static boolean placingItem;
   static boolean premiumMode;
   static boolean produceCollected;
   static boolean produceReady;
   static int produceState;
   static boolean promptVisible;
   static boolean purchaseInProgress;
   static int purchaseProgress;
   static boolean restoreButtons;
   static int resultCode;
   static boolean resultShown;
   static int[] resultTexts = { 814, 815, 816, 817, 818, 819, 820, 821, 822, 823, 824, 825, 826 }; // premium-shop result texts by code (-1..-10, 11, 12 other)
   static boolean returningHome;
   static int[] rewardCoins;
   static int[] rewardPremium;
   static int[] rewardXp;
   static String scrollText;
   static int secondCost;
   static int secondNameId;
   static int secondOwned;
   static boolean secondTaskHint;
   static int selectedBuilding;
   static Unit selectedItem;
   static Unit selectedObject;
   static int selectedOffer;
   static int selectedRow;
   static int[] selectedSlots = new int[6];
   static int selectedTask;
   static int shopEntry;
   static int[] shopItemIcons;
   static int[] shopItemIconSets;
   static int[] shopItemIds;
   static int[] shopItemNames;
   static int[] shopItemPrices;
   static int[] shopItemTimes;
   static boolean shopOpen;
   static boolean shopPending;
   static int shopState;
   static boolean shopStateLocked;
   static int shopView;
   static boolean skipRequested;
   static int slotBase;
   static int slotScroll;
   static int[] slotStates;
   static int[] storedItems;
   static String[] taskDescriptions;
   static int[] taskExtras;
   static int[] taskIds;
   static int[] taskImageIds;
   static String[] taskIntros;
   static int[] taskLevels;
   static String[] taskOutros;
   static int[] taskRows;
   static int taskSlots;
   static int[] taskStates;
   static String[] taskTitles;
   static int[] taskTypes;
   static int textHeight;
   static int textScroll;
   static boolean textScrollEnabled;
   static int toggleValue;
   static Unit touchedObject;
   static int visitMode;
   static boolean welcomePending;
   static int xpReward;

   // command handlers: list panels, name entry, task rewards, coin packs
   static boolean autoMode;
   static int[] bonusReward;
   static boolean cardHintShown0;
   static boolean cardHintShown1;
   static boolean cardHintShown2;
   static boolean cardHintShown23;
   static boolean cardHintShown38;
   static char currentTab;
   static int dialogId;
   static int[][] entryLevelReq;
   static boolean entryRemoving;
   static boolean fastMode;
   static int[] firstRewardId;
   static int[] firstRewardType;
   static int gridColumn;
   static int gridHeight;
   static int gridSize;
   static int gridWidth;
   static int[] groupIds = { 5000, 5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009 }; // neighbour keys (table 8 col 1)
   static boolean highlightActive;
   static int hintId = -1;
   static boolean hintsDisabled;
   static String hintText;
   static int[] iconIds;
   static boolean inputLocked;
   static boolean inventoryOpen;
   static int inventoryRow;
   static int inventoryValue;
   static int listVariant;
   static boolean loggedIn;
   static int menuMode;
   static boolean messageVisible;
   static int nameCount;
   static int nameOffset;
   static String[] names;
   static boolean namesLoaded;
   static int nameWidth;
   static boolean offlineMode;
   static boolean onlineMode;
   static int onlineState = -1;
   static boolean optionShown;
   static int[] pathCopy = new int[18];
   static int pendingDialog; // message id of state 42
   static int pendingEntry;
   static char pendingTab;
   static String playerName;
   static int[] primaryReward;
   static boolean profileReady;
   static int removeFrame;
   static int removingIndex;
   static boolean rowsLocked;
   static int rowStart;
   static int savedOnlineState;
   static int[] scores;
   static int scrollStep;
   static int[] scrollTicks;
   static int[] secondaryReward;
   static int[] secondRewardId;
   static int[] secondRewardType;
   static int selectedEntry;
   static int selectedShopEntry;
   static int selectedSlot = -1;
   static boolean selectionActive;
   static int selectionColumn;
   static int selectionRow;
   static int shopBase;
   static int[] shopLevelReq;
   static boolean shopPromptPending;
   static boolean stageSelected;
   static int[] tabCount;
   static int[][] tabDuration;
   static int[][] tabEntryId;
   static int[][] tabNameId;
   static int[][] tabParam;
   static int[][] tabSkillMax;
   static int[][] tabSkillMin;
   static int[][] tabSkillValue;
   static int[] tabStart;
   static int[] taskCardId;
   static int[] taskCost0;
   static int[] taskCost1;
   static int[] taskCost2;
   static int[] taskIconType;
   static int[] taskKind;
   static boolean taskPanelOpen;
   static int[] taskState;
   static int[] thirdRewardId;
   static int[] thirdRewardType;
   static long[] timerStart;
   static byte[] timerState;
   static boolean tutorialActive;
   static boolean tutorialPointer;
   static int unlockedSlots;

   // HUD buttons and tweens, banners, text fonts, layer-3 slots, tutorial guide steps
   static long ambientTime;
   static AudioControl arrowAnim;
   static int arrowMask;
   static boolean arrowsVisible;
   static int bannerChar;
   static long bannerEnd;
   static String bannerText;
   static short bannerTextX;
   static short bannerX;
   static short[][][] baseNodes; // untouched element templates, same shape as tileData
   static int[] buttonNodes;
   static boolean cameraMoved;
   static int countdown;
   static int[] counters = new int[4];
   static int currentQuest;
   static int currentTrack;
   static AudioControl cursorAnim;
   static boolean dragActive;
   static int dragFrame;
   static int dragSpriteSet;
   static int dragX;
   static int dragY;
   static int editorMode = -1;
   static int farmCount;
   static FontRenderer[][] fontGroups = { null, null, fonts }; // group 2 = the layout fonts
   static int frameCounter;
   static AudioControl highlightAnim;
   static int hudTaskFlag; // 1 hides the task icon of guide step 160
   static int[] ingredientAmounts;
   static int[] ingredientStock;
   static boolean introMusicPlayed;
   static boolean introPending;
   static int lastAmbient = -1;
   static long launchCount;
   static int levelData1;
   static int levelData11;
   static int levelData12;
   static int levelData14;
   static byte levelData15;
   static int levelData2;
   static int levelData6;
   static int levelData7;
   static int levelData8;
   static int levelData9;
   static int levelRow;
   static int limitReason;
   static long lockTime;
   static int[] menuActions;
   static int[] menuIcons;
   static boolean musicForced;
   static boolean musicReady;
   static int[] newUnitIds = { 3000 }; // card of the next plot placed (table 2 row 0)
   static byte[] nodeImageFlags;
   static Image[] nodeImages; // element image cache
   static int numberFormat;
   static int originX;
   static int originY;
   static int playerLevel;
   static int[] playlist;
   static int playlistIndex;
   static AudioControl pressAnim;
   static int queuedMode;
   static boolean recipeMode;
   static int requiredCoins;
   static int requiredEnergy;
   static int requiredLevel;
   static boolean returnMusicPending;
   static int[][] scrollGroups; // scroll groups: [8] offset, [9] limit, [12] flags
   static Unit selectedUnit;
   static int selectionVisible;
   static int[] slotCashCosts;
   static int[] slotCoinCosts;
   static int slotIndex;
   static int[] slotRecipes;
   static int startupState;
   static int toggleSide = -1;
   static boolean trackLocked;
   static boolean trackQueued;
   static long trackStart;
   static int[][] tweens = new int[10][]; // element slides; a null row is free
   static int upgradeBase;
   static int[] upgradeCosts;
   static int upgradeIndex;
   static boolean viewDirty;
   static int visitCard;
   static int visitDuration;
   static int visitItem;
   static int visitModel;
   static int visitXp;
   static boolean wasHidden;

   // achievements, collections, production queue, orders, upgrades, options
   static int[] achievementBarWidths;
   static int[] achievementClaimIds;
   static int[] achievementCoins;
   static int achievementCount = 15;
   static String[] achievementDescriptions;
   static boolean[] achievementDone;
   static int[] achievementExp;
   static int[] achievementFrames;
   static int[] achievementGems;
   static short[] achievementHistory;
   static int[] achievementIcons;
   static int[] achievementIds;
   static int[] achievementProgress;
   static int[] achievementRewardTypes;
   static int achievementScroll;
   static int achievementScrollLimit = 70; // as shopScrollLimit, for the achievements (19, up and down): row pitch 60
   static byte[] achievementStates;
   static int[] achievementTargetIds;
   static int[] achievementTargets;
   static String[] achievementTitles;
   static int[] achievementTypes;
   static int bannerAnimIndex;
   static int bannerState;
   static int bannerTimer;
   static boolean bannerVisible;
   static int bonusCount;
   static boolean boostAvailable;
   static int boostCount;
   static int[] collectionCounts;
   static short[] collectionKeys;
   static byte[] collectionLevels;
   static int[] collectionRowCounts;
   static byte[] collectionWeights;
   static int craftCount;
   static short[] craftCounts;
   static byte[] craftFlags;
   static short[] craftFrames;
   static short[] craftImages;
   static int[] craftIndexes;
   static short[] craftKeys;
   static short[] craftLevels;
   static int[] craftNames;
   static int craftScroll;
   static int[] craftTypes;
   static boolean craftUsed;
   static int creditsHeight;
   static int creditsLimit;
   static boolean creditsPanel;
   static int creditsScroll;
   static int creditsStart;
   static boolean creditsStarted;
   static String creditsText;
   static int currentLayer = -1;
   static int currentWorld;
   static int cursorIndex;
   static boolean debugPanel;
   static int displayMode;
   static Unit[] effects;
   static Unit fireworks; // level-up effect panel
   static boolean firstOrderDone;
   static boolean firstSlotDone;
   static boolean flyAnimating;
   static int flyFrame;
   static int flyOffset;
   static int giftCount;
   static short[] giftFrames;
   static short[] giftImages;
   static int[] giftItemIds;
   static short[] giftKeys;
   static short[] giftLevels;
   static int[] giftNames;
   static int giftScroll;
   static int[] giftTypes;
   static boolean giftUsed;
   static Unit guideNode;
   static Unit guideUnit;
   static int[] helperKeys = { 5000, 5001, 5002, 5003, 5004, 5005, 5006, 5007, 5008, 5009 }; // neighbour keys (table 8 col 1)
   static int[] helperLevels;
   static int[] helperPosX;
   static int[] helperPosY;
   static int[] helperSkills;
   static int[][] helperStats;
   static long[][] helperTimes;
   static boolean helpPanel;
   static int helpTimer;
   static int hintPanelX;
   static boolean hintSoundPlayed;
   static int hintTimer;
   static int hoveredTile = -1;
   static int lastReward;
   static int listScroll;
   static int listSelection;
   static int listTotal;
   static boolean[] lockedButtonPressed;
   static AudioControl[] lockedButtons;
   static int materialOneCost;
   static int materialOneId;
   static int materialOneNameId;
   static int materialOneOwned;
   static int materialOneRequired;
   static int materialTwoCost;
   static int materialTwoId;
   static int materialTwoNameId;
   static int materialTwoOwned;
   static int materialTwoRequired;
   static int menuSection;
   static int menuSubIndex;
   static int orderAnimIndex;
   static int orderAnimState;
   static int orderBannerMode;
   static int orderBannerState;
   static int orderBannerTimer;
   static boolean orderBannerVisible;
   static int orderDuration;
   static String orderDurationText;
   static int orderExp;
   static int[] orderFlags;
   static int orderFrame;
   static int orderId;
   static int orderImage;
   static int orderItemId;
   static int[] orderItemKeys;
   static int[] orderItemNames;
   static int orderLastReward;
   static int orderListLimit = 86; // as shopScrollLimit, for the recipe list (22, scroll group 1): row pitch 76
   static int orderMatOneCost;
   static int orderMatOneId;
   static int orderMatOneNameId;
   static int orderMatOneOwned;
   static int orderMatOneRequired;
   static int orderMatTwoCost;
   static int orderMatTwoId;
   static int orderMatTwoNameId;
   static int orderMatTwoOwned;
   static int orderMatTwoRequired;
   static boolean orderMode;
   static boolean orderModeLocked;
   static int orderNameId;
   static int orderReward;
   static int orderScrollLimit = 106; // as shopScrollLimit, for the slot cards (22, scroll group 0): pitch 96
   static int orderSelection;
   static int ownedCount;
   static int[] ownedItems;
   static int[] partyCoinReward;
   static int[] partyExpReward;
   static int partyPage;
   static int partyPanelWidth;
   static int pendingCoins;
   static int pendingExp;
   static int pendingMessage = -1;
   static int pendingReward;
   static Unit popup;
   static boolean pushPanel;
   static boolean pushSupported;
   static boolean pushToggle;
   static int questAnimIndex;
   static int questAnimState;
   static int[] questCounts;
   static int[][] questDurations;
   static int[][] questFrames;
   static int[][] questImages;
   static int[][] questLevels;
   static boolean questMode;
   static boolean questModeLocked;
   static int[][] questNames;
   static int questScrollLimit = 86; // as shopScrollLimit, for the quest rows (22, scroll group 1): row pitch 76
   static char questTab;
   static int[] questTabScroll;
   static boolean[] queueBoosted;
   static int queueCount;
   static int[] queueDurations;
   static int[] queueIds;
   static int[] queueImages;
   static String[] queueLabels;
   static int[] queueLevels;
   static int queueMax = 9; // rows of the layer-22 lists
   static int[] queueNames;
   static int[] queueRewards;
   static int queueScroll;
   static int rewardImage;
   static int rewardItemId;
   static Unit rewardMarker;
   static int rewardValue;
   static int savedAchievementScroll;
   static char savedTab;
   static int secondaryTab;
   static int selectedCommand = -1;
   static int selectedHelper;
   static int selectedIndex;
   static int selectedStage;
   static boolean selectionLocked;
   static int[] selectionPrices;
   // settings rows (text ids): sound, vibration, push notices
   static int[] settingsItems = { 78, 79, 74 };
   static int shopFocus;
   static boolean shopHidden;
   static int[] shopItemCategories;
   static int shopItemCount;
   static short[] shopItemCounts;
   static byte[] shopItemFlags;
   static short[] shopItemFrames;
   static short[] shopItemImages;
   static int[] shopItemIndexes;
   static short[] shopItemKeys;
   static short[] shopItemLevels;
   static short[] shopItemNameIds; // text ids of the layer-10 list
   static int[] shopItemTables;
   static int shopPreviewId = -1;
   static int shopRowCount;
   static int[] shopRowImages;
   static int[] shopRowItemIds;
   static int[] shopRowPrices;
   static int shopRowScroll;
   static int shopRowWidth;
   static int shopScroll;
   // A list in a scroll group turns a row forward when a drag takes the group's offset below -limit
   // and back when it rises above -10, a row pitch (the offset a turn puts back) apart: limit =
   // the layout's row pitch + 10. The item lists of screen 10 (storage, gifts, crafting): pitch 76.
   static int shopScrollLimit = 86;
   static int shopTimer;
   static boolean shopUnlocked;
   static AudioControl[] slotButtons;
   static boolean[] slotPressed;
   static ImageScaler[] sprites; // sprite group 1 (122 slots)
   static int stageBonus;
   static int stageBoostCost;
   static boolean stageBoosted;
   static AudioControl stageButton;
   static boolean stageButtonPressed;
   static int stageCoinReward;
   static boolean stageCompleted;
   static int stageCursor = -1;
   static long stageDurationSec;
   static int stageDurationSeconds;
   static String stageDurationText;
   static String stageGoalText;
   static String stageHintText;
   static int stageId;
   static int stageNameId;
   static int stageNominalDuration;
   static boolean stageReady;
   static int stageReward;
   static int stageScroll;
   static int stageSkipCost;
   static int stageSpeedupCap;
   static long stageStartTime;
   static int stageState;
   static String stageTimeText;
   static int storageCapacity;
   static int storageUsed;
   static int tabState;
   static boolean thirdSlotDone;
   static short[][][] tileData; // screen elements [layer][element][prop]
   static int tipHeight;
   static int tipIndex;
   static int tipScroll;
   static boolean tutorialFlag;
   static int unlockedStages;
   static boolean upgradeMaxed;
   static boolean[] visitedFlags;

   // layer keys and lists, animals and fields, chest game, prices of dialogs, tasks
   static AudioControl activeEffect;
   static int[] animalHomeIds = { 5000 }; // first neighbour key (table 8 col 1)
   static int[] animalIds = { // decoration cards (table 4 col 1)
      7000, 7001, 7002, 7003, 7004, 7005, 7006, 7007, 7008, 7009, 7010, 7011, 7012, 7013, 7014, 7015,
      7016, 7017, 7018, 7019, 7020, 7021, 7022, 7023, 7024, 7025, 7026, 7027, 7028, 7029, 7030, 7031,
      7032, 7033, 7034, 7035, 7036, 7037, 7038, 7039, 7040, 7041, 7042, 7043, 7044, 7045, 7046, 7047,
      7048, 7049, 7050, 7051, 7052, 7053, 7054, 7055, 7056, 7057, 7058, 7059, 7060, 7061, 7062 };
   static int animalMood;
   static int[][] animalOrders;
   static int[][] animals = new int[10][6];
   static long[][] animalTimers = new long[10][6];
   static char area;
   static boolean areaLoaded;
   static boolean areaReady;
   static int backCommand;
   static boolean bonusActive;
   static int[] bonusEntries;
   static int bonusRound;
   static int bonusStep;
   static int bonusTime;
   static int[] buildingIds = { // plot, crop and tree cards (table 2 col 1)
      3000, 3001, 3002, 3003, 3004, 3005, 3006, 3007, 3008, 3009, 3010, 3011, 3012, 3013, 3014, 3015,
      3016, 3017, 3018, 3019, 3020, 3021 };
   static int chestIndex;
   static int[] chestNumbers;
   static AudioControl[] chests;
   static int[] chestX;
   static int[] chestY;
   static int coinPrice;
   static boolean commandHandled;
   static int currentAnimal;
   static int currentScreen;
   static int[] decayIntervals;
   static int destinationCount;
   static int[] destinationFrames;
   static int[] destinationIcons;
   static int[] destinationIds;
   static int destinationOffset;
   static String dialogBody;
   static int dialogKind;
   static int dialogScroll;
   static int dialogState;
   static int dialogTimer;
   static Unit dialogUnit;
   static int encounterState;
   static int eventId; // guide step after the tutorial: 160 idle, 161..173 hints
   static boolean eventPending;
   static int[] expansionIds = { 9000, 9001, 9002, 9003, 9004, 9005 }; // orders of the orders building (table 22 col 1)
   static int feedCost;
   static int fieldCount;
   static int filterMode;
   static int firstDestinationFrame;
   static int firstDestinationIcon;
   static int[] firstRewardCount;
   static int[] firstRewardItem;
   static boolean flyingActive;
   static int flyingTimer;
   static int flyingWidget;
   static int followOffsetX;
   static int followOffsetY;
   static Unit followUnit;
   static int followWidget;
   static int gemPrice;
   static int harvestTime;
   static int hoveredChest;
   static int[] landIds = { // recipes of the production queue (table 7 col 1)
      6000, 6001, 6002, 6003, 6004, 6005, 6006, 6007, 6008, 6009, 6010, 6011, 6012, 6013, 6014, 6015,
      6016, 6017, 6018, 6019, 6020, 6021, 6022, 6023, 6024, 6025, 6026, 6027, 6028, 6029, 6030, 6031,
      6032, 6033, 6034, 6035, 6036, 6037, 6038, 6039, 6040, 6041, 6042, 6043, 6044, 6045, 6046, 6047,
      6048, 6049, 6050, 6051, 6052, 6053, 6054, 6055, 6056 };
   static int landIndex;
   static int lastCommand;
   static int lastListCursor;
   static int lastOptionMode;
   static int lastSecretKey;
   static int lastTab;
   static int listCursor;
   static int localMember;
   static int[] lootAmounts;
   static int lootEntryCount;
   static int[] lootItems;
   static int[] lootKinds;
   static int lootTotalWeight;
   static int[] lootWeights;
   static int memberCount;
   static int[] memberReady;
   static int menuCount;
   static int menuCursor;
   static boolean messageIsGems;
   static char messageKind;
   static boolean messagePending;
   static String messageText;
   static boolean missionFinished;
   static int missionMode;
   static int missionPhase;
   static long missionStartTime;
   static int missionTimer;
   static int newOfferCount;
   static int nextCommand;
   static int nextScreen = -1;
   static int[] openedChests;
   static int openedCount;
   static int optionMode;
   static boolean optionToggle;
   static int[][] orderItems;
   static int[] orderLimits;
   static int[][] orderRewards;
   static boolean ordersReady;
   static boolean overlayActive;
   static int pendingInvite = -1;
   static Unit pendingRemoval;
   static short[] plantCounts = new short[64];
   static int[] plantIds = { // growing unit cards (table 0 col 1)
      2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008, 2009, 2010, 2011, 2012, 2013, 2014, 2015,
      2016, 2017, 2018, 2019, 2020, 2021, 2022, 2023, 2024, 2025, 2026, 2027, 2028, 2029, 2030, 2031,
      2032, 2033, 2034, 2035, 2036, 2037, 2038, 2039, 2040, 2041, 2042, 2043, 2044, 2045, 2046, 2047,
      2048, 2049, 2050, 2051, 2052, 2053, 2054, 2055, 2056, 2057, 2058, 2059, 2060, 2061, 2062, 2063 };
   static boolean popupActive;
   static int previousArea;
   static int previousTown;
   static int primaryOwnedAmount;
   static int primaryUpgradeAmount;
   static int primaryUpgradeCost;
   static int primaryUpgradeItem;
   static int[] productIds = new int[6];
   static boolean purchasePending;
   static int purchaseScreen;
   static int purchaseSource;
   static int[] questCosts;
   static boolean questListLocked;
   static int questListOffset;
   static int[] questStates;
   static boolean readyShown;
   static long refreshTime;
   static int[] rewardAmounts;
   static int[] rewardBadges;
   static int rewardCount;
   static int[] rewardFrames;
   static int[] rewardIcons;
   static String[] rewardNames;
   static int[] rewardPicks;
   static int savedZoom;
   static int secondaryOwnedAmount;
   static int secondaryUpgradeAmount;
   static int secondaryUpgradeCost;
   static int secondaryUpgradeItem;
   static int secondModeCost;
   static int[] secondRewardCount;
   static int[] secondRewardItem;
   static boolean[] secretFound = new boolean[22];
   static int[] secretKeys = new int[22];
   static int selectedMenuEntry;
   static int[] selectedStats = new int[3];
   static String selectedUnitName;
   static int[] settings = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1500, 100 }; // tuning values: [24] cap of a helper's happiness, [25] happiness per level (rows of IntTable 24)
   static boolean settingsVisible;
   static boolean shopListLocked;
   static int shopPage;
   static int[] shopStates;
   static int slideHandle;
   static boolean sliderModeActive;
   static int slotCount;
   static int slotCursor;
   static int[] slotIcons;
   static int slotPage;
   static int[] slotPrimary;
   static int[] slotRequiredLevel;
   static int[] slotSecondary;
   static int[] slotTertiary;
   static int storedFeed;
   static int storyChapter;
   static int storyStep;
   static int tabColumn;
   static int tabIndex;
   static int tabMode;
   static int tabScroll;
   static int targetIndex;
   static boolean[] taskComplete;
   static int[] taskGoal;
   static int[] taskOwner;
   static int[] taskProgress;
   static int[] taskStatus;
   static short[] taskTarget = new short[117]; // of each good the task board lists, the count owned (0s until it lists some)
   static int[] taskType;
   static int thirdModeCost;
   static int[] thirdRewardCount;
   static int[] thirdRewardItem;
   static boolean toggleModeActive;
   static int totalValue;
   static int town;
   static int travelMode;
   static int travelState;
   static int travelTarget;
   static boolean tutorialBlocked;
   static int tutorialStep; // tutorial step: 0 new game, 1..59 running, -1 over
   static boolean unitSelected;
   static int wonCurrency;
   static int wonFood;
   static int wonSeeds;

   // tutorial guide, world map view, camera sweep, neighbour visits
   static boolean allLit;
   static boolean autoPlay;
   static int boundsBottom;
   static int boundsLeft;
   static int boundsRight;
   static int boundsTop;
   static int cameraAccum;
   static boolean cameraActive;
   static long cameraLastTime;
   static int cameraMode;
   static int cameraStep;
   static int cameraTargetX;
   static int cameraTargetY;
   static boolean cameraVisible;
   static int cameraX;
   static int cameraX2;
   static int cameraY;
   static int cameraY2;
   static int commandGroup;
   static int currentLevelIndex;
   static int[] levelRequestFlags;
   static int[][] encounterSlotCounts;
   static int[][] homeOrders;
   static long[][] encounterTimers;
   static boolean exitA;
   static boolean exitB;
   static int goalProgress;
   static int goalTarget;
   static int goalType;
   static int guideProgress; // progress points of a guide step
   static boolean hasAllSlots;
   static boolean hasDoneItems;
   static boolean hasPendingWarp;
   static boolean hasQueuedSprite;
   static boolean hideTopBar;
   static boolean highlightEnabled;
   static boolean hudVisible;
   static boolean[] itemDone;
   static boolean[] itemDoneB;
   static int lastWarp;
   static int levelOffsetB;
   static Unit[] levelUnits;
   static int[] listEntries = new int[1];
   static int listLength;
   static int listOrientation;
   static int listSize;
   static int listStart;
   static int mapModeFlag;
   static int mapScrollX;
   static int mapScrollY;
   static AudioControl mapSprite;
   static AudioControl mapView;
   static boolean menuOpen; // a growing plot's menu is offered (from the tutorial's end)
   static boolean messageShown;
   static boolean onlineEnabled;
   static int overlaySpriteIndex;
   static int overlayX;
   static int pendingBits;
   static int pendingIndex = -1;
   static int pendingOffsetX;
   static int pendingOffsetY;
   static boolean pendingOnlineReset;
   static boolean pendingReturn;
   static int pendingScreen = -1;
   static Unit pendingTarget; // unit the pointer widget follows
   static int[] rectA = new int[2];
   static int[] rectB = new int[4];
   static boolean requestRestart;
   static int requiredIndexB;
   static int[] requiredLevelsB;
   static int scalePercent = 100;
   static int scrollOffset;
   static int selectionIndex;
   static boolean optionsButtonWasShown;
   static boolean button32WasShown;
   static AudioControl[] slotAccounts;
   static long[] slotTimes;
   static Unit[] slotViews;
   static int spriteIndex;
   static int spriteX;
   static int spriteY;
   static int spriteZ;
   static int stageVariant;
   static boolean stepDone;
   static boolean stepStarted;
   static int sweepX0;
   static int sweepX1;
   static int sweepXMid;
   static int sweepY0;
   static int sweepY1;
   static int sweepYMid;
   static boolean stepLatch;
   static int levelPrice;
   static int levelNeedA;
   static int levelNeedB;
   static int levelSkipCostA;
   static int levelSkipCostB;
   static int levelCoinsShown;
   static int levelOwnedA;
   static int levelOwnedB;
   static int levelNeedNameA;
   static int levelNeedNameB;
   static boolean[] uiFlags = new boolean[3];
   static int[] unitSizes = new int[26];
   static int visibleRows;
   static int warpCoinCost; // coins per warp of world-map step 4

   // scene images and effects, option lists
   // options menu rows (text ids): settings, sound, help, credits, 64 (signed-in only), more games
   static int[] allMenuOptions = { 65, 66, 80, 75, 64, 839 };
   static int areaX1;
   static int areaX2;
   static int areaY1;
   static int areaY2;
   static boolean settingsElementsShown;
   static int battleDamageDealt;
   static int battleDamageTaken;
   static int battleItemsUsed;
   static int battleKills;
   static int battleLosses;
   static boolean debugElementsShown;
   static long battleReward;
   static long battleScore;
   static boolean battleSynced;
   static int battleTurns;
   static boolean catalogModeActive;
   static String[][] elementTexts;
   static boolean iconModeActive;
   static int lastSound;
   static boolean listModeActive;
   static boolean tipsElementsShown;
   static int maxScrollOffset = 999999999; // a sale's total is capped here, as coins are
   static boolean creditsElementsShown;
   static boolean optionsShown;
   static AudioControl[] overlays = new AudioControl[13];
   static int[][] panelExtra;
   static boolean pushEnabled;
   static int scrollOffsetCopy;
   static boolean settingsPanel;
   static int[] shopPrices;
   static int shopSelection;
   static boolean soundPanel;
   static int stageNumber;
   static boolean syncDone;
   static boolean syncPending;
   static int syncResult;
   static int syncState;
   static long syncTime;
   static boolean tipsPanel;
   static int visibleMenuOptionCount;
   static int[] visibleMenuOptions = new int[allMenuOptions.length];
   static boolean volumeModeActive;

   // unit behaviour: focus, timers, item cards, regions
   static Unit camera;
   static int[] chances = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // percent: [10] a collection piece drops at a harvest
   static boolean clipEnabled;
   static int[] defaultCards = { 3000 }; // card of an empty plot (table 2 row 0)
   static int dragDX;
   static int dragDY;
   static int lastPointerX; // the pointer where updateDrag last saw it
   static int lastPointerY;
   static int dragGroup = -1; // the scroll group a drag over its frame moves (Renderer.updateAll), -1 none
   static int groupDragX; // the pointer where that drag last moved it
   static int groupDragY;
   static int offerDragY; // where a drag over the coin offers last turned them (dragOffers)
   static int gameMode;
   static ImageScaler[] images = new ImageScaler[160]; // sprite group 0 (160 slots)
   static int inputBlock;
   static short[] itemCards;
   static int[] itemFrames;
   static int[] itemModels;
   static int landmarkX;
   static int landmarkY;
   static int[] levelThresholds = new int[1];
   static int messageId = -1;
   static int pendingRegion;
   static int pointerX;
   static int pointerY;
   static int progressPercent;
   static String progressText;
   static boolean[] regionChecked = new boolean[13];
   static boolean scrollLocked;
   static int sequenceState;
   static boolean soundPlaying;
   static int soundTickLimit;
   static int soundTicks;
   static boolean storageFull;
   static int storageNotice;
   static int toolMode;
   static int visitCoinCost;
   static int visitGemCost;
   static int visitSubtype;
   static byte visitVariant;
   static boolean wanderStarted;
   static int zoom = 100;

   // used by the remaining classes
   static int altLevel;
   static int animalCap;
   static int buildingCap;
   static AudioControl[] controls;
   static int machineCap;
   static int mainLevel;
   static int pendingStorage;
   static int pressedNode = -1;
   static boolean refreshPending;
   static boolean skipPatches;
   static int stageCost;
   static int stageTitleId;
   static int uiFrame;

   // ---- canvas, frame loop and state dispatcher ----

   /** The frame thread; the loop ends when this no longer names it. */
   static Thread frameThread;

   /** Shortest frame in ms, so the loop leaves time to the event thread. */
   static final int FRAME_MS = 40;

   /** Time of the last frame start. */
   static long lastFrame;

   GameState(MIDlet midlet, Display display)
   {
      // BaseCanvas() has made the back buffer (screenWidth x screenHeight) that paint draws.
      MathUtil.midlet = midlet;
      MathUtil.displayHandle = display;
      // layout tables and sprite groups: the splash (state 2) needs them before any load step
      GameSetup.initResourceTables();
      // the farm HUD's block: every stack change before the load script sets its boxes
      GameSetup.ensureLoaded(1, true);
      GameController.initSlotArrays();
      // unit lists, collision map, action queue and the per-farm tables, before any load step
      Unit.initStatics();
      GameEngine.allocCollisionMap();
      GameEngine.initActionQueue();
      WorldController.initAnimalHomes();
      WorldController.initLevelFlags();
      WorldController.resetSlotTimes();
      Stages.initAchievementData();
      Stages.loadItemTables();
      GameCommands.resetListState();
      GameController.resetSlotState();
      GameCommands.buildTables();
      Stages.allocQueueArrays();
      // task slots (the four HUD task icons 1/43..46), the task table's rows, then the task arrays
      taskSlots = 4;
      taskCount = IntTable.load(6).rowCount;
      // task id of each task row (table 6 col 1): the game asks for some tasks by row
      // (isTaskActive(row), isTaskCompleted(keyTaskIds[row]); the land regions' tasks, rows 24..290)
      IntTable taskRows = IntTable.load(6);
      keyTaskIds = new int[taskRows.rowCount];
      for (int i = 0; i < taskRows.rowCount; i++)
      {
         keyTaskIds[i] = taskRows.values[i][1];
      }
      GameScreens.initTaskArrays();
      // card id of each building row (table 3 col 1): a daily bonus building reports its own (event 7)
      IntTable buildings = IntTable.load(3);
      bonusItems = new int[buildings.rowCount];
      for (int i = 0; i < buildings.rowCount; i++)
      {
         bonusItems[i] = buildings.values[i][1];
      }
      // per item row (table 1): card id (col 1) and the icon a flying drop shows (sprite col 3, frame col 4)
      IntTable items = IntTable.load(1);
      itemCards = new short[items.rowCount];
      itemModels = new int[items.rowCount];
      itemFrames = new int[items.rowCount];
      for (int i = 0; i < items.rowCount; i++)
      {
         itemCards[i] = (short)items.values[i][1];
         itemModels[i] = items.values[i][3];
         itemFrames[i] = items.values[i][4];
      }
      // empty stack, state 1 queued
      GameController.resetGameState();
      // shown last: showNotify starts the frame loop
      setFullScreenMode(true);
      // setCurrent shows the canvas and showNotify starts the frame loop, so every table set up
      // above must be ready before this line.
      display.setCurrent(this);
   }

   /** Starts the frame thread, or resumes it after pause(). */
   void start()
   {
      // Only one loop runs: a second showNotify while the thread lives starts nothing. lastFrame
      // is reset so the first frameTime after a pause is not the length of the pause.
      if (frameThread == null)
      {
         lastFrame = System.currentTimeMillis();
         frameThread = new Thread(this);
         frameThread.start();
      }
   }

   /**
    * Pauses the sound. The MIDlet's pause (pauseApp) leaves the frame loop running: MicroEmulator
    * resumes a MIDlet with startApp alone, which does not start a stopped loop again.
    */
   void pause()
   {
      AudioControl.pauseAll();
   }

   public void run()
   {
      // Clearing or replacing frameThread ends this loop after its current frame.
      while (frameThread == Thread.currentThread())
      {
         long now = System.currentTimeMillis();
         MathUtil.frameTime = (int)(now - lastFrame);
         lastFrame = now;
         MathUtil.beginFrame();
         try
         {
            GameController.updateStateStack();
            // the farm unit under a tap (not a drag) on the frame the pointer is lifted; none under a
            // touchable element of the screen on show, which takes the tap
            pointerX = MathUtil.getPointerX();
            pointerY = MathUtil.getPointerY();
            // getDragDistance is 0 or at least 50, so a unit is picked only for a release that
            // never dragged.
            touchedObject = MathUtil.isPointerReleased() && getDragDistance() < 50 && Unit.units != null
                  && !Renderer.onElement() ? NodeQueries.pickAny(0) : null;
            updateDrag();
            // event 8 (keys and pointer) to the top state; input it leaves goes to the elements of
            // the screen on show: taps through the element layer, keys through the screens' key maps
            if (stateTop >= 0 && !GameController.sendInputEvent())
            {
               Renderer.updateAll();
               int command = ScreenLogic.resolveInputCommand();
               if (command == -1)
               {
                  command = GameController.getPendingAction();
               }
               if (command != -1)
               {
                  GameRules.dispatchCommand(command);
               }
            }
            // event 2 (update); not while a state change waits, so that an update cannot replace
            // the change that an enter or an input queued (pendingState holds one change only)
            if (pendingOp == -1 && stateTop >= 0)
            {
               GameController.advanceFrame();
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         // serviceRepaints waits for the paint, so the next update never changes state while
         // renderFrame runs.
         repaint();
         serviceRepaints();
         MathUtil.endFrame();
         long spent = System.currentTimeMillis() - now;
         try
         {
            // Sleeps the rest of the 40 ms frame, and at least 1 ms after a long one: a 15 ms
            // frame sleeps 25 ms.
            Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   /** Paints the visible states (event 3) into the back buffer. */
   public void renderFrame(Graphics g)
   {
      MathUtil.graphics = g;
      try
      {
         // nothing to paint before the first state is pushed
         if (stateTop >= 0)
         {
            MathUtil.painter = Thread.currentThread();
            GameController.rewindStateStack();
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      // Cleared even when painting threw.
      MathUtil.painter = null;
   }

   /** Shown again (focus regained): the loop resumes. */
   protected void showNotify()
   {
      start();
   }

   /** Hidden (focus lost, backlight off): the loop stops and the sounds pause. */
   protected void hideNotify()
   {
      // This only drops the thread reference; the running loop sees it on its next test and ends.
      frameThread = null;
      pause();
   }

   protected void keyPressed(int code)
   {
      // a key MicroEmulator gives is the typed character (keyDown, holding its key, set it already)
      if (code > 0 && heldKeyCode == -1)
      {
         lastKeyChar = (char) code;
      }
      MathUtil.keyPressed(MathUtil.mapKey(code, gameAction(code)));
   }

   protected void keyReleased(int code)
   {
      lastKeyChar = '\uffff'; // as keyUp clears it
      MathUtil.keyReleased(MathUtil.mapKey(code, gameAction(code)));
   }

   // getGameAction throws for codes that are no key of the device (the soft keys on some)
   private int gameAction(int code)
   {
      try
      {
         return getGameAction(code);
      }
      catch (IllegalArgumentException e)
      {
         return 0;
      }
   }

   protected void pointerPressed(int x, int y)
   {
      MathUtil.pointerPressed(x, y);
   }

   protected void pointerDragged(int x, int y)
   {
      MathUtil.pointerDragged(x, y);
   }

   protected void pointerReleased(int x, int y)
   {
      MathUtil.pointerReleased(x, y);
   }

   /**
    * Sends event (0 enter, 1 activate, 2 update, 3 paint, 4 covered, 5 exit, 6 reset, 8 input) to
    * the handler of the state at stackIndex and returns its answer (for 8: input consumed).
    */
   static boolean sendStateEvent(int event, int stackIndex)
   {
      try
      {
         switch (stateStack[stackIndex])
         {
         case 1:
            return GameEngine.onScreenEvent(event);
         case 2:
            return GameEngine.onAppState(event);
         case 3:
            return GameScreens.onHelpScreenEvent(event);
         case 4:
            return GameEngine.onLoadingState(event);
         case 5:
            return GameEngine.onRestartState(event);
         case 6:
            return GameScreens.onCreditsEvent(event);
         case 7:
            return GameEngine.onListState(event);
         case 8:
            return GameEngine.onTaskBoardState(event);
         case 9:
            return Stages.handleOrderScreen(event);
         case 10:
            return Stages.handleStageScreen(event);
         case 11:
            return Stages.handleQueueScreen(event);
         case 12:
            return Stages.handleUpgradeScreen(event);
         case 13:
            return Stages.handleLevelUpScreen(event);
         case 14:
            return Stages.handleOptionsScreen(event);
         case 15:
            return Stages.handleInfoScreen(event);
         case 16:
            return Stages.handleCraftScreen(event);
         case 17:
            return GameScreens.onWorldEvent(event);
         case 18:
            return GameScreens.onMapEvent(event);
         case 19:
            return GameScreens.onDialogEvent(event);
         case 25:
            return ScreenLogic.onChestEvent(event);
         case 26:
            return GameScreens.onDetailEvent(event);
         case 27:
            return Stages.handleOrderListScreen(event);
         case 28:
            return Stages.handleShopScreen(event);
         case 29:
            return Stages.handleLandmarkScreen(event);
         case 30:
            return Stages.handleLandmarkStageScreen(event);
         case 31:
            return Stages.handleCollectionScreen(event);
         case 34:
            return GameScreens.onPremiumShopEvent(event);
         case 35:
            return GameScreens.onLoadingEvent(event);
         case 36:
            return GameScreens.onNeighborFarmEvent(event);
         case 37:
            return GameScreens.onStatsEvent(event);
         case 38:
            return GameScreens.onInventoryEvent(event);
         case 39:
            return Stages.handleAchievementScreen(event);
         case 42:
            return GameScreens.onMessageEvent(event);
         // A state number with no handler answers false, so input sent to it is not consumed.
         default:
            return false;
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return false;
      }
   }

   /** States that paint the whole screen: painting starts at the nearest one below the top. */
   static boolean isRootState(int state)
   {
      return state == 2 || state == 4 || state == 17 || state == 36;
   }

   /** Saves the game progress, the own farm and the header; after a reset the stores stay empty. */
   static void saveState()
   {
      // After progressReset nothing is written, so the emptied stores stay empty.
      if (progressReset)
      {
         return;
      }
      GameController.saveAllState();
      GameController.saveGameplay();
      GameController.saveHeader();
   }

   /** Stops the frame thread and closes the sound players. */
   static void release()
   {
      frameThread = null;
      // Players are set to null after closing, so getState reads the channels as idle.
      for (int i = 0; i < AudioControl.players.length; i++)
      {
         if (AudioControl.players[i] != null)
         {
            AudioControl.players[i].close();
            AudioControl.players[i] = null;
         }
      }
   }

   // ---- methods ----

   // -- money and progress --

   /** The coins the player holds. */
   static int getCoins()
   {
      return coins;
   }

   static void setCoins(int amount)
   {
      coins = amount;
   }

   /** The premium currency (gems, "cash") the player holds. */
   static int getGems()
   {
      return cash;
   }

   static void setGems(int amount)
   {
      cash = amount;
   }

   /** Adds (or with a negative amount takes) gems; the balance never goes below 0. */
   static void addGems(int amount)
   {
      // Clamped at 0: adding -30 to 20 gems leaves 0.
      cash = cash + amount < 0 ? 0 : cash + amount;
   }

   /** Energy gained from an effect; it never goes below 0. */
   static void addEnergy(int amount)
   {
      // Clamped at 0 like the gems.
      energy = energy + amount < 0 ? 0 : energy + amount;
   }

   /** Tickets are item 110 of the item table, kept with the other items but outside the storage count. */
   static void addTickets(int amount)
   {
      addItem(0, 110, amount);
   }

   /** Adds to (or takes from) the count of an item used as a currency, such as the feed a unit eats. */
   static void addBalance(int item, int amount)
   {
      addItem(0, item, amount);
   }

   /** The player's level (1 on a new game). */
   static int getLevel()
   {
      return playerLevel;
   }

   /** Sets the level and keeps the experience gained inside the level. */
   static void setCurrentLevel(int level)
   {
      // Steps are read before the level changes, since they are measured from the level's start.
      // 130 xp at a level starting at 100 is 30 steps; moved to a level starting at 150, that
      // becomes 180 xp.
      int steps = getLevelSteps();
      playerLevel = level;
      setLevelSteps(steps);
   }

   /** Experience needed to reach level from level 1: the sum of the level gains below it. */
   private static long levelStartXp(int level)
   {
      long xp = 0L;
      // Sums levelGains[1..level-1], each counted as at least 1 and never past index 98; without
      // levelGains the sum is 0. With gains 100 and 150, level 3 starts at 250.
      for (int i = 1; i < level && i < 99 && levelGains != null; i++)
      {
         xp += 1 > levelGains[i] ? 1 : levelGains[i];
      }
      return xp;
   }

   /** Experience gained inside the current level; experience holds the total. */
   static int getLevelSteps()
   {
      return (int)(experience - levelStartXp(playerLevel));
   }

   static void setLevelSteps(int steps)
   {
      experience = levelStartXp(playerLevel) + steps;
   }

   /** The level that the total experience reaches (used when a save is read back). */
   static int levelForXp(long xp)
   {
      int level = 1;
      // Stops at 99, and stays at 1 without levelGains. With gains 100, 150 and 200, 260 xp
      // reaches level 3: it passes 250 but not 450.
      while (level < 99 && levelGains != null && xp >= levelStartXp(level + 1))
      {
         level++;
      }
      return level;
   }

   /** Shows the level and the experience inside it on the HUD labels (1,26) and (1,27). */
   static void refreshLevel()
   {
      // Experience below the level's start is raised to that start.
      if (getLevelSteps() < 0)
      {
         setLevelSteps(0);
      }
      // From level 50 on, the steps label is left as it was; only the level label changes.
      if (playerLevel < 50)
      {
         GameController.setLabel(GameRules.formatNumber(getLevelSteps()) + " / " + GameRules.formatNumber(GameEngine.getLevelStepGoal()), 1, 26);
      }
      GameController.setLabel(Integer.toString(playerLevel), 1, 27);
   }

   // The three level stats of table 27: how many machines (type 49), animals (type 52) and
   // trees and buildings (type 54) the farm may hold at this level.

   static void setMachineCap(int value)
   {
      machineCap = value;
   }

   static void setAnimalCap(int value)
   {
      animalCap = value;
   }

   static void setBuildingCap(int value)
   {
      buildingCap = value;
   }

   /** How many type-49 units (machines) the farm may hold. */
   static int getMachineCap()
   {
      return machineCap;
   }

   /** How many type-52 units (animals) the farm may hold. */
   static int getUnitCap()
   {
      return animalCap;
   }

   /** How many type-54 units (trees and buildings) the farm may hold. */
   static int getBuildingCap()
   {
      return buildingCap;
   }

   /** Helper slot i: its count and level start over. */
   static void setHeroSlot(int slot, int level)
   {
      heroCounts[slot] = 0;
      heroLevels[slot] = level;
   }

   /** Count of helper slot i (the debug panel lists slots 0..5). */
   static int getHeroCount(int slot)
   {
      return heroCounts[slot];
   }

   /** The gem price of unlocking production slot n: 5 gems for the 4th slot, 5 more for each one after. */
   static int slotPrice(int slot)
   {
      // Indices 0..3 cost nothing, index 4 costs 5 gems, index 6 costs 15.
      return slot <= 3 ? 0 : (slot - 3) * 5;
   }

   // -- stored values --
   // Counters, goals and rewards are kept through encode and read back through decodeValue. The
   // form is the plain value, so arrays that start at 0 read back 0.

   static int encode(int value)
   {
      return value;
   }

   static int decodeValue(int stored)
   {
      return stored;
   }

   /** The same for the long values (scores and rewards). */
   static long encode(long value)
   {
      return value;
   }

   static long decodeValue(long stored)
   {
      return stored;
   }

   /** The number written in a notice value ("" or a non-number reads 0). */
   static int parseNumber(String text)
   {
      try
      {
         // Surrounding spaces are dropped. A null text throws inside the try and also reads 0.
         return Integer.parseInt(text.trim());
      }
      catch (Exception ex)
      {
         return 0;
      }
   }

   /**
    * The cost of an order row in coins: column 6 is the price, column 7 the currency (0
    * coins, 1 gems, worth 100 coins each).
    */
   static int getCost(int price, int currency)
   {
      // Any currency other than 0 is priced as gems: 3 gems cost 300 coins.
      return currency == 0 ? price : price * 100;
   }

   // -- inventory and items --

   /**
    * Adds delta (or takes it) to item id of category 0..4 (the item, recipe, animal, tree and
    * building tables); the owned and the limit copy are kept equal and never go below 0. An id
    * below 0 means "no item" and changes nothing.
    */
   static boolean addItem(int category, int id, int delta)
   {
      if (id < 0)
      {
         return false;
      }
      // Clamped at 0, so taking 5 of 3 leaves 0 and still returns true.
      int count = GameEngine.getOwnedCount(category, id) + delta;
      if (count < 0)
      {
         count = 0;
      }
      // Both copies take the same value; readGameplay keeps the same rule.
      ownedCounts[category][id] = encode(count);
      limitCounts[category][id] = encode(count);
      return true;
   }

   /** How many of item id (category 0) the player holds. */
   static int getItemCount(int id)
   {
      return GameEngine.getOwnedCount(0, id);
   }

   /** Storage in use: the kinds of items held (GameEngine.countItems over all categories). */
   static int getUsedSpace()
   {
      return GameEngine.countItems(5);
   }

   /** Event (id, amount, kind) for the tasks: the objectives that count it move on. */
   static int trackEvent(int id, int amount, int kind)
   {
      return GameEngine.updateTaskObjectives(id, amount, kind, false);
   }

   /** Uses up boosts of the production queue. */
   static void useBoost(int count)
   {
      boostCount = boostCount - count < 0 ? 0 : boostCount - count;
   }

   // -- UI: highlights, frames, HUD, lists --

   /**
    * Shows the highlight of row selected of a row list and hides the others: count rows whose
    * highlight elements are first, second, ... (rows are second - first apart). selected -1 hides
    * them all.
    */
   static void highlightRange(int screen, int first, int second, int selected, int count)
   {
      // Rows are evenly spaced: first 220, second 221 and count 4 cover elements 220..223.
      int step = second - first;
      for (int i = 0; i < count; i++)
      {
         GameRules.setTileEnabled(screen, first + i * step, i == selected);
      }
   }

   /** Shows frame of element (screen, elem). */
   static void setWidgetFrame(int screen, int elem, int frame)
   {
      tileData[screen][elem][6] = (short)frame;
   }

   /**
    * The farm HUD on or off: the layer-1 boxes of coins (16), gems (21) and experience (25) that
    * GameRules.drawHud fills.
    */
   static void setHudEnabled(boolean on)
   {
      GameRules.setTileEnabled(1, 16, on);
      GameRules.setTileEnabled(1, 21, on);
      GameRules.setTileEnabled(1, 25, on);
   }

   /** Touch and keys on the farm are ignored while locked (tutorial steps). */
   static void setInputLocked(boolean locked)
   {
      inputLocked = locked;
   }

   /** The plot mode on or off: while on, a tapped plot takes the chosen seed or is harvested. */
   static void setBuildMode(boolean on)
   {
      placingItem = on;
   }

   /**
    * Sets up the command list that WorldController.navigateList moves through: entries 0..count-1
    * of command group, visibleRows rows on screen, orientation 0 vertical, 1 horizontal, the
    * cursor on entry selected.
    */
   static void initListScroll(int group, int selected, int count, int rows, int orientation)
   {
      commandGroup = group;
      listSize = count;
      visibleRows = rows;
      listOrientation = orientation;
      // At least one entry, so listEntries[0] exists even for an empty list.
      listEntries = new int[count > 0 ? count : 1];
      for (int i = 0; i < count; i++)
      {
         listEntries[i] = i;
      }
      selectionIndex = selected;
      // The selected entry lands on the last visible row: with 4 rows and entry 6 selected,
      // entries 3..6 show.
      scrollOffset = selected > rows - 1 ? selected - (rows - 1) : 0;
      // Group in the high 16 bits, entry in the low: group 8, entry 2 is 0x80002.
      selectedCommand = group << 16 | selected;
   }

   /** The command list back on its first entry. */
   static void clearSelection()
   {
      selectionIndex = 0;
      scrollOffset = 0;
      selectedCommand = commandGroup << 16;
   }

   /** Opens entry index of the options menu's list on show (settings or options), as its row's tap does. */
   static void openListEntry(int index)
   {
      GameSetup.openMenuItem(settingsPanel ? settingsItems[index] : visibleMenuOptions[index]);
   }

   /**
    * Moves the cursor of the grid on show (GameCommands.initGrid: gridColumn cells, gridWidth to a
    * row, gridSize on show) with the keys: left and right a cell, up and down a row. cursorRow is
    * the cell on show under it; past the cells on show the grid turns a row (scrollIndex, the first
    * cell shown).
    */
   static void updateListCursor()
   {
      int key = MathUtil.getKeyCode();
      // Codes 3 and 10 step back a cell, 4 and 12 forward a cell, 1 and 8 back a row, 2 and 14
      // forward a row. Any other key gives 0 and nothing moves.
      int step = key == 3 || key == 10 ? -1 : key == 4 || key == 12 ? 1 : key == 1 || key == 8 ? -gridWidth : key == 2 || key == 14 ? gridWidth : 0;
      int cell = scrollIndex + cursorRow + step;
      // A step before the first cell or past the last one is ignored.
      if (step != 0 && cell >= 0 && cell < gridColumn)
      {
         // The window turns a row when the cell leaves it. With 3 cells to a row, 6 on show and
         // more than 8 cells, stepping down from shown cell 5 at scrollIndex 0 reaches cell 8, so
         // scrollIndex becomes 3 and cursorRow stays 5.
         scrollIndex += cell < scrollIndex ? -gridWidth : cell >= scrollIndex + gridSize ? gridWidth : 0;
         cursorRow = cell - scrollIndex;
         GameController.playIfEnabled(63);
      }
   }

   // -- resources: sprite slots, the image queue, images, fonts, strings --

   /**
    * Queues a request on sprite slot (group, slot): op is the request bit (1 << op: 0 load, 1
    * unload, 2 pending), paletteMask the palettes it concerns (0xFFFF = the whole sprite),
    * palettes the two palette bytes kept for a load. An unload of a slot that holds no sprite only
    * drops a load still waiting there. processImageQueue carries the requests out.
    */
   static void releaseImage(int group, int slot, int paletteMask, int op, int palettes)
   {
      // op 0, 1 and 2 give bits 1, 2 and 4.
      int bit = 1 << op;
      if (bit == 2 && spriteGroups[group][slot] == null)
      {
         slotFlags[group][slot] &= ~1;
         return;
      }
      // The new request replaces the slot's earlier one in the low three bits. Palette masks add
      // up until the slot is updated.
      slotFlags[group][slot] = (byte)(slotFlags[group][slot] & ~7 | bit);
      slotMasks[group][slot] = (short)(slotMasks[group][slot] | paletteMask);
      slotPalettes[group][slot] = (short)palettes;
   }

   /**
    * Carries out the queued requests of a sprite group: mode 1 the loads (the group's pack must be
    * open), 2 the unloads, 3 both.
    */
   static void processImageQueue(int group, int mode)
   {
      for (int i = 0; i < groupSizes[group]; i++)
      {
         // mode is a mask over the request bits; neither 1, 2 nor 3 matches the pending bit 4.
         if ((slotFlags[group][i] & mode) != 0)
         {
            GameController.updateSlot(group, i);
         }
      }
   }

   /**
    * Builds the sprite of entry slot of the open pack. cacheNow caches the palettes in
    * paletteMask at once (otherwise modules are cached on first draw), keepPixels keeps ARGB
    * pixels instead of lcdui images, sharePalettes lets palettes firstPalette+1..lastPalette share
    * the cache of firstPalette.
    */
   static ImageScaler loadSprite(int slot, int paletteMask, boolean cacheNow, boolean keepPixels, boolean sharePalettes, byte firstPalette, byte lastPalette)
   {
      // The palette mask reaches the sprite only with cacheNow.
      ImageScaler sprite = new ImageScaler(MathUtil.packData(slot), cacheNow ? paletteMask : 0, keepPixels);
      if (sharePalettes)
      {
         // Palettes past the sprite's count are skipped.
         for (int p = firstPalette + 1; p <= lastPalette && p < sprite.paletteCount; p++)
         {
            sprite.cachePalette(p, 0, -1, firstPalette);
         }
      }
      return sprite;
   }

   static ImageScaler loadSprite(int slot, int paletteMask, boolean cacheNow, boolean keepPixels)
   {
      return loadSprite(slot, paletteMask, cacheNow, keepPixels, false, (byte)0, (byte)0);
   }

   /** The sprite of a model id: bit 0x8000 selects the object sprites (group 1), else the tile sprites (group 0). */
   static ImageScaler getImage(int modelId)
   {
      // 0x8005 is object sprite 5; 5 is tile sprite 5.
      if ((modelId & 0x8000) != 0)
      {
         return sprites[modelId & 0x7FFF];
      }
      return images[modelId];
   }

   /**
    * Leaves a screen's layout layer: its labels are dropped and its elements go back to the
    * layout's template values, its scroll groups unscrolled, so the next visit starts clean.
    */
   static void unloadLayer(int layer)
   {
      // The label array is kept; only its entries are dropped.
      if (elementTexts[layer] != null)
      {
         for (int i = 0; i < elementTexts[layer].length; i++)
         {
            elementTexts[layer][i] = null;
         }
      }
      if (baseNodes[layer] != null)
      {
         GameSetup.releaseResourceBlock(layer);
      }
      for (int g = 0; g < 10; g++)
      {
         // The scroll group's layer is in the high 16 bits of its entry 0. Setting [8] and [9] to
         // 0 unscrolls it.
         if (scrollGroups[g] != null && (scrollGroups[g][0] >> 16 & 0xffff) == layer)
         {
            scrollGroups[g][8] = 0;
            scrollGroups[g][9] = 0;
         }
      }
   }

   /**
    * The five text fonts (font ids 0..4 of the layouts), drawn with the platform font. The
    * element texts (GameRules.drawText) take them from font group 2.
    */
   static void loadFonts()
   {
      fonts = new FontRenderer[5];
      for (int i = 0; i < 5; i++)
      {
         fonts[i] = new FontRenderer(i);
      }
      // Only group 2 holds fonts; groups 0 and 1 stay null.
      fontGroups = new FontRenderer[3][];
      fontGroups[2] = fonts;
   }

   /**
    * Language settings read from the loaded strings: text 0 gives the digit grouping of numbers
    * (GameRules.formatNumber), 3 when the text is not a number.
    */
   static void loadStrings()
   {
      numberFormat = parseNumber(GameController.getText(0));
      // 0 or less, a non-number included, falls back to groups of 3.
      if (numberFormat <= 0)
      {
         numberFormat = 3;
      }
   }

   /**
    * The language index of the phone's locale (microedition.locale), 0 (English) when it is not
    * one of the supported languages.
    */
   static int systemLanguage()
   {
      // language codes by language index, null where the index is not a language
      String[] codes = { "en", "fr", "de", "it", "es", "pt", null, null, null, null, "ru", "tr", null, null, null, "ja", "zh" };
      String locale = System.getProperty("microedition.locale");
      if (locale != null && locale.length() >= 2)
      {
         // The first two letters, lower-cased: "de-DE" gives "de", index 2. The null entries never
         // match.
         String code = locale.substring(0, 2).toLowerCase();
         for (int i = 0; i < codes.length; i++)
         {
            if (code.equals(codes[i]))
            {
               return i;
            }
         }
      }
      return 0;
   }

   /** The pack that holds the strings of the current language: "/" + (11 + language + offset). */
   static int languagePack(int offset)
   {
      // Language 2 with offset 0 is pack 13.
      return 11 + language + offset;
   }

   // -- sound and music --

   /** Plays sound id once on the effects channel (an empty entry of the sound pack plays nothing). */
   static void startSound(int id)
   {
      // lastSound is recorded even when the entry is empty.
      lastSound = id;
      if (soundStreams[id] == null)
      {
         return;
      }
      try
      {
         // The effects channel holds one sound, so this replaces one that is still playing.
         AudioControl.playSound(1, id, 1);
      }
      catch (Exception ex)
      {
         // the phone could not play it: the game goes on without this sound
      }
   }

   /** Plays a music or ambience track once on the music channel when music is on. */
   static void playMusic(int track)
   {
      if (!audioReady || !soundEnabled || musicMuted || interrupted || soundStreams[track] == null)
      {
         return;
      }
      try
      {
         AudioControl.playSound(0, track, 1);
      }
      catch (Exception ex)
      {
         // the phone could not play it: the track is skipped
      }
   }

   /** The nine music tracks (sound ids 1..9) in a new random order. */
   static void shufflePlaylist()
   {
      if (playlist == null)
      {
         playlist = new int[9];
      }
      // The order starts from 1..9 on every call, so a shuffle never depends on the last one.
      for (int i = 0; i < 9; i++)
      {
         playlist[i] = 1 + i;
      }
      for (int i = 8; i > 0; i--)
      {
         int j = MathUtil.random(0, i + 1);
         int t = playlist[i];
         playlist[i] = playlist[j];
         playlist[j] = t;
      }
   }

   /** Pauses the music channel; restartMusic plays its track again. */
   static void pauseMusic()
   {
      try
      {
         // stopSound only stops a started player. The player and its track stay for restartMusic.
         AudioControl.stopSound(0);
      }
      catch (Exception ex)
      {
         // a player that cannot stop has ended already
      }
   }

   /** Starts the current track of the music channel again from its beginning. */
   static void restartMusic()
   {
      int track = AudioControl.getCurrentTrack(0);
      if (track >= 0)
      {
         // playMusic still checks the sound settings, so a muted game restarts nothing.
         playMusic(track);
      }
   }

   /** Vibrates for ms milliseconds when vibration is on. */
   static void vibrate(int ms)
   {
      if (vibrationEnabled)
      {
         MathUtil.displayHandle.vibrate(ms);
      }
   }

   // -- premium shop (billing) and online panel: the game's side --
   // The catalogue is the "Cash" record store that the billing stand-in (Billing) writes: record i
   // holds (long key, long value) pairs, key 100 the price, key 200 the premium amount the item
   // gives. Purchases and redeem codes go to the billing, whose answer is the result code shown.

   /** Whether the catalogue holds any item. */
   static boolean hasCashItems()
   {
      return Billing.getProductCount() > 0;
   }

   /** Purchases are possible only with a catalogue to buy from. */
   static boolean isPurchaseAllowed()
   {
      return hasCashItems();
   }

   /** Version of the catalogue: its item count, so a changed catalogue is read again. */
   static int getCashVersion()
   {
      return MathUtil.getRecordCount("Cash");
   }

   /** Price of catalogue item i. */
   static int getCashPrice(int item, String store)
   {
      return (int)MathUtil.getRecordLong(100L, item, store);
   }

   /** Name of catalogue item i: its premium amount, null for an item that gives nothing. */
   static String getCashName(int item)
   {
      long amount = MathUtil.getRecordLong(200L, item, "Cash");
      if (amount <= 0L)
      {
         return null;
      }
      return GameRules.formatNumber(amount) + " Cash";
   }

   /**
    * Buys catalogue item index of store from the billing; a paid item credits its premium amount.
    * readShopState shows the answer.
    */
   static void buyCash(int index, String store)
   {
      // Gems are credited only for a PAID answer. purchaseInProgress makes readShopState report
      // the outcome on its next read.
      if (Billing.purchase(index) == Billing.PAID)
      {
         addGems((int)MathUtil.getRecordLong(200L, index, store));
      }
      pendingResult = index;
      purchaseInProgress = true;
      shopStateLocked = false;
      resultShown = false;
   }

   /**
    * State of the billing for the premium shop: 7 the purchase was paid, 3 it failed (unpaid), 6
    * the catalogue is ready, 0 nothing to show but the last result.
    */
   static int readShopState()
   {
      if (purchaseInProgress)
      {
         // While a purchase is being reported, any code but PAID reads as failed.
         return getResultCode() == Billing.PAID ? 7 : 3;
      }
      if (hasCashItems())
      {
         return 6;
      }
      return 0;
   }

   /** Result code of the last billing request (-1 unpaid, 0 paid, 11 code refused, 12 nothing asked). */
   static int getResultCode()
   {
      return Billing.getResultCode();
   }

   /** Result code for a finished request of item pending (12 when nothing was asked). */
   static int resolveResult(int pending)
   {
      // A negative pending means nothing was asked, which reads 12 whatever the billing holds.
      return pending >= 0 ? getResultCode() : 12;
   }

   /** Shows result code on the premium screen's result text. */
   static void showResult(int code)
   {
      resultCode = code;
      Renderer.showResultPanel();
   }

   /** The premium balance: what the player holds, paid purchases credited when paid. */
   static long fetchBalance(long key)
   {
      return getGems();
   }

   /** A redeem code is checked by the billing. */
   static boolean redeemCode(int code)
   {
      return Billing.redeem(code);
   }

   /** A code went through: the code entry is emptied and the result shows success. */
   static void startCodeRedeem()
   {
      Renderer.clearEnteredCode();
      pendingResult = -1;
      resultCode = 0;
   }

   /**
    * The application finished its start (state 1): the billing starts with no purchase and the
    * catalogue is read again. With purchases on (iapEnabled) the premium shop runs the billing
    * (premiumMode: its Cash tab, the HUD's premium shop button).
    */
   static void setAppLoaded(boolean loaded)
   {
      if (loaded)
      {
         premiumMode = iapEnabled;
         purchaseInProgress = false;
         pendingResult = -1;
         cashLoaded = false;
      }
   }

   /** The premium shop starts over: the catalogue is read again and no purchase or result is pending. */
   static void resetShop()
   {
      cashLoaded = false;
      cashDirty = true;
      purchaseInProgress = false;
      shopStateLocked = false;
      resultShown = false;
      pendingResult = -1;
   }

   /** Whether the player signed in before (a player name is kept). */
   static boolean hasLinkedAccount()
   {
      return playerName != null && !playerName.equals("");
   }

   /** The online panel starts over with the kept account (after its dialog closed). */
   static void reloadSession()
   {
      playerName = MathUtil.readUserId();
      // 3 with a kept name, 2 (the sign-in panel) without one.
      onlineState = hasLinkedAccount() ? 3 : 2;
      requestDone = false;
      requestFailed = false;
      serverError = false;
   }

   // The sign-in panel (online state 2): the player types a name, fire, a password, fire; the form
   // goes by HttpFetcher as a POST of name "\n" password to /login (connectionPhase 4) or
   // /register (3) of the sign-in service at the app property Online-Server, and its answer ("OK"
   // or "ERR") is read on a later frame. Up, down, left and right switch between log-in and
   // register. Text comes from the platform's typed character (BaseCanvas.lastKeyChar), '\b' erases.

   static HttpFetcher signIn; // request in flight, null none
   static String signInName; // name of the form, null while it is typed
   static char typedChar; // lastKeyChar already taken, so a held key types once

   /** Going online needs a signed-in player (GameCommands.enableOnlineMode): the sign-in panel opens at log-in. */
   static void openSignIn()
   {
      onlineState = 2;
      connectionPhase = 4;
      signIn = null;
      signInName = null;
      inputText = "";
      requestDone = false;
      requestFailed = false;
      serverError = false;
   }

   /** Log-in form of the sign-in panel. Returns the command to run, -1 none. */
   static int handleLoginInput()
   {
      return handleSignInForm("/login");
   }

   /** Register form of the sign-in panel; each registration sent counts in retryCount. */
   static int handleRegisterInput()
   {
      return handleSignInForm("/register");
   }

   private static int handleSignInForm(String path)
   {
      // While a request is in flight, keys and typed characters are ignored. The answer is read on
      // the first frame the fetcher is no longer busy.
      if (signIn != null)
      {
         if (!signIn.isBusy())
         {
            readSignInAnswer();
         }
         return -1;
      }
      char c = lastKeyChar;
      // typedChar holds the character already taken, so a character left in lastKeyChar over
      // several frames types once. Its release resets lastKeyChar, so pressing it again types
      // again. Spaces and control characters are not typed.
      if (c != typedChar && c > ' ' && c < '\uffff')
      {
         inputText += c;
      }
      else if (c != typedChar && c == '\b' && inputText.length() > 0)
      {
         inputText = inputText.substring(0, inputText.length() - 1);
      }
      typedChar = c;
      int key = MathUtil.getKeyCode();
      if (key >= 1 && key <= 4)
      {
         GameController.playIfEnabled(63);
         // A direction key switches between log-in and register. openSignIn empties the form and
         // sets phase 4, so the new phase is set after it.
         int phase = connectionPhase == 4 ? 3 : 4;
         openSignIn();
         connectionPhase = phase;
      }
      else if (key == 5 && inputText.length() > 0) // fire; 11 is the keypad's 5, typed
      {
         GameController.playIfEnabled(60);
         if (signInName == null)
         {
            signInName = inputText;
         }
         else
         {
            if (connectionPhase == 3)
            {
               // Counts the registrations sent, whatever their answer.
               retryCount++;
            }
            requestDone = false;
            requestFailed = false;
            signIn = new HttpFetcher();
            signIn.request(GloftGF2M.instance.getAppProperty("Online-Server"), path, signInName + "\n" + inputText);
         }
         // The field empties after each fire, so the password starts empty after the name.
         inputText = "";
      }
      // the field being typed (the password as stars), or the error text after a refusal
      String shown = inputText;
      // Once the name is kept, the field being typed is the password, shown as one star per
      // character.
      if (signInName != null)
      {
         shown = "";
         for (int i = 0; i < inputText.length(); i++)
         {
            shown += '*';
         }
      }
      else if (requestFailed && inputText.length() == 0)
      {
         shown = GameController.getText(45);
      }
      GameRules.setTileEnabled(8, 213, true);
      GameController.setLabel(shown, 8, 213);
      return -1;
   }

   /**
    * The service answered: a log-in signs the player in (the name is kept in store "UserId") and
    * ends the panel (connectionPhase 6); a registration goes on to log-in; a refusal or no answer
    * sets requestFailed and the form starts over.
    */
   private static void readSignInAnswer()
   {
      // Success needs a request that did not fail and an answer of exactly "OK". isConnected only
      // tells whether the request got through.
      boolean ok = !signIn.failed && "OK".equals(signIn.responseText);
      isConnected = !signIn.failed;
      requestDone = true;
      requestFailed = !ok;
      if (ok && connectionPhase == 4)
      {
         loggedIn = true;
         playerName = signInName;
         try
         {
            MathUtil.saveUserId(playerName);
         }
         catch (Exception ex)
         {
            // the name stays for this session only
         }
         GameCommands.updateNameButtons();
         connectionPhase = 6;
      }
      else if (ok)
      {
         connectionPhase = 4;
      }
      signIn = null;
      signInName = null;
   }

   /**
    * The online list: up and down move the cursor over its rows (8/220..223); a request of the
    * panel in flight is read when answered. Fire picks the row's command.
    */
   static int handleOnlineInput()
   {
      if (signIn != null)
      {
         if (!signIn.isBusy())
         {
            readSignInAnswer();
         }
         return -1;
      }
      updateListCursor();
      highlightRange(8, 220, 221, cursorRow, 4);
      int key = MathUtil.getKeyCode();
      if (key == 5 || key == 11)
      {
         GameController.playIfEnabled(60);
         // The & binds tighter than the |: layer in the high 16 bits, the row's command in the
         // low, with commands 6 apart. Layer 8, scrollIndex 0 and cursor row 2 give 0x80000 | 132.
         return currentLayer << 16 | 120 + 6 * (cursorRow + scrollIndex) & 0xFFFF;
      }
      return -1;
   }

   /**
    * A drag up or down over the coin offers turns them a row of their grid for each row pitch (44)
    * the pointer travels: the premium screen keeps them in no scroll group. A drag taps nothing.
    */
   static void dragOffers()
   {
      int y = MathUtil.getPointerY();
      // dir is 1 when the pointer is above its anchor, that is, dragged up.
      int dir = offerDragY > y ? 1 : -1;
      if (MathUtil.isPointerPressed())
      {
         offerDragY = y;
      }
      else if (offerListVisible && MathUtil.isTouching() && Math.abs(offerDragY - y) >= 44)
      {
         // The anchor moves one pitch per turn, so the list turns at most one row a frame: a
         // 100-pixel drag turns on two frames and keeps 12 pixels.
         offerDragY -= dir * 44;
         // pressedNode -1 keeps the drag from tapping the element it started on.
         pressedNode = -1;
         // No turn past the first or the last row.
         if (dir > 0 ? scrollIndex + gridSize < gridColumn : scrollIndex > 0)
         {
            scrollIndex += dir * gridWidth;
            GameController.playIfEnabled(63);
         }
      }
   }

   // -- units and the farm --

   /**
    * Creates a unit of type (types taking {x, y, layer}: 22 a placed item, 49 a machine) at world
    * (x, y) in unit list. Its footprint is not marked: a new plot (register) is held for placement,
    * which marks it where it is put down; a loaded one is marked by the loader.
    */
   static Unit createUnit(int type, int list, int x, int y, boolean register)
   {
      return Unit.create(type, list, new int[] { x, y, 12 });
   }

   /** Whether any grid cell of the w x h area centred on tile (tx, ty) is blocked or off the map. */
   static boolean isAreaBlocked(int tx, int ty, int w, int h)
   {
      // The area is centred, with the extra cell of an even size on the left and top: w 3 covers
      // tx-1..tx+1, w 2 covers tx-1..tx.
      int left = tx - (w >> 1);
      int top = ty - (h >> 1);
      for (int i = 0; i < w; i++)
      {
         for (int k = 0; k < h; k++)
         {
            if (!GameEngine.isWalkable(left + i, top + k))
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Finds the free spot nearest world (x, y) for the unit's footprint, searching rings of tiles
    * out to 10 tiles; out gets its world position. False when there is none.
    */
   static boolean canPlaceAt(Unit unit, int[] out, int x, int y)
   {
      int[] tile = new int[2];
      int[] world = new int[2];
      world[0] = x;
      world[1] = y;
      GameEngine.screenToTile(world, tile);
      int tx = tile[0];
      int ty = tile[1];
      // Ring 0 is the start tile; ring r tests only its border cells, row by row from the top, so
      // among equal rings the top-left spot wins. At most 21 x 21 tiles are tried.
      for (int r = 0; r <= 10; r++)
      {
         for (int dy = -r; dy <= r; dy++)
         {
            for (int dx = -r; dx <= r; dx++)
            {
               if ((dx == -r || dx == r || dy == -r || dy == r) && !isAreaBlocked(tx + dx, ty + dy, unit.width, unit.height))
               {
                  tile[0] = tx + dx;
                  tile[1] = ty + dy;
                  GameEngine.tileToScreen(tile, world);
                  out[0] = world[0];
                  out[1] = world[1];
                  return true;
               }
            }
         }
      }
      return false;
   }

   /** Whether the footprints of unit and ref touch or overlap (one grid cell apart at most). */
   static boolean isNear(Unit unit, Unit ref)
   {
      int[] a = new int[2];
      int[] b = new int[2];
      int[] pos = new int[2];
      pos[0] = unit.posX;
      pos[1] = unit.posY;
      GameEngine.screenToTile(pos, a);
      pos[0] = ref.posX;
      pos[1] = ref.posY;
      GameEngine.screenToTile(pos, b);
      // Half the summed footprints plus one cell: widths 2 and 3 give a reach of 3 tiles.
      int reachX = (unit.width + ref.width >> 1) + 1;
      int reachY = (unit.height + ref.height >> 1) + 1;
      return Math.abs(a[0] - b[0]) <= reachX && Math.abs(a[1] - b[1]) <= reachY;
   }

   /** Whether an order of the orders board (building 50/14) is done and waits to be claimed. */
   static boolean hasClaimableOrder()
   {
      // Bounded by the states array too, so an orderSlots larger than the array reads no further.
      for (int i = 0; i < orderSlots && i < orderStates.length; i++)
      {
         if (orderStates[i] == 4)
         {
            return true;
         }
      }
      return false;
   }

   /** Whether the whole tile layer is redrawn this frame (then single rectangles need no invalidate). */
   static boolean isFullRedraw()
   {
      return needsRedraw;
   }

   /**
    * How far the pointer travelled since it went down: 0 for a tap, at least 50 once it was
    * dragged (a tap and a drag are all callers tell apart).
    */
   static int getDragDistance()
   {
      // 0 or at least 50, never between, so a test against 50 separates a tap from a drag.
      return MathUtil.pointerMoved ? 50 + Math.abs(dragDX) + Math.abs(dragDY) : 0;
   }

   /**
    * A drag on the farm views that started on no element moves the camera by the pointer's
    * travel since the last frame (dragging, dragDX, dragDY; Unit.scrollWithMap).
    */
   static void updateDrag()
   {
      dragDX = 0;
      dragDY = 0;
      // On the press frame the anchor is the pointer, so the first drag frame measures from the
      // press.
      if (MathUtil.isPointerPressed())
      {
         lastPointerX = pointerX;
         lastPointerY = pointerY;
      }
      // A drag that began on an element (pressedNode set) moves no camera.
      dragging = MathUtil.isTouching() && MathUtil.pointerMoved && pressedNode == -1;
      if (dragging)
      {
         // Last minus current: a pointer moving right gives a negative dragDX.
         dragDX = lastPointerX - pointerX;
         dragDY = lastPointerY - pointerY;
         lastPointerX = pointerX;
         lastPointerY = pointerY;
      }
   }

   /** The key pressed this frame (5 fire, 11 the 5 key: select on the farm). */
   static int getPressedKey()
   {
      return MathUtil.getKeyCode();
   }

   /** Whether the farm is busy with a placement, so a building's notice waits. */
   static boolean isBusy()
   {
      return busy || placingItem || choosingItem;
   }

   /** The first start of the game: the intro (the premium shop with its message) was not shown yet. */
   static boolean isFirstLaunch()
   {
      return !introShown;
   }

   /** The highlight of the chosen object ends; with all its blinking marker goes too. */
   static void clearHighlight(boolean all)
   {
      highlightActive = false;
      if (all)
      {
         highlightAnim = null;
      }
   }

   /** Back on the own farm: the camera and selection state of the farm view start over. */
   static void resetWorldState()
   {
      selectedUnit = null;
      touchedObject = null;
      activeObject = null;
      dragActive = false;
      dragging = false;
      pendingAction = -1;
      pendingCommand = -1;
   }

   /** The farm view is entered: its tile layer is drawn whole on the next paint. */
   static void finishEnter()
   {
      needsRedraw = true;
      AudioControl.resetView(0);
   }

   /** End of the farm's paint: the dirty rectangles of the tile layer are drawn from now on. */
   static void commitFrame()
   {
      needsRedraw = false;
   }

   // -- feature flags, quests, tasks --

   /** Feature id (0..44) on or off: bit id & 7 of byte id >> 3 of stateFlags. */
   static void setFeatureEnabled(int id, boolean on)
   {
      if (on)
      {
         // Id 13 is byte 1, bit 5 (mask 0x20).
         stateFlags[id >> 3] |= (byte)(1 << (id & 7));
      }
      else
      {
         stateFlags[id >> 3] &= (byte)~(1 << (id & 7));
      }
   }

   /** Whether premium purchases are offered (the tips about them are shown only then). */
   static boolean isFeatureUnlocked()
   {
      return iapEnabled;
   }

   /** The tool the player holds on the farm, -1 none. */
   static void setSelectedItem(int tool)
   {
      toolMode = tool;
   }

   /** Quest q is done when all three objectives reached their goal (progress, goal pairs). */
   static boolean isQuestDone(int quest)
   {
      for (int j = 0; j < 3; j++)
      {
         // Pairs of (progress, goal) at 2j and 2j + 1; an objective counts once its progress is at
         // or above its goal.
         if (questProgress[quest][j * 2] < questProgress[quest][j * 2 + 1])
         {
            return false;
         }
      }
      return true;
   }

   /** Moves on to the next of the 20 quests. */
   static void advanceQuest()
   {
      // Stays on the last quest, 19.
      if (currentQuest < 19)
      {
         currentQuest++;
      }
   }

   /**
    * A card type placed or grown on the farm: the objectives "own N of card" (event kind 29) are
    * set to the number of units of that card now on the farm.
    */
   static void trackCardCount(int card)
   {
      trackEvent(card, NodeRefresh.countByCard(0, card), 29);
   }

   /** A collected piece: collection item item (row item >> 2, four pieces a row) counts one more. */
   static void addCollectionPiece(int item, int row)
   {
      // item & 3 picks the piece within its row: row 2, item 7 counts at index 11.
      collectionCounts[row * 4 + (item & 3)] = encode(decodeValue(collectionCounts[row * 4 + (item & 3)]) + 1);
   }

   /** The detail of task slot closes: a new task counts as seen (state 2) and the task button is marked. */
   static void closeTask(int slot)
   {
      // A done task (state 3) keeps its state; slot -1 or an empty slot only marks the button.
      if (slot >= 0 && taskIds[slot] != -1 && taskStates[slot] != 3)
      {
         taskStates[slot] = 2;
      }
      Renderer.markTasksChanged(true);
   }

   // -- screens: catalogue, options, shop lists, credits, tips --

   /**
    * Opens the build catalogue (state 7, GameEngine.onListState) on list mode mode (the table it
    * lists), sub-list sub (-1 all) and tab tab; reset starts the tab bar at its first tab.
    */
   static void openShop(int mode, int sub, int tab, boolean reset)
   {
      listMode = mode;
      listSub = sub;
      tabMode = tab;
      if (reset)
      {
         resetTabs();
      }
      GameController.pushState(7);
   }

   /** Opens the timed upgrade of building 50/18 (state 29). */
   static void openStorage()
   {
      GameController.pushState(29);
   }

   /** The catalogue's tab bar back to its first column. */
   static void resetTabs()
   {
      tabColumn = 0;
      tabScroll = 0;
      lastTab = 0;
      refreshTabs();
   }

   /**
    * The catalogue's tab changed (its five tabs are all on show: tabScroll stays 0): its list,
    * scroll group 0, starts again unscrolled.
    */
   static void refreshTabs()
   {
      if (scrollGroups[0] != null)
      {
         scrollGroups[0][8] = 0;
         GameRules.moveChain(0);
      }
   }

   /** The catalogue's tab page changed: the tab pageRow + pageStep is selected. */
   static void updateDisplayedSlots()
   {
      slotTotal = pageRow + pageStep;
      ScreenLogic.selectTab(slotTotal);
   }

   /** The premium screen's offer or cash list scrolled: its layer is laid out again. */
   static void updateListLayout()
   {
      Renderer.rebuildScrollGroups(8);
   }

   /** The helper list (layer 9) moved: its rows show from scrollIndex. */
   static void updateGridScroll()
   {
      updateListCursor();
      Renderer.showShopList(shopOpen);
   }

   /**
    * The storage screen (state 28, layer 10) opened or changed tab: its list starts at the top with
    * nothing chosen and holds the stored items of the tab's categories (0 goods, 1 crops and
    * animals, 2 items and decorations); the fill bar shows used against capacity.
    */
   static void refreshShopData()
   {
      shopScroll = 0;
      shopSelection = -1;
      Renderer.rebuildScrollGroups(10);
      // Tab 0 lists category 0, tab 1 categories 3 and 4, any other tab 1 and 2.
      Stages.loadShopCategories(shopTab == 0 ? new int[] {0} : shopTab == 1 ? new int[] {3, 4} : new int[] {1, 2});
      storageCapacity = encode(Renderer.getCapacity());
      storageUsed = GameEngine.countItems(5);
   }

   /** The options menu (layer 15) on its first entry. */
   static void resetOptionsMenu()
   {
      menuSection = 0;
      menuSubIndex = 0;
      menuCursor = 0;
      selectedIndex = 0;
      listOffset = 0;
      helpPanel = false;
      creditsPanel = false;
      tipsPanel = false;
      listModeActive = true;
   }

   /** The options menu's cursor highlight (rows 15/156..160). */
   static void refreshMenu()
   {
      highlightRange(15, 156, 157, menuCursor, 5);
   }

   /**
    * Input of the options menu (its event 8): nothing more to do here, the frame loop (run) hands
    * the menu's keys and taps to its elements and key map once.
    */
   static void onMenuResume()
   {
   }

   /** Closes the help or credits page of the options menu and shows the option list again. */
   static void closeMenu()
   {
      helpPanel = false;
      creditsPanel = false;
      creditsStarted = false;
      GameSetup.returnToOptionList();
   }

   /** Whether the time deadline (ms, System.currentTimeMillis) has passed. */
   static boolean isTimeElapsed(long deadline)
   {
      return System.currentTimeMillis() >= deadline;
   }

   /**
    * The credits were dragged past a step: the text moves by dir steps of 20 pixels and the drag
    * group (scroll group 0) goes back to its rest position.
    */
   static void scrollCredits(int dir)
   {
      // dir 1 moves the text up by 20 pixels.
      creditsScroll -= dir * 20;
      scrollGroups[0][9] = -35;
      GameRules.moveChain(0);
   }

   /**
    * The tip changed: its text starts unscrolled and its height (the body text wrapped in element
    * 15/59) bounds the scrolling.
    */
   static void refreshTip()
   {
      // Two text ids per tip: tip 1 reads 10241, tip 3 reads 10245. 10273 is read as 10275, and
      // with purchases off 10245 is read as 10273.
      int bodyId = 10241 + (tipIndex - 1) * 2;
      if (bodyId == 10273)
      {
         bodyId = 10275;
      }
      if (!isFeatureUnlocked() && bodyId == 10245)
      {
         bodyId = 10273;
      }
      short[] box = tileData[15][59];
      FontRenderer font = fonts[GameRules.mapIndex(box[7])];
      tipScroll = 0;
      // The line count times the font's line height. Lines below the box count too, so they can be
      // scrolled to.
      tipHeight = font.getTextHeight(font.wrapText(GameController.getText(bodyId), box[5], box[6])[0]);
   }

   /**
    * The upgrade screen (layer 11): the "enough" marks 11/23 and 11/24 show once the first and the
    * second material are held in the needed amount.
    */
   static void updateUpgradeState()
   {
      // A material already marked done shows its mark whatever the counts.
      GameRules.setTileEnabled(11, 23, itemDone[currentLevelIndex] || decodeValue(levelOwnedA) >= decodeValue(levelNeedA));
      GameRules.setTileEnabled(11, 24, itemDoneB[currentLevelIndex] || decodeValue(levelOwnedB) >= decodeValue(levelNeedB));
   }

   /** The cut-scene script may be skipped once it runs and no skip is pending. */
   static boolean canSkip()
   {
      return !skipRequested && scriptCount > 0 && scriptIndex < scriptCount;
   }

   /** Counts a player action (such as a switch of the fast mode) as an event for the tasks. */
   static void logEvent(short id)
   {
      trackEvent(id, 1, 0);
   }

   /** Slot of cut-scene script id: the slot that already holds it, else the next free slot. */
   static int scriptSlot(int id)
   {
      // The slot that already holds id wins over a free one; with no free slot, the last slot is
      // reused.
      for (int i = 0; i < scriptCodes.length; i++)
      {
         if (scriptCodes[i] != null && scriptIds[i] == id)
         {
            return i;
         }
      }
      for (int i = 0; i < scriptCodes.length; i++)
      {
         if (scriptCodes[i] == null)
         {
            return i;
         }
      }
      return scriptCodes.length - 1;
   }

   /** Grows script slot pos by count opcodes (six argument ints each), keeping what it holds. */
   static void resizeScript(int pos, int count)
   {
      short[] codes = new short[scriptCodes[pos].length + count];
      System.arraycopy(scriptCodes[pos], 0, codes, 0, scriptCodes[pos].length);
      // Six ints per opcode of the grown length: 10 opcodes plus 5 give 15 opcodes and 90 ints.
      int[] args = new int[codes.length * 6];
      System.arraycopy(scriptArgs[pos], 0, args, 0, scriptArgs[pos].length);
      scriptCodes[pos] = codes;
      scriptArgs[pos] = args;
   }

   /** A notice with one text and an icon (sprite icon, frame frame) in the message dialog. */
   static void showNotice(String text, int icon, int frame)
   {
      showNotice("", text, icon, frame);
   }

   /**
    * A plain notice (dialog type 0) in the message dialog: only the building message of
    * GameCommands.showMessage keeps type 6, whose closing opens the chest game.
    */
   static void showNotice(String title, String text, int icon, int frame)
   {
      GameCommands.showMessage(title, text, icon, frame);
      // Set after showMessage, so it replaces the type 6 that showMessage may set.
      dialogType = 0;
   }

   static void showNotice(int textId, int icon, int frame)
   {
      showNotice(GameController.getText(textId), icon, frame);
   }

   /**
    * The recipe list of the orders screen (22/106.., four rows shown): up and down move buyIndex,
    * scrolling the list (GameController.scrollSlots) at its ends.
    */
   static void scrollShopList()
   {
      int key = MathUtil.getKeyCode();
      // Codes 1 and 8 move up, 2 and 14 down. buyIndex is the row among the four on show, 0..3.
      if (key == 1 || key == 8)
      {
         if (buyIndex > 0)
         {
            buyIndex--;
            GameController.playIfEnabled(63);
         }
         else if (recipeScroll > 0)
         {
            GameController.scrollSlots(-1);
            GameController.playIfEnabled(63);
         }
      }
      else if (key == 2 || key == 14)
      {
         // Scrolls only while a recipe is left below: 6 recipes at scroll 2 show recipes 2..5, so
         // down on row 3 stops there.
         if (buyIndex < 3 && recipeScroll + buyIndex + 1 < recipeCount)
         {
            buyIndex++;
            GameController.playIfEnabled(63);
         }
         else if (buyIndex == 3 && recipeScroll + 4 < recipeCount)
         {
            GameController.scrollSlots(1);
            GameController.playIfEnabled(63);
         }
      }
   }

   // -- farm view frame parts (GameRules.updateGameFrame) --

   /** The selection cursor changed: the move and confirm buttons of the unit (1/70, 1/71) show with it. */
   static void refreshCursor()
   {
      GameRules.setTileEnabled(1, 70, cursorAnim != null);
      GameRules.setTileEnabled(1, 71, cursorAnim != null);
   }

   /** An element moved (a tween): its animation player goes with it. */
   static void refreshNode(int layer, int node)
   {
      short[] e = tileData[layer][node];
      // Only type-205 elements with a control index 0..29 whose control exists are followed.
      if (e[0] == 205 && e[17] >= 0 && e[17] < 30 && controls[e[17]] != null)
      {
         controls[e[17]].setPosition(e[2], e[3]);
      }
   }

   /** End of a farm frame: money or stock changed this frame shows on the premium screen labels. */
   static void finishFrame()
   {
      if (requestRestart)
      {
         requestRestart = false;
         Renderer.updateShopBalances();
      }
      // a landmark stage is shown by the camera's flight to the landmark (Stages.handleLandmarkScreen):
      // once it has landed, the HUD answers again
      if (overlayActive && camera.action == 0)
      {
         overlayActive = false;
         ScreenLogic.refreshVisibility(true, false, false);
      }
   }

   // -- debug panel (screen 15) --

   /** Debug: every production, order and machine timer counts as started at ms (0: long done). */
   static void setAllTimerStarts(int ms)
   {
      // Arrays not allocated yet are skipped.
      for (int i = 0; timerStart != null && i < timerStart.length; i++)
      {
         timerStart[i] = ms;
      }
      for (int i = 0; orderStartTimes != null && i < orderStartTimes.length; i++)
      {
         orderStartTimes[i] = ms;
      }
      for (int i = 0; machineStartTimes != null && i < machineStartTimes.length; i++)
      {
         machineStartTimes[i] = ms;
      }
   }

   /** Debug: the farm's cooldowns end at ms (0: over). */
   static void setAllCooldownEnds(int ms)
   {
      stageDurationSec = ms;
      stageStartTime = ms;
      for (int i = 0; i < animalTimers.length; i++)
      {
         for (int j = 0; j < animalTimers[i].length; j++)
         {
            animalTimers[i][j] = ms;
         }
      }
   }

   /** Debug: the tutorial set to step step - 1 (0: the tutorial is over). */
   static void setTutorialStep(int step)
   {
      // Step 1 gives 0, a new game; step 0 gives -1, the tutorial over.
      tutorialStep = step - 1;
   }

   /**
    * The orders screen (layer 22) switches between its order rows and its recipe list: while the
    * recipe list shows (locked) the three order rows (22/12..59) are hidden and the recipe chain
    * (scroll group 1) may move; otherwise the recipe chain stays put.
    */
   static void setListLocked(boolean locked)
   {
      if (locked)
      {
         // Hides elements 12..59; unlocking does not show them again here.
         for (int e = 12; e < 60; e++)
         {
            GameRules.setTileEnabled(22, e, false);
         }
      }
      if (scrollGroups[1] != null)
      {
         if (locked)
         {
            GameRules.clearFlag(1, 1);
         }
         else
         {
            GameRules.setFlag(1, 1);
         }
      }
   }

   /**
    * Progress back to a new game (saves deleted): level 1 without experience, the level tables
    * and stats of a start, coins and gems of a start when all, no items, no energy, no collection
    * pieces, and the intro shows again.
    */
   static void resetProgress(boolean all)
   {
      GameEngine.initLevel(all);
      GameEngine.allocItemCounts();
      energy = 0;
      introShown = false;
      for (int i = 0; i < collectionCounts.length; i++)
      {
         collectionCounts[i] = encode(0);
      }
   }

   // -- saves: reading back what GameController writes --

   /**
    * Reads "save_gameplay" back in the field order of GameController.saveAllState. Without a
    * save a new game starts (level 1, the start coins and gems). The level is not saved: it
    * follows from the experience, and the level stats with it. While a neighbour is visited the
    * progress in memory is the current one and is kept unless force.
    */
   static boolean loadGameplay(boolean force)
   {
      if (!force && visitIndex != -1)
      {
         return true;
      }
      // Item counts are reset before reading, so a missing save leaves them at 0.
      GameEngine.allocItemCounts();
      byte[] data = MathUtil.loadRecord("save_gameplay");
      if (data == null)
      {
         GameEngine.initLevel(true);
         return false;
      }
      GameEngine.initLevel(false);
      readGameplay(data);
      // The level is rebuilt from the experience, since it is not saved.
      playerLevel = levelForXp(experience);
      if (playerLevel >= 50)
      {
         setMachineCap(100);
         setAnimalCap(100);
         setBuildingCap(100);
      }
      else
      {
         // the stats of the highest level-up row reached (table 27, column 1 the level)
         IntTable table = IntTable.load(27);
         int best = -1;
         for (int i = 0; i < table.rowCount; i++)
         {
            // Takes the row with the highest level not above the player's; among equal levels the
            // first row wins. With no such row, the caps stay as initLevel set them.
            if (table.values[i][1] <= playerLevel && (best == -1 || table.values[i][1] > table.values[best][1]))
            {
               best = i;
            }
         }
         if (best != -1)
         {
            setMachineCap(table.values[best][2]);
            setAnimalCap(table.values[best][3]);
            setBuildingCap(table.values[best][4]);
         }
      }
      return true;
   }

   private static void readGameplay(byte[] data)
   {
      int pos = 0;
      // Fields are read in the exact order and widths that saveAllState writes them; adding,
      // removing or resizing one shifts every field after it.
      introShown = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      audioReady = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      musicMuted = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      tutorialDone = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      tutorialStep = MathUtil.readByte(data, pos);
      // a step inside a screen or on a held piece resumes at the step that opens the screen or hands out
      // the piece (WorldController.runStateMachine), the sowing (8) at the seed's choice (7); the orders
      // screen's steps after its order is delivered (27-30) can't be played again: they resume after it,
      // at 31, and the wait for the delivery's reward flyer (57, not saved) after it, at 58
      tutorialStep = tutorialStep == 11 ? 10 : tutorialStep == 8 ? 7 : tutorialStep > 13 && tutorialStep < 16 ? 13 : tutorialStep > 23 && tutorialStep < 27 ? 23
            : tutorialStep > 26 && tutorialStep < 31 ? 31 : tutorialStep > 40 && tutorialStep < 43 ? 40
            : tutorialStep > 49 && tutorialStep < 53 ? 49 : tutorialStep == 56 ? 54 : tutorialStep == 57 ? 58 : tutorialStep;
      menuOpen = tutorialStep == -1; // not saved: the tutorial's end sets it
      pos += 1;
      hintSeenField = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      hintSeenShop = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      hintSeenBarn = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      hintSeenOrders = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      hintSeenMarket = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      hintSeenFriends = MathUtil.readByte(data, pos) == 1;
      pos += 1;
      eventId = MathUtil.readInt(data, pos);
      tutorialActive = tutorialStep == -1 && eventId != 160; // not saved: a hint left midway goes on
      pos += 4;
      // plotCount, animalCount, decorCount, taskSlots and taskCount must hold the values they had
      // at save time, since the record stores no count for them.
      for (int i = 0; i < plotCount; ++i)
      {
         plotCrop[i] = MathUtil.readInt(data, pos);
         pos += 4;
         plotTime[i] = MathUtil.readInt(data, pos);
         pos += 4;
         plotGrowth[i] = MathUtil.readInt(data, pos);
         pos += 4;
         plotWatered[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
         plotYield[i] = MathUtil.readInt(data, pos);
         pos += 4;
         plotFertilized[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
         plotHealth[i] = MathUtil.readInt(data, pos);
         pos += 4;
         plotReady[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
      }
      for (int i = 0; i < animalCount; ++i)
      {
         animalData[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      coins = MathUtil.readInt(data, pos);
      pos += 4;
      cash = MathUtil.readInt(data, pos);
      pos += 4;
      experience = MathUtil.readLong(data, pos);
      pos += 8;
      energy = MathUtil.readInt(data, pos);
      pos += 4;
      daysPlayed = MathUtil.readShort(data, pos);
      pos += 2;
      harvestCount = MathUtil.readInt(data, pos);
      pos += 4;
      dayCounter = MathUtil.readShort(data, pos);
      pos += 2;
      sellCount = MathUtil.readInt(data, pos);
      pos += 4;
      buyCount = MathUtil.readInt(data, pos);
      pos += 4;
      giftsSent = MathUtil.readInt(data, pos);
      pos += 4;
      for (int i = 0; i < 6; ++i)
      {
         toolLevels[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      for (int i = 0; i < 5; ++i)
      {
         for (int length = ownedCounts[i].length, j = 0; j < length; ++j)
         {
            ownedCounts[i][j] = MathUtil.readInt(data, pos);
            pos += 4;
            // the limit copy of an item count is not saved: it follows the owned count
            limitCounts[i][j] = ownedCounts[i][j];
         }
      }
      for (int i = 0; i < 10; ++i)
      {
         for (int j = 0; j < 6; ++j)
         {
            animals[i][j] = MathUtil.readInt(data, pos);
            pos += 4;
         }
      }
      for (int i = 0; i < 10; ++i)
      {
         for (int j = 0; j < 6; ++j)
         {
            animalTimers[i][j] = MathUtil.readLong(data, pos);
            pos += 8;
         }
      }
      for (int i = 0; i < 10; ++i)
      {
         for (int j = 0; j < 6; ++j)
         {
            profileCounters[i][j] = MathUtil.readInt(data, pos);
            pos += 4;
         }
      }
      for (int i = 0; i < 20; ++i)
      {
         questInfo[i][0] = MathUtil.readInt(data, pos);
         pos += 4;
         questInfo[i][1] = MathUtil.readInt(data, pos);
         pos += 4;
         questInfo[i][2] = MathUtil.readInt(data, pos);
         pos += 4;
         for (int j = 0; j < 3; ++j)
         {
            questProgress[i][j * 2 + 0] = MathUtil.readInt(data, pos);
            pos += 4;
            questProgress[i][j * 2 + 1] = MathUtil.readInt(data, pos);
            pos += 4;
         }
      }
      // the task slots: a slot's task row fills it again from table 6, then its state and progress
      for (int i = 0; i < taskSlots; ++i)
      {
         int row = MathUtil.readInt(data, pos);
         pos += 4;
         // A slot saved empty (-1) loads no task, but its state and progress are still read so the
         // offsets stay in step.
         if (row != -1)
         {
            GameScreens.loadTask(row, i, false);
         }
         taskStates[i] = MathUtil.readInt(data, pos);
         pos += 4;
         obj1Progress[i] = MathUtil.readInt(data, pos);
         pos += 4;
         obj1Done[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
         obj2Progress[i] = MathUtil.readInt(data, pos);
         pos += 4;
         obj2Done[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
         obj3Progress[i] = MathUtil.readInt(data, pos);
         pos += 4;
         obj3Done[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
      }
      for (int i = 0; i < taskCount; ++i)
      {
         completedTasks[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      unlockedStages = MathUtil.readInt(data, pos);
      pos += 4;
      stageStartTime = MathUtil.readLong(data, pos);
      pos += 8;
      // a started stage runs for its row's minutes (table 3, column 21), as its start set it
      stageDurationSec = IntTable.load(3).values[Renderer.getStageRow(unlockedStages + 1)][21] * 60;
      for (int i = 0; i < 6; ++i)
      {
         dailyRewards[i] = MathUtil.readLong(data, pos);
         pos += 8;
      }
      unlockedSlots = MathUtil.readByte(data, pos);
      pos += 1;
      // Only the saved slots are read; addTimerEntry rebuilds each one from its id.
      for (int i = 0; i < unlockedSlots; ++i)
      {
         timerState[i] = MathUtil.readByte(data, pos);
         pos += 1;
         timerStart[i] = MathUtil.readLong(data, pos);
         pos += 8;
         queueIds[i] = MathUtil.readInt(data, pos);
         pos += 4;
         queueDurations[i] = MathUtil.readInt(data, pos);
         pos += 4;
         queueBoosted[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
         // a started recipe's slot is rebuilt from its id: name, reward, icon and the count of recipes
         GameCommands.addTimerEntry(i, queueIds[i], timerStart[i], queueDurations[i], queueBoosted[i], timerState[i]);
      }
      orderSlots = MathUtil.readByte(data, pos);
      pos += 1;
      for (int i = 0; i < orderSlots; ++i)
      {
         orderStates[i] = MathUtil.readByte(data, pos);
         pos += 1;
         orderStartTimes[i] = MathUtil.readLong(data, pos);
         pos += 8;
         orderDurations[i] = MathUtil.readInt(data, pos);
         pos += 4;
         orderIds[i] = MathUtil.readInt(data, pos);
         pos += 4;
         // a started order's slot is rebuilt from its id: name, wait, icon and the count of orders
         Stages.setOrderEntry(i, orderIds[i], orderStartTimes[i], orderDurations[i], orderStates[i]);
      }
      for (int i = 0; i < decorCount; ++i)
      {
         decorIds[i] = MathUtil.readInt(data, pos);
         pos += 4;
         decorTimes[i] = MathUtil.readLong(data, pos);
         pos += 8;
         decorPositions[i] = MathUtil.readInt(data, pos);
         pos += 4;
         decorFlipped[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
         decorRotation[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      for (int i = 0; i < 15; ++i)
      {
         achievementDone[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
      }
      // Entries 0..9 are read here and 10..14 further on, in the order they are written.
      for (int i = 0; i < 10; ++i)
      {
         achievementProgress[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      for (int i = 0; i < 64; ++i)
      {
         friendVisitTimes[i] = MathUtil.readLong(data, pos);
         pos += 8;
      }
      for (int i = 0; i < 60; ++i)
      {
         collectionCounts[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      for (int i = 0; i < 13; ++i)
      {
         landRegionsBought[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
      }
      for (int i = 0; i < 13; ++i)
      {
         cropsSeen[i] = MathUtil.readByte(data, pos) == 1;
         pos += 1;
      }
      lastVisitTime = MathUtil.readLong(data, pos);
      pos += 8;
      saveCounter = MathUtil.readLong(data, pos);
      pos += 8;
      lastSaveTime = MathUtil.readLong(data, pos);
      pos += 8;
      giftCount = MathUtil.readInt(data, pos);
      pos += 4;
      for (int i = 0; i < 100; ++i)
      {
         giftIds[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      totalCoinsEarned = MathUtil.readInt(data, pos);
      pos += 4;
      totalCashSpent = MathUtil.readLong(data, pos);
      pos += 8;
      sessionCount = MathUtil.readLong(data, pos);
      pos += 8;
      statsHarvested = MathUtil.readInt(data, pos);
      pos += 4;
      statsSold = MathUtil.readInt(data, pos);
      pos += 4;
      statsBought = MathUtil.readInt(data, pos);
      pos += 4;
      friendCount = MathUtil.readInt(data, pos);
      pos += 4;
      stageState = MathUtil.readByte(data, pos);
      pos += 1;
      for (int i = 0; i < achievementCount; ++i)
      {
         achievementStates[i] = MathUtil.readByte(data, pos);
         pos += 1;
      }
      for (int i = 10; i < achievementCount; ++i)
      {
         achievementProgress[i] = MathUtil.readInt(data, pos);
         pos += 4;
      }
      guideProgress = MathUtil.readByte(data, pos);
      pos += 1;
      // The last field, so pos is not advanced past it.
      lastDailyBonus = MathUtil.readLong(data, pos);
   }

   /**
    * Reads the farm record "save_farm" + farm slot written by GameController.saveGameplay: the
    * version, the crop highlight mask, then the units. A record of another version is not read
    * unless force.
    */
   static boolean loadFarm(boolean force)
   {
      byte[] data = MathUtil.loadRecord("save_farm" + neighborIndex);
      // At least 6 bytes: an int version and a short mask. force reads a record of another
      // version.
      if (data == null || data.length < 6 || !force && MathUtil.readInt(data, 0) != GameController.saveVersion())
      {
         return false;
      }
      short mask = MathUtil.readShort(data, 4);
      for (int i = 0; i < 13; i++)
      {
         // Bit i is region i: mask 0x0005 opens regions 0 and 2.
         openLandRegions[i] = (mask >> i & 1) != 0;
      }
      GameController.readEntities(data, 6, data.length);
      return true;
   }

   /**
    * Reads a decoration record (type 48, or 22 for table-11 rows 4-50) after its type byte, as
    * GameController.writeEntity wrote it: table-11 row, x, y, layer, status flags, action.
    * Returns the offset after it.
    */
   static int readDecoration(byte[] data, int pos)
   {
      Unit unit = GameRules.createObject(11, MathUtil.readByte(data, pos));
      pos++;
      unit.posX = MathUtil.readShort(data, pos);
      pos += 2;
      unit.posY = MathUtil.readShort(data, pos);
      pos += 2;
      unit.zLayer = MathUtil.readShort(data, pos);
      pos += 2;
      unit.statusFlags = MathUtil.readInt(data, pos);
      pos += 4;
      unit.action = MathUtil.readByte(data, pos);
      pos++;
      // Only a unit with flag 2 takes its cells on the collision map.
      if (unit.hasFlags(2))
      {
         GameEngine.markOccupied(unit);
      }
      return pos;
   }

   // -- commands of screens 19, 23, 24 and 27 (GameRules.dispatchCommand) --

   /** Claims the reward of achievement row row on screen 19 (rows 14 + 14 * row). */
   static void claimAchievementRow(int row)
   {
      GameController.playIfEnabled(60);
      // The list entry is the scroll plus the page offset plus the row on show.
      Stages.claimAchievementReward(achievementScroll + listOffset + row);
   }

   static void claimAchievementRow0()
   {
      claimAchievementRow(0);
   }

   static void claimAchievementRow1()
   {
      claimAchievementRow(1);
   }

   static void claimAchievementRow2()
   {
      claimAchievementRow(2);
   }

   static void claimAchievementRow3()
   {
      claimAchievementRow(3);
   }

   static void claimAchievementRow4()
   {
      claimAchievementRow(4);
   }

   /**
    * Row row of the neighbour list (screen 23, rows 2 + 4 * row): the farm of neighbour
    * listOffset + row + 1 (farm slots 1..10) is loaded and visited (state 36).
    */
   private static void visitNeighbourRow(int row)
   {
      int slot = listOffset + row + 1;
      // There are no farm slots past 10, so rows beyond them do nothing.
      if (slot <= 10)
      {
         GameController.playIfEnabled(60);
         selectedFarmSlot = slot;
         GameController.resetStackTo(36);
      }
   }

   static void visitNeighbourRow0()
   {
      visitNeighbourRow(0);
   }

   static void visitNeighbourRow1()
   {
      visitNeighbourRow(1);
   }

   static void visitNeighbourRow2()
   {
      visitNeighbourRow(2);
   }

   static void visitNeighbourRow3()
   {
      visitNeighbourRow(3);
   }

   static void visitNeighbourRow4()
   {
      visitNeighbourRow(4);
   }

   static void visitNeighbourRow5()
   {
      visitNeighbourRow(5);
   }

   /** Back from the chest game (24/13). */
   static void leaveChestGame()
   {
      GameController.playIfEnabled(56);
      GameController.requestPop();
   }

   /**
    * Language button language of the first start (screen 27, buttons 6 + 2 * language): the
    * language is kept in the header and its strings are loaded by the load script.
    */
   private static void chooseLanguage(int choice)
   {
      GameController.playIfEnabled(60);
      language = choice;
      defaultLanguage = choice;
      // The header is written right away, not at the next save.
      GameController.saveHeader();
   }

   static void chooseLanguage0()
   {
      chooseLanguage(0);
   }

   static void chooseLanguage1()
   {
      chooseLanguage(1);
   }

   static void chooseLanguage2()
   {
      chooseLanguage(2);
   }

   static void chooseLanguage3()
   {
      chooseLanguage(3);
   }

   static void chooseLanguage4()
   {
      chooseLanguage(4);
   }

   static void chooseLanguage5()
   {
      chooseLanguage(5);
   }
   // -- end of screens and debug --

}

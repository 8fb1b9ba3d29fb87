/*
 * Runs a turn-based strategy game on a hex grid as a MIDP application, painted on a fixed 96×65
 * area. It builds menus, forms, alerts and the game canvas from the packed screenData table.
 * setScreen, leaveScreen and enterCurrentScreen run the outer screen flow and remember list
 * selections, while changeState, exitState, enterState, updateState and handleGameKey run play
 * inside screen 12 once per canvas tick. Level, terrain and piece data stream from a bundled
 * resource, and progress and options live in record stores. findPath supplies A* routes through
 * shared fields that selection, the target-choosing helpers and Unit all read. Because most state
 * sits in instance fields, calls must follow the order the state machine sets up: for example, a
 * level must be loaded before loadBoard sizes the path buffers from the map.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Strategy extends MIDlet implements CommandListener {
  
    /**
     * Current outer screen id, which matches the low ten bits of a screenData second word. It is
     * -1 until the first setScreen, which lets startApp tell a first start from a resume.
     */
    public int screenId;
    private List menuList;
    private Form form;
    private Image[] images;
    private byte[] spriteTable = {0x02,0x20,0x1e,0x06,0x10,0x10};
    private SpriteSheet[] sprites;
    private int spriteCount;
    /**
     * Packed action words for the entries of menuList, kept in the same order as the list items,
     * so commandAction can turn a selected index into a handleCommand call.
     */
    private Vector commandIds;
    /**
     * Remembered list selections, one Integer per screen, each packed as the screen id shifted
     * left 8 bits ORed with an 8-bit index; see saveValue.
     */
    private Vector savedValues;
    /**
     * Screen ids pushed by handleCommand on forward navigation and popped by the back command
     * whose action value is 6.
     */
    private Vector screenStack;
    /**
     * First word of the current screen's container entry. Its low nibble tells leaveScreen which
     * container to release, and bits 4 to 7 equal to 1 mark implicit lists whose selection is
     * remembered.
     */
    private int screenFlags;
    // Packed screen definitions: pairs of (element word, screen id and flags).
    private int[] screenData = {49152032,1025,49152064,1026,6674,4,-16612395,1028,-16678139,1028,-16661867,1028,
    -16645755,1028,-16759931,4,15634,10,-16497739,1034,-16448811,1034,-956235325,1034,15122,17,
    16941507,1041,14866,18,16941507,1042,737,19,-16776683,19,-16776779,19,-972880845,19,17056499,
    1043,11538,20,16941507,1044,14866,21,16941507,1045,737,22,-16776683,22,-16776779,22,345139,
    1046,17105651,1046,12338,6,-16776251,6,-16776523,6,-16776171,6,16843203,1030,657,7,-16776539,
    7,16843203,1031,385,8,-16776187,8,16843203,1032,0,4108,897,13,-16776779,13,-972929997,13,
    16974579,1037,0,4110,593,16,-972930621,16};
    /**
     * Language resource body without its two-byte length header. Byte 0 selects the text encoding,
     * and a table of little-endian 16-bit offsets starting at byte 3 bounds each string; see
     * getString.
     */
    public static byte[] langData;
    private GameCanvas gameScreen;
    /**
     * Three persisted option flags read from BooleanStorage1. In the code shown, index 1 drives
     * the backlight and index 2 gates vibration.
     */
    public static boolean[] options;
    SoundManager player;
    public int timeScale = 1 << 16;
    /**
     * While true, tick only waits for a key to clear it, and drawGame paints a message instead of
     * the board.
     */
    public boolean messageMode;
    /**
     * Nonzero status of the last failed record-store write: 2 for lack of space, 1 for other
     * failures. setScreen redirects to screen 16 while it is set, and screen 16 clears it.
     */
    public static int pendingResult;
    private Font smallFont;
    private Font largeFont;
    public Random random;
    /**
     * Inner game state run by changeState and updateState. Values below 1000 belong to the level
     * flow, values from 1000 to the story flow, 2000 is a one-frame relay to returnState, and -1
     * is idle.
     */
    private int subState;
    /**
     * 1 plays levels saved in store 1; 2 plays story entries saved in store 2. Chosen by
     * handleCommand.
     */
    private int gameType;
    /**
     * 1 resumes from the record store; 2 starts the chosen entry fresh.
     */
    private int phase;
    /**
     * Frame countdown used by state 8 between side-1 pieces and by state 1004 before the result
     * check.
     */
    private int cooldown;
    private int pendingKey;
    /**
     * Set around long synchronous steps; onKey discards keys while it is set.
     */
    private boolean busy;
    /**
     * State that state 2000 switches to on its next update, so one frame of the loading message is
     * drawn before the heavy step.
     */
    private int returnState;
    private int levelCount;
    private int[] levelOffsets;
    private int[] levelTextIds;
    private int storyCount;
    private int[] storyOffsets;
    private int[] storyTextIds;
    public int tileBytes;
    public int tileWidth;
    public int tileHeight;
    public int cellWidth;
    public int cellOffsetY;
    public int viewCols;
    public int viewRows;
    public int tileSetId;
    private SpriteSheet tileSprite;
    public int costRowCount;
    public byte[][] tileAttributes;
    public int defenceRowCount;
    public byte[][] defenceTable;
    public byte[][] mapCells;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    public int offsetX;
    public int offsetY;
    private boolean loaded;
    private int levelIndex;
    private int gameMode;
    private int startX;
    private int startY;
    private int winCondition;
    private int winParam;
    private int zoneLeft;
    private int zoneTop;
    private int zoneRight;
    private int zoneBottom;
    private int winCount;
    private int winTurns;
    private int winLimit;
    public Unit[][] cellGrid;
    private int pieceTypeCount;
    private int pieceTypeBase;
    private byte[] pieceFrameSizes;
    public int mapPieceCount;
    public int hitCount;
    public int lostCount;
    public int roundHitCount;
    public int roundLostCount;
    public Vector mapPieces;
    public Vector mapSpecial;
    public int extraPieceCount;
    public int extraHitCount;
    public int extraLostCount;
    public int extraRoundHitCount;
    public int extraRoundLostCount;
    public Vector extraPieces;
    public Vector extraSpecial;
    private int cursorSprite;
    private int cursorX;
    private int cursorY;
    private int lastCursorX = -1;
    private int lastCursorY;
    /**
     * Reused buffer that holds the cursor's screen position after updateCursorSprite; drawGameView
     * reads it to place the cost label.
     */
    private int[] cursorPos = new int[2];
    public Unit selected;
    public Unit hovered;
    private boolean pendingMove;
    private int savedX;
    private int savedY;
    private int altX;
    private int altY;
    private int lastPieceIndex;
    private int lastExtraIndex;
    private boolean showMinimap = true;
    private int cycleIndex;
    private Unit actingPiece;
    private int turnSide;
    private int turnNumber;
    private int resultCode;
    private boolean lastLevel;
    private Displayable activeDisplayable;
    private int[] effects;
    private int effectCount;
    private String introText;
    private Image introImage;
    private Graphics introGraphics;
    private int charDelay;
    private int charIndex;
    private int penX;
    private int penY;
    private int lineHeight;
    private int scrollOffset;
    /**
     * Neighbour (dx, dy) pairs for a hex cell, six pairs per row: row 0 for even columns, row 1
     * for odd ones. Odd columns are drawn higher, so an even column reaches rows y and y+1 on its
     * sides, and an odd column reaches rows y-1 and y.
     */
    private int[][] neighborOffsets = {{0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0},
    {0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1}};
    private int goalX;
    private int goalY;
    private int[] heapNodes;
    private int[][] visitStamp;
    private int[] nodeX;
    private int[] nodeY;
    private int[][] cameFromX;
    private int[][] cameFromY;
    private int[] nodeCost;
    private int[][] gScore;
    private int[] hScore;
    public int[] pathPoints;
    public int pathResult;
    public int pathLength;
    public int pathCost;
    /**
     * Generation counter for findPath's visitStamp marks. It starts at 10 and grows by 2 per
     * search, so marks left by earlier searches never match the current one.
     */
    private int visitCounter = 10;
    
    /**
     * Loads the language first, because no text can be fetched without langData. It then restores
     * the options and applies the backlight setting. loadGameData must run before loadTextIds,
     * which needs the level and story offsets.
     */
    public Strategy() {
        System.out.println("Compiled on 12/17/03 17:38:55");
        loadLanguage("EN".toLowerCase());
        screenId = -1;
        subState = -1;
        screenStack = new Vector();
        savedValues = new Vector();
        images = new Image[16];
        sprites = new SpriteSheet[64];
        // If the store cannot be read, all three flags default to true; see readBooleanStore.
        options = readBooleanStore(1,3);
        if(options[1]) {
            try {
                DeviceControl.setLights(0,100);
            } catch(Exception e) {}
        } else {
            try {
                DeviceControl.setLights(0,0);
            } catch(Exception e) {}
        }
        new LightThread(this).start();
        smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        random = new Random();
        player = new SoundManager();
        loadGameData();
        loadTextIds();
    }
    
    /**
     * screenId is -1 only before the first setScreen, so resuming after pauseApp keeps the current
     * screen.
     */
    protected void startApp() {
        if(screenId == -1) {
            setScreen(1);
        }
    }
    
    protected void pauseApp() {}
    
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    public void pushScreen(int screen) {
        screenStack.addElement(new Integer(screen));
    }
    
    /**
     * Returns and removes the most recently pushed screen id; an empty stack makes lastElement
     * throw.
     */
    private int popScreen() {
        int screen = ((Integer)screenStack.lastElement()).intValue();
        screenStack.removeElement(screenStack.lastElement());
        return screen;
    }
    
    /**
     * Drops events from any Displayable other than the one last shown, so a late command from a
     * replaced screen cannot act. List selections use the packed word stored for the chosen item.
     * Other commands carry their packed word in the priority, and a BACK-type command (type 2)
     * sets the second argument.
     */
    public void commandAction(Command command, Displayable displayable) {
        if(displayable != activeDisplayable) {
            return;
        }
        if(command == List.SELECT_COMMAND) {
            handleCommand(((Integer)commandIds.elementAt(menuList.getSelectedIndex())).intValue() & 0x3FFF,false);
        } else {
            handleCommand(command.getPriority() & 0x3FFF,command.getCommandType() == Command.BACK);
        }
    }
    
    /**
     * Builds the screen whose id equals the low ten bits of an entry's second word, scanning every
     * pair in order. The entry kind is the low nibble of the first word: 0 canvas, 1 form, 2 list,
     * 3 command, 5 item, 6 alert. Commands and items attach to a container built by an earlier
     * entry with the same id, so the container entry must come first. Returns null when no
     * container entry matches.
     */
    private Displayable createDisplayable(int id) {
        Displayable target = null;
        for(int idx = 0; idx < screenData.length; idx += 2) {
            int word0 = screenData[idx];
            int word1 = screenData[idx + 1];
            if(id == (word1 & 0x3FF)) {
                switch(word0 & 0xF) {
                    case 0:
                        target = new GameCanvas(this,word0 >>> 14,word1 & 0x3C00 | word0 >> 4 & 0x3FF);
                        // The container's first word becomes screenFlags, which leaveScreen and
                        // enterCurrentScreen read.
                        screenFlags = word0;
                        break;
                    case 1:
                        form = new Form(getString(word0 >> 4 & 0x3FF));
                        target = form;
                        target.setCommandListener(this);
                        screenFlags = word0;
                        break;
                    case 2:
                        int listType;
                        // Bits 4 to 7 choose the List type: 1 maps to IMPLICIT, 2 to EXCLUSIVE and
                        // 3 to MULTIPLE.
                        switch(word0 >> 4 & 0xF) {
                            case 1:
                                listType = List.IMPLICIT;
                                break;
                            case 2:
                                listType = List.EXCLUSIVE;
                                break;
                            case 3:
                                listType = List.MULTIPLE;
                                break;
                            default:
                                listType = 0;
                                break;
                        }
                        // For lists the title index sits in bits 8 to 17, four bits higher than
                        // for forms, because bits 4 to 7 hold the list type.
                        menuList = new List(getString(word0 >> 8 & 0x3FF),listType);
                        commandIds = new Vector();
                        target = menuList;
                        target.setCommandListener(this);
                        screenFlags = word0;
                        break;
                    // The priority packs the command's action word. Bits 14 to 23 of the first
                    // word give the target id, bits 10 to 13 of the second word give the
                    // navigation flags, and the top bits of the first word are placed above them.
                    // Bit 24 set makes it a BACK command rather than SCREEN.
                    case 3:
                        target.addCommand(
                                new Command(getString(word0 >> 4 & 0x3FF),
                                (word0 >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN,
                                word0 >>> 25 << 13 | word1 & 0x3C00 | word0 >> 14 & 0x3FF));
                        break;
                    case 5:
                        Image image = null;
                        // A top byte of 255 means no image. Any other value indexes the images
                        // cache, which holds an image only if loadImage has already run for that
                        // slot.
                        if(word0 >>> 24 != 255) {
                            image = images[word0 >>> 24];
                        }
                        // leaveScreen clears form and menuList, so whichever is non-null here
                        // belongs to the screen being built.
                        if(form != null) {
                            if(image != null) {
                                form.append(image);
                            } else {
                                // Screen 8's text gets the MIDlet-Version application property
                                // appended on a second line.
                                if(id == 8) {
                                    form.append(getString(word0 >> 4 & 0x3FF) + "\n" + getAppProperty("MIDlet-Version"));
                                } else {
                                    form.append(getString(word0 >> 4 & 0x3FF));
                                }
                            }
                        } else if(menuList != null) {
                            menuList.append(getString(word0 >> 4 & 0x3FF),image);
                            // Stores the item's action word in the same layout as a command
                            // priority, so commandAction treats list picks and commands alike.
                            commandIds.addElement(new Integer(word0 >> 14 & 0x3FF | word1 & 0x3C00));
                        }
                        break;
                    case 6:
                        Alert alert = new Alert(getString(word0 >> 4 & 0x3FF));
                        alert.setString(getString(word0 >> 14 & 0x3FF));
                        // The top byte counts 50 ms units, so 40 gives 2000 ms. Zero maps to
                        // Alert.FOREVER, so the alert waits to be dismissed.
                        int timeout = (word0 >>> 24) * 50;
                        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
                        target = alert;
                        break;
                }
            }
        }
        return target;
    }
    
    /**
     * Used for 0x800 actions. Shows the built screen without calling leaveScreen or changing
     * screenId, so the current screen's state is kept.
     */
    private void showScreen(int id) {
        Display.getDisplay(this).setCurrent(createDisplayable(id));
    }
    
    /**
     * Opening without create fails when the store is absent, so success alone answers the
     * question; the store is closed again in either case.
     */
    private boolean storeExists(int storeId) {
        RecordStore store = null;
        boolean exists;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + storeId,false);
            exists = true;
        } catch(Exception e) {
            exists = false;
        }
        if(store != null) {
            try {
                store.closeRecordStore();
            } catch(Exception e) {}
        }
        return exists;
    }
    
    /**
     * Deletes record 1 if present, then removes the whole store. Does nothing when the store is
     * absent.
     */
    private void deleteStore(int storeId) {
        if(!storeExists(storeId)) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("ByteStorage" + storeId,false);
            if(store.getNumRecords() == 1) {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + storeId);
        } catch(Exception e) {}
    }
    
    /**
     * Returns record 1 of ByteStorage<id>. A missing store or record yields a single zero byte,
     * which loadState and readLevelIndex read as level index 0.
     */
    private byte[] readStore(int storeId) {
        RecordStore store = null;
        byte[] record;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + storeId,false);
            record = store.getRecord(1);
        } catch(Exception e) {
            record = new byte[1];
            record[0] = 0;
        }
        if(store != null) {
            try {
                store.closeRecordStore();
            } catch(Exception e) {}
        }
        return record;
    }
    
    /**
     * Saves data as record 1 of ByteStorage<id>. Returns 0 on success, 2 when free space is under
     * twice the data length, or 1 for other failures.
     */
    private int writeStore(byte[] data,int storeId) {
        int result = 0;
        RecordStore store = null;
        int created = 0;
        try {
            store = RecordStore.openRecordStore("ByteStorage" + storeId,true);
            // A fresh store gets a one-byte placeholder record so that setRecord(1, ...) below has
            // a record to replace.
            if(store.getNumRecords() < 1) {
                store.addRecord(data,0,1);
                created = 1;
            }
            // For example, an 86-byte save needs at least 172 bytes free, or nothing is written.
            if(store.getSizeAvailable() < data.length * 2) {
                result = 2;
            } else {
                store.setRecord(1,data,0,data.length);
                created = 0;
            }
        } catch(Exception e) {
            String message = e.getMessage();
            if(message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
                result = 2;
            } else {
                result = 1;
            }
        }
        if(store != null) {
            try {
                store.closeRecordStore();
                // If the store was created here but the data was not written, the store is removed
                // again, so storeExists does not report a save that holds only the placeholder.
                if(created != 0) {
                    deleteStore(storeId);
                }
            } catch(Exception e) {}
        }
        return result;
    }
    
    /**
     * Reads count flags from record 1 of BooleanStorage<id>, where a stored 0 byte means true,
     * matching writeBooleanStore. If the store cannot be read, every flag defaults to true.
     */
    private boolean[] readBooleanStore(int storeId,int count) {
        boolean[] flags = new boolean[count];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("BooleanStorage" + storeId,false);
            byte[] record = store.getRecord(1);
            for(int idx = 0; idx < count; idx++) {
                if(record[idx] == 0) {
                    flags[idx] = true;
                }
            }
        } catch(Exception e) {
            for(int idx = 0; idx < count; idx++) {
                flags[idx] = true;
            }
        }
        if(store != null) {
            try {
                store.closeRecordStore();
            } catch(Exception e) {}
        }
        return flags;
    }
    
    private int writeBooleanStore(boolean[] flags,int storeId) {
        byte[] data = new byte[flags.length];
        for(int idx = 0; idx < flags.length; idx++) {
            // Inverse of readBooleanStore's encoding: true is written as 0 and false as 1.
            data[idx] = flags[idx] ? (byte)0 : (byte)1;
        }
        int result = 0;
        RecordStore store = null;
        int created = 0;
        try {
            store = RecordStore.openRecordStore("BooleanStorage" + storeId,true);
            if(store.getNumRecords() < 1) {
                store.addRecord(data,0,1);
                created = 1;
            }
            if(store.getSizeAvailable() < data.length * 2) {
                result = 2;
            } else {
                store.setRecord(1,data,0,data.length);
                created = 0;
            }
        } catch(Exception e) {
            String message = e.getMessage();
            if(message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
                result = 2;
            } else {
                result = 1;
            }
        }
        if(store != null) {
            try {
                store.closeRecordStore();
                if(created != 0) {
                    RecordStore.deleteRecordStore("BooleanStorage" + storeId);
                }
            } catch(Exception e) {}
        }
        return result;
    }
    
    /**
     * Reads lang/<code>.lng: a two-byte little-endian total length that includes the header,
     * followed by the body kept in langData. If the body read comes up short, langData keeps its
     * previous value.
     */
    private void loadLanguage(String code) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("lang/" + code + ".lng");
            byte[] header = new byte[2];
            resourceAsStream.read(header,0,2);
            // Adding 256 and taking mod 256 maps each signed byte to 0..255. For example, header
            // bytes 0x10 and 0x02 give 0x0210 = 528 in total, so 526 body bytes are read.
            int length = (((header[1] + 256) % 256) << 8 | (header[0] + 256) % 256) - 2;
            byte[] body = new byte[length];
            if(resourceAsStream.read(body) == length) {
                langData = body;
            }
            resourceAsStream.close();
        } catch(Exception e) {}
    }
    
    /**
     * Looks up string index through the offset table. After index++ and *2, string i's start comes
     * from body bytes 2i+3 and 2i+4 and its end from bytes 2i+5 and 2i+6, so neighbouring strings
     * share a boundary. For getString(0), the start is read from bytes 3 and 4 and the end from
     * bytes 5 and 6.
     */
    public static String getString(int index) {
        index++;
        index *= 2;
        int end = (langData[index + 4] + 256) % 256 << 8 | (langData[index + 3] + 256) % 256;
        int start = (langData[index + 2] + 256) % 256 << 8 | (langData[index + 1] + 256) % 256;
        byte[] bytes = new byte[end - start];
        System.arraycopy(langData,start,bytes,0,bytes.length);
        // Encoding 0 decodes with the platform default charset, 1 reads little-endian 16-bit code
        // units, and 2 reads modified UTF-8 via readUTF. Every form turns carriage returns into
        // newlines; an unknown encoding or a failed UTF read returns null.
        switch(langData[0]) {
            case 0:
                return new String(bytes,0,bytes.length).replace('\r','\n');
            case 1:
                StringBuffer buffer = new StringBuffer(bytes.length / 2);
                for(int pos = 0; pos < bytes.length - 1; pos += 2) {
                    buffer.append((char)(((bytes[pos + 1] + 256) % 256) << 8 | (bytes[pos] + 256) % 256));
                }
                return buffer.toString().replace('\r','\n');
            case 2:
                // readUTF expects a big-endian two-byte length first, so one is prefixed to the
                // raw bytes.
                byte[] prefixed = new byte[bytes.length + 2];
                prefixed[0] = (byte)(bytes.length >>> 8);
                prefixed[1] = (byte)bytes.length;
                System.arraycopy(bytes,0,prefixed,2,bytes.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(prefixed)).readUTF().replace('\r','\n');
                } catch(Exception e) {}
        }
        return null;
    }
    
    /**
     * Inserts newlines so lines fit within maxWidth in the given font. Text is copied into the
     * result at explicit newlines and at wrap points, and the text after the last of them at the
     * end. Once a line's running width reaches maxWidth, the line is cut at the most recent space,
     * dropping that space and resuming after it; if no space has been seen yet on that line, it is
     * cut just before the current character.
     */
    public static String wrapText(String text,Font font,int maxWidth) {
        String result = "";
        int lineWidth = 0;
        int lastSpace = -1;
        int lineStart = 0;
        for(int pos = 0; pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            if(ch == '\n') {
                result += text.substring(lineStart,pos);
                lineStart = pos;
                lineWidth = 0;
            } else {
                lineWidth += font.charWidth(ch);
                if(lineWidth >= maxWidth) {
                    String line;
                    if(lastSpace > lineStart) {
                        line = result + text.substring(lineStart,lastSpace);
                        lastSpace++;
                        lineStart = lastSpace;
                        pos = lastSpace;
                        lineWidth = font.charWidth(text.charAt(pos));
                    } else {
                        line = result + text.substring(lineStart,pos);
                        lineStart = pos;
                        lineWidth = 0;
                    }
                    result = line + "\n";
                }
            }
            // Spaces are recorded after the width check, so a space that itself causes an overflow
            // is not yet the break point for that line.
            if(ch == ' ') {
                lastSpace = pos;
            }
        }
        return result + text.substring(lineStart);
    }
    
    /**
     * Linear search that compares key against each packed entry shifted right by 8 bits.
     */
    private int findSavedIndex(int key) {
        for(int idx = 0; idx < savedValues.size(); idx++) {
            if(((Integer)savedValues.elementAt(idx)).intValue() >>> 8 == key) {
                return idx;
            }
        }
        return -1;
    }
    
    /**
     * Packs value into the low 8 bits with key above it; for example, key 18 and value 3 give
     * 0x1203. An existing entry for the key is replaced rather than duplicated.
     */
    private void saveValue(int key,int value) {
        int packed = value | key << 8;
        int existing = findSavedIndex(key);
        if(existing == -1) {
            savedValues.addElement(new Integer(packed));
        } else {
            savedValues.setElementAt(new Integer(packed),existing);
        }
    }
    
    /**
     * Returns 0 for a key that was never saved, so a list opened for the first time starts at its
     * first item.
     */
    private int loadValue(int key) {
        int existing = findSavedIndex(key);
        if(existing == -1) {
            return 0;
        }
        return ((Integer)savedValues.elementAt(existing)).intValue() & 0xFF;
    }
    
    /**
     * Runs the vibrator for duration milliseconds at intensity 50, but only when option 2 is on;
     * device errors are ignored.
     */
    private void vibrate(int duration) {
        if(options[2]) {
            try {
                DeviceControl.startVibra(50,duration);
            } catch(Exception e) {}
        }
    }
    
    private void playSound(int sound) {
        player.playSound(sound);
    }
    
    /**
     * Dispatches a 14-bit action word. Bit 0x400 pushes the current screen and switches to the id
     * in the low ten bits; bit 0x800 shows that screen without leaving the current one; a BACK
     * command with value 6 returns to the last pushed screen. Any other value is an action.
     */
    public void handleCommand(int command,boolean back) {
        if((command & 0x400) != 0) {
            pushScreen(screenId);
            setScreen(command & 0x3FF);
        } else {
            if((command & 0x800) != 0) {
                showScreen(command & 0x3FF);
            } else {
                // Going back resets the remembered selection of the screen being left to 0.
                if(back && command == 6) {
                    saveValue(screenId,0);
                    // Clearing bits 4 to 7 stops leaveScreen from saving the current list index
                    // over the reset value just stored.
                    screenFlags &= ~0xF0;
                    setScreen(popScreen());
                } else {
                    // Actions 10 and 14 resume (phase 1) and 12 and 16 start fresh (phase 2), for
                    // the level and story flows respectively. All four enter screen 12, where
                    // enterCurrentScreen starts the matching state machine.
                    switch(command & 0x3FF) {
                        case 1:
                            destroyApp(true);
                            break;
                        case 9:
                            exitToMenu();
                            break;
                        case 10:
                            gameType = 1;
                            phase = 1;
                            setScreen(12);
                            break;
                        case 11:
                            setScreen(18);
                            break;
                        case 12:
                            // Starting a new level run deletes the old save before levelIndex is
                            // reset to the first level.
                            deleteStore(1);
                            gameType = 1;
                            phase = 2;
                            levelIndex = 0;
                            setScreen(12);
                            break;
                        case 13:
                            setScreen(19);
                            break;
                        case 14:
                            gameType = 2;
                            phase = 1;
                            setScreen(12);
                            break;
                        case 15:
                            setScreen(21);
                            break;
                        case 16:
                            gameType = 2;
                            phase = 2;
                            // Reads the choice while menuList still exists; leaveScreen, called
                            // from setScreen below, releases the list.
                            levelIndex = menuList.getSelectedIndex();
                            setScreen(12);
                            break;
                        case 17:
                            setScreen(22);
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * leaveScreen runs before the pendingResult check, because leaving the options screen writes
     * the flags and may set pendingResult; in that case the requested screen is replaced by the
     * error screen 16.
     */
    public void setScreen(int screen) {
        leaveScreen();
        if(pendingResult != 0) {
            screen = 16;
        }
        screenId = screen;
        enterCurrentScreen();
    }
    
    /**
     * Builds and shows the Displayable for screenId and runs per-screen setup. Screen 12 skips
     * createDisplayable here, because its canvas is kept across visits.
     */
    private void enterCurrentScreen() {
        Displayable target = null;
        if(screenId != 12) {
            target = createDisplayable(screenId);
        }
        switch(screenId) {
            case 1:
                loadImage(0);
                playSound(0);
                ((GameCanvas)target).start(true,true);
                break;
            case 2:
                loadImage(1);
                ((GameCanvas)target).start(true,true);
                break;
            case 6:
                menuList.setSelectedFlags(options);
                break;
            case 12:
                // The canvas is built once and kept until exitToMenu drops gameScreen; coming back
                // from another screen only resumes its updates.
                if(gameScreen == null) {
                    gameScreen = (GameCanvas)createDisplayable(screenId);
                    gameScreen.start(true,true);
                } else {
                    messageMode = false;
                    gameScreen.updating = true;
                }
                messageMode = false;
                target = gameScreen;
                // loaded stays true while a level is in play, so returning from the pause screen
                // continues the game. Otherwise the state machine starts at state 0 for levels or
                // 1000 for stories.
                if(!loaded) {
                    if(gameType == 1) {
                        changeState(0);
                    } else {
                        if(gameType == 2) {
                            changeState(1000);
                        }
                    }
                }
                break;
            case 15:
                ((GameCanvas)target).start(true,true);
                break;
            // Reports a failed store write: pendingResult 2 shows text 38 and any other value text
            // 39. The flag is then cleared so setScreen stops redirecting here.
            case 16:
                int text;
                switch(pendingResult) {
                    case 2:
                        text = 38;
                        break;
                    default:
                        text = 39;
                        break;
                }
                form.append(getString(text));
                pendingResult = 0;
                break;
            // With a level save present, the menu offers action 10 (continue) and action 13;
            // without one, it offers only action 12. Screen 20 repeats this for the story store
            // with actions 14, 17 and 15.
            case 17:
                if(storeExists(1)) {
                    menuList.append(getString(30),null);
                    commandIds.addElement(new Integer(10));
                    menuList.append(getString(46),null);
                    commandIds.addElement(new Integer(13));
                } else {
                    menuList.append(getString(46),null);
                    commandIds.addElement(new Integer(12));
                }
                break;
            // Each level is listed under string 2 × text id + 1, and every item carries action 12.
            case 18:
                for(int idx = 0; idx < levelCount; idx++) {
                    menuList.append(getString(levelTextIds[idx] * 2 + 1),null);
                    commandIds.addElement(new Integer(12));
                }
                break;
            case 20:
                if(storeExists(2)) {
                    menuList.append(getString(30),null);
                    commandIds.addElement(new Integer(14));
                    menuList.append(getString(46),null);
                    commandIds.addElement(new Integer(17));
                } else {
                    menuList.append(getString(46),null);
                    commandIds.addElement(new Integer(15));
                }
                break;
            // Entering the story list deletes the story save. Each item carries action 16, which
            // reads the selected index as the story entry to start.
            case 21:
                deleteStore(2);
                for(int idx = 0; idx < storyCount; idx++) {
                    menuList.append(getString(storyTextIds[idx] * 2 + 1),null);
                    commandIds.addElement(new Integer(16));
                }
                break;
        }
        if(target != null) {
            // For implicit lists, the selection saved by leaveScreen is restored, clamped to the
            // last item in case the list shrank; errors from setSelectedIndex are ignored.
            if(target instanceof List && (screenFlags >> 4 & 0xF) == 1 && ((List)target).size() > 0) {
                int selectedIdx = loadValue(screenId);
                if(selectedIdx >= ((List)target).size()) {
                    selectedIdx = ((List)target).size() - 1;
                }
                try {
                    ((List)target).setSelectedIndex(selectedIdx,true);
                } catch(Exception e) {}
            }
            Display.getDisplay(this).setCurrent(target);
            activeDisplayable = target;
        }
    }
    
    /**
     * Releases what the current screen holds before setScreen changes screenId. Leaving screen 6
     * copies the list's checked states into options, applies the backlight setting and saves the
     * flags, keeping the write status in pendingResult.
     */
    private void leaveScreen() {
        switch(screenId) {
            case 1:
                unloadImage(0);
                break;
            case 2:
                unloadImage(1);
                break;
            case 6:
                menuList.getSelectedFlags(options);
                if(options[1]) {
                    try {
                        DeviceControl.setLights(0,100);
                    } catch(Exception e) {}
                } else {
                    try {
                        DeviceControl.setLights(0,0);
                    } catch(Exception e) {}
                }
                pendingResult = writeBooleanStore(options,1);
                break;
        }
        // Form screens drop their form. List screens drop the list and its action words, first
        // saving the selection of implicit lists so enterCurrentScreen can restore it.
        switch(screenFlags & 0xF) {
            case 1:
                form = null;
                break;
            case 2:
                if((screenFlags >> 4 & 0xF) == 1) {
                    saveValue(screenId,menuList.getSelectedIndex());
                }
                menuList = null;
                commandIds = null;
                break;
        }
    }
    
    /**
     * Called once per canvas update. In message mode a pending key only dismisses the message. On
     * screen 12 the key is handled before the state update, so the key and that frame's logic act
     * in the same tick.
     */
    public void tick() {
        if(messageMode) {
            if(pendingKey != 0) {
                messageMode = false;
                pendingKey = 0;
            }
        } else if(screenId == 12) {
            handleGameKey();
            updateState();
        }
    }
    
    /**
     * Keys are only buffered here and used by the next tick. Key -7 leaves for screen 13, except
     * in states 1, 7 and 1005, which handle -7 themselves.
     */
    public void onKey(int key) {
        if(messageMode) {
            this.pendingKey = key;
            return;
        }
        switch(screenId) {
            case 12:
                if(busy) {
                    this.pendingKey = 0;
                    break;
                }
                if(key == -7 && subState != 1 && subState != 7 && subState != 1005) {
                    gameScreen.updating = false;
                    setScreen(13);
                    return;
                }
                this.pendingKey = key;
                break;
        }
    }
    
    public void onKeyRelease(int key) {
    }
    
    /**
     * Moves the cursor on the hex map. Digits 2, 8, 4 and 6 (and key codes -1 and -2 for up and
     * down) move up, down, left and right within the map; digits 1, 3, 7 and 9 move diagonally. 0
     * or -6 opens end-of-turn confirmation, # jumps to the next piece and * toggles the minimap.
     */
    private void handleMoveKey() {
        switch(pendingKey) {
            case -6:
            case Canvas.KEY_NUM0:
                if(gameMode == 0) {
                    changeState(7);
                } else {
                    changeState(1005);
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if(cursorY < mapHeight - 1) {
                    cursorY++;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if(cursorY > 0) {
                    cursorY--;
                }
                break;
            case Canvas.KEY_POUND:
                selectNext();
                break;
            case Canvas.KEY_STAR:
                showMinimap = !showMinimap;
                break;
            case Canvas.KEY_NUM1:
                // Up-left from an odd column lands one row up in the lower even column; from an
                // even column the row stays. For example, (3,4) goes to (2,3), while (4,4) goes to
                // (3,4).
                if((cursorX & 1) == 1) {
                    if(cursorY > 0 && cursorX > 0) {
                        cursorX--;
                        cursorY--;
                    }
                } else if(cursorX > 0) {
                    cursorX--;
                }
                break;
            case Canvas.KEY_NUM3:
                if((cursorX & 1) == 1) {
                    if(cursorY > 0 && cursorX < mapWidth - 1) {
                        cursorX++;
                        cursorY--;
                    }
                } else if(cursorX < mapWidth - 1) {
                    cursorX++;
                }
                break;
            case Canvas.KEY_NUM4:
                if(cursorX > 0) {
                    cursorX--;
                }
                break;
            case Canvas.KEY_NUM6:
                if(cursorX < mapWidth - 1) {
                    cursorX++;
                }
                break;
            case Canvas.KEY_NUM7:
                // Down-left mirrors up-left: from an even column the row increases, and from an
                // odd column it stays.
                if((cursorX & 1) == 0) {
                    if(cursorY < mapHeight - 1 && cursorX > 0) {
                        cursorX--;
                        cursorY++;
                    }
                } else if(cursorX > 0) {
                    cursorX--;
                }
                break;
            case Canvas.KEY_NUM9:
                if((cursorX & 1) == 0) {
                    if(cursorY < mapHeight - 1 && cursorX < mapWidth - 1) {
                        cursorX++;
                        cursorY++;
                    }
                } else if(cursorX < mapWidth - 1) {
                    cursorX++;
                }
                break;
        }
    }
    
    /**
     * Applies the buffered key to the current state, then clears it so each key acts once. Most
     * waiting states ignore 0 (no key) and the -1 and -2 codes, so the up and down keys do not
     * skip a screen.
     */
    private void handleGameKey() {
        switch(subState) {
            case 1:
                // Leaving the intro goes through relay state 2000, so the loading message is drawn
                // for one frame before state 2 loads the level.
                if(pendingKey != 0 && pendingKey != -1 && pendingKey != -2) {
                    returnState = 2;
                    changeState(2000);
                }
                break;
            case 4:
                if(pendingKey != 0) {
                    changeState(5);
                }
                break;
            case 5:
                handleMoveKey();
                switch(pendingKey) {
                    // Key 5 commits a pending move by handing the computed path to the
                    // selected piece. Otherwise it toggles selection of the hovered piece; only
                    // pieces of the side to move can be selected.
                    case Canvas.KEY_NUM5:
                        if(pendingMove) {
                            playSound(5);
                            selected.setRoute(pathPoints,pathLength);
                            pendingMove = false;
                            changeState(6);
                        } else if(hovered != null) {
                            if(hovered == selected) {
                                playSound(5);
                                selected = null;
                            } else if(hovered.side == turnSide) {
                                playSound(5);
                                selected = hovered;
                            }
                        }
                        break;
                }
                break;
            // Confirm screen: -7 returns to play, and -6 hands the turn to side 1 and starts state
            // 8.
            case 7:
                switch(pendingKey) {
                    case -7:
                        changeState(5);
                        break;
                    case -6:
                        turnSide ^= 1;
                        changeState(8);
                        break;
                }
                break;
            case 9:
                if(pendingKey != 0 && pendingKey != -1 && pendingKey != -2) {
                    changeState(4);
                }
                break;
            case 10:
                if(pendingKey != 0 && pendingKey != -1 && pendingKey != -2) {
                    changeState(11);
                }
                break;
            case 11:
                if(pendingKey != 0 && pendingKey != -1 && pendingKey != -2) {
                    // After a win that was not on the last level, the next level starts fresh;
                    // state 10 has already advanced levelIndex.
                    if(resultCode == 0 && !lastLevel) {
                        phase = 2;
                        changeState(0);
                    } else {
                        exitToMenu();
                    }
                }
                break;
            case 1002:
                if(pendingKey != 0) {
                    changeState(1003);
                }
                break;
            case 1003:
                handleMoveKey();
                switch(pendingKey) {
                    case Canvas.KEY_NUM5:
                        if(pendingMove) {
                            playSound(5);
                            selected.setRoute(pathPoints,pathLength);
                            pendingMove = false;
                            changeState(1004);
                        } else if(hovered != null) {
                            if(hovered == selected) {
                                playSound(5);
                                selected = null;
                            } else if(hovered.side == turnSide) {
                                playSound(5);
                                selected = hovered;
                            }
                        }
                        break;
                }
                break;
            // Ending a turn here swaps cursors. Side 0's position is parked in savedX and savedY
            // and side 1's restored from altX and altY, and the reverse after side 1, so each side
            // resumes where it left off. After side 1's turn, the stats state 1006 follows and
            // saves the game.
            case 1005:
                if(pendingKey == -6) {
                    if(turnSide == 0) {
                        savedX = cursorX;
                        savedY = cursorY;
                        cursorX = altX;
                        cursorY = altY;
                    } else {
                        altX = cursorX;
                        altY = cursorY;
                        cursorX = savedX;
                        cursorY = savedY;
                    }
                    pendingMove = false;
                    selected = null;
                    moveCursorTo(cursorX,cursorY);
                    if(turnSide == 0) {
                        turnSide ^= 1;
                        changeState(1002);
                    } else {
                        turnSide ^= 1;
                        changeState(1006);
                    }
                } else if(pendingKey == -7) {
                    changeState(1003);
                }
                break;
            case 1006:
                if(pendingKey != 0 && pendingKey != -1 && pendingKey != -2) {
                    changeState(1002);
                }
                break;
            case 1007:
                if(pendingKey != 0 && pendingKey != -1 && pendingKey != -2) {
                    changeState(1008);
                }
                break;
            case 1008:
                if(pendingKey != 0 && pendingKey != -1 && pendingKey != -2) {
                    exitToMenu();
                }
                break;
        }
        // Clearing here also drops keys the current state does not use.
        pendingKey = 0;
    }
    
    /**
     * exitState runs for the old state before subState changes, then enterState runs for the new
     * one, so teardown and setup each see the right state.
     */
    public void changeState(int newState) {
        exitState();
        this.subState = newState;
        enterState();
    }
    
    /**
     * One-time setup for the state just entered. States 9, 10 and 1006 save progress with busy set
     * around the work, so keys are ignored; if a save fails, setScreen moves to the error screen.
     */
    private void enterState() {
        switch(subState) {
            // Turn banner states hide the cursor sprite; exitState shows it again.
            case 4:
            case 1002:
                updateSelection(true);
                getSprite(cursorSprite).setVisible(false);
                break;
            case 5:
            case 1003:
                updateSelection(true);
                break;
            // Side 1's turn begins: side 0's cursor is remembered so exitState can restore it, the
            // selection is cleared, and the piece cycle restarts at -1.
            case 8:
                savedX = cursorX;
                savedY = cursorY;
                pendingMove = false;
                selected = null;
                cycleIndex = -1;
                actingPiece = null;
                loadImage(5);
                break;
            case 9:
                busy = true;
                recountPieces();
                // Flips the turn back to side 0, since state 7 set it to side 1 for state 8.
                turnSide ^= 1;
                // Autosaves the full position (clean = false) to store 1 after every side-1 turn.
                pendingResult = saveState(1,false);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                busy = false;
                if(pendingResult != 0) {
                    setScreen(16);
                }
                break;
            case 10:
                busy = true;
                // Level end. A win advances levelIndex and saves a clean record holding only that
                // index, so continuing starts the next level's intro. Winning the last level, or
                // losing the first, deletes the save; losing a later level saves the current index
                // so it can be retried.
                if(resultCode == 0) {
                    if(!lastLevel) {
                        levelIndex++;
                        pendingResult = saveState(1,true);
                    } else {
                        deleteStore(1);
                    }
                } else {
                    if(levelIndex == 0) {
                        deleteStore(1);
                    } else {
                        pendingResult = saveState(1,true);
                    }
                }
                loadImage(3);
                loadImage(7);
                loadImage(8);
                playSound(resultCode == 0 ? 1 : 2);
                vibrate(250);
                busy = false;
                if(pendingResult != 0) {
                    setScreen(16);
                }
                break;
            case 11:
            case 1008:
                recountPieces();
                loadImage(3);
                loadImage(7);
                loadImage(8);
                break;
            // Gives the move two frames of cooldown before updateState checks the result.
            case 1004:
                cooldown = 2;
                break;
            // Story stats after side 1's turn: the full position is saved to store 2.
            case 1006:
                busy = true;
                recountPieces();
                pendingResult = saveState(2,false);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                busy = false;
                if(pendingResult != 0) {
                    setScreen(16);
                }
                break;
            // Story game over: the save is deleted so the story cannot be continued.
            case 1007:
                deleteStore(2);
                loadImage(3);
                loadImage(7);
                loadImage(8);
                playSound(1);
                vibrate(250);
                break;
        }
    }
    
    /**
     * Teardown for the state being left. Leaving state 8 restores side 0's cursor and forces a
     * selection refresh. Leaving state 11 unloads the level and board before the next level or the
     * menu.
     */
    private void exitState() {
        switch(subState) {
            case 1:
                clearIntro();
                break;
            case 4:
            case 1002:
                getSprite(cursorSprite).setVisible(true);
                break;
            case 8:
                unloadImage(5);
                cursorX = savedX;
                cursorY = savedY;
                pendingMove = false;
                selected = null;
                moveCursorTo(cursorX,cursorY);
                updateSelection(false);
                break;
            case 9:
            case 1006:
                unloadImage(3);
                unloadImage(7);
                unloadImage(8);
                break;
            case 10:
            case 1007:
            case 1008:
                unloadImage(3);
                unloadImage(7);
                unloadImage(8);
                break;
            case 11:
                lastLevel = false;
                unloadLevel();
                unloadBoard();
                break;
        }
    }
    
    /**
     * Per-frame logic for screen 12. Loading states 0, 2 and 1000 do their work in one update and
     * move on, and play states refresh pieces and effects. States 6, 8 and 1004 wait for movement
     * and effects to finish before computeResult decides whether play continues.
     */
    private void updateState() {
        switch(subState) {
            case 0:
                busy = true;
                // When resuming, the saved level index chooses which intro to show.
                if(phase == 1) {
                    readLevelIndex(1);
                }
                showIntro();
                changeState(1);
                busy = false;
                break;
            case 1:
                if(introImage != null) {
                    typeNextChar();
                }
                break;
            case 2:
                busy = true;
                // A fresh start loads the level; a resume loads the level and applies the saved
                // position. loadBoard must follow, because it sizes the path buffers from the map
                // just loaded.
                if(phase == 2) {
                    loadLevelByIndex(levelIndex);
                } else {
                    loadState(1);
                }
                loadBoard();
                updateSelection(true);
                changeState(4);
                busy = false;
                break;
            case 4:
                refreshPieces();
                updateEffects();
                break;
            case 5:
                updateSelection(false);
                refreshPieces();
                updateEffects();
                break;
            case 6: {
                refreshPieces();
                updateEffects();
                boolean ready;
                if(selected == null) {
                    ready = true;
                } else {
                    ready = !selected.moving;
                }
                // The result is judged only once the moved piece has stopped and no hit effects
                // remain, so the counts reflect the finished move.
                if(ready && effectCount == 0) {
                    computeResult();
                    if(resultCode == -1) {
                        changeState(5);
                    } else {
                        // levelIndex >= levelCount - 1 marks the final level, for example index 4
                        // of 5 levels.
                        if(resultCode == 0 && levelIndex >= levelCount - 1) {
                            lastLevel = true;
                        }
                        changeState(10);
                    }
                }
                break;
            }
            // Plays side 1 one piece at a time. act() starts a piece's turn, then the loop waits
            // until that piece is idle (no effects, not moving, not routing) or inactive and the
            // cooldown has run out before taking the next. After the last piece, once effects end,
            // the result decides between stats state 9 and end state 10.
            case 8:
                if(extraPieceCount > 0) {
                    actingPiece = null;
                    if(cycleIndex == -1) {
                        cycleIndex++;
                        actingPiece = (Unit)extraPieces.elementAt(cycleIndex);
                        if(actingPiece.active) {
                            actingPiece.act();
                            this.cooldown = 2;
                        }
                    } else {
                        actingPiece = (Unit)extraPieces.elementAt(cycleIndex);
                        // Operator precedence groups this as (no effects and the piece idle) or
                        // the piece inactive, so an inactive piece never holds up the cycle.
                        if(effectCount == 0 && !actingPiece.moving && !actingPiece.routing || !actingPiece.active) {
                            if(this.cooldown <= 0) {
                                if(cycleIndex < extraPieceCount - 1) {
                                    cycleIndex++;
                                    actingPiece = (Unit)extraPieces.elementAt(cycleIndex);
                                    if(actingPiece.active) {
                                        actingPiece.act();
                                        this.cooldown = 2;
                                    }
                                } else if(effectCount == 0) {
                                    computeResult();
                                    if(resultCode == -1) {
                                        changeState(9);
                                    } else {
                                        if(resultCode == 0 && levelIndex >= levelCount - 1) {
                                            lastLevel = true;
                                        }
                                        changeState(10);
                                    }
                                }
                            }
                            // Decremented on every idle frame, including the frame that just
                            // called act(), so after the 2 set there, one more idle frame passes
                            // before the next piece is taken.
                            this.cooldown--;
                        }
                    }
                    updateSelection(false);
                    refreshPieces();
                    updateEffects();
                }
                break;
            case 1000:
                busy = true;
                if(phase == 2) {
                    loadStoryByIndex(levelIndex);
                } else {
                    loadState(2);
                }
                loadBoard();
                changeState(1002);
                busy = false;
                break;
            case 1002:
                refreshPieces();
                updateEffects();
                break;
            case 1003:
                updateSelection(false);
                refreshPieces();
                updateEffects();
                break;
            // Story move resolution also waits for cooldown, set to 2 on entry, which counts down
            // only after the piece has stopped.
            case 1004: {
                refreshPieces();
                updateEffects();
                boolean ready;
                if(selected == null) {
                    ready = true;
                } else {
                    ready = !selected.moving;
                }
                if(ready) {
                    if(effectCount == 0 && this.cooldown <= 0) {
                        computeResult();
                        if(resultCode == -1) {
                            changeState(1003);
                        } else {
                            changeState(1007);
                        }
                    }
                    this.cooldown--;
                }
                break;
            }
            // Relay state: it is drawn as the loading message for one frame, then jumps to
            // returnState.
            case 2000:
                changeState(returnState);
                break;
        }
    }
    
    /**
     * Creates the cursor sprite from table entry 0, the effect pool and the path buffers; it needs
     * mapWidth and mapHeight from the loaded level.
     */
    private void loadBoard() {
        cursorSprite = addSpriteFromTable(0);
        spawnEffects();
        allocPathBuffers();
    }
    
    /**
     * A repeat call, as exitToMenu makes after leaving state 11, finds the cursor sprite's slot
     * already free and leaves the sprite count alone.
     */
    private void unloadBoard() {
        if(sprites[cursorSprite] != null) {
            removeSprite(cursorSprite);
        }
        clearEffects();
        freePathBuffers();
    }
    
    /**
     * Stops the state machine first with state -1, which has no setup. It then frees the level and
     * board, stops and drops the canvas so the next visit to screen 12 builds a new one, and
     * returns to screen 4.
     */
    private void exitToMenu() {
        busy = false;
        changeState(-1);
        unloadLevel();
        unloadBoard();
        if(gameScreen != null) {
            gameScreen.updating = false;
            gameScreen.running = false;
            gameScreen = null;
        }
        setScreen(4);
    }
    
    /**
     * Passability during a path search. An occupied cell can be entered only as the search goal
     * when the other side holds it, or, for units whose moveMode is 0, as a cell other than the
     * goal. An empty cell is blocked when bit 7 of the unit's terrain attribute for it is set.
     */
    boolean canStep(Unit unit,int x,int y) {
        Unit occupant = pieceAtAnyTeam(x,y);
        if(occupant != null) {
            if(occupant.side != turnSide && x == goalX && y == goalY || unit.moveMode == 0 && (x != goalX || y != goalY)) {
                return true;
            }
            return false;
        }
        return (tileAttributes[unit.moveCostRow][mapCells[y][x]] & 0x80) == 0;
    }
    
    /**
     * Low 7 bits of the unit's attribute for this terrain; for example, 0x83 is cost 3 on a
     * blocked tile and 0x02 is cost 2.
     */
    public int tileCost(Unit unit,int x,int y) {
        return tileAttributes[unit.moveCostRow][mapCells[y][x]] & 0x7F;
    }
    
    public void updateCursorSprite() {
        cursorPos[0] = cursorX;
        cursorPos[1] = cursorY;
        toScreen(cursorPos);
        getSprite(cursorSprite).setPosition(cursorPos[0],cursorPos[1]);
    }
    
    /**
     * Scrolls the view one cell at a time to keep a one-cell margin around the cursor, clamps it
     * to the map, then sets pixel offsets. At the left or top edge the map sits flush; at the
     * right or bottom edge the last cells align with the 96×65 area; elsewhere a partial first
     * column and row show.
     */
    public void updateCamera() {
        if(cursorX < viewX + 1) {
            viewX--;
        } else {
            if(cursorX >= viewX + viewCols - 1) {
                viewX++;
            }
        }
        if(cursorY < viewY + 1) {
            viewY--;
        } else {
            if(cursorY >= viewY + viewRows - 1) {
                viewY++;
            }
        }
        if(viewX < 0) {
            viewX = 0;
        } else {
            if(viewX > mapWidth - viewCols) {
                viewX = mapWidth - viewCols;
            }
        }
        if(viewY < 0) {
            viewY = 0;
        } else {
            if(viewY > mapHeight - viewRows) {
                viewY = mapHeight - viewRows;
            }
        }
        if(cursorX == 0) {
            offsetX = 0;
        } else {
            if(cursorX == mapWidth - 1) {
                // For example, 9 columns of 12 pixels with 16-pixel tiles give 96 - (108 + 4) =
                // -16, so the last column starts at 80 and ends at the right edge.
                offsetX = 96 - (viewCols * cellWidth + tileWidth / 4);
            } else {
                offsetX = -tileWidth / 4;
            }
        }
        if(cursorY == 0) {
            offsetY = cellOffsetY;
        } else {
            if(cursorY == mapHeight - 1) {
                offsetY = 65 - (viewRows * tileHeight + 3);
            } else {
                offsetY = -3;
                // When the visible rows overshoot 65 pixels by more than one tile, the surplus
                // beyond one tile is also shifted off the top.
                int extra = viewRows * tileHeight - 65;
                if(extra > tileHeight) {
                    offsetY -= extra - tileHeight;
                }
            }
        }
    }
    
    /**
     * Refreshes the camera, cursor sprite, hovered piece and move preview when the cursor has
     * moved or force is set. A move is pending only when three things hold: the cursor lies inside
     * the selected piece's computeBounds rectangle for its energy, findPath returns a non-empty
     * route, and pathCost is within the energy.
     */
    private void updateSelection(boolean force) {
        if(cursorX == lastCursorX && cursorY == lastCursorY && !force) {
            return;
        }
        lastCursorX = cursorX;
        lastCursorY = cursorY;
        updateCamera();
        updateCursorSprite();
        hovered = pieceAtAnyTeam(cursorX,cursorY);
        if(selected != null) {
            pendingMove = false;
            if(selected.energy > 0) {
                int[] bounds = new int[2];
                int[] boundsMax = new int[2];
                selected.computeBounds(bounds,boundsMax,selected.energy);
                if(inRect(cursorX,cursorY,bounds[0],bounds[1],boundsMax[0],boundsMax[1])) {
                    findPath(selected,cursorX,cursorY);
                    if(pathResult == 1 && pathLength > 0) {
                        if(selected.energy >= pathCost && selected.energy > 0) {
                            pendingMove = true;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Centres the view on the cell, clamping at the map edges, and puts the cursor there;
     * updateCamera sets the pixel offsets later.
     */
    public void moveCursorTo(int newX,int newY) {
        viewX = newX - viewCols / 2;
        if(viewX < 0) {
            viewX = 0;
        } else {
            if(viewX + viewCols >= mapWidth) {
                viewX = mapWidth - viewCols;
            }
        }
        viewY = newY - viewRows / 2;
        if(viewY < 0) {
            viewY = 0;
        } else {
            if(viewY + viewRows >= mapHeight) {
                viewY = mapHeight - viewRows;
            }
        }
        cursorX = newX;
        cursorY = newY;
    }
    
    /**
     * Jumps the cursor to the next active piece of the side to move, wrapping to index 0. It
     * starts after the selected piece, else after a hovered piece, else after the last one
     * visited, and clears the selection and pending move.
     */
    private void selectNext() {
        if(turnSide == 0) {
            if(mapPieceCount > 0) {
                if(selected != null) {
                    lastPieceIndex = mapPieces.indexOf(selected);
                } else {
                    if(hovered != null && hovered.side == 0) {
                        lastPieceIndex = mapPieces.indexOf(hovered);
                    }
                }
                int startIndex = lastPieceIndex;
                Unit candidate;
                do {
                    lastPieceIndex++;
                    if(lastPieceIndex == startIndex) {
                        return;
                    }
                    if(lastPieceIndex >= mapPieceCount) {
                        lastPieceIndex = 0;
                    }
                    candidate = (Unit)mapPieces.elementAt(lastPieceIndex);
                } while (!candidate.active);
                selected = null;
                pendingMove = false;
                moveCursorTo(candidate.tileX,candidate.tileY);
            }
        } else {
            if(extraPieceCount > 0) {
                if(selected != null) {
                    lastExtraIndex = extraPieces.indexOf(selected);
                } else {
                    if(hovered != null && hovered.side == 1) {
                        lastExtraIndex = extraPieces.indexOf(hovered);
                    }
                }
                int startIndex = lastExtraIndex;
                Unit candidate;
                do {
                    lastExtraIndex++;
                    if(lastExtraIndex == startIndex) {
                        return;
                    }
                    if(lastExtraIndex >= extraPieceCount) {
                        lastExtraIndex = 0;
                    }
                    candidate = (Unit)extraPieces.elementAt(lastExtraIndex);
                } while (!candidate.active);
                selected = null;
                pendingMove = false;
                moveCursorTo(candidate.tileX,candidate.tileY);
            }
        }
    }
    
    /**
     * End-of-turn tally. Counts pieces with hit and with killed set, then calls reset on each.
     * hitCount accumulates the hit counts across turns, capped at the piece count. turnNumber
     * advances, which is why the stats screen shows turnNumber - 1.
     */
    private void recountPieces() {
        roundHitCount = 0;
        roundLostCount = 0;
        extraRoundHitCount = 0;
        extraRoundLostCount = 0;
        int count = mapPieceCount;
        while(--count >= 0) {
            Unit piece = (Unit)mapPieces.elementAt(count);
            if(piece.hit) {
                roundHitCount++;
            }
            if(piece.killed) {
                roundLostCount++;
            }
            piece.reset();
        }
        hitCount += roundHitCount;
        if(hitCount > mapPieceCount) {
            hitCount = mapPieceCount;
        }
        int extraCount = extraPieceCount;
        while(--extraCount >= 0) {
            Unit piece = (Unit)extraPieces.elementAt(extraCount);
            if(piece.hit) {
                extraRoundHitCount++;
            }
            if(piece.killed) {
                extraRoundLostCount++;
            }
            piece.reset();
        }
        extraHitCount += extraRoundHitCount;
        if(extraHitCount > extraPieceCount) {
            extraHitCount = extraPieceCount;
        }
        turnNumber++;
    }
    
    /**
     * Sets resultCode: -1 play continues, 0 side 0 wins, 1 side 0 loses, 2 both sides lost every
     * piece (mode 1 only). Mode 1 is decided by elimination alone. Otherwise winCondition decides,
     * using winParam, the zone and the turn limits; losing all of side 0's pieces is a loss
     * whenever nothing else decided.
     */
    private void computeResult() {
        resultCode = -1;
        int myLeft = mapPieceCount - lostCount;
        int enemyLeft = extraPieceCount - extraLostCount;
        if(gameMode == 1) {
            if(myLeft == 0 && enemyLeft == 0) {
                resultCode = 2;
            } else if(myLeft == 0) {
                resultCode = 1;
            } else if(enemyLeft == 0) {
                resultCode = 0;
            }
        } else {
            switch(winCondition) {
                case 0:
                    if(enemyLeft == 0) {
                        resultCode = 0;
                    }
                    break;
                case 1:
                    if(extraLostCount >= winParam) {
                        resultCode = 0;
                    }
                    break;
                // Wins once every special side-1 piece is inactive; an empty special list wins at
                // once.
                case 2: {
                    resultCode = 0;
                    int idx = extraSpecial.size();
                    while(--idx >= 0) {
                        if(((Unit)extraSpecial.elementAt(idx)).active) {
                            resultCode = -1;
                            break;
                        }
                    }
                    break;
                }
                // Any loss fails; otherwise every side-0 piece must stand inside the inclusive
                // zone rectangle.
                case 3: {
                    if(lostCount > 0) {
                        resultCode = 1;
                    } else {
                        resultCode = 0;
                        int idx = mapPieceCount;
                        while(--idx >= 0) {
                            Unit piece = (Unit)mapPieces.elementAt(idx);
                            if(!inRect(piece.tileX,piece.tileY,zoneLeft,zoneTop,zoneRight,zoneBottom)) {
                                resultCode = -1;
                                break;
                            }
                        }
                    }
                    break;
                }
                // Fails once fewer than winCount pieces survive; wins when at least winCount of
                // them are inside the zone.
                case 4: {
                    if(myLeft < winCount) {
                        resultCode = 1;
                    } else {
                        int inZone = 0;
                        int idx = mapPieceCount;
                        while(--idx >= 0) {
                            Unit piece = (Unit)mapPieces.elementAt(idx);
                            if(inRect(piece.tileX,piece.tileY,zoneLeft,zoneTop,zoneRight,zoneBottom)) {
                                inZone++;
                            }
                        }
                        if(inZone >= winCount) {
                            resultCode = 0;
                        }
                    }
                    break;
                }
                // Every special side-0 piece must survive and stand in the zone. An inactive one
                // fails at once, and an empty list wins immediately.
                case 5: {
                    int idx = mapSpecial.size();
                    int inZone = 0;
                    while(--idx >= 0) {
                        Unit piece = (Unit)mapSpecial.elementAt(idx);
                        if(!piece.active) {
                            resultCode = 1;
                            break;
                        }
                        if(inRect(piece.tileX,piece.tileY,zoneLeft,zoneTop,zoneRight,zoneBottom)) {
                            inZone++;
                        }
                    }
                    if(inZone == mapSpecial.size()) {
                        resultCode = 0;
                    }
                    break;
                }
                // Survival conditions. Case 6 requires no losses, case 7 at least winLimit pieces
                // alive, case 8 all special pieces alive. The win comes only on side 1's turn once
                // turnNumber reaches winTurns.
                case 6:
                    if(lostCount > 0) {
                        resultCode = 1;
                    } else {
                        if(turnNumber >= winTurns && turnSide == 1) {
                            resultCode = 0;
                        }
                    }
                    break;
                case 7:
                    if(mapPieceCount - lostCount < winLimit) {
                        resultCode = 1;
                    } else {
                        if(turnNumber >= winTurns && turnSide == 1) {
                            resultCode = 0;
                        }
                    }
                    break;
                case 8: {
                    int idx = mapSpecial.size();
                    while(--idx >= 0) {
                        if(!((Unit)mapSpecial.elementAt(idx)).active) {
                            resultCode = 1;
                            break;
                        }
                    }
                    if(resultCode == -1 && turnNumber >= winTurns && turnSide == 1) {
                        resultCode = 0;
                    }
                    break;
                }
            }
            if(resultCode == -1 && myLeft == 0) {
                resultCode = 1;
            }
        }
    }
    
    /**
     * Canvas paint entry. Screens 1 and 2 show images loaded in enterCurrentScreen; a missing
     * image leaves the screen unpainted.
     */
    public void drawScreen(Graphics graphics) {
        switch(screenId) {
            case 1:
                Image image = getImage(0);
                if(image != null) {
                    // The image is centred vertically on y 32.
                    graphics.drawImage(image,3,32,Graphics.VCENTER | Graphics.LEFT);
                }
                break;
            case 2:
                if(getImage(1) != null) {
                    graphics.drawImage(images[1],0,0,Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 12:
                drawGame(graphics);
                break;
            case 14:
            case 15:
                drawMessage(graphics,0,0xFFFFFF);
                break;
            default:
                break;
        }
    }
    
    /**
     * Paints screen 12 for the current state on the fixed 96×65 area; message mode overrides
     * everything else.
     */
    private void drawGame(Graphics graphics) {
        if(messageMode) {
            graphics.setColor(0);
            graphics.fillRect(0,0,96,65);
            graphics.setFont(largeFont);
            drawLabel(graphics,getString(51),48,(65 - graphics.getFont().getHeight()) / 2,Graphics.HCENTER | Graphics.TOP,0xFFFFFF,0xFFFFFF,0);
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0,0,96,65);
            switch(screenId) {
                case 12:
                    switch(subState) {
                        case 0:
                        case 2:
                        case 1000:
                        case 2000:
                            drawMessage(graphics,0xFFFFFF,0);
                            break;
                        case 1:
                            if(introImage != null) {
                                graphics.drawImage(introImage,0,0,0);
                            }
                            break;
                        case 4:
                            drawBoard(graphics);
                            drawSprites(graphics);
                            graphics.setFont(largeFont);
                            // The y value centres the label vertically. The string is picked by
                            // the side to move.
                            drawLabel(graphics,getString(turnSide == 0 ? 52 : 31),48,(65 - graphics.getFont().getHeight()) / 2,Graphics.HCENTER | Graphics.TOP,0xFFFFFF,0xFFFFFF,0);
                            drawMinimap(graphics);
                            break;
                        case 5:
                        case 1003:
                            drawGameView(graphics);
                            break;
                        case 6:
                        case 1004:
                            drawBoard(graphics);
                            drawSprites(graphics);
                            if(selected != null) {
                                drawPiece(graphics,selected);
                            }
                            if(hovered != null && hovered != selected) {
                                drawPiece(graphics,hovered);
                            }
                            drawMinimap(graphics);
                            break;
                        // End-of-turn confirmation view: the prompt in the middle and soft-key
                        // labels in the bottom corners; drawLabel's right-anchor bit 8 places the
                        // right-hand one.
                        case 7:
                        case 1005:
                            drawGameView(graphics);
                            graphics.setFont(largeFont);
                            int height = graphics.getFont().getHeight();
                            drawLabel(graphics,getString(36),48,(65 - height) / 2,Graphics.HCENTER | Graphics.TOP,0xFFFFFF,0xFFFFFF,0);
                            drawLabel(graphics,getString(67),0,65 - (height + 3),Graphics.TOP | Graphics.LEFT,0xFFFFFF,0xFFFFFF,0);
                            drawLabel(graphics,getString(47),96,65 - (height + 3),Graphics.TOP | Graphics.RIGHT,0xFFFFFF,0xFFFFFF,0);
                            drawMinimap(graphics);
                            break;
                        case 8:
                            drawBoard(graphics);
                            drawSprites(graphics);
                            // Highlights only the acting side-1 piece and its target, and only
                            // while a move or an effect is running.
                            if(actingPiece != null && actingPiece.active && (actingPiece.moving || effectCount > 0)) {
                                drawPiece(graphics,actingPiece);
                                if(actingPiece.target != null && actingPiece.target.active) {
                                    drawPiece(graphics,actingPiece.target);
                                }
                            }
                            Image image = getImage(5);
                            if(image != null) {
                                graphics.drawImage(image,78,0,0);
                            }
                            break;
                        case 9:
                        case 11:
                        case 1006:
                        case 1008:
                            drawStats(graphics);
                            break;
                        case 10:
                            graphics.setFont(largeFont);
                            drawResult(graphics);
                            break;
                        case 1002:
                            drawBoard(graphics);
                            drawSprites(graphics);
                            graphics.setFont(largeFont);
                            drawLabel(graphics,getString(turnSide == 0 ? 53 : 54),48,(65 - graphics.getFont().getHeight()) / 2,Graphics.HCENTER | Graphics.TOP,0xFFFFFF,0xFFFFFF,0);
                            drawMinimap(graphics);
                            break;
                        case 1007:
                            graphics.setFont(largeFont);
                            drawWinner(graphics);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Fills the area with backColor and centres string 55 vertically.
     */
    private void drawMessage(Graphics graphics,int textColor,int backColor) {
        graphics.setColor(backColor);
        graphics.fillRect(0,0,96,65);
        graphics.setFont(largeFont);
        String text = getString(55);
        graphics.setColor(textColor);
        graphics.drawString(text,48,(65 - largeFont.getHeight()) / 2,Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Paints the visible tile window. The column and row counts are capped by what remains of the
     * map right of viewX and below viewY. Each tile is the tileSprite frame chosen by the cell's
     * terrain byte; columns step by cellWidth and rows by tileHeight.
     */
    private void drawBoard(Graphics graphics) {
        if(tileSprite == null) {
            return;
        }
        int left = viewX;
        int top = viewY;
        int startX = offsetX;
        int startY = offsetY;
        int cols = Math.min(viewCols,mapWidth - left);
        int col = left;
        int x = startX;
        int rows = Math.min(viewRows,mapHeight - top);
        while(rows > 0) {
            int rowCols = cols;
            int colIdx = col;
            int px = x;
            while(rowCols > 0) {
                byte cell = mapCells[top][colIdx];
                // Odd columns are shifted up by half a hex.
                int py = (colIdx & 1) > 0 ? startY - cellOffsetY : startY;
                tileSprite.setFrame(cell);
                tileSprite.setPosition(px,py);
                tileSprite.paint(graphics);
                rowCols--;
                colIdx++;
                px += cellWidth;
            }
            rows--;
            top++;
            startY += tileHeight;
        }
    }
    
    /**
     * Minimap in the top-left corner at one pixel per cell: a black block, the cursor as a 2×2 red
     * dot, and a white frame.
     */
    private void drawMinimap(Graphics graphics) {
        if(showMinimap) {
            graphics.setColor(0);
            graphics.fillRect(1,1,mapWidth + 2,mapHeight + 2);
            graphics.setColor(0xFF0000);
            graphics.fillRect(1 + cursorX,1 + cursorY,2,2);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(0,0,mapWidth + 2,mapHeight + 2);
        }
    }
    
    private void drawPiece(Graphics graphics,Unit unit) {
        // Health bar under the piece, computed in 16.16 fixed point. For example, health 3 of 4 on
        // a 16-pixel tile gives (3 << 16) / 4 = 49152, then × 16 >> 16 = 12 yellow pixels and 4
        // black.
        int barWidth = ((unit.health << 16) / unit.maxHealth * tileWidth) >> 16;
        graphics.setColor(0xFFFF00);
        graphics.fillRect(unit.pixelX,unit.pixelY + tileHeight,barWidth,3);
        graphics.setColor(0);
        graphics.fillRect(unit.pixelX + barWidth,unit.pixelY + tileHeight,tileWidth - barWidth,3);
        // Energy is drawn for pieces of the side to move, except side 1 in mode 0, whose turn is
        // played by state 8.
        if(unit.side == turnSide && !(gameMode == 0 && turnSide == 1)) {
            String energyText = String.valueOf(unit.energy);
            graphics.setColor(0);
            graphics.setFont(smallFont);
            graphics.drawString(energyText,unit.pixelX + tileWidth,unit.pixelY,Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    /**
     * Draws a two-pixel-thick X over cell (x, y) when any part of that cell is on screen; the cell
     * is converted with toScreen first.
     */
    private void drawCross(Graphics graphics,int x,int y,int color) {
        int[] pos = {x,y};
        toScreen(pos);
        int px = pos[0];
        int py = pos[1];
        if(pos[0] < 96 && pos[1] < 65 && pos[0] + tileWidth >= 0 && pos[1] + tileHeight >= 0) {
            graphics.setColor(color);
            int half = tileWidth / 2;
            int halfH = tileHeight / 2;
            int x1 = px + (tileWidth - half) / 2;
            int x2 = x1 + half - 1;
            int y1 = py + (tileHeight - halfH) / 2;
            int y2 = y1 + halfH - 1;
            graphics.drawLine(x1,y1,x2,y2);
            graphics.drawLine(x1 + 1,y1,x2,y2 - 1);
            graphics.drawLine(x2,y1,x1,y2);
            graphics.drawLine(x2 - 1,y1,x1,y2 - 1);
        }
    }
    
    /**
     * Draws four two-pixel-thick, 8-pixel corner brackets around cell (x, y): 4 pixels outside the
     * tile at the top and sides, and 6 below it.
     */
    private void drawCorners(Graphics graphics,int x,int y) {
        int[] pos = {x,y};
        toScreen(pos);
        int left = pos[0] - 4;
        int top = pos[1] - 4;
        int right = left + tileWidth + 8;
        int bottom = top + tileHeight + 10;
        graphics.setColor(255);
        graphics.drawLine(left,top,left + 8,top);
        graphics.drawLine(left,top + 1,left + 8,top + 1);
        graphics.drawLine(left,top,left,top + 8);
        graphics.drawLine(left + 1,top,left + 1,top + 8);
        graphics.drawLine(right,top,right - 8,top);
        graphics.drawLine(right,top + 1,right - 8,top + 1);
        graphics.drawLine(right,top,right,top + 8);
        graphics.drawLine(right - 1,top,right - 1,top + 8);
        graphics.drawLine(left,bottom,left + 8,bottom);
        graphics.drawLine(left,bottom - 1,left + 8,bottom - 1);
        graphics.drawLine(left,bottom,left,bottom - 8);
        graphics.drawLine(left + 1,bottom,left + 1,bottom - 8);
        graphics.drawLine(right,bottom,right - 8,bottom);
        graphics.drawLine(right,bottom - 1,right - 8,bottom - 1);
        graphics.drawLine(right,bottom,right,bottom - 8);
        graphics.drawLine(right - 1,bottom,right - 1,bottom - 8);
    }
    
    /**
     * Draws text in a filled box with a one-pixel border. Anchor bit 8 (RIGHT) or 1 (HCENTER)
     * shifts x by all or half of textWidth + 3, and bit 32 (BOTTOM) or 2 (VCENTER) does the same
     * for y with height + 3. For example, a 30-pixel text with anchor 17 moves left by 16.
     */
    private void drawLabel(Graphics graphics,String text,int x,int y,int anchor,
            int textColor,int borderColor,int fillColor) {
        Font font = graphics.getFont();
        int height = font.getHeight();
        int textWidth = font.stringWidth(text);
        if((anchor & Graphics.RIGHT) > 0) {
            x -= textWidth + 3;
        } else {
            if((anchor & Graphics.HCENTER) > 0) {
                x -= (textWidth + 3) / 2;
            }
        }
        if((anchor & Graphics.BOTTOM) > 0) {
            y -= height + 3;
        } else {
            if((anchor & Graphics.VCENTER) > 0) {
                y -= (height + 3) / 2;
            }
        }
        graphics.setColor(borderColor);
        graphics.drawRect(x,y,textWidth + 2,height + 2);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1,y + 1,textWidth + 1,height + 1);
        graphics.setColor(textColor);
        graphics.drawString(text,x + 2,y + 2,0);
    }
    
    /**
     * Play view. With a pending move it writes pathCost/energy at the cursor. If a piece is
     * selected but the cursor cell offers no move, the cell gets a red cross. The selected piece
     * gets corner brackets.
     */
    private void drawGameView(Graphics graphics) {
        drawBoard(graphics);
        drawSprites(graphics);
        if(pendingMove) {
            graphics.setColor(0);
            graphics.setFont(smallFont);
            graphics.drawString(new StringBuffer().append(pathCost).append("/")
                    .append(selected.energy).toString(),
                    cursorPos[0] + tileWidth / 2,
                    cursorPos[1] + (tileHeight - 7) / 2,
                    Graphics.HCENTER | Graphics.TOP);
        } else if(selected != null && selected != hovered) {
            drawCross(graphics,cursorX,cursorY,0xFF0000);
        }
        if(selected != null) {
            drawCorners(graphics,selected.tileX,selected.tileY);
            drawPiece(graphics,selected);
        }
        if(hovered != null && hovered != selected) {
            drawPiece(graphics,hovered);
        }
        drawMinimap(graphics);
    }
    
    /**
     * Tiles image 3 in 64-pixel steps, so four copies cover the 96×65 area.
     */
    private void drawBackground(Graphics graphics) {
        Image image = getImage(3);
        if(image != null) {
            int y = 0;
            while(y < 65) {
                int x = 0;
                while(x < 96) {
                    graphics.drawImage(image,x,y,Graphics.TOP | Graphics.LEFT);
                    x += 64;
                }
                y += 64;
            }
        }
    }
    
    /**
     * Two-column tally with icons from images 7 and 8 on the left. Column positions come from the
     * label widths, the whole block is centred, and each number is centred under its label. Rows
     * sit 9 pixels apart, from y 1 to y 55.
     */
    private void drawStats(Graphics graphics) {
        Image image = getImage(7);
        Image image1 = getImage(8);
        if(image != null && image1 != null) {
            drawBackground(graphics);
            graphics.setFont(smallFont);
            graphics.setColor(0xFFFFFF);
            int spaceWidth = smallFont.charWidth(' ');
            String label1 = getString(gameMode == 0 ? 52 : 49);
            String label2 = getString(gameMode == 0 ? 31 : 50);
            int labelWidth1 = smallFont.stringWidth(label1);
            int labelWidth2 = smallFont.stringWidth(label2);
            // The first column starts 20 pixels plus two spaces from the block's left edge, for
            // example 20 + 2 × 3 = 26 with 3-pixel spaces.
            int col1 = 20 + spaceWidth * 2;
            int col2 = col1 + labelWidth1 + spaceWidth * 3;
            int startX = (96 - (col2 + labelWidth2)) / 2;
            // recountPieces has already advanced turnNumber, so subtracting 1 shows the turn just
            // finished.
            graphics.drawString(new StringBuffer().append(getString(57)).append(" ")
                    .append(turnNumber - 1).toString(),48,1,17);
            graphics.drawString(label1,startX + col1,10,0);
            graphics.drawString(label2,startX + col2,10,0);
            graphics.drawImage(image,startX,19,0);
            String v1 = String.valueOf(roundHitCount);
            graphics.drawString(v1,startX + col1 + (labelWidth1 - smallFont.stringWidth(v1)) / 2,19,0);
            String v2 = String.valueOf(extraRoundHitCount);
            graphics.drawString(v2,startX + col2 + (labelWidth2 - smallFont.stringWidth(v2)) / 2,19,0);
            graphics.drawImage(image1,startX,28,0);
            String v3 = String.valueOf(roundLostCount);
            graphics.drawString(v3,startX + col1 + (labelWidth1 - smallFont.stringWidth(v3)) / 2,28,0);
            String v4 = String.valueOf(extraRoundLostCount);
            graphics.drawString(v4,startX + col2 + (labelWidth2 - smallFont.stringWidth(v4)) / 2,28,0);
            graphics.drawString(getString(63),48,37,Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(image,startX,46,0);
            String v5 = String.valueOf(hitCount);
            graphics.drawString(v5,startX + col1 + (labelWidth1 - smallFont.stringWidth(v5)) / 2,46,0);
            String v6 = String.valueOf(extraHitCount);
            graphics.drawString(v6,startX + col2 + (labelWidth2 - smallFont.stringWidth(v6)) / 2,46,0);
            graphics.drawImage(image1,startX,55,0);
            String v7 = String.valueOf(lostCount);
            graphics.drawString(v7,startX + col1 + (labelWidth1 - smallFont.stringWidth(v7)) / 2,55,0);
            String v8 = String.valueOf(extraLostCount);
            graphics.drawString(v8,startX + col2 + (labelWidth2 - smallFont.stringWidth(v8)) / 2,55,0);
        }
    }
    
    /**
     * Two centred lines for state 10. The first reads string 29 only after the final win and 44
     * otherwise; the second reads 25 on a win and 40 on a loss.
     */
    private void drawResult(Graphics graphics) {
        drawBackground(graphics);
        int height = graphics.getFont().getHeight();
        graphics.setColor(0xFFFFFF);
        int top = (65 - height * 2) / 2;
        if(resultCode == 0) {
            if(lastLevel) {
                graphics.drawString(getString(29),48,top,Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawString(getString(44),48,top,Graphics.HCENTER | Graphics.TOP);
            }
            graphics.drawString(getString(25),48,top + height,Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawString(getString(44),48,top,Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(getString(40),48,top + height,Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    /**
     * Story end screen: string 66, then 53 or 54 for resultCode 0 or 1 (the same strings as the
     * story turn banners), or 35 when both sides were wiped out.
     */
    private void drawWinner(Graphics graphics) {
        drawBackground(graphics);
        int height = graphics.getFont().getHeight();
        graphics.setColor(0xFFFFFF);
        int top = (65 - height * 2) / 2;
        graphics.drawString(getString(66),48,top,Graphics.HCENTER | Graphics.TOP);
        int textId = 35;
        if(resultCode == 0) {
            textId = 53;
        } else {
            if(resultCode == 1) {
                textId = 54;
            }
        }
        graphics.drawString(getString(textId),48,top + height,Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Reads one piece from the level stream and gives it a sprite. unit.pieceType picks both the
     * image slot pieceTypeBase + pieceType and the frame width and height pair in
     * pieceFrameSizes, and the sprite's frame is set to the unit's facing.
     */
    private Unit loadPiece(InputStream stream) {
        Unit unit = new Unit(this);
        unit.load(stream);
        unit.spriteIndex = addSprite(pieceTypeBase + unit.pieceType,
                pieceFrameSizes[unit.pieceType * 2],
                pieceFrameSizes[unit.pieceType * 2 + 1]);
        getSprite(unit.spriteIndex).setFrame(unit.facing);
        unit.placeSprite();
        return unit;
    }
    
    /**
     * Calls update on every active piece of both sides, once per frame.
     */
    private void refreshPieces() {
        int count = mapPieceCount;
        while(--count >= 0) {
            Unit piece = (Unit)mapPieces.elementAt(count);
            if(piece.active) {
                piece.update();
            }
        }
        int extraCount = extraPieceCount;
        while(--extraCount >= 0) {
            Unit piece = (Unit)extraPieces.elementAt(extraCount);
            if(piece.active) {
                piece.update();
            }
        }
    }
    
    /**
     * Hides the sprite, drops the selection and hover references, and counts the loss for the
     * piece's side; the piece itself stays in its list.
     */
    public void removePiece(Unit unit) {
        getSprite(unit.spriteIndex).setVisible(false);
        if(selected == unit) {
            selected = null;
        }
        if(hovered == unit) {
            hovered = null;
        }
        if(unit.side == 0) {
            lostCount++;
        } else {
            extraLostCount++;
        }
    }
    
    /**
     * Returns the active piece whose kind equals id, searching side 0 from last to first and then
     * side 1; null if none matches.
     */
    public Unit findPieceById(int id) {
        int count = mapPieceCount;
        Unit piece;
        do {
            if(--count < 0) {
                int extraCount = extraPieceCount;
                while(--extraCount >= 0) {
                    Unit extraPiece = (Unit)extraPieces.elementAt(extraCount);
                    if(extraPiece.kind == id && extraPiece.active) {
                        return extraPiece;
                    }
                }
                return null;
            }
            piece = (Unit)mapPieces.elementAt(count);
        } while (piece.kind != id || !piece.active);
        return piece;
    }
    
    /**
     * side -1 matches either side; inactive pieces are never returned.
     */
    public Unit pieceAt(int x,int y,int side) {
        Unit unit = cellGrid[y][x];
        if(unit != null && unit.active && (unit.side == side || side == -1)) {
            return unit;
        }
        return null;
    }
    
    Unit pieceAtAnyTeam(int x,int y) {
        return pieceAt(x,y,-1);
    }
    
    /**
     * Picks the active candidate with the cheapest reachable path, skipping unreachable ones; on a
     * tie the first hit stays, which is the later list entry because the scan runs backwards. Each
     * findPath call overwrites the shared path fields, so afterwards they describe the last
     * candidate tried, not the one returned.
     */
    public Unit closestPieceIn(Unit unit,Vector candidates) {
        int idx = candidates.size();
        Unit best = null;
        int bestCost = 100000;
        while(--idx >= 0) {
            Unit other = (Unit)candidates.elementAt(idx);
            if(other.active) {
                findPath(unit,other.tileX,other.tileY);
                if(pathResult == 1 && (pathCost < bestCost || best == null)) {
                    best = other;
                    bestCost = pathCost;
                }
            }
        }
        return best;
    }
    
    /**
     * Searches the opposing side: side 1 units look at mapPieces, all others at extraPieces.
     */
    public Unit closestPiece(Unit unit) {
        return closestPieceIn(unit,unit.side == 1 ? mapPieces : extraPieces);
    }
    
    public Unit closestPieceInArea(Unit unit,int[] areaMin,int[] areaMax) {
        Vector found = new Vector();
        collectTeamInRect(unit,found,areaMin[0],areaMin[1],areaMax[0],areaMax[1]);
        return closestPieceIn(unit,found);
    }
    
    /**
     * Lowest health wins even when unreachable. Among equal health, a reachable target with a
     * cheaper path replaces the current pick. Like closestPieceIn, it leaves the path fields from
     * the last findPath.
     */
    public Unit weakestPieceIn(Unit unit,Vector candidates) {
        int idx = candidates.size();
        Unit best = null;
        int bestCost = 100000;
        int bestHealth = 100000;
        while(--idx >= 0) {
            Unit other = (Unit)candidates.elementAt(idx);
            if(other.active) {
                findPath(unit,other.tileX,other.tileY);
                if(other.health < bestHealth) {
                    best = other;
                    bestCost = pathCost;
                    bestHealth = other.health;
                } else {
                    if(other.health == bestHealth 
                            && pathResult == 1 
                            && pathCost < bestCost) {
                        best = other;
                        bestCost = pathCost;
                        bestHealth = other.health;
                    }
                }
            }
        }
        return best;
    }
    
    public Unit weakestPiece(Unit unit) {
        return weakestPieceIn(unit,unit.side == 1 ? mapPieces : extraPieces);
    }
    
    public Unit weakestPieceInArea(Unit unit,int[] areaMin,int[] areaMax) {
        Vector found = new Vector();
        collectTeamInRect(unit,found,areaMin[0],areaMin[1],areaMax[0],areaMax[1]);
        return weakestPieceIn(unit,found);
    }
    
    /**
     * Mirror of weakestPieceIn that prefers higher health; a piece with health 0 or less can only
     * be picked through the tie rule.
     */
    public Unit strongestPieceIn(Unit unit,Vector candidates) {
        int idx = candidates.size();
        Unit best = null;
        int bestCost = 100000;
        int bestHealth = 0;
        while(--idx >= 0) {
            Unit other = (Unit)candidates.elementAt(idx);
            if(other.active) {
                findPath(unit,other.tileX,other.tileY);
                if(other.health > bestHealth) {
                    best = other;
                    bestCost = pathCost;
                    bestHealth = other.health;
                } else {
                    if(other.health == bestHealth 
                        && pathResult == 1 
                        && pathCost < bestCost) {
                        best = other;
                        bestCost = pathCost;
                        bestHealth = other.health;
                    }
                }
            }
        }
        return best;
    }
    
    public Unit strongestPiece(Unit unit) {
        return strongestPieceIn(unit,unit.side == 1 ? mapPieces : extraPieces);
    }
    
    public Unit strongestPieceInArea(Unit unit,int[] areaMin,int[] areaMax) {
        Vector found = new Vector();
        collectTeamInRect(unit,found,areaMin[0],areaMin[1],areaMax[0],areaMax[1]);
        return strongestPieceIn(unit,found);
    }
    
    /**
     * Appends active candidates inside the inclusive rectangle. The return value reflects the
     * whole size of result, so entries added before the call count too.
     */
    public boolean collectInRect(Vector candidates,Vector result,
            int left,int top,int right,int bottom) {
        int idx = candidates.size();
        while(--idx >= 0) {
            Unit other = (Unit)candidates.elementAt(idx);
            if(other.active && 
                    inRect(other.tileX,other.tileY,left,top,right,bottom)) {
                result.addElement(other);
            }
        }
        return result.size() > 0;
    }
    
    public boolean collectTeamInRect(Unit unit,Vector result,
            int left,int top,int right,int bottom) {
        return collectInRect(unit.side == 1 ? mapPieces : extraPieces,
                result,
                left,top,right,bottom);
    }
    
    /**
     * Finds the cheapest reachable cell in the rectangle spanned by the two corners, which may be
     * given in either order, and writes it to bestPos. Returns -1 when a corner is off the map or
     * no cell is reachable. The unit's own cell, if inside, costs 0, because findPath treats start
     * equal to target as found.
     */
    public int cheapestCell(Unit unit,int x1,int y1,int x2,int y2,int[] bestPos) {
        if(x1 < 0 || x1 >= mapWidth 
                || x2 < 0 || x2 >= mapWidth 
                || y1 < 0 || y1 >= mapHeight 
                || y2 < 0 || y2 >= mapHeight) {
            return -1;
        }
        if(x1 > x2) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y1 > y2) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        bestPos[0] = -1;
        bestPos[1] = -1;
        int bestCost = -1;
        for(int y = y1; y <= y2; y++) {
            for(int x = x1; x <= x2; x++) {
                findPath(unit,x,y);
                if(pathResult == 1) {
                    if(pathCost < bestCost || bestCost == -1) {
                        bestPos[0] = x;
                        bestPos[1] = y;
                        bestCost = pathCost;
                    }
                }
            }
        }
        if(bestPos[0] == -1 || bestPos[1] == -1) {
            return -1;
        }
        return bestCost;
    }
    
    /**
     * Counts how many steps of the last findPath result fit in budget by summing tile costs. For
     * example, costs 1, 2 and 3 with budget 4 give running sums 1, 3 and 6, so 2 steps.
     */
    public int countReachable(Unit unit,int budget) {
        int count = 0;
        int spent = 0;
        for(int idx = 0; idx < pathLength * 2; idx += 2) {
            spent += tileCost(unit,pathPoints[idx],pathPoints[idx + 1]);
            if(spent > budget) {
                break;
            }
            count++;
        }
        return count;
    }
    
    // Each effect uses 8 ints: sprite, tile x, tile y, offset x, offset y, frame (-1 = free), timer, speed.
    private void spawnEffects() {
        // Allocates the pool of 16 effect slots, each with its own hidden sprite from table entry
        // 1, and marks all of them free.
        effects = new int[128];
        effectCount = 0;
        int slot = 0;
        for(int n = 16; n > 0; n--) {
            effects[slot + 0] = addSpriteFromTable(1);
            effects[slot + 5] = -1;
            getSprite(effects[slot + 0]).setVisible(false);
            slot += 8;
        }
    }
    
    /**
     * Removes the 16 effect sprites, walking the pool from its last slot.
     */
    private void clearEffects() {
        if(effects != null) {
            for(int slot = effects.length - 8; slot >= 0; slot -= 8) {
                removeSprite(effects[slot]);
            }
            effects = null;
        }
    }
    
    /**
     * Claims up to count free slots for cell (x, y), limited to 16 - effectCount. Each gets a
     * random pixel offset within offX by offY, a start delay of 0..24 and a speed of 1..4. Sound 4
     * plays for more than 4 hits, else sound 3. Vibration lasts 50 + n / 8 × 200 ms in 16.16 fixed
     * point, so n = 4 gives 150 ms.
     */
    public void startEffect(int x,int y,int offX,int offY,int count) {
        int n = Math.min(16 - effectCount,count);
        effectCount += n;
        playSound(n > 4 ? 4 : 3);
        vibrate(50 + ((((n << 16) / 8) * 200) >> 16));
        int slot = 0;
        // effectCount guarantees at least n free slots, so this scan finds them before running
        // past the pool.
        while(n > 0) {
            if(effects[slot + 5] == -1) {
                effects[slot + 5] = 0;
                effects[slot + 1] = x;
                effects[slot + 2] = y;
                effects[slot + 3] = randomRange(0,offX);
                effects[slot + 4] = randomRange(0,offY);
                effects[slot + 6] = randomRange(0,24);
                effects[slot + 7] = randomRange(1,4);
                getSprite(effects[slot]).setVisible(false);
                n--;
            }
            slot += 8;
        }
    }
    
    /**
     * Damage burst over the unit's cell. Offsets span the tile size less 16, so with 16-pixel
     * tiles every burst sits at the cell's top-left corner.
     */
    public void showDamage(Unit unit,int amount) {
        startEffect(unit.tileX,unit.tileY,tileWidth - 16,tileHeight - 16,amount);
    }
    
    /**
     * Advances each busy slot. Its timer falls by its speed each frame; on expiry frames 0 to 2
     * are shown in turn, frame 3 hides the sprite and waits 12 more, and the next expiry frees the
     * slot. The timer is reset to the speed and then reduced by that same amount, so each visible
     * frame lasts two updates whatever the speed.
     */
    private void updateEffects() {
        int slot = 0;
        for(int n = 16; n > 0; n--) {
            if(effects[slot + 5] != -1) {
                if(effects[slot + 6] <= 0) {
                    SpriteSheet sprite = getSprite(effects[slot]);
                    if(effects[slot + 5] == 3) {
                        effects[slot + 6] = 12;
                        effects[slot + 5]++;
                        sprite.setVisible(false);
                    } else if(effects[slot + 5] > 3) {
                        effects[slot + 5] = -1;
                        effectCount--;
                    } else {
                        // The position is recomputed from the tile each time a frame changes, so
                        // the burst follows camera scrolling only at those moments.
                        int[] pos = {effects[slot + 1],effects[slot + 2]};
                        toScreen(pos);
                        sprite.setPosition(pos[0] + effects[slot + 3],
                                pos[1] + effects[slot + 4]);
                        sprite.setFrame(effects[slot + 5]);
                        sprite.setVisible(true);
                        effects[slot + 6] = effects[slot + 7];
                        effects[slot + 5]++;
                    }
                } else {
                    effects[slot + 6] -= effects[slot + 7];
                }
            }
            slot += 8;
        }
    }
    
    /**
     * Prepares the typewriter intro for the current level or story entry. String 2 × text id is
     * the body, wrapped to 76 pixels, and string 2 × text id + 1 is the heading above it. Text is
     * drawn into an offscreen 96×65 image, created on first use, starting on the bottom line at x
     * 10.
     */
    private void showIntro() {
        int index;
        if(gameType == 1) {
            index = levelTextIds[levelIndex];
        } else {
            index = storyTextIds[levelIndex];
        }
        int textKey = index + index;
        String wrapped = wrapText(getString(textKey),smallFont,76);
        introText = getString(textKey + 1) + "\n\n" + wrapped;
        if(introImage == null) {
            introImage = Image.createImage(96,65);
            introGraphics = introImage.getGraphics();
        }
        introGraphics.setColor(13414708);
        introGraphics.fillRect(0,0,96,65);
        introGraphics.setFont(smallFont);
        charDelay = 0;
        charIndex = 0;
        penX = 10;
        lineHeight = 9;
        // Characters always go on the bottom line (y 56 with 9-pixel lines); earlier lines move up
        // as newlines arrive.
        penY = 65 - lineHeight;
        scrollOffset = 0;
        loadImage(4);
        scrollIntroBackground();
    }
    
    /**
     * Repaints the side border strips of image 4 at x 0 and x 87 in 16-pixel rows, shifted up by
     * scrollOffset so they move with the text.
     */
    private void scrollIntroBackground() {
        int rows = (scrollOffset + 65) / 16;
        if(rows % 16 > 0) {
            rows++;
        }
        Image image = getImage(4);
        for(int row = 0; row < rows; row++) {
            int y = -scrollOffset + row * 16;
            introGraphics.drawImage(image,0,y,0);
            introGraphics.drawImage(image,87,y,0);
        }
    }
    
    /**
     * Types one character every other update, because charDelay skips one. A newline scrolls the
     * whole image up one line by drawing it onto itself, clears the new bottom line, returns the
     * pen to x 10 and scrolls the borders. Returns false once all text is shown.
     */
    private boolean typeNextChar() {
        if(charIndex >= introText.length()) {
            return false;
        }
        if(charDelay > 0) {
            charDelay--;
            return true;
        }
        charDelay = 1;
        char ch = introText.charAt(charIndex);
        int charWidth = smallFont.charWidth(ch);
        if(ch == '\n') {
            // Scroll the text up by one line and clear the bottom line.
            introGraphics.drawImage(introImage,0,-lineHeight,0);
            introGraphics.setColor(13414708);
            introGraphics.fillRect(0,penY,96,lineHeight);
            penX = 10;
            // Kept modulo 16, the border row height; for example 9, then 18 mod 16 = 2, so the
            // border pattern stays continuous.
            scrollOffset += lineHeight;
            scrollOffset %= 16;
            scrollIntroBackground();
        }
        if(ch != '\n') {
            introGraphics.setColor(0);
            introGraphics.drawChar(ch,penX,penY,0);
            penX += charWidth;
        }
        charIndex++;
        return true;
    }
    
    /**
     * Drops the intro buffers and the border image when state 1 is left.
     */
    private void clearIntro() {
        introText = null;
        introImage = null;
        introGraphics = null;
        unloadImage(4);
    }
    
    /**
     * Reads the data file header: a four-byte tag, the level count followed by one 4-byte
     * little-endian offset per level, the same for story entries, the tile geometry and tile set
     * image slot, the terrain attribute rows, the overlay rows and the piece type table. viewCols
     * and viewRows are derived here from the tile geometry.
     */
    private boolean loadGameData() {
        InputStream resourceAsStream = getClass().getResourceAsStream("data/gamedata.dat");
        if(resourceAsStream == null) {
            return false;
        }
        try {
            byte[] buf = new byte[4];
            resourceAsStream.read(buf);
            if(new String(buf,0,4).compareTo("STY0") != 0) {
                resourceAsStream.close();
                return false;
            }
            levelCount = resourceAsStream.read();
            if(levelCount > 0) {
                levelOffsets = new int[levelCount];
                for(int idx = 0; idx < levelCount; idx++) {
                    resourceAsStream.read(buf);
                    levelOffsets[idx] = 
                            ((buf[3] + 256) % 256) << 24
                            | ((buf[2] + 256) % 256) << 16
                            | ((buf[1] + 256) % 256) << 8
                            | (buf[0] + 256) % 256;
                }
                levelTextIds = new int[levelCount];
            }
            storyCount = resourceAsStream.read();
            if(storyCount > 0) {
                storyOffsets = new int[storyCount];
                for(int idx = 0; idx < storyCount; idx++) {
                    resourceAsStream.read(buf);
                    storyOffsets[idx] = 
                            ((buf[3] + 256) % 256) << 24
                            | ((buf[2] + 256) % 256) << 16
                            | ((buf[1] + 256) % 256) << 8
                            | (buf[0] + 256) % 256;
                }
                storyTextIds = new int[storyCount];
            }
            tileBytes = resourceAsStream.read();
            tileWidth = resourceAsStream.read();
            tileHeight = resourceAsStream.read();
            cellWidth = resourceAsStream.read();
            cellOffsetY = resourceAsStream.read();
            // One more column than fits the width, plus another if the overhang is under a quarter
            // cell. With 12-pixel cells: 96 / 12 + 1 = 9, overhang 108 - 96 = 12, not under 3, so
            // 9 columns.
            viewCols = 96 / cellWidth + 1;
            if(viewCols * cellWidth - 96 < cellWidth / 4) {
                viewCols++;
            }
            // Rows follow the same rule: 16-pixel tiles give 65 / 16 + 1 = 5 with 15 pixels of
            // overhang, and a cellOffsetY above 15 adds a sixth row.
            viewRows = 65 / tileHeight + 1;
            if(viewRows * tileHeight - 65 < cellOffsetY) {
                viewRows++;
            }
            tileSetId = resourceAsStream.read();
            costRowCount = resourceAsStream.read();
            // Each of the costRowCount rows holds tileBytes attribute bytes; canStep and tileCost
            // index them by a unit's moveCostRow and then by a terrain byte.
            tileAttributes = new byte[costRowCount][tileBytes];
            for(int idx = 0;idx < costRowCount;idx++) {
                resourceAsStream.read(tileAttributes[idx]);
            }
            defenceRowCount = resourceAsStream.read();
            defenceTable = new byte[defenceRowCount][tileBytes];
            for(int idx = 0;idx < defenceRowCount;idx++) {
                resourceAsStream.read(defenceTable[idx]);
            }
            // Two bytes per piece type, frame width then frame height, read by loadPiece.
            pieceTypeCount = resourceAsStream.read();
            pieceTypeBase = resourceAsStream.read();
            pieceFrameSizes = new byte[pieceTypeCount * 2];
            resourceAsStream.read(pieceFrameSizes);
            resourceAsStream.close();
            return true;
        } catch(Exception e) {
            return true;
        }
    }
    
    /**
     * Reads the byte after offset, the second byte of a level record, which loadLevelAt skips and
     * loadTextIds uses as the text id. Each call reopens the resource and skips from its start;
     * returns -1 on failure.
     */
    private int readByteAt(int offset) {
        int value;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("data/gamedata.dat");
            resourceAsStream.skip(offset + 1L);
            value = resourceAsStream.read();
            resourceAsStream.close();
        } catch(Exception e) {
            value = -1;
        }
        return value;
    }
    
    /**
     * Fills the text id tables from each level and story record; this needs the offsets read by
     * loadGameData.
     */
    private void loadTextIds() {
        int count = levelCount;
        while(--count >= 0) {
            levelTextIds[count] = readByteAt(levelOffsets[count]);
        }
        int storyTotal = storyCount;
        while(--storyTotal >= 0) {
            storyTextIds[storyTotal] = readByteAt(storyOffsets[storyTotal]);
        }
    }
    
    /**
     * Parses one level record at offset: mode, text id, start cell, win condition and its
     * parameters, zone, map size, the terrain grid row by row, then both sides' pieces. It resets
     * counters, cursors, turn and selection and sets loaded. On a read error it returns false with
     * the fields only partly set.
     */
    private boolean loadLevelAt(int offset) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("data/gamedata.dat");
            resourceAsStream.skip(offset);
            gameMode = resourceAsStream.read();
            // Skips the text id byte, which loadTextIds has already read.
            resourceAsStream.read();
            startX = resourceAsStream.read();
            startY = resourceAsStream.read();
            winCondition = resourceAsStream.read();
            winParam = resourceAsStream.read();
            zoneLeft = resourceAsStream.read();
            zoneTop = resourceAsStream.read();
            zoneRight = resourceAsStream.read();
            zoneBottom = resourceAsStream.read();
            winCount = resourceAsStream.read();
            winTurns = resourceAsStream.read();
            winLimit = resourceAsStream.read();
            mapWidth = resourceAsStream.read();
            mapHeight = resourceAsStream.read();
            // Starting offsets, replaced by updateCamera once the cursor is placed.
            offsetX = -8;
            offsetY = 0;
            // Needs mapWidth, mapHeight, viewCols and viewRows, which are already set at this
            // point.
            moveCursorTo(startX,startY);
            updateCamera();
            mapCells = new byte[mapHeight][mapWidth];
            for(int row = 0; row < mapHeight; row++) {
                resourceAsStream.read(mapCells[row]);
            }
            // cellGrid is created before the pieces load and has the same shape as the terrain
            // grid.
            cellGrid = new Unit[mapHeight][mapWidth];
            // Both side counts come first, then all side 0 pieces, then all side 1 pieces.
            mapPieceCount = resourceAsStream.read();
            extraPieceCount = resourceAsStream.read();
            mapPieces = new Vector(mapPieceCount);
            mapSpecial = new Vector();
            for(int idx = 0; idx < mapPieceCount; idx++) {
                Unit unit = loadPiece(resourceAsStream);
                mapPieces.addElement(unit);
                // Pieces with a positive objective value are also listed as special units for the
                // win conditions.
                if(unit.objective > 0) {
                    mapSpecial.addElement(unit);
                }
            }
            hitCount = 0;
            lostCount = 0;
            roundHitCount = 0;
            roundLostCount = 0;
            extraPieces = new Vector(extraPieceCount);
            extraSpecial = new Vector();
            for(int idx = 0; idx < extraPieceCount; idx++) {
                Unit unit = loadPiece(resourceAsStream);
                extraPieces.addElement(unit);
                if(unit.objective > 0) {
                    extraSpecial.addElement(unit);
                }
            }
            extraHitCount = 0;
            extraLostCount = 0;
            extraRoundHitCount = 0;
            extraRoundLostCount = 0;
            lastPieceIndex = 0;
            lastExtraIndex = 0;
            // If a piece stands on the start cell, the next-piece cycle of its side begins from
            // it.
            Unit startPiece = pieceAtAnyTeam(startX,startY);
            if(startPiece != null) {
                if(startPiece.side == 0) {
                    lastPieceIndex = mapPieces.indexOf(startPiece);
                } else {
                    lastExtraIndex = extraPieces.indexOf(startPiece);
                }
            }
            loadImage(tileSetId);
            Image image = getImage(tileSetId);
            tileSprite = new SpriteSheet(image,tileWidth,tileHeight);
            resourceAsStream.close();
            loaded = true;
        } catch(Exception e) {
            return false;
        }
        // Side 0's parked cursor starts at the start cell; see the cursor swap in handleGameKey.
        savedX = cursorX;
        savedY = cursorY;
        // In mode 1, side 1's cursor begins on its first piece; otherwise both sides start on the
        // start cell.
        if(gameMode == 1 && extraPieceCount > 0) {
            Unit first = (Unit)extraPieces.elementAt(0);
            altX = first.tileX;
            altY = first.tileY;
        } else {
            altX = cursorX;
            altY = cursorY;
        }
        turnSide = 0;
        turnNumber = 1;
        lastCursorX = -1;
        selected = null;
        hovered = null;
        pendingMove = false;
        showMinimap = true;
        return true;
    }
    
    private boolean loadLevelByIndex(int index) {
        if(index < 0 || index > levelCount) {
            return false;
        }
        return loadLevelAt(levelOffsets[index]);
    }
    
    private boolean loadStoryByIndex(int index) {
        if(index < 0 || index > storyCount) {
            return false;
        }
        return loadLevelAt(storyOffsets[index]);
    }
    
    /**
     * Frees the map, all cached images, the tile sprite and every piece sprite, then drops the
     * piece lists. The loaded guard makes repeat calls return at once.
     */
    private void unloadLevel() {
        if(!loaded) {
            return;
        }
        mapCells = null;
        unloadAllImages();
        tileSprite = null;
        while(--mapPieceCount >= 0) {
            removeSprite(((Unit)mapPieces.elementAt(mapPieceCount)).spriteIndex);
        }
        while(--extraPieceCount >= 0) {
            removeSprite(((Unit)extraPieces.elementAt(extraPieceCount)).spriteIndex);
        }
        cellGrid = null;
        mapPieces.removeAllElements();
        mapPieces = null;
        mapSpecial.removeAllElements();
        mapSpecial = null;
        extraPieces.removeAllElements();
        extraPieces = null;
        extraSpecial.removeAllElements();
        extraSpecial = null;
        loaded = false;
    }
    
    /**
     * Writes 7 bytes per piece: tile x, tile y, facing, health, hit, killed, active. Returns the
     * offset after the last piece, so the second side can follow.
     */
    private int writePieces(byte[] data,int offset,int side) {
        Vector list = side == 0 ? mapPieces : extraPieces;
        for(int idx = 0; idx < list.size(); idx++) {
            Unit unit = (Unit)list.elementAt(idx);
            data[offset + 0] = (byte)unit.tileX;
            data[offset + 1] = (byte)unit.tileY;
            data[offset + 2] = (byte)unit.facing;
            data[offset + 3] = (byte)unit.health;
            data[offset + 4] = unit.hit ? (byte)1 : (byte)0;
            data[offset + 5] = unit.killed ? (byte)1 : (byte)0;
            data[offset + 6] = unit.active ? (byte)1 : (byte)0;
            offset += 7;
        }
        return offset;
    }
    
    /**
     * Builds a save record: byte 0 is the level index and byte 1 the clean flag. A clean record
     * ends there. A full one adds cursor positions and cycle indices (bytes 2-9), turnNumber
     * little-endian (10-13), resultCode (14), the eight counters (15-22) and 7 bytes per piece
     * from byte 23, side 0 first. For example, 5 and 4 pieces give 23 + 63 = 86 bytes.
     */
    private int saveState(int storeId,boolean clean) {
        int size;
        if(clean) {
            size = 2;
        } else {
            size = 23 + 7 * (mapPieceCount + extraPieceCount);
        }
        byte[] data = new byte[size];
        data[0] = (byte)levelIndex;
        data[1] = clean ? (byte)1 : (byte)0;
        if(!clean) {
            data[2] = (byte)cursorX;
            data[3] = (byte)cursorY;
            data[4] = (byte)savedX;
            data[5] = (byte)savedY;
            data[6] = (byte)altX;
            data[7] = (byte)altY;
            data[8] = (byte)lastPieceIndex;
            data[9] = (byte)lastExtraIndex;
            data[10] = (byte)(turnNumber & 0xFF);
            data[11] = (byte)(turnNumber >>> 8 & 0xFF);
            data[12] = (byte)(turnNumber >>> 16 & 0xFF);
            data[13] = (byte)(turnNumber >>> 24 & 0xFF);
            data[14] = (byte)resultCode;
            data[15] = (byte)hitCount;
            data[16] = (byte)lostCount;
            data[17] = (byte)roundHitCount;
            data[18] = (byte)roundLostCount;
            data[19] = (byte)extraHitCount;
            data[20] = (byte)extraLostCount;
            data[21] = (byte)extraRoundHitCount;
            data[22] = (byte)extraRoundLostCount;
            writePieces(data,writePieces(data,23,0),1);
        }
        return writeStore(data,storeId);
    }
    
    /**
     * Applies saved piece data in list order, which must match the order in which loadLevelAt
     * created the pieces. Each piece's old cellGrid entry is cleared first; inactive pieces are
     * hidden and left out of the grid. Bytes are read signed, so the values round-trip only within
     * 0..127.
     */
    private int readPieces(byte[] data,int offset,int side) {
        Vector list = side == 0 ? mapPieces : extraPieces;
        for(int idx = 0; idx < list.size(); idx++) {
            Unit unit = (Unit)list.elementAt(idx);
            if(cellGrid[unit.tileY][unit.tileX] == unit) {
                cellGrid[unit.tileY][unit.tileX] = null;
            }
            unit.tileX = data[offset + 0];
            unit.tileY = data[offset + 1];
            unit.facing = data[offset + 2];
            unit.health = data[offset + 3];
            unit.hit = data[offset + 4] == 1;
            unit.killed = data[offset + 5] == 1;
            unit.active = data[offset + 6] == 1;
            if(!unit.active) {
                getSprite(unit.spriteIndex).setVisible(false);
            } else {
                cellGrid[unit.tileY][unit.tileX] = unit;
                getSprite(unit.spriteIndex).setFrame(unit.facing);
            }
            unit.placeSprite();
            offset += 7;
        }
        return offset;
    }
    
    /**
     * Restores store storeId. It reloads the level named by byte 0 from the level table (store 1)
     * or the story table (store 2), then, unless the record is clean, overlays cursors, counters
     * and pieces. Returns false if the level cannot be loaded.
     */
    private boolean loadState(int storeId) {
        byte[] data = readStore(storeId);
        levelIndex = data[0];
        boolean levelOk;
        if(storeId == 1) {
            levelOk = loadLevelByIndex(levelIndex);
        } else {
            levelOk = loadStoryByIndex(levelIndex);
        }
        if(!levelOk) {
            return false;
        }
        // A clean record holds only the level index, so the freshly loaded level is used as it
        // stands.
        if(data[1] != 1) {
            cursorX = data[2];
            cursorY = data[3];
            savedX = data[4];
            savedY = data[5];
            altX = data[6];
            altY = data[7];
            lastPieceIndex = data[8];
            lastExtraIndex = data[9];
            turnNumber = ((data[13] + 256) % 256) << 24
                    | ((data[12] + 256) % 256) << 16
                    | ((data[11] + 256) % 256) << 8
                    | (data[10] + 256) % 256;
            resultCode = data[14];
            hitCount = data[15];
            lostCount = data[16];
            roundHitCount = data[17];
            roundLostCount = data[18];
            extraHitCount = data[19];
            extraLostCount = data[20];
            extraRoundHitCount = data[21];
            extraRoundLostCount = data[22];
            // The view and cursor follow side 0's parked position, replacing the cursor bytes just
            // read; updateCamera then sets the offsets.
            moveCursorTo(savedX,savedY);
            updateCamera();
            readPieces(data,readPieces(data,23,0),1);
        }
        return true;
    }
    
    private void readLevelIndex(int storeId) {
        levelIndex = readStore(storeId)[0];
    }
    
    /**
     * True when (x2, y2) is (x1, y1) itself or one of its six hex neighbours: any cell within one
     * step in x and y, minus the two diagonals that are not neighbours for that column parity.
     * From even column 4, row 3, cell (5,2) is excluded but (5,4) is allowed.
     */
    public boolean isAdjacentStep(int x1,int y1,int x2,int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if(Math.abs(dx) > 1 || Math.abs(dy) > 1) {
            return false;
        }
        if((x1 & 1) == 0) {
            if(dx == 1 && dy == 1 || dx == -1 && dy == 1) {
                return false;
            }
        } else {
            if(dx == 1 && dy == -1 || dx == -1 && dy == -1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Lazily loads /images/<slot>.png into the 16-entry cache. A failure leaves the slot null,
     * which callers of getImage check.
     */
    public void loadImage(int slot) {
        if(images[slot] == null) {
            try {
                images[slot] = 
                        Image.createImage("/images/" + slot + ".png");
            } catch(Exception e) {}
        }
    }
    
    public void unloadImage(int slot) {
        images[slot] = null;
    }
    
    public void unloadAllImages() {
        for(int idx = 15; idx >= 0; idx--) {
            images[idx] = null;
        }
    }
    
    public Image getImage(int slot) {
        return images[slot];
    }
    
    /**
     * Returns the first free of 64 sprite slots, or -1 when all are used. The sheet is cut from
     * the cached image for imageSlot, which is loaded here if needed.
     */
    public int addSprite(int imageSlot,int frameWidth,int frameHeight) {
        if(spriteCount >= 64) {
            return -1;
        }
        loadImage(imageSlot);
        int idx;
        for(idx = 0; idx < 64 && sprites[idx] != null; idx++) {
            ;
        }
        sprites[idx] = new SpriteSheet(images[imageSlot],frameWidth,frameHeight);
        spriteCount++;
        return idx;
    }
    
    /**
     * Table entries are three bytes each: image slot, frame width and frame height. Only entries 0
     * and 1 exist.
     */
    public int addSpriteFromTable(int index) {
        if(index < 0 || index >= 2) {
            return -1;
        }
        int entry = index * 3;
        return addSprite(spriteTable[entry],spriteTable[entry + 1],spriteTable[entry + 2]);
    }
    
    public void removeSprite(int index) {
        sprites[index] = null;
        spriteCount--;
    }
    
    public SpriteSheet getSprite(int index) {
        return sprites[index];
    }
    
    /**
     * Paints in slot order, so sprites in lower slots lie underneath.
     */
    public void drawSprites(Graphics graphics) {
        for(int idx = 0; idx < 64; idx++) {
            if(sprites[idx] != null) {
                sprites[idx].paint(graphics);
            }
        }
    }
    
    /**
     * Converts tile coordinates in pos to screen pixels in place. y is done first because the
     * column parity test needs the original x, and odd columns are raised by cellOffsetY. For
     * example, with viewX 2, viewY 1, cell (5,3), 12-pixel cells, 16-pixel tiles, offsets -4 and
     * -3 and cellOffsetY 8: y = 2 × 16 - 3 - 8 = 21 and x = 3 × 12 - 4 = 32.
     */
    public void toScreen(int[] pos) {
        pos[1] = (pos[1] - viewY) * tileHeight + offsetY;
        if((pos[0] & 1) > 0) {
            pos[1] -= cellOffsetY;
        }
        pos[0] = (pos[0] - viewX) * cellWidth + offsetX;
    }
    
    public void clampToMap(int[] pos) {
        if(pos[0] < 0) {
            pos[0] = 0;
        } else {
            if(pos[0] >= mapWidth) {
                pos[0] = mapWidth - 1;
            }
        }
        if(pos[1] < 0) {
            pos[1] = 0;
        } else {
            if(pos[1] >= mapHeight) {
                pos[1] = mapHeight - 1;
            }
        }
    }
    
    /**
     * Returns a value in min..max inclusive, swapping reversed bounds; randomRange(1, 4), for
     * example, is 1 plus a remainder of 0..3.
     */
    public int randomRange(int min,int max) {
        if(max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        int span = Math.abs(max - min + 1);
        if(span == 0) {
            return 0;
        }
        return min + Math.abs(random.nextInt()) % span;
    }
    
    /**
     * Integer square root that sets bits from 2^15 down, keeping each bit whose square stays
     * within value; for example, 50 gives 7 because 49 ≤ 50 < 64.
     */
    public static int isqrt(int value) {
        int root = 0;
        int bit = 32768;
        do {
            root ^= bit;
            if(root * root > value) {
                root ^= bit;
            }
        } while((bit >>= 1) != 0);
        return root;
    }
    
    /**
     * Inclusive on all four edges.
     */
    public boolean inRect(int x,int y,int left,int top,int right,int bottom) {
        if(x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        }
        return false;
    }
    
    /**
     * Search buffers sized for one map. Per-node arrays hold width × height + 2 entries because
     * heap indices and node ids start at 1. Per-cell arrays are indexed [x][y]. pathPoints holds
     * one x,y pair per cell.
     */
    private void allocPathBuffers() {
        heapNodes = new int[mapWidth * mapHeight + 2];
        visitStamp = new int[mapWidth + 1][mapHeight + 1];
        nodeX = new int[mapWidth * mapHeight + 2];
        nodeY = new int[mapWidth * mapHeight + 2];
        cameFromX = new int[mapWidth + 1][mapHeight + 1];
        cameFromY = new int[mapWidth + 1][mapHeight + 1];
        nodeCost = new int[mapWidth * mapHeight + 2];
        gScore = new int[mapWidth + 1][mapHeight + 1];
        hScore = new int[mapWidth * mapHeight + 2];
        pathPoints = new int[mapWidth * mapHeight * 2];
    }
    
    private void freePathBuffers() {
        heapNodes = null;
        visitStamp = null;
        nodeX = null;
        nodeY = null;
        cameFromX = null;
        cameFromY = null;
        nodeCost = null;
        gScore = null;
        hScore = null;
        pathPoints = null;
    }
    
    // A* search over the hex grid using a binary heap; fills pathResult, pathLength, pathPoints and pathCost.
    public void findPath(Unit unit,int targetX,int targetY) {
        // Results come back through fields. pathResult 1 means found: pathLength steps in
        // pathPoints (start excluded, goal last) and their terrain total in pathCost. pathResult 2
        // means the open set emptied. A start equal to the target counts as found with length 0.
        int startX = unit.tileX;
        int startY = unit.tileY;
        int cx;
        int cy;
        int nx;
        int ny;
        int moveCost;
        // canStep reads goalX and goalY during this search; both are reset to -1 at the end.
        goalX = targetX;
        goalY = targetY;
        pathResult = 0;
        int nodeCount = 0;
        pathLength = 0;
        pathCost = 0;
        if(startX == targetX && startY == targetY) {
            pathResult = 1;
            return;
        }
        // Once the counter passes one million, all stamps are cleared and the counter restarts.
        if(visitCounter > 1000000) {
            for(int x = 0; x < mapWidth; x++) {
                for(int y = 0; y < mapHeight; y++) {
                    visitStamp[x][y] = 0;
                }
            }
            visitCounter = 10;
        }
        // visitCounter marks closed cells, stamp marks open cells for this search.
        visitCounter += 2;
        // Cells opened in this search carry stamp (counter - 1) and closed cells the counter
        // itself; marks from older searches are smaller, so they read as unvisited.
        int stamp = visitCounter - 1;
        gScore[startX][startY] = 0;
        int count = 1;
        // heapNodes is a 1-based binary min-heap of node ids, with node 1 as the start. Node ids
        // index nodeX, nodeY, nodeCost and hScore.
        heapNodes[1] = 1;
        nodeX[1] = startX;
        nodeY[1] = startY;
        int dir;
        while(true) {
            if(count == 0) {
                pathResult = 2;
                break;
            }
            // Pops the cheapest node and closes its cell, then moves the last heap entry to the
            // root and sifts it down; on equal costs the child wins the swap.
            cx = nodeX[heapNodes[1]];
            cy = nodeY[heapNodes[1]];
            visitStamp[cx][cy] = visitCounter;
            count--;
            heapNodes[1] = heapNodes[count + 1];
            int hole = 1;
            while(true) {
                int parent = hole;
                if(2 * parent + 1 <= count) {
                    if(nodeCost[heapNodes[parent]] >= nodeCost[heapNodes[2 * parent]]) {
                        hole = 2 * parent;
                    }
                    if(nodeCost[heapNodes[hole]] >= nodeCost[heapNodes[2 * parent + 1]]) {
                        hole = 2 * parent + 1;
                    }
                } else if(2 * parent <= count) {
                    if(nodeCost[heapNodes[parent]] >= nodeCost[heapNodes[2 * parent]]) {
                        hole = 2 * parent;
                    }
                }
                if(parent == hole) {
                    break;
                }
                int swap = heapNodes[parent];
                heapNodes[parent] = heapNodes[hole];
                heapNodes[hole] = swap;
            }
            // Visits the six neighbours from neighborOffsets for this column's parity, skipping
            // off-map cells, closed cells and cells canStep refuses.
            dir = 0;
            while(dir < 12) {
                nx = cx + neighborOffsets[cx & 1][dir];
                ny = cy + neighborOffsets[cx & 1][dir + 1];
                if(nx != -1 && ny != -1 && nx != mapWidth && ny != mapHeight 
                            && visitStamp[nx][ny] != visitCounter 
                            && canStep(unit,nx,ny)) {
                    if(visitStamp[nx][ny] != stamp) {
                        nodeCount++;
                        int slot = count + 1;
                        heapNodes[slot] = nodeCount;
                        nodeX[heapNodes[slot]] = nx;
                        nodeY[heapNodes[slot]] = ny;
                        int stepCost;
                        // A step that changes both x and y costs 10 and any other step 14; terrain
                        // cost × 100 is added, so terrain dominates the total. The heuristic is 10
                        // times the Manhattan distance to the goal.
                        if(Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1) {
                            stepCost = 10;
                        } else {
                            stepCost = 14;
                        }
                        moveCost = stepCost + tileCost(unit,nx,ny) * 100;
                        gScore[nx][ny] = gScore[cx][cy] + moveCost;
                        hScore[heapNodes[slot]] = 10 * (Math.abs(nx - goalX) + Math.abs(ny - goalY));
                        nodeCost[heapNodes[slot]] = gScore[nx][ny] + hScore[heapNodes[slot]];
                        cameFromX[nx][ny] = cx;
                        cameFromY[nx][ny] = cy;
                        // Sifts the new node up while its cost is at most its parent's.
                        while(slot != 1) {
                            if(nodeCost[heapNodes[slot]] <= nodeCost[heapNodes[slot / 2]]) {
                                int swap = heapNodes[slot / 2];
                                heapNodes[slot / 2] = heapNodes[slot];
                                heapNodes[slot] = swap;
                                slot /= 2;
                            } else {
                                break;
                            }
                        }
                        count++;
                        visitStamp[nx][ny] = stamp;
                    } else {
                        // An open cell reached more cheaply gets a new parent and g value; its
                        // heap slot is found by a linear scan and sifted up.
                        int stepCost;
                        if(Math.abs(nx - cx) == 1 && Math.abs(ny - cy) == 1) {
                            stepCost = 10;
                        } else {
                            stepCost = 14;
                        }
                        moveCost = stepCost + tileCost(unit,nx,ny) * 100;
                        int newG = gScore[cx][cy] + moveCost;
                        if(newG < gScore[nx][ny]) {
                            cameFromX[nx][ny] = cx;
                            cameFromY[nx][ny] = cy;
                            gScore[nx][ny] = newG;
                            for(int slot = 1; slot <= count; slot++) {
                                if(nodeX[heapNodes[slot]] == nx
                                        && nodeY[heapNodes[slot]] == ny) {
                                    nodeCost[heapNodes[slot]] = gScore[nx][ny] + hScore[heapNodes[slot]];
                                    for(int up = slot; 
                                            up != 1; 
                                            up /= 2) {
                                        if(nodeCost[heapNodes[up]] 
                                                < nodeCost[heapNodes[up / 2]]) {
                                            int swap = heapNodes[up / 2];
                                            heapNodes[up / 2] = heapNodes[up];
                                            heapNodes[up] = swap;
                                        } else {
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                dir += 2;
            }
            // The search ends as soon as the goal has been opened, without waiting for it to be
            // popped.
            if(visitStamp[goalX][goalY] == stamp) {
                pathResult = 1;
                break;
            }
        }
        // Two walks back along cameFrom. The first counts the steps; the second fills pathPoints
        // from the end, so the first pair is the step after the start. For example, a 3-cell route
        // over terrain costs 1, 2 and 1 gives pathLength 3 and pathCost 4.
        if(pathResult == 1) {
            int px = goalX;
            int py = goalY;
            do {
                int nextX = cameFromX[px][py];
                py = cameFromY[px][py];
                px = nextX;
                pathLength++;
            } while (px != startX || py != startY);
            int wx = goalX;
            int wy = goalY;
            int idx = pathLength * 2;
            do {
                idx -= 2;
                pathPoints[idx] = wx;
                pathPoints[idx + 1] = wy;
                pathCost += tileCost(unit,wx,wy);
                int nextX = cameFromX[wx][wy];
                wy = cameFromY[wx][wy];
                wx = nextX;
            } while (wx != startX || wy != startY);
            // When a piece of the other side occupies the goal, the goal cell's terrain cost is
            // left out, which takes the example above to 3.
            if(pieceAt(goalX,goalY,unit.side ^ 1) != null) {
                pathCost -= tileCost(unit,goalX,goalY);
            }
        }
        goalX = -1;
        goalY = -1;
    }
}

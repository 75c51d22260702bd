/*
 * Runs a small game as a MIDlet: the constructor sets platform flags from the
 * microedition.platform property, loads localized strings and builds the canvas, timer, key map
 * and fonts, and the first startApp loads sounds, builds the world, reads the saved record and
 * schedules the ticker every 100 ms. A byte-valued state selects what setState loads (sprites,
 * images, List menus, Forms), what update advances each tick and what paintScreen draws, while
 * commandAction maps menu choices to new states. Resources come from one packed data file read
 * once into resourceData and sliced by byte offset. Settings and game progress go through one
 * RecordStore record that saveGame writes and loadGame reads with matching big-endian helpers.
 */
package com.nokia.mid.appl.skyd;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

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

import unnamed.GameCanvasScreen;
import unnamed.GameLoopTask;
import unnamed.GameWorld;

public class SkyDiverMIDlet extends MIDlet implements CommandListener {
    /**
     * Class resource path of the packed data file that openResource reads once and then hands out
     * by byte offset.
     */
    private final static String DATA_FILE_NAME = "/d";

    /**
     * Indices into fonts, which the constructor fills with the small, medium and large
     * proportional fonts.
     */
    public final static int TEXT_FONT1 = 0;
    public final static int TEXT_FONT2 = 1;
    public final static int TEXT_FONT3 = 2;

    private final static String RMS_ID = "SkyDiver";

    /**
     * Bits in platformFlags tested by hasFlag; the constructor may also set the bare bits 0x10, 2
     * and 64.
     */
    private final static int J2ME = 128;
    private final static int EMULATOR = 256;

    /**
     * Default key indices for the five actions, stored in keyCodes; they share the index space of
     * keyStates and of the keys chosen during redefinition.
     */
    private final static int KEY_UP = 2;
    private final static int KEY_DOWN = 8;
    private final static int KEY_LEFT = 4;
    private final static int KEY_RIGHT = 6;
    private final static int KEY_FIRE = 5;

    /**
     * The 59 localized strings from loadStrings, addressed everywhere by fixed index; entries stay
     * null if no language resource could be read.
     */
    public String[] texts;
    public int platformFlags;
    public GameCanvasScreen canvas;
    public GameWorld world;
    public GameLoopTask ticker;
    /**
     * During key redefinition, the number of keyCodes slots already assigned; it also picks the
     * prompt text texts[22 + count].
     */
    public byte count;
    public Timer timer;
    public Display display;
    /**
     * Starts true so update returns early until startApp clears it; pauseApp sets it again, and
     * the guard there saves only once per pause.
     */
    public boolean paused = true;
    public static Random random = new Random();
    public boolean[] keyStates;
    /**
     * Stays -1 until the first startApp, which uses that value to run one-time setup; setState
     * writes the new state only after it has set up the screen.
     */
    public int state = -1;
    /**
     * Tick counter for the current screen, reset to 0 by every setState.
     */
    public int frame;
    /**
     * Meaning depends on state: a random horizontal shift of 0..79 on the splash screen, an
     * animation-finished flag in states 6 and 7, and the index into helpPages in state 9.
     */
    public int progress;
    // text ids of the help pages; negative entries are demonstrations
    public int[] helpPages;
    /**
     * Key index last taken during redefinition, or -1 when none; state 6 shows 10 and 11 as
     * texts[29] and texts[28] and any other value as its number.
     */
    public byte lastKey;
    /**
     * Key indices for the five game actions, kept in the saved record in this order.
     */
    public byte[] keyCodes;
    public boolean soundOn;
    /**
     * images, labels, sprites and spriteSizes hold per-screen resources that setState drops on
     * each change; spriteSizes[n] receives {width, height} from loadSprite.
     */
    public Image[] images;
    public String[] labels;
    public byte[][] sprites;
    public int[][] spriteSizes;
    /**
     * Streams the read and write helpers work on; loadGame and saveGame set them before calling
     * world.loadState and world.saveState, so those calls continue from the same stream position.
     */
    public ByteArrayInputStream input;
    public ByteArrayOutputStream output;
    /**
     * True when there is a game to resume; it adds the first entry of the main menu, which shifts
     * the index mapping in commandAction.
     */
    public boolean hasSave;
    public int bestScore;
    public int lastScore;
    public List menu;
    public Command backCommand;
    public Command nextCommand;
    public Form form;
    public Font[] fonts;
    /**
     * State that update switches to once a confirmation screen (state 6 or 7) ends.
     */
    public byte nextState;
    public Sound[] sounds;
    /**
     * Divisors that drawScore uses for numbers of up to five digits.
     */
    public int[] powersOfTen;
    /**
     * The whole data file, filled on the first openResource call and shared by every later call.
     */
    public byte[] resourceData;

    public final boolean hasFlag(int flag) {
        return (this.platformFlags & flag) != 0;
    }

    public SkyDiverMIDlet() {
        String phone;
        this.paused = true;
        this.state = -1;
        this.helpPages = new int[] {30, 31, 32, 33, -1, 34, -2, 35, -3, 36, -4, 37};
        this.images = new Image[3];
        this.labels = new String[3];
        this.sprites = new byte[5][];
        this.spriteSizes = new int[5][2];
        this.sounds = new Sound[9];
        this.powersOfTen = new int[] {1, 10, 100, 1000, 10000};

        // A null or "null" platform string sets EMULATOR, "j2me" or any unmatched string sets
        // J2ME, and two model substrings set other bits instead.
        phone = System.getProperty("microedition.platform");
        if ((phone == null) || (phone.equals("null"))) {
            this.platformFlags |= EMULATOR;
        } else if (phone.equals("j2me")) {
            this.platformFlags |= J2ME;
        } else if (phone.indexOf("7650") != -1) {
            this.platformFlags |= 0x10;
        } else if (phone.indexOf("6310") != -1) {
            this.platformFlags |= 2;
            this.platformFlags |= 64;
        } else {
            this.platformFlags |= J2ME;
        }

        this.loadStrings();
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvasScreen(this);
        this.timer = new Timer();
        this.ticker = new GameLoopTask(this);
        this.keyStates = new boolean[13];
        this.keyCodes = new byte[5];
        // Under the EMULATOR flag the default up and down indices are swapped.
        this.keyCodes[0] = (byte) (this.hasFlag(EMULATOR) ? KEY_DOWN : KEY_UP);
        this.keyCodes[1] = (byte) (this.hasFlag(EMULATOR) ? KEY_UP : KEY_DOWN);
        this.keyCodes[2] = KEY_LEFT;
        this.keyCodes[3] = KEY_RIGHT;
        this.keyCodes[4] = KEY_FIRE;
        this.soundOn = true;
        this.fonts = new Font[3];
        this.fonts[TEXT_FONT1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fonts[TEXT_FONT2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.fonts[TEXT_FONT3] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Must follow loadStrings, because both command labels come from texts[10] and texts[9].
        this.backCommand = new Command(texts[10], Command.BACK, 1);
        this.nextCommand = new Command(texts[9], Command.OK, 1);
        this.collectGarbage();
    }

    public final void collectGarbage() {
        System.gc();
    }

    /**
     * Tries /lang.<locale> first and /lang.xx next; a null locale is appended by StringBuffer as
     * "null". Once a stream is found, a 118-byte header is skipped and 59 readUTF strings are read
     * in order. Any failure returns quietly and leaves later entries null.
     */
    public final void loadStrings() {
        InputStream stream1;
        DataInputStream stream2;
        String locale;
        int i;
        texts = new String[59];
        locale = System.getProperty("microedition.locale");
        try {
            stream1 = this.getClass().getResourceAsStream(new StringBuffer().append("/lang.").append(locale).toString());
            if (null == stream1) {
                stream1 = this.getClass().getResourceAsStream("/lang.xx");
            }
            if (null == stream1) {
                return;
            }
            stream2 = new DataInputStream(stream1);
            stream2.skip(118L);
            i = 0;
            for (; i < texts.length; i++) {
                texts[i] = stream2.readUTF();
            }
            stream2.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * ORs all 13 key flags and clears them, so every pending press is used up; setState calls it
     * to drop presses made before a new screen appears.
     */
    public final boolean anyKeyPressed() {
        int i;
        boolean z;
        i = 0;
        z = false;
        for (; i < 13; i++) {
            z |= this.keyStates[i];
            this.keyStates[i] = false;
        }
        return z;
    }

    /**
     * Returns the lowest pressed index and clears only that flag; with flags 3 and 7 set it
     * returns 3, then 7, then -1.
     */
    public final int consumeKey() {
        int i;
        i = 0;
        for (; i < 13; i++) {
            if (this.keyStates[i]) {
                this.keyStates[i] = false;
                return i;
            }

        }
        return -1;
    }

    public final void startApp() {
        InputStream stream;
        byte[] buffer;
        // One-time setup, skipped when the MIDlet is resumed after a pause.
        if (this.state == -1) {
            try {
                // Each sound is stored as a two-byte little-endian length followed by that many
                // bytes; the bytes 0x10, 0x01 give a length of 0x0110 = 272.
                stream = this.openResource(0x542);
                for (int i = 0; i < this.sounds.length; i++) {
                    buffer = new byte[(short) (stream.read() | ((stream.read() & 0xff) << 8))];
                    stream.read(buffer);
                    this.sounds[i] = new Sound(buffer, 1);
                    this.sounds[i].init(buffer, 1);
                }
                stream.close();
            } catch (Exception ex2) {
            }

            // The world must exist before loadGame, because loadGame calls world.loadState.
            this.world = new GameWorld(this);
            this.initWorld();
            this.loadGame();
            // the loop runs on through a pause: update() waits while paused
            this.timer.schedule(this.ticker, 0, 100);
        }

        // Every start or resume goes back to the splash state; paused is cleared last so the
        // running timer does not update a state that is still being set up.
        this.setState((byte) 0);
        this.display.setCurrent(this.canvas);
        this.paused = false;
    }

    /**
     * Reads record 1, which saveGame always recreates. The record is used only when its first byte
     * is 17; the seven bytes that follow are passed over because saveGame writes its fixed header
     * there. A missing store or record throws, and the catch keeps the defaults.
     */
    public final void loadGame() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(RMS_ID, false);
            this.input = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            if (this.readByte() == 17) {
                this.readByte();
                this.readByte();
                this.readByte();
                this.readByte();
                this.readByte();
                this.readByte();
                this.readByte();
                this.bestScore = this.readInt();
                this.lastScore = this.readInt();
                this.soundOn = this.readInt() == 1;
                for (int i = 0; i < 5; i++) {
                    this.keyCodes[i] = (byte) this.readByte();
                }
                // A marker byte of 0 means world data follows; a world status of 16 or -1 marks
                // the loaded game as not resumable.
                switch (this.readByte()) {
                case 0:
                    this.world.loadState();
                    if ((this.world.status != 16) && (this.world.status != -1)) {
                        this.hasSave = true;
                    }
                    break;
                default:
                    break;
                }
            }
            this.input.close();
        } catch (Exception ex) {
            // empty catch
        }
    }

    /**
     * Returns 0..255; past the end of the stream read() gives -1, which the mask turns into 255,
     * while an exception yields 0.
     */
    public final int readByte() {
        int i;
        i = 0;
        try {
            i = this.input.read() & 0xff;
        } catch (Exception ex) {
            // empty catch
        }
        return i;
    }

    /**
     * Big-endian: the bytes 00 00 01 2C give 300.
     */
    public final int readInt() {
        return (this.readByte() << 24) + (this.readByte() << 16) + (this.readByte() << 8) + this.readByte();
    }

    /**
     * Big-endian, then narrowed, so the bytes FF FE give -2.
     */
    public final short readShort() {
        return (short) ((this.readByte() << 8) + this.readByte());
    }

    /**
     * Reads a length-prefixed array, the inverse of writeIntArray.
     */
    public final int[] readIntArray() {
        int i;
        int[] is;
        i = this.readInt();
        is = new int[i];
        for (int i2 = 0; i2 < i; i2++) {
            is[i2] = this.readInt();
        }
        return is;
    }

    /**
     * Reads three nested levels, each prefixed by an int count, with shorts at the innermost
     * level; it mirrors writeShorts3.
     */
    public final short[][][] readShorts3() {
        int i2;
        short[][][] ss;
        int i4;
        int i6;
        i2 = this.readInt();
        ss = new short[i2][][];
        for (int i3 = 0; i3 < i2; i3++) {
            i4 = this.readInt();
            ss[i3] = new short[i4][];
            for (int i5 = 0; i5 < i4; i5++) {
                i6 = this.readInt();
                ss[i3][i5] = new short[i6];
                for (int i7 = 0; i7 < i6; i7++) {
                    ss[i3][i5][i7] = this.readShort();
                }
            }
        }
        return ss;
    }

    public final void initWorld() {
        this.world.init();
    }

    /**
     * Also called by destroyApp, so a save happens on exit unless the MIDlet was already paused.
     */
    public final void pauseApp() {
        if (!this.paused) {
            this.paused = true;
            this.saveGame();
        }
    }

    /**
     * The whole store is deleted and recreated, so the single addRecord in a fresh store gets
     * record id 1, which is the id loadGame reads.
     */
    public final void saveGame() {
        RecordStore store;
        byte[] array;
        try {
            RecordStore.deleteRecordStore(RMS_ID);
        } catch (Exception ex) {
            // empty catch
        }
        this.collectGarbage();
        try {
            store = RecordStore.openRecordStore(RMS_ID, true);
            this.output = new ByteArrayOutputStream();
            // record header
            this.writeByte(17);
            this.writeByte(0x53);
            this.writeByte(0x4b);
            this.writeByte(0x59);
            this.writeByte(0x44);
            this.writeByte(0x13);
            this.writeByte(8);
            this.writeByte(0);
            this.writeInt(this.bestScore);
            this.writeInt(this.lastScore);
            this.writeInt(this.soundOn ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                this.writeByte(this.keyCodes[i]);
            }
            // Before startApp has built the world no marker is written; loadGame then reads the
            // first trailer byte, 0x53, in its place, and since that is not 0 it skips world
            // loading.
            if (this.world != null) {
                this.writeByte(0);
                this.world.saveState();
            }
            // record trailer
            this.writeByte(0x53);
            this.writeByte(0x4b);
            this.writeByte(0x59);
            this.writeByte(0x44);
            this.writeByte(0x19);
            this.writeByte(0x74);
            this.writeByte(0);
            this.writeByte(0);
            this.output.close();
            array = this.output.toByteArray();
            store.addRecord(array, 0, array.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            // empty catch
        }
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so callers can pass shifted values
     * without masking.
     */
    public final void writeByte(int i) {
        try {
            this.output.write(i);
        } catch (Exception ex) {
            // empty catch
        }
    }

    /**
     * Big-endian, so 300 becomes 00 00 01 2C, matching readInt.
     */
    public final void writeInt(int i) {
        this.writeByte(i >> 24);
        this.writeByte(i >> 16);
        this.writeByte(i >> 8);
        this.writeByte(i);
    }

    /**
     * High byte first, matching readShort.
     */
    public final void writeShort(short i) {
        this.writeByte(i >> 8);
        this.writeByte(i);
    }

    public final void writeIntArray(int[] is) {
        int i;
        this.writeInt(is.length);
        for (i = 0; i < is.length; i++) {
            this.writeInt(is[i]);
        }
    }

    /**
     * Writes a count before each nesting level so readShorts3 can rebuild the jagged arrays.
     */
    public final void writeShorts3(short[][][] ss) {
        this.writeInt(ss.length);
        for (int i = 0; i < ss.length; i++) {
            this.writeInt(ss[i].length);
            for (int i2 = 0; i2 < ss[i].length; i2++) {
                this.writeInt(ss[i][i2].length);
                for (int i3 = 0; i3 < ss[i][i2].length; i3++) {
                    this.writeShort(ss[i][i2][i3]);
                }
            }
        }
    }

    /**
     * Saves through pauseApp and then cancels the timer so no further ticks run before
     * notifyDestroyed.
     */
    public final void destroyApp(boolean z) {
        this.pauseApp();
        this.timer.cancel();
        this.notifyDestroyed();
    }

    /**
     * Does nothing when sound is off or under the EMULATOR flag; otherwise every sound is stopped
     * first, so at most one plays, and an index out of range returns after that stop.
     */
    public final void playSound(int i) {
        if (this.soundOn && !this.hasFlag(EMULATOR)) {
            this.stopSounds();
            if (i >= this.sounds.length) {
                return;
            }
            this.sounds[i].play(1);
        }
    }

    /**
     * Only sounds whose getState() reports 0, the playing state of the Nokia Sound API, are
     * stopped.
     */
    public final void stopSounds() {
        for (int i = 0; i < this.sounds.length; i++) {
            if (this.sounds[i].getState() == 0) {
                this.sounds[i].stop();
            }
        }
    }

    /**
     * Drops the previous screen's images, sprites and usually labels, then collects garbage before
     * loading the new screen's resources. The old state remains readable until the final
     * assignment.
     */
    public final void setState(byte b) {
        int i;
        this.frame = 0;
        i = 0;
        for (; i < this.images.length; i++) {
            this.images[i] = null;
        }
        // Labels survive into states 5, 6 and 7 because commandAction sets labels[0] just before
        // entering state 7, and that screen draws it.
        if ((b != 7) && (b != 6) && (b != 5)) {
            for (i = 0; i < this.labels.length; i++) {
                this.labels[i] = null;
            }
        }
        i = 0;
        for (; i < this.sprites.length; i++) {
            this.sprites[i] = null;
        }
        this.collectGarbage();
        switch (b) {
        case 0:
            // The splash screen uses three sprites; the random progress value of 0..79 shifts the
            // moving sprite sideways.
            this.sprites[0] = this.loadSprite(0x336, 0x106, this.spriteSizes[0], null);
            this.sprites[1] = this.loadSprite(0x43c, 0x106, this.spriteSizes[1], null);
            this.sprites[2] = this.loadSprite(0x665, 60, this.spriteSizes[2], null);
            this.progress = randomInt(80);
            break;
        case 13:
            // State 13 saves with hasSave set and then builds the main menu through the case 1
            // code; b becomes 1 so the stored state is the menu.
            b = 1;
            this.hasSave = true;
            this.saveGame();
            // falls through
        case 1:
            // The order of entries here fixes the index mapping in commandAction.
            this.menu = new List(texts[0], List.IMPLICIT);
            if (this.hasSave) {
                this.menu.append(texts[1], null);
            }
            this.menu.append(texts[2], null);
            this.menu.append(texts[5], null);
            this.menu.append(texts[3], null);
            this.menu.append(texts[7], null);
            this.menu.addCommand(this.backCommand);
            this.menu.setCommandListener(this);
            this.display.setCurrent(this.menu);
            break;
        case 2:
            this.menu = new List(texts[6], List.IMPLICIT);
            this.menu.append(texts[11], null);
            this.menu.append(texts[16], null);
            this.menu.addCommand(this.backCommand);
            this.menu.setCommandListener(this);
            this.display.setCurrent(this.menu);
            break;
        case 3:
            // The sound choice leads back to options menu 2 after its confirmation screen.
            this.nextState = 2;
            this.menu = new List(texts[12], List.IMPLICIT);
            this.menu.append(texts[13], null);
            this.menu.append(texts[14], null);
            this.menu.addCommand(this.backCommand);
            this.menu.setCommandListener(this);
            this.display.setCurrent(this.menu);
            break;
        case 4:
            this.menu = new List(texts[17], List.IMPLICIT);
            this.menu.append(texts[18], null);
            this.menu.append(texts[20], null);
            this.menu.addCommand(this.backCommand);
            this.menu.setCommandListener(this);
            this.display.setCurrent(this.menu);
            break;
        case 5:
            this.anyKeyPressed();
            // Prompt for the slot given by count, rendered as a wrapped image narrower than the
            // canvas.
            this.images[0] = this.createTextImage(this.getText(21, texts[22 + this.count], null), TEXT_FONT3, this.canvas.canvasWidth - 32, 0, 0xffffffff);
            this.display.setCurrent(this.canvas);
            break;
        case 6:
            this.images[0] = this.loadImage(0x23a, 0xfc);
            // Resetting progress replays the three-frame confirmation animation in paintScreen.
            this.progress = 0;
            String text1 = (lastKey == 10) ? texts[29] : ((lastKey == 11) ? texts[28] : String.valueOf(this.lastKey));
            String text2 = texts[22 + this.count];
            // Uses texts[22 + count] before count is advanced, so the message names the slot that
            // was just assigned.
            this.images[1] = this.createTextImage(this.getText(27, text1, text2), TEXT_FONT3, this.canvas.canvasWidth - 32, 0, 0xffffffff);
            this.count += 1;
            break;
        case 7:
            this.images[0] = this.loadImage(0x23a, 0xfc);
            this.progress = 0;
            this.display.setCurrent(this.canvas);
            break;
        case 8:
            // Clearing lastScore keeps the score screen to the best score only.
            this.lastScore = 0;
            this.labels = new String[1];
            this.labels[0] = texts[4];
            this.sprites[0] = this.loadSprite(0xa6, 0x130, this.spriteSizes[0], null);
            this.sprites[1] = this.loadSprite(0x32, 0x74, this.spriteSizes[1], null);
            this.sprites[2] = this.loadSprite(0, 0x32, this.spriteSizes[2], null);
            this.anyKeyPressed();
            this.display.setCurrent(this.canvas);
            break;
        case 9:
            // progress is advanced before the lookup; commandAction sets it to -1 before the first
            // entry, so help starts at helpPages[0].
            this.progress += 1;
            // A negative entry runs world.showHelpDemo with the entry negated (1 to 4) on the
            // canvas; any other entry is a text page shown in a Form.
            if (helpPages[this.progress] < 0) {
                this.sprites[0] = this.loadSprite(0x1d6, 0x15, this.spriteSizes[0], null);
                this.sprites[1] = this.loadSprite(0x1eb, 0x4f, this.spriteSizes[1], null);
                this.anyKeyPressed();
                this.world.showHelpDemo(-helpPages[this.progress]);
                this.display.setCurrent(this.canvas);
            } else {
                this.form = new Form(texts[7]);
                this.form.append(texts[helpPages[this.progress]]);
                this.form.addCommand(this.nextCommand);
                this.form.addCommand(this.backCommand);
                this.form.setCommandListener(this);
                this.display.setCurrent(this.form);
            }
            break;
        case 10:
            this.anyKeyPressed();
            this.world.resetGame();
            this.world.startGame();
            this.display.setCurrent(this.canvas);
            break;
        case 11:
            this.hasSave = false;
            // A new best shows texts[3] and zeroes lastScore so only one score line is drawn;
            // otherwise the run's score appears below the best.
            if (this.world.score > this.bestScore) {
                this.labels[0] = texts[3];
                this.bestScore = this.world.score;
                this.lastScore = 0;
            } else {
                this.lastScore = this.world.score;
            }
            this.sprites[0] = this.loadSprite(0xa6, 0x130, this.spriteSizes[0], null);
            this.sprites[1] = this.loadSprite(0x32, 0x74, this.spriteSizes[1], null);
            this.sprites[2] = this.loadSprite(0, 0x32, this.spriteSizes[3], null);
            this.display.setCurrent(this.canvas);
            break;
        case 12:
            // Reloads the saved record and resumes the world; update leaves this state for 10 on a
            // key press without calling setState, so nothing is reset.
            this.loadGame();
            this.world.resume();
            this.anyKeyPressed();
            this.display.setCurrent(this.canvas);
            break;
        default:
            break;
        }
        this.state = b;
    }

    public final void commandAction(Command c, Displayable d) {
        // Back quits from the main menu and returns to the main menu from any other screen.
        if (c == this.backCommand) {
            if (this.state == 1) {
                this.destroyApp(true);
                this.notifyDestroyed();
            } else {
                this.setState((byte) 1);
            }
        }
        if (c == this.nextCommand) {
            // With 12 help entries the last index is 11; Next on that page returns to the menu
            // instead of reading past the array.
            if (this.progress < (helpPages.length - 1)) {
                this.setState((byte) 9);
            } else {
                this.setState((byte) 1);
            }
        }
        if (c == List.SELECT_COMMAND) {
            int i = ((List) d).getSelectedIndex();
            if (this.state == 1) {
                // without a saved game the first entry is missing
                if (!this.hasSave) {
                    i++;
                }
                // After the shift the indices mean: 0 resume, 1 new game, 2 options, 3 score
                // screen, 4 help.
                if (i == 0) {
                    this.setState((byte) 12);
                } else {
                    if (i == 1) {
                        this.setState((byte) 10);
                    } else {
                        if (i == 2) {
                            this.setState((byte) 2);
                        } else {
                            if (i == 3) {
                                this.setState((byte) 8);
                            } else {
                                if (i == 4) {
                                    this.progress = -1;
                                    this.setState((byte) 9);
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.state == 2) {
                    if (i == 0) {
                        this.setState((byte) 3);
                    } else {
                        if (i == 1) {
                            this.setState((byte) 4);
                        }
                    }
                } else {
                    if (this.state == 3) {
                        // Set before setState(7), which keeps labels, so the confirmation screen
                        // shows it.
                        this.labels[0] = texts[15];
                        if (i == 0) {
                            this.nextState = 2;
                            this.soundOn = true;
                            this.saveGame();
                            this.setState((byte) 7);
                        } else {
                            this.nextState = 2;
                            this.soundOn = false;
                            this.saveGame();
                            this.setState((byte) 7);
                        }
                    } else {
                        if (this.state == 4) {
                            // Entry 0 restores the default keys and saves; entry 1 starts
                            // redefinition at slot 0 with no key yet.
                            if (i == 0) {
                                this.keyCodes[0] = KEY_UP;
                                this.keyCodes[1] = KEY_DOWN;
                                this.keyCodes[2] = KEY_LEFT;
                                this.keyCodes[3] = KEY_RIGHT;
                                this.keyCodes[4] = KEY_FIRE;
                                this.labels[0] = texts[19];
                                this.nextState = 2;
                                this.saveGame();
                                this.setState((byte) 7);
                            } else {
                                this.count = 0;
                                this.lastKey = -1;
                                this.setState((byte) 5);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void paintScreen(Graphics g) {
        DirectGraphics dg;
        int width = this.canvas.canvasWidth;
        int height = this.canvas.canvasHeight;

        switch (this.state) {
        case 0:
            dg = DirectUtils.getDirectGraphics(g);
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            if (this.sprites[2] != null) {
                // The sprite rises by two pixels per frame and jumps back down every 20 frames: at
                // frame 6, (6 << 1) % 40 = 12, so y = height / 2 - 12 + 4.
                this.drawSprite(dg, this.sprites[2], true, 0, this.spriteSizes[2][0], ((width - this.spriteSizes[0][0]) >> 1) + this.progress, (height >> 1) - ((this.frame << 1) % 40) + 4, this.spriteSizes[2][0], this.spriteSizes[2][1], 0);
            }
            if ((this.sprites[0] != null) && (this.sprites[1] != null)) {
                this.drawPixelSprite(dg, this.sprites[0], this.sprites[1], 0, this.spriteSizes[0][0], (width - this.spriteSizes[0][0]) >> 1, (height - this.spriteSizes[0][1]) >> 1, this.spriteSizes[0][0], this.spriteSizes[0][1], 0);
            }
            // mask everything outside the centred picture
            g.fillRect(0, 0, width, (height - this.spriteSizes[0][1]) >> 1);
            g.fillRect(0, (height + this.spriteSizes[0][1]) >> 1, width, (height - this.spriteSizes[0][1]) >> 1);
            g.fillRect(0, 0, (width - this.spriteSizes[0][0]) >> 1, height);
            g.fillRect((width + this.spriteSizes[0][0]) >> 1, 0, (width - this.spriteSizes[0][0]) >> 1, height);
            break;
        case 5:
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.drawImage(this.images[0], 2, 20, Graphics.TOP | Graphics.LEFT);
            break;
        case 6:
        case 7: {
            int i2;
            // While progress is 0, frame / 3 % 3 gives 0,0,0,1,1,1,2; at frame 6 it reaches 2 and
            // progress becomes 1, freezing the last frame.
            if (this.progress == 0) {
                i2 = this.frame / 3 % 3;
                if (i2 == 2) {
                    this.progress = 1;
                }
            } else {
                i2 = 2;
            }
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            if (this.labels[0] != null) {
                g.setFont(this.fonts[TEXT_FONT3]);
                g.drawString(this.labels[0], 2, 20, Graphics.TOP | Graphics.LEFT);
            } else if (this.images[1] != null) {
                g.drawImage(this.images[1], 2, 20, Graphics.TOP | Graphics.LEFT);
            }
            // The 21 by 21 clip shows only the image columns 21 * i2 to 21 * i2 + 20, so each
            // frame is one 21-pixel slice of images[0].
            g.setClip(width - 21, 20, 21, 21);
            g.drawImage(this.images[0], width - 21 * (i2 + 1), 20, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, width, height);
            break;
        }
        case 8:
        case 11: {
            dg = DirectUtils.getDirectGraphics(g);
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            if (this.labels[0] != null) {
                g.setColor(0xff000000);
                g.setFont(this.fonts[TEXT_FONT3]);
                g.drawString(this.labels[0], width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0);
            g.fillRect(0, height - 23, width, 7);
            this.drawScore(dg, this.bestScore, 0, width >> 1, height - 23, this.sprites[2], this.sprites[3], 5);
            if (this.lastScore > 0) {
                g.fillRect(0, height - 9, width, 7);
                this.drawScore(dg, this.lastScore, 0, width >> 1, height - 9, this.sprites[2], this.sprites[3], 5);
            }
            // The pair walks from 20 pixels left of the screen to 20 pixels past its right edge
            // and then wraps, since x cycles through width + 40 values.
            int spriteX = this.frame % (width + 40) - 20;
            int spriteY = ((height / 3) << 1) - this.spriteSizes[0][1];
            // Each sprite strip holds four frames side by side, each a quarter of its width, and
            // the frame advances every second tick.
            this.drawSprite(dg, this.sprites[0], false, this.spriteSizes[0][0] / 4 * ((this.frame >> 1) % 4), this.spriteSizes[0][0], spriteX, spriteY, this.spriteSizes[0][0] / 4, this.spriteSizes[0][1], 0);
            this.drawSprite(dg, this.sprites[1], false, this.spriteSizes[1][0] / 4 * ((this.frame >> 1) % 4), this.spriteSizes[1][0], spriteX - this.spriteSizes[1][0] / 4 - 12, spriteY + this.spriteSizes[0][1] - this.spriteSizes[1][1], this.spriteSizes[1][0] / 4, this.spriteSizes[1][1], 0);
            int[] lineStartOffsets = {5, 3, 1, 1};
            int[] lineEndOffsets = {12, 11, 12, 13};
            // Per-frame end offsets keep the line joined to both figures as their frames change.
            g.drawLine(spriteX - 12, spriteY + this.spriteSizes[0][1] - this.spriteSizes[1][1] + lineStartOffsets[(this.frame >> 1) % 4], spriteX + 1, spriteY + lineEndOffsets[(this.frame >> 1) % 4]);
            break;
        }
        case 9:
            if (this.helpPages[this.progress] < 0) {
                this.world.paint(g);
            }
            break;
        case 10:
            this.world.paint(g);
            break;
        case 12: {
            this.world.paint(g);
            int boxWidth = this.fonts[TEXT_FONT3].stringWidth(this.texts[58]) + 2;
            int boxHeight = this.fonts[TEXT_FONT3].getHeight() + 2;
            g.setColor(0);
            // A filled box two text heights above the bottom, with one-pixel lines above and below
            // that stop short of the corners.
            g.drawLine(((width - boxWidth) >> 1) + 1, height - (boxHeight << 1) - 1, ((width + boxWidth) >> 1) - 2, height - (boxHeight << 1) - 1);
            g.fillRect((width - boxWidth) >> 1, height - (boxHeight << 1), boxWidth, boxHeight);
            g.drawLine(((width - boxWidth) >> 1) + 1, height - (boxHeight << 1) + boxHeight, ((width + boxWidth) >> 1) - 2, height - (boxHeight << 1) + boxHeight);
            g.setColor(-1);
            g.setFont(this.fonts[TEXT_FONT3]);
            g.drawString(this.texts[58], width >> 1, height - (this.fonts[TEXT_FONT3].getHeight() << 1) - 2, Graphics.TOP | Graphics.HCENTER);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws value with exactly length digits, centred on centerX, copying glyphs from a strip with
     * scan length 34. For 12345 with length 5 the start is centerX - (4*5 + 1 + 1 >> 1) = centerX
     * - 11. The digits come out 1, 2, 3, 4, 5, each followed by subtracting digit * divisor and
     * dividing the divisor by 10, and the separator falls before the glyph at index length - 3,
     * giving "12" separator "345".
     */
    public final void drawScore(DirectGraphics dg, int value, int compare, int centerX, int y, byte[] digits, byte[] mask, int length) {
        int divisor = this.powersOfTen[length - 1];
        int separatorPos = length - 3;
        int x = centerX - ((4 * length + 1 + (length > 2 ? 1 : 0)) >> 1);
        for (int i = 0; i < length; i++) {
            int digit = value / divisor;
            // Digit d is copied from strip column 3 * d + 3; each glyph is 3 pixels wide and is
            // preceded by a one-column gap copied from a fixed offset.
            int srcX = digit * 3 + 3;
            if (compare != 0) {
                // digits that differ from the compared value are drawn blank
                int otherDigit = compare / divisor;
                if (otherDigit != digit) {
                    srcX = 0;
                }
                compare -= otherDigit * divisor;
            }
            this.drawPixelSprite(dg, digits, null, 6, 34, x++, y, 1, 7, 0);
            if (i == separatorPos) {
                this.drawPixelSprite(dg, digits, null, 33, 34, x++, y, 1, 7, 0);
                this.drawPixelSprite(dg, digits, null, 6, 34, x++, y, 1, 7, 0);
            }
            this.drawPixelSprite(dg, digits, null, srcX, 34, x, y, 3, 7, 0);
            x += 3;
            value -= digit * divisor;
            divisor /= 10;
        }
        this.drawPixelSprite(dg, digits, null, 6, 34, x++, y, 1, 7, 0);
    }

    /**
     * A null pixel array draws nothing, which lets callers pass sprites that failed to load.
     */
    public final void drawPixelSprite(DirectGraphics dg, byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y, int width, int height, int manipulation) {
        if (pixels != null) {
            dg.drawPixels(pixels, mask, offset, scanlength, x, y, width, height, manipulation, -1);
        }
    }

    /**
     * Forwards to drawPixelSprite without a mask.
     */
    public final void drawSprite(DirectGraphics dg, byte[] pixels, boolean bl, int offset, int scanlength, int x, int y, int width, int height, int manipulation) {
        if (pixels != null) {
            this.drawPixelSprite(dg, pixels, null, offset, scanlength, x, y, width, height, manipulation);
        }
    }

    /**
     * Draws sprite 1 in the bottom-right corner and, for a key index of 0 or more, places sprite 0
     * on its cell in a 3-column grid with 6 pixel columns and 5 pixel rows.
     */
    public final void drawHud(DirectGraphics dg, int i) {
        int i2;
        int i3;
        int column;
        int row;
        i2 = this.canvas.canvasWidth - this.spriteSizes[1][0];
        i3 = this.canvas.canvasHeight - this.spriteSizes[1][1];
        this.drawSprite(dg, this.sprites[1], true, 0, this.spriteSizes[1][0], i2, i3, this.spriteSizes[1][0], this.spriteSizes[1][1], 0);
        if (i > -1) {
            // keypad layout: keys 1-9 in three rows, then 10, 0 and 11 in the bottom row
            if (i == 0) {
                i = 11;
            } else if (i == 11) {
                i = 12;
            }
            // Key 5 becomes 4, so column 1 and row 1 give an offset of (8, 7); key 0 becomes 10,
            // so column 1 and row 3.
            i--;
            column = i % 3;
            row = i / 3;
            this.drawSprite(dg, this.sprites[0], false, 0, this.spriteSizes[0][0], i2 + 2 + 6 * column, i3 + 2 + 5 * row, this.spriteSizes[0][0], this.spriteSizes[0][1], 0);
        }
    }

    public final void update() {
        // Called every tick, even while paused, so the random sequence keeps moving.
        randomInt(2);
        if (this.paused) {
            return;
        }
        switch (this.state) {
        case 0:
            // A key press skips the frame increment through short-circuiting; otherwise frame
            // reaches 122 after 61 ticks, about 6.1 s at 100 ms, and the splash ends.
            if (this.anyKeyPressed() || (this.frame += 2) > 120) {
                this.setState((byte) 1);
            }
            // frame grows by 2, so a new random shift is picked every 10 ticks.
            if (this.frame % 0x14 == 0) {
                this.progress = randomInt(80);
            }
            break;
        case 5:
            this.lastKey = (byte) this.consumeKey();
            if (this.lastKey != -1) {
                boolean taken = false;
                for (int k = 0; k < this.count; k++) {
                    if (this.keyCodes[k] == this.lastKey) {
                        taken = true;
                        break;
                    }
                }
                // A key already assigned to an earlier slot, or any index above 9, is ignored and
                // the prompt stays.
                if (!taken && (this.lastKey <= 9)) {
                    this.keyCodes[this.count] = this.lastKey;
                    this.setState((byte) 6);
                }
            }
            break;
        case 6:
            // setState(6) has already advanced count, so a value above 4 means all five slots are
            // assigned and the flow returns to the key menu.
            if (this.count > 4) {
                this.nextState = 4;
            } else {
                this.nextState = 5;
            }
            // falls through
        case 7:
            // Ends after 10 ticks or on a key press; only the return to the key menu saves,
            // because the redefined keys are saved at that point alone.
            if (this.anyKeyPressed() || (++this.frame >= 10)) {
                if (this.nextState == 4) {
                    this.saveGame();
                }
                this.setState(this.nextState);
            }
            break;
        case 8:
        case 11:
            this.frame += 2;
            if (this.anyKeyPressed()) {
                this.setState((byte) 1);
            }
            break;
        case 9:
            if (this.helpPages[this.progress] < 0) {
                this.world.update();
            }
            break;
        case 10:
            this.world.update();
            break;
        case 12:
            if (this.anyKeyPressed()) {
                this.state = 10;
            }
            break;
        default:
            break;
        }
        // Clears the canvas's key state only while the canvas is shown, not while a List or Form
        // is current.
        if (this.display.getCurrent() == this.canvas) {
            this.canvas.resetKeys();
        }
    }

    /**
     * Fills the first %0U and the first %1U in texts[i]; a null argument leaves its placeholder in
     * the text.
     */
    public final String getText(int i, String s, String s2) {
        String s3;
        s3 = this.texts[i];
        if (s != null) {
            s3 = this.replace(s3, "%0U", s);
        }
        if (s2 != null) {
            s3 = this.replace(s3, "%1U", s2);
        }
        return s3;
    }

    /**
     * Replaces only the first occurrence: replace("a%0Ub", "%0U", "X") gives "aXb", and a missing
     * pattern returns s unchanged.
     */
    public final String replace(String s, String s2, String s3) {
        int i;
        i = s.indexOf(s2);
        if (i >= 0) {
            s = new StringBuffer().append(s.substring(0, i)).append(s3).append(s.substring(s2.length() + i)).toString();
        }

        return s;
    }

    /**
     * Masking to 24 bits makes the value non-negative, so the result is in 0..i-1; an i of 0
     * throws ArithmeticException.
     */
    public static int randomInt(int i) {
        int j;
        j = random.nextInt();
        j = j & 0xffffff;
        return j % i;
    }

    /**
     * Decodes i2 bytes taken at offset i of the data file; an IOException gives null.
     */
    public final Image loadImage(int i, int i2) {
        Image image;
        InputStream stream;
        byte[] buffer;
        try {
            stream = this.openResource(i);
            buffer = new byte[i2];
            stream.read(buffer);
            stream.close();
            image = Image.createImage(buffer, 0, buffer.length);
        } catch (IOException ex) {
            image = null;
        }
        return image;
    }

    public final Image createTextImage(String text, int fontIndex, int width, int color, int background) {
        int length = text.length();
        Font font = this.fonts[fontIndex];
        // Sizes the line array by assuming every character is as wide as 'W', which bounds how
        // many lines word wrapping can produce.
        StringBuffer[] lines = new StringBuffer[length * font.charWidth('W') / width + 1];
        int line = 0;
        if (font.stringWidth(text) > width) {
            // word wrap
            int spaceWidth = font.charWidth(' ');
            char[] chars = text.toCharArray();
            int wordStart = 0;
            int lineWidth = 0;
            int wordWidth = 0;
            for (int i = 0; i < length; i++) {
                if (chars[i] != ' ') {
                    wordWidth += font.charWidth(chars[i]);
                }
                // A word ends at a space or at the last character; the last word's end index is
                // one past it so the final character is kept.
                if (i == length - 1 || chars[i] == ' ') {
                    if (lineWidth == 0) {
                        lines[line] = new StringBuffer();
                    } else if (lineWidth + wordWidth + spaceWidth <= width) {
                        lines[line].append(' ');
                        lineWidth += spaceWidth;
                    } else {
                        line++;
                        lineWidth = 0;
                        lines[line] = new StringBuffer();
                    }
                    int wordEnd = i == length - 1 ? i + 1 : i;
                    for (int c = wordStart; c < wordEnd; c++) {
                        lines[line].append(chars[c]);
                    }
                    lineWidth += wordWidth;
                    wordStart = i + 1;
                    wordWidth = 0;
                }
            }
        } else {
            lines[0] = new StringBuffer(text);
        }
        int fontHeight = font.getHeight();
        // Each line gets fontHeight + 1 pixels plus one extra row: three lines of a 14-pixel font
        // give 15 * 3 + 1 = 46.
        int imageHeight = (fontHeight + 1) * (line + 1) + 1;
        Image textImage = Image.createImage(width, imageHeight);
        Graphics g = textImage.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, width, imageHeight);
        g.setColor(color);
        g.setFont(font);
        for (int n = 0; n <= line; n++) {
            String s = lines[n].toString();
            // Each line is centred horizontally inside width.
            g.drawString(s, (width - font.stringWidth(s)) >> 1, n * (fontHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
        return textImage;
    }

    /**
     * Reads i2 bytes at offset i, skips 4 bytes, then reads a 2-byte type, a 4-byte width and a
     * 4-byte height (all big-endian), skips 2 more bytes and returns the remaining i2 - 16 bytes
     * as pixels; loadSprite(0x336, 0x106, ...) returns 246 bytes. On an IOException it returns
     * null and leaves size untouched.
     */
    public final byte[] loadSprite(int i, int i2, int[] size, byte[] previousData) {
        int type;
        int width;
        int height;
        int offs;
        byte[] ret = null;
        InputStream stream;
        byte[] temp;
        try {
            stream = this.openResource(i);
            temp = new byte[i2];
            stream.read(temp);
            offs = 4;
            type = (temp[offs++] & 0xff) << 8 | temp[offs++] & 0xff;
            width = (temp[offs++] & 0xff) << 24 | (temp[offs++] & 0xff) << 16 | (temp[offs++] & 0xff) << 8 | temp[offs++] & 0xff;
            height = (temp[offs++] & 0xff) << 24 | (temp[offs++] & 0xff) << 16 | (temp[offs++] & 0xff) << 8 | temp[offs++] & 0xff;
            offs += 2;
            ret = new byte[i2 - 16];
            System.arraycopy(temp, offs, ret, 0, ret.length);
            if (size != null) {
                size[0] = width;
                size[1] = height;
            }
            stream.close();
        } catch (IOException ex) {
            // empty catch
        }
        return ret;
    }

    public final InputStream openResource(int offset) {
        InputStream stream;
        // The data file is read only on the first call; later calls reuse the array.
        if (this.resourceData == null) {
            try {
                stream = this.getClass().getResourceAsStream(DATA_FILE_NAME);
                this.resourceData = new byte[10506];
                // a phone's stream may give fewer bytes a read than asked for
                int length = 0;
                int read;
                while ((length < this.resourceData.length) && ((read = stream.read(this.resourceData, length, this.resourceData.length - length)) != -1)) {
                    length += read;
                }
                stream.close();
            } catch (Exception ex) {
                // empty catch
            }
        }
        // Each caller gets its own stream over the shared array, so closing it or reading ahead
        // does not disturb other callers.
        ByteArrayInputStream result = new ByteArrayInputStream(this.resourceData);
        result.skip(offset);
        return result;
    }
}

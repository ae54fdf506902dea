/*
 * Drives DweepMID through each job a player meets, from the splash to the exit. Most jobs use the
 * canvas the emulator shows and ticks on its own thread, so they poll with Emulator.waitFor and
 * first put that canvas back on screen 2, the menu, with setScreen. The rest use a canvas of their
 * own, which only Emulator.step ticks, so their tick counts are exact. Keys go in through
 * Emulator.keys and Emulator.selectAt, and results are read from the canvas's private fields by
 * reflection. Cells are numbered row<<4|column, so row 4 column 1 is 65.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game. The running canvas of the emulator is shared, so the tests
 * run by name: the splash is seen first and the exit, which ends the MIDlet, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest
{
    @Test
    public void job01StartShowsTheSplashThenTheMenu() throws Exception
    {
        // running() waits until the display shows a FairyGameCanvas, and the assertSame proves it
        // is the current screen.
        FairyGameCanvas canvas=Emulator.running();
        assertSame(canvas,Display.getDisplay(Emulator.midlet()).getCurrent());
        // waitFor polls every 10 ms for up to 500 tries, so each state has about five seconds to
        // appear, and state 1 must come before 2.
        assertTrue(Emulator.waitFor(canvas,"screenState",1));
        assertTrue(Emulator.waitFor(canvas,"screenState",2));
    }

    @Test
    public void job02HelpShowsItsFormAndBackReturns() throws Exception
    {
        assertFormAndBack(1,"帮助");
    }

    @Test
    public void job03AboutShowsItsFormAndBackReturns() throws Exception
    {
        assertFormAndBack(2,"关于");
    }

    /**
     * Opens the menu entry counted from the top, checks the Form it shows by title, then sends its
     * Back command and expects the same running canvas back.
     */
    private void assertFormAndBack(int entry,String title) throws Exception
    {
        FairyGameCanvas canvas=Emulator.running();
        canvas.setScreen(2);
        // Three up presses come before the down presses so that they count from the first entry,
        // wherever an earlier job left the menu cursor.
        Emulator.keys(canvas,-1,-1,-1);
        for(int i=0;i<entry;i++)
        {
            Emulator.keys(canvas,-2);
        }
        Emulator.keys(canvas,-5);
        // The form becomes current on the emulator's thread, so shown polls until the display
        // holds a Form.
        Form form=(Form)Emulator.shown(Form.class);
        assertEquals(title,form.getTitle());
        // Fires the form's own Back command at its own listener, as the emulator does.
        Method commands=Displayable.class.getDeclaredMethod("getCommands");
        Method listener=Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // The Back command is taken as the form's first command, and the next assertion holds that
        // in place.
        Command back=(Command)((Vector)commands.invoke(form)).elementAt(0);
        assertEquals(Command.BACK,back.getCommandType());
        ((CommandListener)listener.invoke(form)).commandAction(back,form);
        // Back must restore the same canvas object, or later jobs that share it would lose its
        // state.
        assertSame(canvas,Emulator.running());
    }

    @Test
    public void job05LevelSelectMovesByOneAndTenAndLoadsTheLevel() throws Exception
    {
        // A canvas that is never shown takes its key presses straight on the test thread, so each
        // assertion sees the state right after the keys.
        FairyGameCanvas canvas=new FairyGameCanvas(Emulator.midlet());
        canvas.setScreen(2);
        Emulator.keys(canvas,-5);
        assertEquals(3,Emulator.geti(canvas,"screenState"));
        Emulator.keys(canvas,-1,-3);
        assertEquals(0,Emulator.geti(canvas,"levelCursor"));
        // Left and right move the cursor by ten and up and down by one: 0, 10, 20, 21, 31, 41.
        Emulator.keys(canvas,-4,-4,-2,-4,-4);
        assertEquals(41,Emulator.geti(canvas,"levelCursor"));
        Emulator.keys(canvas,-7);
        assertEquals(2,Emulator.geti(canvas,"screenState"));
        // The first select reopens the level select, with levelCursor still 41, and the second
        // loads that level on screen 0.
        Emulator.keys(canvas,-5,-5);
        assertEquals(0,Emulator.geti(canvas,"screenState"));
        assertEquals(41,Emulator.geti(canvas,"currentLevel"));
    }

    @Test
    public void job06TheFairyWalksThePathToAReachableCell() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(0);
        Emulator.selectAt(canvas,5,4);
        // The path lists the cells still to enter, row 4 columns 1 to 5, and ends at the selected
        // cell 4<<4|5 = 69.
        assertArrayEquals(new int[]{65,66,67,68,69},(int[])Emulator.get(canvas,"path"));
        Emulator.step(canvas,50);
        assertEquals(69,Emulator.geti(canvas,"fairyPos"));
        // a wall, then a cell cut off by a wall
        Emulator.selectAt(canvas,5,3);
        ((byte[])Emulator.get(canvas,"tiles"))[4<<4|8]=1;
        Emulator.selectAt(canvas,10,4);
        // The wall at row 4 column 8 cuts the row, so there is no route to column 10 and the path
        // starts with -1.
        assertEquals(-1,((int[])Emulator.get(canvas,"path"))[0]);
    }

    @Test
    public void job07ItemsArePickedPlacedAndTurned() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(2);
        byte[] inventory=(byte[])Emulator.get(canvas,"inventory");
        byte[] tiles=(byte[])Emulator.get(canvas,"tiles");
        byte[] flags=(byte[])Emulator.get(canvas,"cellFlags");
        Emulator.keys(canvas,Canvas.KEY_NUM3);
        assertEquals(0,Emulator.geti(canvas,"selectedItem"));
        assertTrue(flags[4<<4|5]>0);
        // a mirror in the beam from below turns it into the wall
        Emulator.keys(canvas,Canvas.KEY_NUM2);
        Emulator.selectAt(canvas,5,5);
        // The item from slot 2 is laid at row 5 column 5 as tile 8, the '/' of Emulator.map, and
        // the beam no longer reaches the cell above it.
        assertEquals(8,tiles[5<<4|5]);
        assertEquals(0,flags[4<<4|5]);
        assertArrayEquals(new byte[]{0,11,-1,-1,-1,-1,-1,-1,-1,-1},inventory);
        // turning the mirror above sends its beam up into the wall
        assertTrue(flags[4<<4|3]>0);
        Emulator.keys(canvas,Canvas.KEY_NUM1);
        Emulator.selectAt(canvas,3,2);
        // Item 11 from slot 1, used on row 2 column 3, leaves tile 8 there, clears the beam on row
        // 4 column 3 and empties its slot.
        assertEquals(8,tiles[2<<4|3]);
        assertEquals(0,flags[4<<4|3]);
        assertEquals(-1,inventory[1]);

        // On level 0 the walk to row 4 column 3 picks up what lies on column 2: slot 1 gets 15 and
        // the tile turns to 0.
        canvas=Emulator.level(0);
        Emulator.selectAt(canvas,3,4);
        Emulator.step(canvas,30);
        assertEquals(15,((byte[])Emulator.get(canvas,"inventory"))[1]);
        assertEquals(0,((byte[])Emulator.get(canvas,"tiles"))[4<<4|2]);
    }

    @Test
    public void job08ABeamKillsTheFairyAndSelectReplays() throws Exception
    {
        FairyGameCanvas canvas=startLevel(1);
        Emulator.selectAt(canvas,3,4);
        // A beam kill shows as resultState 2 with mode 4; it is awaited, not stepped, because the
        // emulator does the ticking.
        assertTrue(Emulator.waitFor(canvas,"resultState",2));
        assertEquals(4,Emulator.geti(canvas,"mode"));
        // Select replays the same level: the result clears and the fairy is back at row 4 column
        // 0, which is 64.
        Emulator.keys(canvas,-5);
        assertEquals(0,Emulator.geti(canvas,"resultState"));
        assertEquals(1,Emulator.geti(canvas,"currentLevel"));
        assertEquals(64,Emulator.geti(canvas,"fairyPos"));
    }

    @Test
    public void job09IceFreezesTheFairyUntilTheTorch() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(4);
        Emulator.selectAt(canvas,5,4);
        // The ice holds the fairy at row 4 column 2, which is 66, in mode 3, and a select then
        // finds no path.
        Emulator.step(canvas,100);
        assertEquals(66,Emulator.geti(canvas,"fairyPos"));
        assertEquals(3,Emulator.geti(canvas,"mode"));
        Emulator.keys(canvas,-5);
        assertEquals(-1,((int[])Emulator.get(canvas,"path"))[0]);
        // Slot 1 used on column 2 brings the fairy to mode 1; KEY_NUM0 then takes slot 0, and the
        // fairy walks on to column 5, which is 69.
        Emulator.keys(canvas,Canvas.KEY_NUM1);
        Emulator.selectAt(canvas,2,4);
        assertEquals(1,Emulator.geti(canvas,"mode"));
        Emulator.keys(canvas,Canvas.KEY_NUM0);
        Emulator.selectAt(canvas,5,4);
        Emulator.step(canvas,30);
        assertEquals(69,Emulator.geti(canvas,"fairyPos"));
    }

    @Test
    public void job09HeatFloatsTheFairyAFanPushesItAndWaterLandsIt() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(5);
        Emulator.selectAt(canvas,2,3);
        Emulator.step(canvas,20);
        assertEquals(2,Emulator.geti(canvas,"mode"));
        // pushed down across the beam to the row below it
        Emulator.step(canvas,30);
        // The fairy is still floating when it ends at row 5 column 2, which is 82.
        assertEquals(5<<4|2,Emulator.geti(canvas,"fairyPos"));
        assertEquals(2,Emulator.geti(canvas,"mode"));
        Emulator.keys(canvas,Canvas.KEY_NUM1);
        Emulator.selectAt(canvas,2,5);
        assertEquals(1,Emulator.geti(canvas,"mode"));
        assertEquals(-1,((int[])Emulator.get(canvas,"path"))[0]);
    }

    @Test
    public void job10ReachingHomeSavesTheLevelAndSelectLoadsTheNext() throws Exception
    {
        FairyGameCanvas canvas=startLevel(0);
        Emulator.selectAt(canvas,15,4);
        assertTrue(Emulator.waitFor(canvas,"resultState",1));
        // A new canvas reads the progress back from the record store, so levelCleared[0] = 1 shows
        // it was written there and not only kept by the running canvas.
        assertEquals(1,((byte[])Emulator.get(new FairyGameCanvas(Emulator.midlet()),"levelCleared"))[0]);
        Emulator.keys(canvas,-5);
        assertEquals(1,Emulator.geti(canvas,"currentLevel"));
        assertEquals(0,Emulator.geti(canvas,"resultState"));
    }

    @Test
    public void job11PauseStopsTheTicksAndTheMenuContinuesReplaysOrLeaves() throws Exception
    {
        FairyGameCanvas canvas=startLevel(1);
        // -7 pauses: modeTimer, which the ticks advance, must not change over 100 ms, and a second
        // -7 starts it again.
        Emulator.keys(canvas,-7);
        int ticks=Emulator.geti(canvas,"modeTimer");
        Thread.sleep(100);
        assertEquals(ticks,Emulator.geti(canvas,"modeTimer"));
        Emulator.keys(canvas,-7);
        Thread.sleep(100);
        assertTrue(Emulator.geti(canvas,"modeTimer")>ticks);
        // -6 opens the menu, which also stops the ticks; -5 on its first entry closes it.
        Emulator.keys(canvas,-6);
        ticks=Emulator.geti(canvas,"modeTimer");
        Thread.sleep(100);
        assertEquals(ticks,Emulator.geti(canvas,"modeTimer"));
        Emulator.keys(canvas,-5);
        assertFalse(((Boolean)Emulator.get(canvas,"menuOpen")).booleanValue());
        // The right press moves the cursor off 64, so that the replay on the second entry is seen
        // to put it back.
        Emulator.keys(canvas,-4,-6,-2,-5);
        assertEquals(64,Emulator.geti(canvas,"cursorPos"));
        assertFalse(((Boolean)Emulator.get(canvas,"menuOpen")).booleanValue());
        Emulator.keys(canvas,-6,-2,-2,-5);
        assertEquals(2,Emulator.geti(canvas,"screenState"));
    }

    /** Runs after every other job: notifyDestroyed ends the shared MIDlet. */
    @Test
    public void job99ExitEndsTheMidlet() throws Exception
    {
        FairyGameCanvas canvas=Emulator.running();
        canvas.setScreen(2);
        // Three down presses reach the last entry, and the MIDlet must leave MIDletBridge within
        // about two seconds.
        Emulator.keys(canvas,-2,-2,-2,-5);
        for(int i=0;i<100&&MIDletBridge.getCurrentMIDlet()==Emulator.midlet();i++)
        {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet()==Emulator.midlet());
    }

    /** From the main menu of the running canvas through the level select into a level. */
    private FairyGameCanvas startLevel(int level) throws Exception
    {
        FairyGameCanvas canvas=Emulator.running();
        canvas.setScreen(2);
        // Five left presses of ten and ten up presses of one bring the level cursor to 0 from any
        // level below 60, and then each down press adds one.
        Emulator.keys(canvas,-1,-1,-1,-5,-3,-3,-3,-3,-3);
        for(int i=0;i<10;i++)
        {
            Emulator.keys(canvas,-1);
        }
        for(int i=0;i<level;i++)
        {
            Emulator.keys(canvas,-2);
        }
        Emulator.keys(canvas,-5);
        assertEquals(level,Emulator.geti(canvas,"currentLevel"));
        return canvas;
    }
}

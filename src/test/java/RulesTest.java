/*
 * Checks the rules behind the jobs on canvases that are never shown, where Emulator.step runs an
 * exact number of updateWorld ticks. Each test lays out tiles with Emulator.map or writes
 * fairyPos, mode, path and inventory straight into the canvas, then reads tiles, cellFlags,
 * cellTimers and mode back. Cells are indexed row<<4|column on the 16 by 10 grid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on, each on a canvas of the test's own that only step() ticks.
 */
public class RulesTest
{
    @Test
    public void beamsTurnAtMirrorsPassBombsAndStopAtWallsPiecesAndEdges() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(0);
        Emulator.map(canvas,
            ">.B\\",
            "",
            ".../",
            "","",
            "v.R..<",
            "",
            "#",
            ".............>");
        byte[] flags=(byte[])Emulator.get(canvas,"cellFlags");
        // right, through the bomb, down at the mirror, left at the other and out at column 0
        assertArrayEquals(new byte[]{0,2,6,16},new byte[]{flags[0],flags[1],flags[2],flags[3]});
        // The down leg marks row 1 column 3 with 1, and the left leg marks row 2 with 2.
        assertEquals(1,flags[1<<4|3]);
        assertArrayEquals(new byte[]{2,2,2,8},new byte[]{flags[2<<4],flags[2<<4|1],flags[2<<4|2],flags[2<<4|3]});
        // Leaving row 2 at column 0 must not wrap into index 31, which is row 1 column 15.
        assertEquals(0,flags[1<<4|15]);
        // the fan takes the hit and stops the beam; the wall stops it unmarked
        assertArrayEquals(new byte[]{0,4,2},new byte[]{flags[5<<4|1],flags[5<<4|2],flags[5<<4|3]});
        assertArrayEquals(new byte[]{1,0,0},new byte[]{flags[6<<4],flags[7<<4],flags[8<<4]});
        assertEquals(2,flags[8<<4|15]);
        // The beam from row 8 column 13 leaves at column 15, and index 144, row 9 column 0, must
        // stay unmarked.
        assertEquals(0,flags[9<<4]);
    }

    @Test
    public void aLitBombBurnsTwelveTicksThenItsBlastChainsKillsAndNeverWraps() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(0);
        // The fairy stands at row 2 column 13, which touches the bomb at row 1 column 14 only
        // diagonally.
        Emulator.set(canvas,"fairyPos",Integer.valueOf(2<<4|13));
        Emulator.map(canvas,
            ".............#",
            "B.............BB",
            "B",
            "B");
        byte[] tiles=(byte[])Emulator.get(canvas,"tiles");
        byte[] timers=(byte[])Emulator.get(canvas,"cellTimers");
        ((byte[])Emulator.get(canvas,"inventory"))[1]=16;
        Emulator.keys(canvas,Canvas.KEY_NUM1);
        Emulator.selectAt(canvas,14,1);
        // Eleven ticks leave the bomb in place; the twelfth removes it and puts the blast in the
        // high four bits of cellTimers, which reaches row 0 column 14 but not the wall at column
        // 13.
        Emulator.step(canvas,11);
        assertEquals(14,tiles[1<<4|14]);
        Emulator.step(canvas,1);
        assertEquals(0,tiles[1<<4|14]);
        assertEquals(1,timers[14]>>4);
        assertEquals(0,timers[13]);
        Emulator.step(canvas,7);
        assertEquals(4,Emulator.geti(canvas,"mode"));
        Emulator.step(canvas,40);
        assertEquals(0,tiles[1<<4|15]);
        // The bomb at column 15 goes off in turn, but the bombs at column 0 stay, because the
        // blast at index 31 does not carry on into index 32.
        assertArrayEquals(new byte[]{14,14,14},new byte[]{tiles[1<<4],tiles[2<<4],tiles[3<<4]});
    }

    @Test
    public void fansPushAFloatingFairyEachWayButNotOffTheGrid() throws Exception
    {
        // fan tile, fan cell, fairy cell, where the next step goes
        int[][] cases={{10,6<<4|5,5<<4|5,4<<4|5},{11,5<<4|3,5<<4|5,5<<4|6},{12,3<<4|5,5<<4|5,6<<4|5},
            {13,5<<4|6,5<<4|5,5<<4|4},{13,5<<4|1,5<<4,5<<4},{10,1<<4|5,5,-1}};
        for(int i=0;i<cases.length;i++)
        {
            FairyGameCanvas canvas=Emulator.level(0);
            Emulator.map(canvas);
            ((byte[])Emulator.get(canvas,"tiles"))[cases[i][1]]=(byte)cases[i][0];
            Emulator.set(canvas,"fairyPos",Integer.valueOf(cases[i][2]));
            // Mode 2 and a one-cell path make the fairy float in place, so only the fan can set
            // path[0].
            Emulator.set(canvas,"mode",Integer.valueOf(2));
            Emulator.set(canvas,"path",new int[]{cases[i][2]});
            Emulator.step(canvas,10);
            assertEquals("case "+i,cases[i][3],((int[])Emulator.get(canvas,"path"))[0]);
        }
    }

    @Test
    public void waterHammerAndTorchActOnTheFairyByItsModeAndOnPieces() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(0);
        Emulator.map(canvas,"","","","","....^B");
        byte[] inventory=(byte[])Emulator.get(canvas,"inventory");
        byte[] timers=(byte[])Emulator.get(canvas,"cellTimers");
        // Slots 1 to 8 get 13, 16 and 15, which the comments below name as water, torch and
        // hammer.
        System.arraycopy(new byte[]{13,16,16,15,15,15,16,13},0,inventory,1,8);
        // water lets the fairy through one beam; the torch ends that; a second torch burns it
        int[][] uses={{13,0,4,1},{13,0,4,1},{16,0,4,0},{16,0,4,4}};
        for(int i=0;i<uses.length;i++)
        {
            use(canvas,uses[i][0],uses[i][1],uses[i][2]);
            assertEquals("use "+i,uses[i][3],Emulator.geti(canvas,"mode"));
        }
        // Eight items and four uses leave five items, so one use took nothing, and the rest close
        // up towards slot 1.
        assertArrayEquals(new byte[]{0,15,15,15,16,13,-1},new byte[]{inventory[0],inventory[1],inventory[2],inventory[3],inventory[4],inventory[5],inventory[6]});
        Emulator.set(canvas,"mode",Integer.valueOf(3));
        use(canvas,15,0,4);
        // The hammer brings mode 3 to mode 1 but kills a fairy in mode 0.
        assertEquals(1,Emulator.geti(canvas,"mode"));
        Emulator.set(canvas,"mode",Integer.valueOf(0));
        use(canvas,15,0,4);
        assertEquals(4,Emulator.geti(canvas,"mode"));
        // the hammer breaks a piece, the torch lights a bomb and water puts it out
        use(canvas,15,4,4);
        assertEquals(0,((byte[])Emulator.get(canvas,"tiles"))[4<<4|4]);
        use(canvas,16,5,4);
        assertEquals(1,timers[4<<4|5]);
        use(canvas,13,5,4);
        assertEquals(0,timers[4<<4|5]);
    }

    private void use(FairyGameCanvas canvas,int item,int column,int row) throws Exception
    {
        byte[] inventory=(byte[])Emulator.get(canvas,"inventory");
        // The search starts at slot 1, and an item that is missing ends at slot 9, so KEY_NUM9 is
        // pressed.
        int slot=1;
        while(slot<9&&inventory[slot]!=item)
        {
            slot++;
        }
        Emulator.keys(canvas,Canvas.KEY_NUM0+slot);
        Emulator.selectAt(canvas,column,row);
    }

    @Test
    public void theFairyInMode1CrossesOneBeamOnlyWhileItKeepsMoving() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(1);
        Emulator.set(canvas,"mode",Integer.valueOf(1));
        Emulator.selectAt(canvas,4,4);
        Emulator.step(canvas,40);
        // In mode 1 the walk to column 4 crosses the beam and falls back to mode 0; a walk to
        // column 2 in mode 1 ends in mode 4 instead.
        assertEquals(4<<4|4,Emulator.geti(canvas,"fairyPos"));
        assertEquals(0,Emulator.geti(canvas,"mode"));
        Emulator.set(canvas,"mode",Integer.valueOf(1));
        Emulator.selectAt(canvas,2,4);
        Emulator.step(canvas,20);
        assertEquals(4,Emulator.geti(canvas,"mode"));
    }

    @Test
    public void aNewRouteWhileMovingStartsAtTheCellBeingEntered() throws Exception
    {
        FairyGameCanvas canvas=Emulator.level(0);
        Emulator.selectAt(canvas,5,4);
        Emulator.step(canvas,5);
        Emulator.selectAt(canvas,3,4);
        // Five ticks in, the fairy is entering 65, so the new path starts there: 65, 66, 67.
        assertArrayEquals(new int[]{65,66,67},(int[])Emulator.get(canvas,"path"));
    }

    @Test
    public void progressOfAnotherLengthIsIgnored() throws Exception
    {
        Emulator.midlet();
        RecordStore store=RecordStore.openRecordStore("a",true);
        if(store.getNumRecords()>0)
        {
            // Record 1 is overwritten if the store already holds records; otherwise the three
            // bytes are added as a new record.
            store.setRecord(1,new byte[]{1,1,1},0,3);
        }
        else
        {
            store.addRecord(new byte[]{1,1,1},0,3);
        }
        // A new canvas ignores the three-byte record and leaves level 0 uncleared.
        assertEquals(0,((byte[])Emulator.get(new FairyGameCanvas(Emulator.midlet()),"levelCleared"))[0]);
    }
}

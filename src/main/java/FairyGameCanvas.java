/*
 * Runs a grid puzzle game on one full-screen canvas. A thread in run() shows a splash screen and
 * then loops, repainting and, while a level is in play, advancing the world one tick per pass
 * through updateWorld(). keyPressed() drives the menus and the level grid; in play it moves the
 * cursor and uses items, which rewrite tiles, after which updateLasers() rebuilds the beam flags
 * that updateWorld() turns into burning and explosions. findPath() fills the path queue that the
 * fairy walks, one cell every ten ticks. Arrival effects switch mode, which in turn decides what
 * each item may do. Cleared levels persist as a 50-byte record.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The whole game runs on one canvas over a 16x10 grid indexed row<<4|column. cursorPos is the
 * cursor, fairyPos the fairy's current cell, and path the queue of cells still to enter, with
 * path[0]==-1 meaning idle.
 */
class FairyGameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Counts loop passes during play and drives sprite animation and blinking; run() increments it
     * even while paused or in the menu.
     */
    private int frameCount=0;

    /**
     * Index into inventory; slot 0 is the move action (item 0), and the index drops back to 0
     * after an item is used.
     */
    private int selectedItem;
    /**
     * Triples, one per tile code from 4 to 15 and indexed by (code-4)*3: x offset and y offset of
     * the sprite within its 16-pixel cell, then the images index to draw. The cursor preview of a
     * placeable item reuses the same triple.
     */
    private byte[] spriteOffsets={1,-4,6,0,-1,7,1,0,8,-1,-1,9,1,-10,11,1,-10,12,1,-7,28,4,-3,29,1,-1,30,4,-3,31,1,1,18,0,0,10  };
    /**
     * Slots 0-4 hold level backgrounds, of which only currentLevel%5 is loaded; slot 5 holds the
     * current menu screen's picture; slots 6-45 come from the packed resource read in the
     * constructor.
     */
    private Image[] images;
    /**
     * Tile code per cell. The code treats 0 as empty, 1 as blocking beams and blasts, 2 and 3 as
     * mode-changing floors, 4-7 as emitters firing up, right, down and left, 8 and 9 as mirrors,
     * 10-13 as fans, 14 as burnable and explosive, 15 as the goal, and codes above 20 as pickups
     * of item code minus 20.
     */
    private byte[] tiles=new byte[160];
    // laser beam bits per cell
    private byte[] cellFlags=new byte[160];
    private MIDlet midlet;
    // low 4 bits: burn timer, high 4 bits: explosion frame
    private byte[] cellTimers=new byte[160];
    /**
     * Slot 0 stays 0, the move action, because loadLevel fills only slots 1-9 and removal shifts
     * only slots from selectedItem>=1. -1 marks an empty slot.
     */
    private byte[] inventory={0,-1,-1,-1,-1,-1,-1,-1,-1,-1  };
    private int cursorPos;
    /**
     * Pixel scroll of the 256x160 world into the 128x108 view above the item bar; paint() keeps
     * cameraX within 0-128 and cameraY within 0-52.
     */
    private int cameraX=0,cameraY=0;
    /**
     * mode: 0 normal, 1 set by item 13 on the fairy, 2 floating and pushed by fans, 3 stuck after
     * entering tile 2, 4 dying. modeTimer counts ticks since its last reset and drives the mode
     * animations and the 20-tick failure delay in run().
     */
    private int mode=0,modeTimer=0;
    private int fairyPos=0;
    /**
     * Progress from fairyPos toward path[0], from 0 to 9; the arrival happens on the tick after it
     * reaches 9.
     */
    private int moveStep=0;
    private int[] path={-1};
    /**
     * -1 until run() starts, 1 splash, 2 main menu, 3 level select, 0 play.
     */
    private int screenState=-1;
    private int menuIndex=0;
    private int levelCursor=0;
    private boolean menuOpen=false;
    private int pauseIndex=0;
    /**
     * 0 none, 1 level cleared, 2 fairy lost; a nonzero value takes all keys except the confirm
     * keys.
     */
    private byte resultState=0;
    /**
     * Stops updateWorld() but not frameCount or repainting; set by the -7 key or by either result.
     */
    private boolean paused=false;
    /**
     * One byte per level, 1 when cleared; saved whole as record 1 of store "a".
     */
    private byte levelCleared[]=new byte[50];
    private int currentLevel=0;
    private static final Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private Form helpForm=null;

    public FairyGameCanvas(MIDlet midlet)
    {
        this.midlet=midlet;
        // The resource is a sequence of length-prefixed image files (a big-endian int from
        // DataInputStream, then that many bytes), decoded in order into slots 6 to 45. An
        // IOException ends the loop, leaving the later slots null.
        InputStream inputStream=getClass().getResourceAsStream("/a.png");
        DataInputStream dataInputStream=new DataInputStream(inputStream);
        images=new Image[46];
        try
        {
            for(int i=6;i<=45;i++)
            {
                int size=dataInputStream.readInt();
                byte[] buf=new byte[size];
                dataInputStream.readFully(buf);
                images[i]=Image.createImage(buf,0,size);
            }
            dataInputStream.close();
            inputStream.close();
        }
        catch(IOException ioException)
        {
        }
        // Defaults to no level cleared; a stored record replaces the array only if it is exactly
        // 50 bytes long.
        for(int i=0;i<50;i++)
        {
            levelCleared[i]=0;
        }
        try
        {
            // Opening with create=false throws when no save exists; that exception is a
            // RecordStoreException, so it is caught below and the defaults stay.
            RecordStore recordStore=RecordStore.openRecordStore("a",false);
            if(recordStore!=null)
            {
                byte[] buffer=recordStore.getRecord(1);
                if(buffer!=null&&buffer.length==50)
                {
                    levelCleared=buffer;
                }
                recordStore.closeRecordStore();
            }
        }
        catch(RecordStoreException recordStoreException)
        {
        }
    }

    /**
     * Decides whether the selected item may be used at the cursor. keyPressed() checks it before
     * acting, and paint() uses it to pick the cursor marker.
     */
    private boolean canPlaceItem()
    {
        byte item=inventory[selectedItem];
        byte tileType=tiles[cursorPos];
        if(item==0)
        {
            // Move target: passable cell and mode 0 or 1; when idle it must not be the fairy's
            // cell, when moving it must not be the next cell. Example: fairy idle at 35, cursor on
            // empty 36, mode 0 gives true. These exclusions rule out asking findPath() for a
            // zero-length route to its own start cell.
            return(isPassable(tileType)&&(fairyPos!=cursorPos&&path[0]==-1||path[0]!=cursorPos&&path[0]!=-1))&&(mode==0||mode==1);
        }
        if(item>=1&&item<=10||item==14)
        {
            // Items that become tiles need an empty cell that neither the fairy nor her next step
            // occupies.
            return tileType==0&&fairyPos!=cursorPos&&path[0]!=cursorPos;
        }
        if(item==11||item==12)
        {
            // The two rotating items work on any emitter, mirror or fan (tiles 4-13).
            return tileType>=4&&tileType<=13;
        }
        if(item==13)
        {
            // Item 13 works on a tile 14, or on the fairy in mode 0 or 2 if her cell is passable:
            // her own cell when idle, or her next cell while a path is queued.
            return tileType==14||((fairyPos==cursorPos&&isPassable(tiles[fairyPos])&&path[0]==-1||path[0]==cursorPos&&isPassable(tiles[path[0]]))&&(mode==0||mode==2));
        }
        if(item==15)
        {
            // Item 15 works on tiles 4-14, or on the fairy's current or next cell in modes 0, 2
            // and 3.
            return(tileType>=4&&tileType<=14)||(((fairyPos==cursorPos)||(path[0]==cursorPos))&&(mode==0||mode==2||mode==3));
        }
        if(item==16)
        {
            // Item 16 works on a tile 14, or on the fairy's current or next cell in modes 0, 1 and
            // 3.
            return tileType==14||(((fairyPos==cursorPos)||(path[0]==cursorPos))&&(mode==0||mode==1||mode==3));
        }
        return false;
    }

    /**
     * Loads the picture for screens 1-3 into images[5] and clears it for any other state. A failed
     * load leaves the previous picture in slot 5.
     */
    public void setScreen(int screenState)
    {
        String imageFile=null;
        if(screenState==1)
        {
            imageFile="/1.png";
        }
        else if(screenState==2)
        {
            imageFile="/b.png";
        }
        else if(screenState==3)
        {
            imageFile="/c.png";
        }
        if(imageFile==null)
        {
            images[5]=null;
        }
        else
        {
            try
            {
                images[5]=Image.createImage(imageFile);
            }
            catch(IOException ioException)
            {
            }
        }
        this.screenState=screenState;
    }

    /**
     * Only the help and about forms register this listener, so any of their commands returns to
     * the canvas and drops the form.
     */
    public void commandAction(Command command,Displayable displayable)
    {
        Display.getDisplay(midlet).setCurrent(this);
        helpForm=null;
    }

    /**
     * Cells the fairy may walk onto; pickups (codes above 20) count as passable so that stepping
     * on them collects them.
     */
    boolean isPassable(int tileType)
    {
        return tileType==0||tileType==2||tileType==3||tileType==15||tileType>20;
    }

    /**
     * One game tick, in three stages: beam hits start burns, then explosion frames and burn
     * counters advance, then the fairy's movement and arrival effects run. It is synchronized with
     * keyPressed(), so an item use never lands halfway through a tick.
     */
    private synchronized void updateWorld()
    {
        // Marks cells that an explosion set alight later in this same scan, so their first frame
        // advance waits until the next tick.
        boolean[] startedThisTick=new boolean[160];
        for(int i=0;i<160;i++)
        {
            startedThisTick[i]=false;
        }
        for(int i=0;i<160;i++)
        {
            // Bit 4 marks a beam-struck target; it starts burning only if the cell has no timer
            // state at all, so a burn or blast already running is not restarted.
            if((cellFlags[i]&4)>0&&cellTimers[i]==0)
            {
                cellTimers[i]=1;
            }
        }
        for(int i=0;i<160;i++)
        {
            if(cellTimers[i]!=0)
            {
                // The high nibble is an explosion frame from 1 to 7 that advances once per tick
                // and wraps from 8 to 0. Example: a cell set to 16 (frame 1) returns to frame 0
                // after seven ticks.
                if(cellTimers[i]>>4>0&&!startedThisTick[i])
                {
                    int nextFrame=(cellTimers[i]>>4)+1;
                    if(nextFrame>=8)
                    {
                        nextFrame=0;
                    }
                    cellTimers[i]=(byte)(cellTimers[i]&15|(nextFrame<<4));
                    if(nextFrame==0)
                    {
                        // When a blast ends on a tile 4-14 that is still present, that tile starts
                        // burning. Blasts therefore chain: a tile 14 caught in one explodes twelve
                        // ticks later.
                        if(tiles[i]>=4&&tiles[i]<=14)
                        {
                            cellTimers[i]=1;
                        }
                        // The blast hits the fairy in fairyPos during the first half of a step
                        // (moveStep<5) and in path[0] during the second half. Mode 2 and an
                        // already dying fairy are exempt.
                        if(mode!=4&&mode!=2&&(fairyPos==i&&moveStep<5||path[0]==i&&moveStep>=5))
                        {
                            mode=4;
                            modeTimer=0;
                            path=new int[]{-1};
                        }
                    }
                }
                // The low nibble is a burn counter that starts at 1 and rises once per tick,
                // reaching 13 after twelve ticks.
                if((cellTimers[i]&15)>0)
                {
                    cellTimers[i]++;
                    if((cellTimers[i]&15)>=13)
                    {
                        if(tiles[i]==14)
                        {
                            // A burnt tile 14 explodes. It is cleared and the beams are rebuilt,
                            // since a beam may now pass; the cell itself gets frame 1 with the
                            // burn counter at 0.
                            tiles[i]=0;
                            updateLasers();
                            cellTimers[i]=1*16;
                            // Left-side neighbours (up-left, left, down-left) are checked only
                            // when the cell is not in column 0, so the index arithmetic cannot
                            // wrap into the previous row. Tile 1 cells and cells already exploding
                            // are skipped.
                            if((i&15)>0)
                            {
                                if(i>=17&&(tiles[i-17]!=1)&&cellTimers[i-17]>>4==0)
                                {
                                    cellTimers[i-17]|=16;
                                }
                                if(i>=1&&(tiles[i-1]!=1)&&cellTimers[i-1]>>4==0)
                                {
                                    cellTimers[i-1]|=16;
                                }
                                // Only neighbours with higher indices are marked in
                                // startedThisTick: lower ones were already visited in this scan
                                // and will first advance next tick anyway.
                                if(i+15<160&&(tiles[i+15]!=1)&&cellTimers[i+15]>>4==0)
                                {
                                    cellTimers[i+15]|=16;
                                    startedThisTick[i+15]=true;
                                }
                            }
                            if((i&15)<15)
                            {
                                if(i>=15&&(tiles[i-15]!=1)&&cellTimers[i-15]>>4==0)
                                {
                                    cellTimers[i-15]|=16;
                                }
                                if(i+1<160&&(tiles[i+1]!=1)&&cellTimers[i+1]>>4==0)
                                {
                                    cellTimers[i+1]|=16;
                                    startedThisTick[i+1]=true;
                                }
                                if(i+17<160&&(tiles[i+17]!=1)&&cellTimers[i+17]>>4==0)
                                {
                                    cellTimers[i+17]|=16;
                                    startedThisTick[i+17]=true;
                                }
                            }
                            if(i>=16&&(tiles[i-16]!=1)&&cellTimers[i-16]>>4==0)
                            {
                                cellTimers[i-16]|=16;
                            }
                            if(i+16<160)
                            {
                                if(tiles[i+16]!=1&&cellTimers[i+16]>>4==0)
                                {
                                    cellTimers[i+16]|=16;
                                    startedThisTick[i+16]=true;
                                }
                            }
                        }
                        else
                        {
                            // Burnt emitters, mirrors and fans are destroyed and the beams
                            // rebuilt. On any other cell only the burn counter is cleared; the
                            // explosion frame is kept.
                            if(tiles[i]>=4&&tiles[i]<=13)
                            {
                                tiles[i]=0;
                                updateLasers();
                            }
                            cellTimers[i]=(byte)((cellTimers[i]>>4)<<4);
                        }
                    }
                }
            }
        }
        modeTimer++;
        if(path[0]!=-1)
        {
            // A step takes ten ticks: moveStep is raised from 0 to 9 on nine ticks and the tenth
            // tick lands the fairy.
            if(moveStep>=9)
            {
                fairyPos=path[0];
                moveStep=0;
                // The queue shifts left by one and gets -1 at the end, so path[0] becomes the next
                // cell or -1 when the route is used up.
                for(int i=0;i<path.length-1;i++)
                {
                    path[i]=path[i+1];
                }
                path[path.length-1]=-1;
                if(tiles[fairyPos]>20)
                {
                    // A pickup of code 20+k is stored as item k in the first empty inventory slot,
                    // and the tile is cleared.
                    for(int i=0;i<inventory.length;i++)
                    {
                        if(inventory[i]==-1)
                        {
                            inventory[i]=(byte)(tiles[fairyPos]-20);
                            break;
                        }
                    }
                    tiles[fairyPos]=0;
                }
                // Arrival effects apply only outside mode 2; a floating fairy ignores beams,
                // blasts, floors and the goal.
                if(mode!=2)
                {
                    if(cellFlags[fairyPos]>0||cellTimers[fairyPos]>0)
                    {
                        // Mode 1 lets the fairy cross a beamed or burning cell once, and drops
                        // back to mode 0, if more path is queued and the cell is empty or the
                        // goal. In every other case she dies.
                        if(mode==1&&path[0]!=-1&&(tiles[fairyPos]==0||tiles[fairyPos]==15))
                        {
                            mode=0;
                        }
                        else if(mode!=4)
                        {
                            mode=4;
                            modeTimer=0;
                            path=new int[]{-1};
                        }
                    }
                    else if(tiles[fairyPos]==2)
                    {
                        // Tile 2 stops the fairy in mode 3, where item 0 is refused until item 15
                        // or 16 puts her in mode 1.
                        mode=3;
                        modeTimer=0;
                        path=new int[]{-1};
                    }
                    else if(tiles[fairyPos]==3)
                    {
                        // Tile 3 only costs mode 1, and the walk goes on. Otherwise the fairy
                        // starts floating, her path is dropped, and the fan block below chooses
                        // each later step.
                        if(mode==1)
                        {
                            mode=0;
                        }
                        else
                        {
                            mode=2;
                            path=new int[]{-1};
                        }
                    }
                    else if(tiles[fairyPos]==15)
                    {
                        // Reaching the goal marks the level cleared, saves it, and pauses, so no
                        // further ticks run while the success box is shown.
                        levelCleared[currentLevel]=1;
                        saveProgress();
                        resultState=1;
                        paused=true;
                    }
                }
                // In mode 2 each arrival queues one more step, chosen by fans up to two cells
                // away: 10 below pushes up, 11 to the left pushes right, 12 above pushes down, 13
                // to the right pushes left. With no push newPos equals fairyPos, so the fairy keeps
                // arriving in place with path[0]==fairyPos.
                if(mode==2)
                {
                    int offsetX=0,offsetY=0;
                    if((fairyPos+16<160&&tiles[fairyPos+16]==10)||(fairyPos+32<160&&tiles[fairyPos+32]==10))
                    {
                        offsetY--;
                    }
                    if((fairyPos-1>=0&&tiles[fairyPos-1]==11)||(fairyPos-2>=0&&tiles[fairyPos-2]==11))
                    {
                        offsetX++;
                    }
                    if((fairyPos-16>=0&&tiles[fairyPos-16]==12)||(fairyPos-32>=0&&tiles[fairyPos-32]==12))
                    {
                        offsetY++;
                    }
                    if((fairyPos+1<160&&tiles[fairyPos+1]==13)||(fairyPos+2<160&&tiles[fairyPos+2]==13))
                    {
                        offsetX--;
                    }
                    // Sideways pushes are cancelled at the row edges so the fairy cannot wrap to
                    // the next row. Example: fairy at 35 with a tile 10 at 51 gives offsetY -1 and
                    // newPos 19.
                    if((fairyPos&15)==0&&offsetX<0)
                    {
                        offsetX=0;
                    }
                    if((fairyPos&15)==15&&offsetX>0)
                    {
                        offsetX=0;
                    }
                    int newPos=fairyPos+offsetY*16+offsetX;
                    // A push off the top or bottom leaves path[0] at -1, so the fairy stops
                    // drifting.
                    if(newPos>=0&&newPos<160)
                    {
                        path=new int[]{newPos};
                    }
                }
            }
            else
            {
                moveStep++;
            }
        }
    }

    /**
     * Keys are taken by the first state that applies: a menu screen, the pause menu, the result
     * box, then play. Codes -1 to -4 act as up, down, left and right; -5, -10, -6 and key 5
     * confirm on menus.
     */
    protected synchronized void keyPressed(int keyCode) {
        if(screenState>0)
        {
            // The splash screen ignores keys; run() switches to the menu after its delay.
            if(screenState==1)
            {
            }
            else if(screenState==2)
            {
                // -1 is treated like key 2 (up) and -2 like key 8 (down); the index is held within
                // the four entries.
                if(keyCode==-1||keyCode==KEY_NUM2)
                {
                    if(menuIndex>0)
                    {
                        menuIndex--;
                    }
                }
                if(keyCode==-2||keyCode==KEY_NUM8)
                {
                    if(menuIndex<3)
                    {
                        menuIndex++;
                    }
                }
                if(keyCode==-6||keyCode==-10||keyCode==-5||keyCode==KEY_NUM5)
                {
                    // Start opens the level select screen.
                    if(menuIndex==0)
                    {
                        setScreen(3);
                    }
                    else if(menuIndex==1)
                    {
                        // The help and about forms each carry one Back command handled by
                        // commandAction().
                        helpForm=new Form("帮助");
                        helpForm.append("游戏介绍\n聪明的紫色小精灵要逃脱重重机关险阻，回到它的美丽的家。要充分利用地形和各种道具，通过摆放道具，破坏路上的障碍，躲避激光器发射的激光，才可以过关。\n\n游戏规则\n玩家负责将紫色小精灵引导到她的小宝贝们的位置。一路上，可能遇到各种危险，遇到激光束小精灵会被烧死，炸弹能够炸毁它周围的任何东西。小精灵只有充分利用已有的和路上捡到的道具来躲开各种危险，最终到达目的地。可以使用的道具有：锤子，火把，四种方向的激光器，两种角度的镜子，四种方向的电风扇，扳手（顺时针和逆时针两种），水桶，炸弹。进入热区，小精灵就会处于飘浮状态，这时通过电风扇就可以使小精灵向相应方向偏移，向小精灵泼桶水即可解除飘浮状态。进入冰区，小精灵需要点火才可以出来，这时可以穿越一次激光束而不被烧死。浇水后也可以穿越一次激光束。镜子可以折射激光，扳手可以调整道具方向。锤子可以用来打碎一切东西。\n\n操作说明\n进入选关画面后，可以使用上下左右方向键来选择关卡，左软键确定，右软键返回上一级菜单。\n游戏运行中\n上下左右方向键用来选择要移动的位置，选定位置后，通话键用来确定移动开始执行；\n数字键0-9用来选择下面道具栏的各个道具，选择好道具的使用位置后，通话键来确定执行；\n左软键呼出菜单，进行菜单操作时，上下方向键用来移动光标，左软键或者数字键“5”用来确定菜单选项，右软键返回游戏运行画面。\n\n示例游戏工作室\n客服：000-00000000 support@studio.example\n内容提供:样例工坊");
                        helpForm.addCommand(new Command("返回",Command.BACK,1));
                        helpForm.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(helpForm);
                    }
                    else if(menuIndex==2)
                    {
                        helpForm=new Form("关于");
                        helpForm.append("示例游戏工作室\n客服：000-00000000 support@studio.example\n内容提供:样例工坊");
                        helpForm.addCommand(new Command("返回",Command.BACK,1));
                        helpForm.setCommandListener(this);
                        Display.getDisplay(midlet).setCurrent(helpForm);
                    }
                    else if(menuIndex==3)
                    {
                        midlet.notifyDestroyed();
                    }
                }
            }
            else
            {
                // Up and down step one level; left and right step ten, one column of the select
                // screen, each kept within 0-49.
                if((keyCode==-1||keyCode==KEY_NUM2)&&levelCursor>0)
                {
                    levelCursor--;
                }
                if((keyCode==-2||keyCode==KEY_NUM8)&&levelCursor<49)
                {
                    levelCursor++;
                }
                if((keyCode==-3||keyCode==KEY_NUM4)&&levelCursor>=10)
                {
                    levelCursor-=10;
                }
                if((keyCode==-4||keyCode==KEY_NUM6)&&levelCursor+10<50)
                {
                    levelCursor+=10;
                }
                if(keyCode==-6||keyCode==-10||keyCode==-5||keyCode==KEY_NUM5)
                {
                    // The level is loaded before the state becomes 0, so run() never ticks on
                    // stale tiles.
                    loadLevel(levelCursor);
                    setScreen(0);
                }
                // -7 returns to the main menu.
                if(keyCode==-7)
                {
                    setScreen(2);
                }
            }
            return;
        }
        if(menuOpen)
        {
            if((keyCode==-1||keyCode==KEY_NUM2)&&pauseIndex>0)
            {
                pauseIndex--;
            }
            if((keyCode==-2||keyCode==KEY_NUM8)&&pauseIndex<2)
            {
                pauseIndex++;
            }
            if(keyCode==-6||keyCode==-10||keyCode==-5||keyCode==KEY_NUM5)
            {
                if(pauseIndex==0)
                {
                    menuOpen=false;
                }
                else if(pauseIndex==1)
                {
                    // Restart and quit reset selectedItem, which loadLevel() leaves untouched.
                    loadLevel(currentLevel);
                    selectedItem=0;
                }
                else if(pauseIndex==2)
                {
                    setScreen(2);
                    selectedItem=0;
                }
            }
            if(keyCode==-7)
            {
                menuOpen=false;
            }
            return;
        }
        if(resultState>0)
        {
            if(keyCode==-6||keyCode==-10||keyCode==-5||keyCode==KEY_NUM5)
            {
                // Confirm on success loads the next level, or goes to level select after the last
                // one (49). Confirm on failure reloads the same level.
                if(resultState==1)
                {
                    if(currentLevel>=49)
                    {
                        setScreen(3);
                    }
                    else
                    {
                        loadLevel(currentLevel+1);
                    }
                }
                else if(resultState==2)
                {
                    loadLevel(currentLevel);
                }
            }
            return;
        }
        // Only -1 to -4 move the cursor; number keys fall through to slot selection below. Rows
        // run 0-9, so moving down needs cursorPos<144.
        if(keyCode==-1&&cursorPos>=16)
        {
            cursorPos-=16;
        }
        if(keyCode==-2&&cursorPos<144)
        {
            cursorPos+=16;
        }
        if(keyCode==-3&&(cursorPos&15)>0)
        {
            cursorPos--;
        }
        if(keyCode==-4&&(cursorPos&15)<15)
        {
            cursorPos++;
        }
        // -7 toggles the pause, which stops updateWorld() through run().
        if(keyCode==-7)
        {
            paused=!paused;
        }
        if(keyCode==-6)
        {
            // -6 opens the pause menu, which also stops ticks in run().
            menuOpen=true;
        }
        // Confirm uses the selected item at the cursor, or starts a move for item 0, only if
        // canPlaceItem() allows it.
        if((keyCode==-10||keyCode==-5)&&canPlaceItem())
        {
            // A used item is removed by shifting later slots left. Slot 0, the move action, is
            // never consumed.
            if(selectedItem!=0)
            {
                byte item=inventory[selectedItem];
                for(int i=selectedItem;i<inventory.length-1;i++)
                {
                    inventory[i]=inventory[i+1];
                }
                inventory[inventory.length-1]=-1;
                selectedItem=0;
                if(item>=1&&item<=10)
                {
                    // Items 1-10 become tiles 4-13; for example item 1 becomes tile 4, an emitter
                    // firing up.
                    tiles[cursorPos]=(byte)(3+item);
                    updateLasers();
                }
                else if(item==14)
                {
                    tiles[cursorPos]=item;
                    updateLasers();
                }
                else if(item==11)
                {
                    // rotate counter-clockwise
                    int temp=tiles[cursorPos];
                    // Emitters cycle 4→7→6→5→4 (up, left, down, right). Mirrors swap 8↔9 through
                    // 17-t. Fans cycle 10→13→12→11→10. Other tiles are written back unchanged.
                    if(temp==4)
                    {
                        temp=7;
                    }
                    else if(temp>=5&&temp<=7)
                    {
                        temp--;
                    }
                    else if(temp>=8&&temp<=9)
                    {
                        temp=17-temp;
                    }
                    else if(temp==10)
                    {
                        temp=13;
                    }
                    else if(temp>=11&&temp<=13)
                    {
                        temp--;
                    }
                    tiles[cursorPos]=(byte)temp;
                    updateLasers();
                }
                else if(item==12)
                {
                    // rotate clockwise
                    int temp=tiles[cursorPos];
                    // Same cycles run the other way: emitters 4→5→6→7→4, fans 10→11→12→13→10,
                    // mirrors still swap.
                    if(temp==7)
                    {
                        temp=4;
                    }
                    else if(temp>=4&&temp<=6)
                    {
                        temp++;
                    }
                    else if(temp>=8&&temp<=9)
                    {
                        temp=17-temp;
                    }
                    else if(temp==13)
                    {
                        temp=10;
                    }
                    else if(temp>=10&&temp<=12)
                    {
                        temp++;
                    }
                    tiles[cursorPos]=(byte)temp;
                    updateLasers();
                }
                else if(item==13)
                {
                    if(cursorPos==fairyPos||cursorPos==path[0])
                    {
                        // On the fairy, item 13 sets mode 1. A fairy floating in place
                        // (path[0]==fairyPos, queued by the fan block) also has her pending step
                        // dropped.
                        mode=1;
                        if(path[0]==fairyPos)
                        {
                            moveStep=0;
                            path=new int[]{-1};
                        }
                    }
                    else
                    {
                        if(tiles[cursorPos]==14)
                        {
                            // On a tile 14, item 13 clears the burn counter and keeps any
                            // explosion frame, so a pending explosion is called off.
                            cellTimers[cursorPos]=(byte)((cellTimers[cursorPos]>>4)<<4);
                        }
                    }
                }
                else if(item==15)
                {
                    if(cursorPos==fairyPos||cursorPos==path[0])
                    {
                        // On the fairy, item 15 kills her in mode 0, turns modes 2 and 3 into mode
                        // 1, and leaves mode 1 as it is.
                        if(mode==0)
                        {
                            mode=4;
                            modeTimer=0;
                            path=new int[]{-1};
                        }
                        else if(mode==2)
                        {
                            mode=1;
                        }
                        else if(mode==3)
                        {
                            mode=1;
                        }
                    }
                    else
                    {
                        // Elsewhere, item 15 removes emitters, mirrors and fans (rebuilding the
                        // beams) and sets a tile 14 burning.
                        if(tiles[cursorPos]>=4&&tiles[cursorPos]<=13)
                        {
                            tiles[cursorPos]=0;
                            updateLasers();
                        }
                        else if(tiles[cursorPos]==14)
                        {
                            cellTimers[cursorPos]=1;
                        }
                    }
                }
                else if(item==16)
                {
                    if(cursorPos==fairyPos||cursorPos==path[0])
                    {
                        // On the fairy, item 16 kills her in mode 0, turns mode 1 back to mode 0,
                        // and frees mode 3 into mode 1.
                        if(mode==0)
                        {
                            mode=4;
                            modeTimer=0;
                            path=new int[]{-1};
                        }
                        else if(mode==1)
                        {
                            mode=0;
                        }
                        else if(mode==3)
                        {
                            mode=1;
                        }
                    }
                    else
                    {
                        if(tiles[cursorPos]==14)
                        {
                            cellTimers[cursorPos]=1;
                        }
                    }
                }
            }
            else
            {
                // Item 0 plans a route from the fairy, or from her next cell, to the cursor.
                findPath();
            }
        }
        if(keyCode>=KEY_NUM0&&keyCode<=KEY_NUM9)
        {
            // Keys 0-9 pick the slot with the same number, but only if that slot holds an item.
            int newSlot=keyCode-KEY_NUM0;
            if(newSlot<inventory.length&&inventory[newSlot]!=-1)
            {
                selectedItem=newSlot;
            }
        }
    }

    private void loadLevel(int levelNumber)
    {
        // stage.txt holds fixed 171-byte records, so level n starts at byte n*171.
        DataInputStream inputStream=new DataInputStream(getClass().getResourceAsStream("/stage.txt"));
        for(int i=0;i<5;i++)
        {
            images[i]=null;
        }
        currentLevel=levelNumber;
        try
        {
            // Backgrounds repeat every five levels; for example level 7 loads "/texture3.png" into
            // slot 2.
            images[currentLevel%5]=Image.createImage("/texture"+(currentLevel%5+1)+".png");
        }
        catch(IOException ioException)
        {
        }
        // Burn and blast state is wiped; cellFlags is rebuilt from the new tiles by updateLasers()
        // below.
        for(int i=0;i<160;i++)
        {
            cellTimers[i]=0;
        }
        try
        {
            // each stage: 160 tiles, 9 inventory slots, 2 start position bytes
            inputStream.skipBytes(levelNumber*(160+9+2));
            inputStream.readFully(tiles);
            inputStream.readFully(inventory,1,9);
            // The start is stored as a column byte then a row byte; example: 3 and 2 give 3|2<<4 =
            // 35.
            fairyPos=inputStream.read()|inputStream.read()<<4;
            inputStream.close();
        }
        catch(IOException ioException)
        {
        }
        updateLasers();
        path=new int[]{-1};
        cameraX=cameraY=0;
        cursorPos=fairyPos;
        mode=0;
        resultState=0;
        paused=false;
        menuOpen=false;
        pauseIndex=0;
    }

    /**
     * Draws the current menu screen, or the play field in layers: background, tiles and beams row
     * by row with the fairy among them, cursor marker, item bar, then any overlay. The camera also
     * scrolls here, once per call.
     */
    protected void paint(Graphics g) {
        int x=0,y=0,w=0,h=0;
        int offset=0;
        // Turns light 0 to level 100 on every repaint.
        DeviceControl.setLights(0,100);
        g.setFont(font);
        if(screenState<0)
        {
            return;
        }
        if(screenState>0)
        {
            if(screenState==1)
            {
                // Splash: white 128x128 background with the picture centred.
                g.setColor(0xffffff);
                g.fillRect(0,0,128,128);
                g.drawImage(images[5],64,64,Graphics.HCENTER|Graphics.VCENTER);
            }
            else if(screenState==2)
            {
                String items[]={"开  始","帮  助","关  于","退  出"};
                g.drawImage(images[5],0,0,Graphics.TOP|Graphics.LEFT);
                for(int i=0;i<4;i++)
                {
                    if(i==menuIndex)
                    {
                        g.setColor(0xff0000);
                    }
                    else
                    {
                        g.setColor(0xffffff);
                    }
                    g.drawString(items[i],75,54+i*14,Graphics.TOP|Graphics.LEFT);
                }
            }
            else
            {
                // Tiles the select screen's picture in a 5x6 grid at 40x37 spacing.
                for(int i=0;i<5;i++)
                {
                    for(int j=0;j<6;j++)
                    {
                        g.drawImage(images[5],i*40,j*37,Graphics.TOP|Graphics.LEFT);
                    }
                }
                int offsetX=10;
                int offsetY=0;
                for(int i=0;i<50;i++)
                {
                    // Shows the 20-level page that holds levelCursor, ten rows per column.
                    // Example: levelCursor 25 shows levels 21-40, with the cursor on the sixth
                    // entry.
                    if(i/20==levelCursor/20)
                    {
                        String number="第"+(i+1)+"关";
                        if(i==levelCursor)
                        {
                            g.setColor(0xff0000);
                        }
                        else
                        {
                            g.setColor(0xffffff);
                        }
                        g.drawString(number,offsetX,offsetY,Graphics.TOP|Graphics.LEFT);
                        if(levelCleared[i]==1)
                        {
                            // images[45] marks cleared levels, placed right after the label text.
                            g.drawImage(images[45],offsetX+font.stringWidth(number),offsetY,Graphics.TOP|Graphics.LEFT);
                        }
                        offsetY+=12;
                        if(offsetY>=120)
                        {
                            offsetX+=55;
                            offsetY=0;
                        }
                    }
                }
            }
            return;
        }
        Image spriteImage=null;
        // Scrolls 4 px when the cursor cell comes within 8 px of a view edge and 1 px within 24
        // px. The guards keep cameraX in 0-128 and cameraY in 0-52, since the view is 108 px tall
        // over a 160-px world.
        if((cursorPos&15)*16-cameraX<8&&cameraX>=4)
        {
            cameraX-=4;
        }
        if((cursorPos&15)*16-cameraX+16>120&&cameraX<124)
        {
            cameraX+=4;
        }
        if((cursorPos>>4)*16-cameraY<8&&cameraY>=4)
        {
            cameraY-=4;
        }
        if((cursorPos>>4)*16-cameraY+16>100&&cameraY<48)
        {
            cameraY+=4;
        }
        if((cursorPos&15)*16-cameraX<24&&cameraX>0)
        {
            cameraX--;
        }
        if((cursorPos&15)*16-cameraX+16>104&&cameraX<128)
        {
            cameraX++;
        }
        if((cursorPos>>4)*16-cameraY<24&&cameraY>0)
        {
            cameraY--;
        }
        if((cursorPos>>4)*16-cameraY+16>84&&cameraY<52)
        {
            cameraY++;
        }

        Image backgroundImage=images[currentLevel%5];
        w=backgroundImage.getWidth();
        h=backgroundImage.getHeight();
        // Repeats the background over the 256x160 world with ceiling counts, drawing only copies
        // that overlap the view.
        for(int i=0;i<(256+w-1)/w;i++)
        {
            for(int j=0;j<(160+h-1)/h;j++)
            {
                if(i*w-cameraX+w>0&&j*h-cameraY+h>0&&i*w-cameraX<128&&j*h-cameraY<108)
                {
                    g.drawImage(backgroundImage,i*w-cameraX,j*h-cameraY,Graphics.TOP|Graphics.LEFT);
                }
            }
        }

        // Rows are drawn top to bottom, so sprites in lower rows overlap those above.
        for(int i=0;i<10;i++)
        {
            for(int j=0;j<16;j++)
            {
                byte tile=tiles[i<<4|j];
                // Bit 8 is the half beam on a mirror cell, drawn before the mirror sprite so the
                // sprite covers its join.
                if((cellFlags[i<<4|j]&8)>0)
                {
                    g.setColor(0x00ff00);
                    if(tile==9)
                    {
                        g.drawLine(j*16-cameraX+8,i*16-cameraY+3,j*16-cameraX+16,i*16-cameraY+3);
                    }
                    else
                    {
                        g.drawLine(j*16-cameraX+8,i*16-cameraY+3,j*16-cameraX,i*16-cameraY+3);
                    }
                }
                if(tile!=0)
                {
                    if(tile>=4&&tile<=15)
                    {
                        // Tiles 4-15 take their sprite and offsets from the spriteOffsets triple.
                        int base=(tile-4)*3;
                        x=j*16-cameraX+spriteOffsets[base];
                        y=i*16-cameraY+spriteOffsets[base+1];
                        spriteImage=images[spriteOffsets[base+2]];
                        if(tile==14&&(cellTimers[i<<4|j]&15)>0)
                        {
                            // A burning tile 14 is shown with images[19].
                            spriteImage=images[19];
                        }
                        if(x<128&&y<108&&x>-spriteImage.getWidth()&&y>-spriteImage.getHeight())
                        {
                            g.drawImage(spriteImage,x,y,Graphics.TOP|Graphics.LEFT);
                            // Burning tiles 4-13 get a nine-frame fire animation from images[36]
                            // onward, centred on the sprite.
                            if(tile>=4&&tile<=13&&(cellTimers[i<<4|j]&15)>0)
                            {
                                x+=spriteImage.getWidth()/2;
                                y+=spriteImage.getHeight()/2;
                                spriteImage=images[36+frameCount%9];
                                g.drawImage(spriteImage,x-spriteImage.getWidth()/2,y-spriteImage.getHeight()/2,Graphics.TOP|Graphics.LEFT);
                            }
                            if(tile==15)
                            {
                                // The goal gets three small images bobbing through five positions,
                                // each half a cycle out of phase through different frameCount
                                // offsets.
                                g.drawImage(images[14],x+1,y-2-frameCount/2%5,Graphics.TOP|Graphics.LEFT);
                                g.drawImage(images[15],x+6,y+6-(frameCount+4)/2%5,Graphics.TOP|Graphics.LEFT);
                                g.drawImage(images[16],x+11,y+2-(frameCount+8)/2%5,Graphics.TOP|Graphics.LEFT);
                            }
                        }
                    }
                    else
                    {
                        // Tiles 1, 2 and 3 and pickups are cut from strip images: the clip window
                        // shows w x h pixels and offset shifts the strip to the wanted frame. The
                        // tile 1 frame follows the level's texture set and is 24 px tall, drawn 8
                        // px up.
                        if(tile==1)
                        {
                            x=j*16-cameraX;
                            y=i*16-cameraY-8;
                            w=16;
                            h=24;
                            spriteImage=images[17];
                            offset=(currentLevel%5)*16;
                        }
                        else if(tile==2)
                        {
                            x=j*16-cameraX;
                            y=i*16-cameraY;
                            w=16;
                            h=16;
                            spriteImage=images[20];
                            offset=16;
                        }
                        else if(tile==3)
                        {
                            x=j*16-cameraX;
                            y=i*16-cameraY;
                            w=16;
                            h=16;
                            spriteImage=images[20];
                            offset=0;
                        }
                        else if(tile>20)
                        {
                            x=j*16-cameraX+1;
                            y=i*16-cameraY+1;
                            w=14;
                            h=14;
                            spriteImage=images[21];
                            offset=14*(tile-20);
                        }
                        // The clip is shrunk where the sprite runs off the left or top edge,
                        // skipped if nothing is visible, and reset to the full screen afterwards.
                        int startX=x,startY=y;
                        if(startX<0)
                        {
                            w+=startX;
                            startX=0;
                        }
                        if(startY<0)
                        {
                            h+=startY;
                            startY=0;
                        }
                        if(startX<128&&startY<108&&w>0&&h>0)
                        {
                            g.setClip(startX,startY,w,h);
                            g.drawImage(spriteImage,x-offset,y,Graphics.TOP|Graphics.LEFT);
                            g.setClip(0,0,128,128);
                        }
                    }
                }
                // Bit 1 is a vertical beam through the cell centre; bit 2 is a horizontal beam
                // drawn 3 px below the top, the beam height used throughout.
                if((cellFlags[i<<4|j]&1)>0)
                {
                    g.setColor(0x00ff00);
                    g.drawLine(j*16-cameraX+8,i*16-cameraY,j*16-cameraX+8,i*16-cameraY+16);
                }
                if((cellFlags[i<<4|j]&2)>0)
                {
                    g.setColor(0x00ff00);
                    g.drawLine(j*16-cameraX,i*16-cameraY+3,j*16-cameraX+16,i*16-cameraY+3);
                }
                // Bit 16 is a mirror segment from the bottom up to beam height, then half a beam
                // toward the side given by the mirror type.
                if((cellFlags[i<<4|j]&16)>0)
                {
                    g.setColor(0x00ff00);
                    g.drawLine(j*16-cameraX+8,i*16-cameraY+16,j*16-cameraX+8,i*16-cameraY+3);
                    if(tile==8)
                    {
                        g.drawLine(j*16-cameraX+8,i*16-cameraY+3,j*16-cameraX+16,i*16-cameraY+3);
                    }
                    else
                    {
                        g.drawLine(j*16-cameraX+8,i*16-cameraY+3,j*16-cameraX,i*16-cameraY+3);
                    }
                }
                int explosionFrame=cellTimers[i<<4|j]>>4;
                if(explosionFrame>0&&tile!=1)
                {
                    // Frames 1-7 map through (f-1)/2 to images 32-35; for example frame 7 gives
                    // images[35]. Tile 1 cells never show a blast.
                    explosionFrame=(explosionFrame-1)/2;
                    spriteImage=images[32+explosionFrame];
                    x=j*16-cameraX+(16-spriteImage.getWidth())/2;
                    y=i*16-cameraY-6+(16-spriteImage.getHeight());
                    if(x<128&&y<108&&x>-spriteImage.getWidth()&&y>-spriteImage.getHeight())
                    {
                        g.drawImage(spriteImage,x,y,Graphics.TOP|Graphics.LEFT);
                    }
                }
            }
            // the fairy is drawn after the lowest row it occupies
            int maxIndex=fairyPos>>4;
            // While moving down she is drawn after the destination row, so that row's tiles do not
            // cover her.
            if(path[0]!=-1&&(path[0]>>4)>maxIndex)
            {
                maxIndex=path[0]>>4;
            }
            if(i==maxIndex)
            {
                int bodyOffset=0;
                // Dying: frames 0-6 follow modeTimer, then frame 6 holds (offset 90 = 6*15).
                if(mode==4)
                {
                    bodyOffset=1;
                    w=15;
                    h=18;
                    if(modeTimer<7)
                    {
                        offset=modeTimer*w;
                    }
                    else
                    {
                        offset=90;
                    }
                    spriteImage=images[26];
                }
                else if(mode==3)
                {
                    w=16;
                    h=32;
                    // Stuck: frames count down from 7 every two ticks, then rest on frame 0.
                    // Example: modeTimer 5 gives offset 16*(7-2) = 80.
                    if(modeTimer<12)
                    {
                        offset=w*(7-modeTimer/2);
                    }
                    else
                    {
                        offset=0;
                    }
                    spriteImage=images[22];
                }
                else if(mode==2)
                {
                    w=15;
                    h=26;
                    offset=15*(frameCount%3+11);
                    spriteImage=images[24];
                }
                else if(mode==1)
                {
                    bodyOffset=2;
                    w=13;
                    h=24;
                    offset=13*(frameCount%10+1);
                    spriteImage=images[25];
                }
                else
                {
                    w=15;
                    h=26;
                    offset=15*(frameCount%10+1);
                    spriteImage=images[24];
                }
                // Sprite bottom sits 13 px below the cell top; bodyOffset nudges the narrower
                // sprites toward the centre.
                x=(fairyPos&15)*16-cameraX+bodyOffset;
                y=(fairyPos>>4)*16-cameraY-h+13;
                // Linear blend between cells by moveStep in tenths. Example: x1=32, x2=48,
                // moveStep 3 give (32*7+48*3)/10 = 36.
                if(path[0]!=-1)
                {
                    int x1=x;
                    int x2=(path[0]&15)*16-cameraX+bodyOffset;
                    x=(x1*(10-moveStep)+x2*moveStep)/10;
                    int y1=y;
                    int y2=(path[0]>>4)*16-cameraY-h+13;
                    y=(y1*(10-moveStep)+y2*moveStep)/10;

                }
                int startX=x;
                int startY=y;
                if(startX<0)
                {
                    w+=startX;
                    startX=0;
                }
                if(startY<0)
                {
                    h+=startY;
                    startY=0;
                }
                if(startX<128&&startY<108&&w>0&&h>0)
                {
                    g.setClip(startX,startY,w,h);
                    g.drawImage(spriteImage,x-offset,y,Graphics.TOP|Graphics.LEFT);
                    g.setClip(0,0,128,128);
                }
            }
        }
        if(canPlaceItem())
        {
            int item=inventory[selectedItem];
            // Items that act on what is already there show a 15-px frame from images[27]: item 0
            // frame 1, 11 frame 2, 12 frame 3, 13 frame 4, 15 frame 5, 16 frame 6.
            if(item==0||item==11||item==12||item==13||item==15||item==16)
            {
                int iconOffset;
                if(item==0)
                {
                    iconOffset=1;
                }
                else if(item==11)
                {
                    iconOffset=2;
                }
                else if(item==12)
                {
                    iconOffset=3;
                }
                else if(item==13)
                {
                    iconOffset=4;
                }
                else if(item==15)
                {
                    iconOffset=5;
                }
                else
                {
                    iconOffset=6;
                }
                x=1+(cursorPos&15)*16-cameraX;
                y=1+(cursorPos>>4)*16-cameraY;
                int startX=x;
                int startY=y;
                w=15;
                h=15;
                if(startX<0)
                {
                    w+=startX;
                    startX=0;
                }
                if(startY<0)
                {
                    h+=startY;
                    startY=0;
                }
                if(startX<128&&w>0&&startY<96&&h>0)
                {
                    g.setClip(startX,startY,w,h);
                    g.drawImage(images[27],x-iconOffset*15,y,Graphics.TOP|Graphics.LEFT);
                    g.setClip(0,0,128,128);
                }
            }
            else
            {
                // Placeable items preview their tile sprite at the cursor, plus frame 0 of
                // images[27] offset 9 px toward the lower right.
                if(item>=1&&item<=10)
                {
                    item+=3;
                }
                x=(cursorPos&15)*16-cameraX+spriteOffsets[(item-4)*3];
                y=(cursorPos>>4)*16-cameraY+spriteOffsets[(item-4)*3+1];
                spriteImage=images[spriteOffsets[(item-4)*3+2]];
                if(x<128&&y<108&&x>-spriteImage.getWidth()&&y>-spriteImage.getHeight())
                {
                    g.drawImage(spriteImage,x,y,Graphics.TOP|Graphics.LEFT);
                }
                x=9+(cursorPos&15)*16-cameraX;
                y=9+(cursorPos>>4)*16-cameraY;
                int startX=x;
                int startY=y;
                w=15;
                h=15;
                if(startX<0)
                {
                    w+=startX;
                    startX=0;
                }
                if(startY<0)
                {
                    h+=startY;
                    startY=0;
                }
                if(startX<128&&w>0&&startY<96&&h>0)
                {
                    g.setClip(startX,startY,w,h);
                    g.drawImage(images[27],x,y,Graphics.TOP|Graphics.LEFT);
                    g.setClip(0,0,128,128);
                }
            }
        }
        else
        {
            // When the item cannot be used, frame 7 of images[27] (7*15 = 105) marks the cursor.
            x=1+(cursorPos&15)*16-cameraX;
            y=1+(cursorPos>>4)*16-cameraY;
            int startX=x;
            int startY=y;
            w=15;
            h=15;
            if(startX<0)
            {
                w+=startX;
                startX=0;
            }
            if(startY<0)
            {
                h+=startY;
                startY=0;
            }
            if(startX<128&&w>0&&startY<108&&h>0)
            {
                g.setClip(startX,startY,w,h);
                g.drawImage(images[27],x-105,y,Graphics.TOP|Graphics.LEFT);
                g.setClip(0,0,128,128);
            }
        }
        // Slots sit 12.5 px apart (i*25/2 in integers, so slot 3 is at 37). The selected slot
        // shows a 14-px icon from images[21], and the others show 9-px icons from images[13], both
        // strips indexed by item code.
        int itemBarY=108;
        g.drawImage(images[23],0,itemBarY,Graphics.TOP|Graphics.LEFT);
        for(int i=0;i<inventory.length;i++)
        {
            if(inventory[i]!=-1)
            {
                if(i==selectedItem)
                {
                    x=0+i*25/2;
                    y=itemBarY+3;
                    g.setClip(x,y,14,14);
                    g.drawImage(images[21],x-14*inventory[i],y,Graphics.TOP|Graphics.LEFT);
                    g.setClip(0,0,128,128);
                }
                else
                {
                    x=3+i*25/2;
                    y=itemBarY+6;
                    g.setClip(x,y,9,9);
                    g.drawImage(images[13],x-9*inventory[i],y,Graphics.TOP|Graphics.LEFT);
                    g.setClip(0,0,128,128);
                }
            }
        }
        // Only one overlay is drawn: the pause menu first, then the result box, then the paused
        // label.
        if(menuOpen)
        {
            String items[]={"继  续","重  玩","退  出"};
            g.setColor(0);
            g.fillRect(30,25,68,58);
            g.setColor(0xff0000);
            g.drawRect(29,24,69,59);
            g.setColor(0xffffff);
            for(int i=0;i<3;i++)
            {
                if(i==pauseIndex)
                {
                    g.setColor(0xff0000);
                }
                else
                {
                    g.setColor(0xffffff);
                }
                g.drawString(items[i],64,30+i*15,Graphics.TOP|Graphics.HCENTER);
            }
        }
        else if(resultState>0)
        {
            String msg;
            if(resultState==1)
            {
                msg="营救成功!";
            }
            else
            {
                msg="营救失败...";
            }
            g.setColor(0);
            g.fillRect(30,25,68,58);
            g.setColor(0xff0000);
            g.drawRect(29,24,69,59);
            g.setColor(0xffffff);
            g.drawString(msg,64,30,Graphics.TOP|Graphics.HCENTER);
            // Blinks: shown for 5 of every 10 frames.
            if((frameCount%10)<5)
            {
                g.setColor(0xffffff);
                g.drawString("继续",64,55,Graphics.TOP|Graphics.HCENTER);
            }
        }
        else if(paused)
        {
            if((frameCount%10)<5)
            {
                // Four black copies offset one pixel diagonally give the white label an outline.
                String msg="暂停";
                g.setColor(0);
                g.drawString(msg,128-font.stringWidth(msg)-1,95,Graphics.TOP|Graphics.LEFT);
                g.drawString(msg,128-font.stringWidth(msg)+1,95,Graphics.TOP|Graphics.LEFT);
                g.drawString(msg,128-font.stringWidth(msg)-1,97,Graphics.TOP|Graphics.LEFT);
                g.drawString(msg,128-font.stringWidth(msg)+1,97,Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(msg,128-font.stringWidth(msg),96,Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    /**
     * Rebuilds every beam flag from scratch. Bits: 1 vertical beam, 2 horizontal, 4 struck target,
     * 8 and 16 mirror segments. A fairy left on a beam dies, except in mode 2 or when already
     * dying.
     */
    private void updateLasers()
    {
        for(int i=0;i<160;i++)
        {
            cellFlags[i]=0;
        }
        for(int i=0;i<160;i++)
        {
            if(tiles[i]>=4&&tiles[i]<=7)
            {
                int index=i;
                int offset=0;
                // The step per emitter: 4 up (-16), 5 right, 6 down, 7 left.
                if(tiles[i]==4)
                {
                    offset=-16;
                }
                else if(tiles[i]==5)
                {
                    offset=+1;
                }
                else if(tiles[i]==6)
                {
                    offset=+16;
                }
                else if(tiles[i]==7)
                {
                    offset=-1;
                }
                // Horizontal travel stops at the row edge before stepping; vertical travel stops
                // when the next index leaves 0-159.
                while(!(offset==-1&&(index&15)==0)&&!(offset==+1&&(index&15)==15))
                {
                    if(index+offset<0)
                    {
                        break;
                    }
                    if(index+offset>=160)
                    {
                        break;
                    }
                    index+=offset;
                    byte tile=tiles[index];
                    // Tile 1 stops the beam without being marked.
                    if(tile==1)
                    {
                        break;
                    }
                    // Emitters and fans are struck (bit 4) and end the beam; updateWorld() then
                    // sets them burning.
                    if((tile>=4&&tile<=7)||(tile>=10&&tile<=13))
                    {
                        cellFlags[index]|=4;
                        break;
                    }
                    // A tile 14 is struck but lets the beam carry on.
                    if(tile==14)
                    {
                        cellFlags[index]|=4;
                    }
                    if(tile==8)
                    {
                        // Mirror 8 turns right to up, left to down, down to left and up to right
                        // (-16/offset). Bit 8 marks a beam arriving rightward or downward, bit 16
                        // the rest.
                        if(offset>0)
                        {
                            cellFlags[index]|=8;
                        }
                        else
                        {
                            cellFlags[index]|=16;
                        }
                        offset=-16/offset;
                    }
                    else if(tile==9)
                    {
                        // Mirror 9 turns right to down, left to up, down to right and up to left
                        // (16/offset). Bit 8 marks a beam arriving downward or leftward.
                        if(offset==16||offset==-1)
                        {
                            cellFlags[index]|=8;
                        }
                        else
                        {
                            cellFlags[index]|=16;
                        }
                        offset=16/offset;
                    }
                    else
                    {
                        // A cell crossed in both directions gets both bits.
                        if(offset==16||offset==-16)
                        {
                            cellFlags[index]|=1;
                        }
                        if(offset==1||offset==-1)
                        {
                            cellFlags[index]|=2;
                        }
                    }
                }
            }
        }
        if(cellFlags[fairyPos]>0&&mode!=4&&mode!=2)
        {
            mode=4;
            modeTimer=0;
            path=new int[]{-1};
        }
    }

    /**
     * Thread body: the splash screen for three seconds, then an endless loop that ticks and
     * repaints in play and only repaints on menu screens.
     */
    public void run() {
        Display.getDisplay(midlet).setCurrent(this);
        setScreen(1);
        repaint();
        try
        {Thread.sleep(3000);}
        catch(InterruptedException ie)
        {}
        setScreen(2);
        while(true)
        {
            if(screenState==0)
            {
                // frameCount advances even while paused so blinking continues; the world advances
                // only when neither paused nor in the menu.
                frameCount++;
                if(!(paused||menuOpen))
                {
                    updateWorld();
                }
                repaint();
                try
                {Thread.sleep(1);}
                catch(Exception ie)
                {}
                // Failure is declared 20 ticks into mode 4, after the dying frames have played.
                // Pausing stops further ticks, so modeTimer stays at 20 until a key leaves the
                // result box.
                if(mode==4&&modeTimer>=20)
                {
                    resultState=2;
                    paused=true;
                }
            }
            else
            {
                repaint();
                try
                {
                    Thread.sleep(10);
                }
                catch(InterruptedException interruptedException)
                {
                }
            }
        }
    }

    private void saveProgress()
    {
        try
        {
            // Deletes the store first; the recreated store is empty, so addRecord below stores the
            // array as record 1, the id the constructor reads. Failures are ignored.
            RecordStore.deleteRecordStore("a");
        }
        catch(RecordStoreException e)
        {
        }
        try
        {
            RecordStore recordStore=RecordStore.openRecordStore("a",true);
            if(recordStore.getNumRecords()>0)
            {
                recordStore.setRecord(1,levelCleared,0,50);
            }
            else
            {
                recordStore.addRecord(levelCleared,0,50);
            }
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException recordStoreException)
        {}
    }
    // breadth-first search from the fairy to the cursor, at most 20 steps
    private void findPath()
    {
        // distance is -1 for unvisited cells, otherwise steps from the start. dir is -1 for the
        // start and unreached cells, otherwise 1-8, the side the cell was reached from.
        byte[] distance=new byte[160];
        byte[] dir=new byte[160];
        byte iteration=0;
        boolean foundNew=true;
        for(int i=0;i<160;i++)
        {
            distance[i]=-1;
            dir[i]=-1;
        }
        // While a step is in progress the search starts from path[0], so the new route continues
        // after the current step.
        if(path[0]!=-1)
        {
            distance[path[0]]=0;
        }
        else
        {
            distance[fairyPos]=0;
        }
        // Each sweep pushes the frontier out by one step, stopping at the cursor, when nothing new
        // is found, or after 20 sweeps.
        while(iteration<20&&foundNew&&distance[cursorPos]==-1)
        {
            foundNew=false;
            for(int i=0;i<160;i++)
            {
                // Only unvisited passable cells are reached, diagonals included. Later checks
                // overwrite newDir, so the last match wins: from above, then below, then left,
                // then right, then the diagonals.
                if(distance[i]==-1&&isPassable(tiles[i]))
                {
                    int newDir=0;
                    if((i&15)>0)
                    {
                        if(i>=17&&distance[i-17]==iteration)
                        {
                            newDir=1;
                        }
                        if(i+15<160&&distance[i+15]==iteration)
                        {
                            newDir=3;
                        }
                    }
                    if((i&15)<15)
                    {
                        if(i>=15&&distance[i-15]==iteration)
                        {
                            newDir=4;
                        }
                        if(i+17<160&&distance[i+17]==iteration)
                        {
                            newDir=6;
                        }
                    }
                    if((i&15)>0)
                    {
                        if(i>=1&&distance[i-1]==iteration)
                        {
                            newDir=2;
                        }
                    }
                    if((i&15)<15)
                    {
                        if(i+1<160&&distance[i+1]==iteration)
                        {
                            newDir=5;
                        }
                    }
                    if(i>=16&&distance[i-16]==iteration)
                    {
                        newDir=7;
                    }
                    if(i+16<160&&distance[i+16]==iteration)
                    {
                        newDir=8;
                    }
                    // Cells set in this sweep hold iteration+1, so they cannot act as sources
                    // until the next sweep.
                    if(newDir>0)
                    {
                        distance[i]=(byte)(iteration+1);
                        dir[i]=(byte)newDir;
                        foundNew=true;
                    }
                }
            }
            iteration++;
        }
        // If the cursor is unreachable or too far, the old path stays.
        if(distance[cursorPos]!=-1)
        {
            // dirShift[dir-1] is the index difference back to the cell the search came from.
            byte[] dirShift={17,1,-15,15,-1,-17,16,-16  };
            int head=path[0];
            if(head==-1)
            {
                // Example: fairy idle at 0, cursor at 2. Cell 1 gets distance 1 (dir 2) and cell 2
                // distance 2, so path becomes length 2 and is filled as {1, 2}.
                path=new int[distance[cursorPos]];
            }
            else
            {
                path=new int[distance[cursorPos]+1];
                path[0]=head;
            }
            int p=cursorPos;
            int i=path.length-1;
            // Walks back from the cursor, filling from the end, until it reaches the start cell
            // (dir -1). When the head was kept it stays in slot 0.
            while(dir[p]!=-1)
            {
                path[i]=p;
                p-=dirShift[dir[p]-1];
                i--;
            }
        }
    }
}

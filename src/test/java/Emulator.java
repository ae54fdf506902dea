import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DweepMID once in MicroEmulator's headless host, as the start command does with a
 * window, and reaches into the game's canvases for the tests.
 */
class Emulator
{
    private static MIDlet midlet;

    static synchronized MIDlet midlet() throws InterruptedException
    {
        if(midlet==null)
        {
            System.setProperty("java.awt.headless","true");
            new Thread(new Runnable()
            {
                public void run()
                {
                    Headless.main(new String[]{"--rms","memory","--appclassloader","system","DweepMID"});
                }
            }).start();
            for(int i=0;i<100&&!(MIDletBridge.getCurrentMIDlet() instanceof DweepMID);i++)
            {
                Thread.sleep(100);
            }
            midlet=MIDletBridge.getCurrentMIDlet();
            // Display.getDisplay makes the display when it has none: leave that to the game.
            for(int i=0;i<100&&MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()==null;i++)
            {
                Thread.sleep(50);
            }
        }
        return midlet;
    }

    /** The canvas that startApp shows. */
    static FairyGameCanvas running() throws InterruptedException
    {
        return (FairyGameCanvas)shown(FairyGameCanvas.class);
    }

    /** Waits for the emulator, which sets the current screen on its own thread. */
    static Object shown(Class type) throws InterruptedException
    {
        Display display=Display.getDisplay(midlet());
        for(int i=0;i<100&&!type.isInstance(display.getCurrent());i++)
        {
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    /** A canvas of the test's own: nothing ticks it but step(). */
    static FairyGameCanvas level(int level) throws Exception
    {
        FairyGameCanvas canvas=new FairyGameCanvas(midlet());
        call(canvas,"loadLevel",level);
        canvas.setScreen(0);
        return canvas;
    }

    static void step(FairyGameCanvas canvas,int ticks) throws Exception
    {
        for(int i=0;i<ticks;i++)
        {
            call(canvas,"updateWorld");
        }
    }

    /** Presses keys; on the shown canvas they go in between its paints, as the emulator's do. */
    static void keys(final FairyGameCanvas canvas,final int... keyCodes) throws InterruptedException
    {
        final CountDownLatch done=new CountDownLatch(1);
        Runnable press=new Runnable()
        {
            public void run()
            {
                for(int i=0;i<keyCodes.length;i++)
                {
                    canvas.keyPressed(keyCodes[i]);
                }
                done.countDown();
            }
        };
        if(canvas.isShown())
        {
            Display.getDisplay(midlet()).callSerially(press);
            done.await(5,TimeUnit.SECONDS);
        }
        else
        {
            press.run();
        }
    }

    /** Presses the arrows that bring the cursor to a column and row, then the select key. */
    static void selectAt(FairyGameCanvas canvas,int column,int row) throws Exception
    {
        int pos=geti(canvas,"cursorPos");
        for(int i=(pos&15);i<column;i++) keys(canvas,-4);
        for(int i=(pos&15);i>column;i--) keys(canvas,-3);
        for(int i=pos>>4;i<row;i++) keys(canvas,-2);
        for(int i=pos>>4;i>row;i--) keys(canvas,-1);
        keys(canvas,-5);
    }

    static boolean waitFor(FairyGameCanvas canvas,String field,int value) throws Exception
    {
        for(int i=0;i<500&&geti(canvas,field)!=value;i++)
        {
            Thread.sleep(10);
        }
        return geti(canvas,field)==value;
    }

    static Object get(Object object,String name) throws Exception
    {
        Field field=FairyGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static int geti(Object object,String name) throws Exception
    {
        return ((Number)get(object,name)).intValue();
    }

    static void set(Object object,String name,Object value) throws Exception
    {
        Field field=FairyGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object,value);
    }

    static Object call(Object object,String name,Object... args) throws Exception
    {
        Method[] methods=FairyGameCanvas.class.getDeclaredMethods();
        for(int i=0;i<methods.length;i++)
        {
            if(methods[i].getName().equals(name)&&methods[i].getParameterTypes().length==args.length)
            {
                methods[i].setAccessible(true);
                try
                {
                    return methods[i].invoke(object,args);
                }
                catch(InvocationTargetException e)
                {
                    throw (Exception)e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Lays rows of a 16x10 map onto the canvas, one character a tile, and rebuilds the beams. */
    static void map(FairyGameCanvas canvas,String... rows) throws Exception
    {
        byte[] tiles=(byte[])get(canvas,"tiles");
        for(int i=0;i<160;i++)
        {
            tiles[i]=0;
        }
        for(int r=0;r<rows.length;r++)
        {
            for(int c=0;c<rows[r].length();c++)
            {
                tiles[r<<4|c]=(byte)".#ih^>v</\\ARDLBH".indexOf(rows[r].charAt(c));
            }
        }
        call(canvas,"updateLasers");
    }
}

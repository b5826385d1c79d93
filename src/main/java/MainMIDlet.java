/*
 * Runs the MIDlet lifecycle around one MainCanvas and routes soft-key commands back to it. The
 * first startApp builds the Display and the canvas and starts it. Later startApp calls put the
 * canvas back on screen and resume it, and pauseApp pauses it through MainCanvas. commandAction
 * matches the shared static Command objects by identity. Each of these commands shows the canvas
 * again and resumes it, and some then pass a key code or a back step to StateManager. The
 * constructor stores the running MIDlet in the static instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements CommandListener {
    // platform stuff
    private Display display;
    private MainCanvas gameScreen;
    
    // app-specific stuff
    public static MainMIDlet instance;
    
    public TextBox textBox;
    
    /**
     * commandAction compares commands with ==, so screens must be given these same static objects,
     * not new Command instances with equal labels.
     */
    public static Command cancelCommand = new Command("Cancel", Command.CANCEL, 1); 
	public static Command okCommand = new Command("OK", Command.OK, 1); 
	public static Command backCommand = new Command("Back", Command.BACK, 1); 
	public static Command shotCommand = new Command("Take shot", Command.OK, 1); 
	public static Command galleryCommand = new Command("Gallery", Command.SCREEN, 1); 
	
    public void startApp() {
        // display is null only on the first start, so the canvas is built and onStart runs once.
        if(display==null) {
            display=Display.getDisplay(this);
            gameScreen = new MainCanvas(this, display);
            display.setCurrent(gameScreen);
            gameScreen.onStart();
        } else if(gameScreen!=null) {
            display=Display.getDisplay(this);
            display.setCurrent(gameScreen);
            	MainCanvas.resume();
        }    
    }
    
    public void pauseApp() {
        if(gameScreen!=null)
            MainCanvas.pauseGame();
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public MainMIDlet() {
        instance=this;
    }

	public void commandAction(Command command, Displayable displayable) {
		try {
			if(command==cancelCommand) {
				display=Display.getDisplay(this);
				display.setCurrent(gameScreen);
				MainCanvas.resume();
				return;
			}
			if(command==okCommand) {
				textBox.getString();
				textBox.setCommandListener(null);
				textBox = null;
				display=Display.getDisplay(this); 
				display.setCurrent(gameScreen);
				MainCanvas.resume();

				return;
			}
			if(command == backCommand) {
				display=Display.getDisplay(this);
				display.setCurrent(gameScreen);
				MainCanvas.resume();
				
				// The canvas is resumed before going back, so the previous state is handled while
				// the canvas is current.
				StateManager.goBack();
				return;
			}
			if(command == shotCommand) {
				display=Display.getDisplay(this);
				display.setCurrent(gameScreen);
				MainCanvas.resume();
				// The shot command is turned into key code 5 for the current state, and the
				// gallery command below into key code 7.
				StateManager.keyPressed(5);
				return;
			}
			if(command == galleryCommand) {
				display=Display.getDisplay(this);
				display.setCurrent(gameScreen);
				MainCanvas.resume();
				StateManager.keyPressed(7);
				
			}
		} catch(Exception ex) {
			// On any exception the canvas is shown again, but MainCanvas.resume is not called on
			// this path.
			display=Display.getDisplay(this); 
			display.setCurrent(gameScreen);
		}
	}
}

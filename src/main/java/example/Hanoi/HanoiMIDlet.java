/*
 * Runs a Towers of Hanoi game on a MIDP phone. A form lets the player pick 3 to 7 discs, then a
 * Juego canvas is built whose three TorreDeHanoi stacks start with every disc on the middle tower.
 * Key presses go through keyProc to a shared Picker, which lifts the top disc of the tower under
 * it and holds it until it can be dropped on a tower with a larger top disc. A Timer task adds one
 * second per tick and repaints. paint stops that timer and shows a win screen once the left or
 * right tower holds every disc in order.
 */
package example.Hanoi;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the command listener for both the level form and the game canvas, telling commands
 * apart by reference against the fields below.
 */
public class HanoiMIDlet extends MIDlet implements CommandListener
{
	/**
	 * This initial three-disc game starts its timer right away but is never shown; IniciarPartida
	 * cancels its timer and replaces it, and destroyApp cancels the timer of whichever game is left.
	 */
	private Juego display = new Juego(3);
	/**
	 * These command fields are created anew by each IniciarPartida; before the first game they are
	 * null.
	 */
	private Command ExitCommand;
	private Command NuevaPartidaCommand;
	private Command NivelCommand;
	private Command JugarCommand;
	private Command AboutCommand;
	private Form NivelForm;
	/**
	 * IniciarPartida reads the disc count from here; IniciarFormNivel replaces it along with the
	 * form.
	 */
	private ChoiceGroup NivelChoice;
	
	public HanoiMIDlet() throws IOException
	{
	}
	
	//the game screen
	class Juego	extends Canvas
	{
		/**
		 * Disc count for this game, 3 to 7 when built from the form; each tower receives it as its
		 * maximum.
		 */
		private int NivelDificultad;
		/**
		 * Elapsed whole seconds, incremented by Cronometro on the timer thread and read by paint.
		 */
		private int Tiempo;
		/**
		 * Index 0 is the left tower, 1 the middle and 2 the right; each tower places itself on
		 * screen from its index.
		 */
		private TorreDeHanoi[] Torre;
		private Picker m_Picker;
		private boolean GameOver;
		private Timer m_timer;
		private Cronometro m_cronometro;
		
		public Juego(int Dificultad)
		{
			Torre = new TorreDeHanoi[3];
			NivelDificultad = Dificultad;
			for(int f = 0; f < 3; f++)
				Torre[f] = new TorreDeHanoi(NivelDificultad, f);
			// All discs start on the middle tower, so a win means moving them to either side
			// tower.
			Torre[1].Rellenar();
			m_Picker = new Picker();
			// The picker shares this same array, so its moves change the towers this canvas
			// paints.
			m_Picker.Torre = Torre;
			GameOver = false;
			
			m_timer = new Timer();
			m_cronometro = new Cronometro(this);
			Tiempo = 0;
			// First tick after one second, then one per second, run on the timer's own thread.
			m_timer.schedule(m_cronometro,1000,1000);
		}
		
		protected void paint(Graphics g)
		{
	            int w = this.getWidth();
	            int h = this.getHeight();
	            
	            g.setColor(0x00ffffff);
	            g.fillRect(0,0,w,h);
	            
	            // Tiempo counts whole seconds, e.g. 75 shows as 1:15; the seconds are
	            // zero-padded, so 62 shows as 1:02.
	            int minutos = Tiempo/60;
	            String segundos = (Tiempo%60 < 10 ? "0" : "") + Tiempo%60;
	            
	            if(GameOver || Torre[0].VerificarTorreFinalizada() || Torre[2].VerificarTorreFinalizada())
	            {
	            	m_timer.cancel();
	            	Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
	            	g.setFont(font);
	            	
	            	g.setColor(0x00a0a0a0);
	            	g.drawString("¡HAS GANADO!",w/2+1,h/6+1,Graphics.TOP|Graphics.HCENTER);
	            	g.setColor(0x0000aa00);
	            	g.drawString("¡HAS GANADO!",w/2,h/6,Graphics.TOP|Graphics.HCENTER);
	            	
	            	g.setColor(0x00a0a0a0);
	            	g.drawString("TIEMPO " + minutos + ":" + segundos,w/2+1,h/2+1,Graphics.BOTTOM|Graphics.HCENTER);
	            	g.setColor(0x00ff2222);
	            	g.drawString("TIEMPO " + minutos + ":" + segundos,w/2,h/2,Graphics.BOTTOM|Graphics.HCENTER);
	            	
	            	// Once set, every later paint draws this win screen again, with the time the
	            	// cancelled timer left, whatever keys have done to the towers since.
	            	GameOver=true;
	            	return;
	            }
	            
	           	// While playing, the clock sits in the top-left corner.
	           	g.setColor(0x00225522);
	           	g.drawString(minutos + ":" + segundos,1,1,Graphics.TOP|Graphics.LEFT);
	            for(int f = 0; f < 3; f++)
	            	Torre[f].Dibujar(g,h,w);
	            // The picker is drawn last, over the towers.
	            m_Picker.Dibujar(g,h,w);
		}
		
	    public void keyReleased(int keyCode)
	    {
	    }

	    public void keyPressed(int keyCode)
	    {
		    // This result is discarded; keyProc maps the key again itself.
		    getGameAction(keyCode);
		    keyProc(keyCode);
	    }
	    
	   public void keyProc(int keyCode)
	   {
	        // Using game actions rather than raw codes lets any key mapped to a direction work; an
	        // unmapped key matches no case, and the repaint still runs.
	        int action = this.getGameAction(keyCode);
	        switch (action)
	        {
	            case Canvas.UP:
					m_Picker.Tomar();
					break;
	            case Canvas.DOWN:
					m_Picker.Poner();
					break;
	            case Canvas.LEFT:
					m_Picker.MoverIzquierda(); 						
					break;
	            case Canvas.RIGHT:
					m_Picker.MoverDerecha(); 						
					break;
	            case Canvas.GAME_A:
	            case Canvas.GAME_B:
	            case Canvas.GAME_C:
	            case Canvas.GAME_D:
	                break;
	        }
	        this.repaint();
	    }
	   
	   private class Cronometro
	   	extends TimerTask
	   {
	   		private final Juego juego;
			   
			private Cronometro (Juego juego)
			{
				this.juego = juego;
			}
			
			public void run()
			{
				// Each tick adds one second and asks for a repaint, which also lets paint notice a
				// win without a key press.
				juego.Tiempo++;
				juego.repaint();
			}
	   }
	}
	
	/**
	 * Keeps a cursor over one tower and at most one lifted disc. A held size of 0 means an empty
	 * hand, which works because disc sizes start at 1.
	 */
	class Picker
	{
		private int Pos;
		private int TamanyoDiscoTomado;
		
		public TorreDeHanoi[] Torre;
		
		public Picker()
		{
			// The cursor starts over the middle tower, where the discs are.
			Pos = 1;
			TamanyoDiscoTomado = 0;
		}
		
		public void MoverIzquierda()
		{
			// Wraps around, so moving left from the left tower lands on the right one.
			Pos--;
			if(Pos == -1)
				Pos = 2;
		}
		
		public void MoverDerecha()
		{
			Pos++;
			if(Pos == 3)
				Pos = 0;
		}
		
		public void Tomar()
		{
			// Only one disc can be held; UP while holding does nothing.
			if(TamanyoDiscoTomado == 0 && Torre[Pos].SePuedeSacar())
				TamanyoDiscoTomado = Torre[Pos].SacarDisco();
		}
		
		public void Poner()
		{
			// If the target tower refuses the disc, it stays in hand.
			if(TamanyoDiscoTomado != 0 && Torre[Pos].SePuedePoner(TamanyoDiscoTomado))
			{
				Torre[Pos].PonerDisco(TamanyoDiscoTomado);
				TamanyoDiscoTomado = 0;
			}
		}
		
		public void Dibujar(Graphics g, int h, int w)
		{
			// Same centre as TorreDeHanoi.Dibujar: with w=240 and Pos 1, (240/4)*2 = 120.
			int x = (w/4)*(Pos+1);
			int y = h/4;
			int ancho = w/4;
			int alto = h/5;
			// Same disc spacing as the towers: with h=320, (318-106)/7 = 30.
			int incr = ((h-2)-(h/3))/7;
			
			g.setColor(0x00aaaaaa);
			g.drawLine(x-(ancho/2),y-(alto/2),x+(ancho/2),y-(alto/2));
			g.drawLine(x-(ancho/2),y-(alto/2),x-(ancho/2),y+(alto/2));
			g.drawLine(x+(ancho/2),y-(alto/2),x+(ancho/2),y+(alto/2));
			g.fillArc(x-(ancho/2),y-(alto/2),ancho,alto,0,180);
			
			g.setColor(0);
			if(TamanyoDiscoTomado != 0)
			{
				// Disc width grows with size: with w=240 and size 3, (240/25)*4 = 36.
				int w2 = (w/25)*(TamanyoDiscoTomado+1);
				int x1 = x-(w2/2);
				// Puts 20*size in each RGB channel, so size 3 gives grey 0x3C3C3C and larger discs
				// are lighter.
				g.setColor((20*TamanyoDiscoTomado)*65536+(20*TamanyoDiscoTomado)*256+(20*TamanyoDiscoTomado));
				g.fillRect(x1,y-(incr/2),w2,(incr/2));
				g.setColor(0x00e0e0e0);
				g.drawLine(x1,y-1,x1+w2-2,y-1);
			}
			
		}
	}
	
	class TorreDeHanoi	
	{
		public int NumeroMaximoDeDiscos;
	
		private int PosicionTorre;
		/**
		 * Sizes from bottom to top; slots at index Discos and above hold 0. Seven slots cover the
		 * largest level the form offers.
		 */
		private int[] ArrayDiscos;
		private int Discos;
		
		public TorreDeHanoi()
		{
			this(5, 0);
		}
		
		public TorreDeHanoi(int nMaxDiscos, int Pos)
		{
			ArrayDiscos = new int[7];
			NumeroMaximoDeDiscos = nMaxDiscos;
			Discos = 0;
			PosicionTorre = Pos;
		}
		
		public void Rellenar()
		{
			for(int f = 0; f < NumeroMaximoDeDiscos; f++)
				ArrayDiscos[f] = NumeroMaximoDeDiscos - f;
			Discos = NumeroMaximoDeDiscos;
		}
		
		public void Dibujar(Graphics g, int h, int w)
		{
			int x = (w/4)*(PosicionTorre+1);
			int y1 = h/3;
			int y2 = (h-2);
			
			g.setColor(0);
			g.fillRect(x-1,y1,3,y2-y1);
			
			g.setColor(0x00a0a0a0);
			g.drawLine(x-1,y1+3,x-1,y2-3);
			
			// The spacing always splits the pole into seven slots, whatever the level.
			int incr = ((h-2)-(h/3))/7;
			for(int f = 0;f < Discos;f++)
			{
				// Slot 0 sits at the foot of the pole, and each disc above it is one step higher.
				int y = (y2)-(incr*f);
				int w2 = (w/25)*(ArrayDiscos[f]+1);
				int x1 = x-(w2/2);
				g.setColor((20*ArrayDiscos[f])*65536+(20*ArrayDiscos[f])*256+(20*ArrayDiscos[f]));
				g.fillRect(x1,y-(incr/2),w2,(incr/2));
				g.setColor(0x00e0e0e0);
				g.drawLine(x1,y-1,x1+w2-2,y-1);
			}
			
		}
		
		public int SacarDisco()
		{
			// An empty tower returns 0, the picker's empty-hand value.
			if(Discos == 0)
				return 0;
			Discos--;
			int r;
			r = ArrayDiscos[Discos];
			// The freed slot is cleared so it again reads 0.
			ArrayDiscos[Discos] = 0;
			return r;
		}
		
		public void PonerDisco(int TamanyDisco)
		{
			// Nothing is checked here; Picker calls SePuedePoner first.
			ArrayDiscos[Discos] = TamanyDisco;
			TamanyDisco=0;
			Discos++;
		}
		
		public boolean SePuedeSacar()
		{
			return (Discos != 0);
		}
		
		public boolean SePuedePoner(int TamanyDisco)
		{
			// An empty tower takes any disc. Otherwise the top must be larger and the tower not
			// full, so a top of 2 accepts 1 but refuses 3.
			return ((Discos == 0) || ((ArrayDiscos[Discos-1] > TamanyDisco) && (Discos != NumeroMaximoDeDiscos)));
		}
		
		public boolean VerificarTorreFinalizada()
		{
			boolean b = false; 
			// A tower counts as finished only when it holds every disc, each smaller than the one
			// below; [3,2,1] passes.
			if(Discos == NumeroMaximoDeDiscos)
			{
				b=true;
				for(int f=1;f<NumeroMaximoDeDiscos;f++)
				{
					b = b && ((ArrayDiscos[f] < ArrayDiscos[f-1]));
				}
				return b;
			}
			return false;
		} 
	}
	
	public void startApp()
	{
		IniciarFormNivel();
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		// Stops the clock of whichever game is current.
		display.m_timer.cancel();
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == this.ExitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		if(command == this.NivelCommand)
			IniciarFormNivel();
		// Both Jugar on the form and Nuevo on the canvas build a fresh game from NivelChoice's
		// current selection, so Nuevo repeats the last level chosen.
		if(command == this.JugarCommand || command == this.NuevaPartidaCommand)
			IniciarPartida();
		if(command == this.AboutCommand)
			ShowAbout();
	}
	
	private void IniciarFormNivel()
	{
		// The form and choice group are rebuilt on each visit.
		NivelForm = new Form("Nivel de dificultad");
		NivelChoice = new ChoiceGroup("Seleccione:",Choice.EXCLUSIVE);
		NivelChoice.append("3",null);
		NivelChoice.append("4",null);
		NivelChoice.append("5",null);
		NivelChoice.append("6",null);
		NivelChoice.append("7",null);
		NivelForm.append(NivelChoice);
        JugarCommand = new Command("Jugar", Command.SCREEN, 1);
        NivelForm.addCommand(JugarCommand);
		NivelForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(NivelForm);
	}
	
	private void ShowAbout()
	{
		String AboutString = "Las Torres de Hanoi\n(C) 2003 By Pablo Ruiz (PRZ)\nGreetings to: Aleph, Bravo7, Cirro, Delta, Ekon, Foxtrot, etc...\nEste programa es freeware y no tiene ABSOLUTAMENTE NINGUNA GARANTIA.\nAsí que si el movil te peta en las manos o tu madre se come el perro del vecino, a mí no me llores ;-)";
		Alert alert = new Alert("Acerca de");
		// The alert stays until dismissed, then MIDP returns to the screen that was current
		// before.
		alert.setTimeout(Alert.FOREVER);
		alert.setString(AboutString);
		Display.getDisplay(this).setCurrent(alert);
	}
	
	private void IniciarPartida()
	{
        ExitCommand = new Command("Exit", Command.EXIT, 1);
        NuevaPartidaCommand = new Command("Nuevo", Command.SCREEN, 2);
        NivelCommand = new Command("Nivel", Command.SCREEN, 3);
        AboutCommand = new Command("Acerca de", Command.SCREEN, 4);
		// Choice indexes 0 to 4 become 3 to 7 discs, matching the labels appended in
		// IniciarFormNivel. The old game's timer is cancelled first, so it stops ticking.
		display.m_timer.cancel();
		display = new Juego(NivelChoice.getSelectedIndex()+3);
		
		// The commands are attached to the new canvas, which replaces the earlier one on screen.
		display.addCommand(ExitCommand);
		display.addCommand(NuevaPartidaCommand);
		display.addCommand(NivelCommand);
		display.addCommand(AboutCommand);
		display.setCommandListener(this);
		Display.getDisplay(this).setCurrent(display);
	}
	
}

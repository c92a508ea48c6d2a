package example.Hanoi;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless host, picks commands and presses keys as a user
 * would, and reads each screen by painting it into a Dibujo.
 */
public class HanoiMIDletTest
{
	private HanoiMIDlet midlet;
	// Where the picker stands, for Ir.
	private int pos = 1;

	@Before
	public void Arrancar() throws Exception
	{
		Headless.main(new String[] {"--usesystemclassloader", "example.Hanoi.HanoiMIDlet"});
		midlet = (HanoiMIDlet) MIDletBridge.getCurrentMIDlet();
		Pantalla(null);
	}

	@Test
	public void ElFormularioOfreceLosNiveles() throws Exception
	{
		Form form = (Form) Pantalla(null);
		ChoiceGroup niveles = (ChoiceGroup) form.get(0);
		String ofrecidos = "";
		for(int f = 0; f < niveles.size(); f++)
			ofrecidos += niveles.getString(f);
		assertEquals("Nivel de dificultad", form.getTitle());
		assertEquals("34567", ofrecidos);
		assertEquals("Jugar ", Comandos());
	}

	@Test
	public void JugarPoneLosDiscosDelNivelEnLaTorreDelMedio() throws Exception
	{
		Jugar(2);
		assertEquals("5@1 4@1 3@1 2@1 1@1 ^1 ", Ver().discos.toString());
	}

	@Test
	public void ElPickerGiraTomaYPone() throws Exception
	{
		Jugar(0);
		Tecla(Canvas.LEFT);
		assertEquals("3@1 2@1 1@1 ^0 ", Ver().discos.toString());
		Tecla(Canvas.LEFT);
		Tecla(Canvas.RIGHT);
		Tecla(Canvas.UP);
		assertEquals("3@1 2@1 1@1 ^0 ", Ver().discos.toString());
		Tecla(Canvas.RIGHT);
		Tecla(Canvas.UP);
		assertEquals("3@1 2@1 ^1 1^ ", Ver().discos.toString());
		Tecla(Canvas.RIGHT);
		Tecla(Canvas.DOWN);
		Tecla(Canvas.LEFT);
		Tecla(Canvas.UP);
		Tecla(Canvas.RIGHT);
		Tecla(Canvas.DOWN);
		assertEquals("3@1 1@2 ^2 2^ ", Ver().discos.toString());
	}

	@Test
	public void ElRelojAvanzaEnMinutosYSegundos() throws Exception
	{
		Jugar(0);
		assertEquals("0:00 ", Ver().texto.toString());
		Thread.sleep(1100);
		assertTrue(Ver().texto.toString().matches("0:0[1-9] "));
	}

	@Test
	public void GanarMuestraElTiempoYLoDejaFijo() throws Exception
	{
		Jugar(0);
		int[] movimientos = {1, 2, 1, 0, 2, 0, 1, 2, 0, 1, 0, 2, 1, 2};
		for(int f = 0; f < movimientos.length; f += 2)
		{
			Ir(movimientos[f]);
			Tecla(Canvas.UP);
			Ir(movimientos[f + 1]);
			Tecla(Canvas.DOWN);
		}
		String ganado = Ver().texto.toString();
		assertTrue(ganado, ganado.matches("(¡HAS GANADO! ){2}(TIEMPO 0:0\\d ){2}"));
		Tecla(Canvas.UP);
		Elegir("Acerca de");
		Elegir("OK");
		Thread.sleep(1100);
		Dibujo dibujo = Ver();
		assertEquals(ganado, dibujo.texto.toString());
		assertEquals("", dibujo.discos.toString());
	}

	@Test
	public void NuevoEmpiezaOtraPartidaDelMismoNivel() throws Exception
	{
		Jugar(1);
		Tecla(Canvas.UP);
		Tecla(Canvas.LEFT);
		Elegir("Nuevo");
		assertEquals("4@1 3@1 2@1 1@1 ^1 ", Ver().discos.toString());
	}

	@Test
	public void NivelVuelveAlFormularioYCambiaDeNivel() throws Exception
	{
		Jugar(0);
		assertEquals("Nivel de dificultad", Elegir("Nivel").getTitle());
		Jugar(4);
		assertEquals("7@1 6@1 5@1 4@1 3@1 2@1 1@1 ^1 ", Ver().discos.toString());
	}

	@Test
	public void AcercaDeMuestraElAviso() throws Exception
	{
		Jugar(0);
		Alert aviso = (Alert) Elegir("Acerca de");
		assertEquals("Acerca de", aviso.getTitle());
		assertTrue(aviso.getString().startsWith("Las Torres de Hanoi\n(C) 2003 By Pablo Ruiz (PRZ)\n"));
	}

	@Test
	public void ExitDestruyeElMIDlet() throws Exception
	{
		Jugar(0);
		Elegir("Exit");
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	/** Picks the level at this index on the level form and presses Jugar. */
	private void Jugar(int nivel) throws Exception
	{
		((ChoiceGroup) ((Form) Pantalla(null)).get(0)).setSelectedIndex(nivel, true);
		Elegir("Jugar");
	}

	/** The current screen once it is not antes: setCurrent takes effect on the host's own thread. */
	private Displayable Pantalla(Displayable antes) throws InterruptedException
	{
		for(int f = 0; f < 200; f++)
		{
			Displayable actual = Display.getDisplay(midlet).getCurrent();
			if(actual != null && actual != antes)
				return actual;
			Thread.sleep(10);
		}
		throw new AssertionError("the screen did not change");
	}

	private Vector ComandosUI()
	{
		return Acceso().getCurrentUI().getCommandsUI();
	}

	private DisplayAccess Acceso()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	private String Comandos()
	{
		String etiquetas = "";
		for(int f = 0; f < ComandosUI().size(); f++)
			etiquetas += ((CommandUI) ComandosUI().elementAt(f)).getCommand().getLabel() + " ";
		return etiquetas;
	}

	/**
	 * Hands the command with this label on the current screen to its listener: the MIDlet's
	 * commandAction, or the host's own for an Alert. Returns the screen that follows.
	 */
	private Displayable Elegir(String etiqueta) throws InterruptedException
	{
		Displayable actual = Pantalla(null);
		for(int f = 0; f < ComandosUI().size(); f++)
		{
			Command comando = ((CommandUI) ComandosUI().elementAt(f)).getCommand();
			if(!comando.getLabel().equals(etiqueta))
				continue;
			if(actual instanceof Alert)
				Acceso().commandAction(comando, actual);
			else
				midlet.commandAction(comando, actual);
			return etiqueta.equals("Exit") ? null : Pantalla(actual);
		}
		throw new AssertionError("no command " + etiqueta + " on " + actual);
	}

	private void Tecla(int accion) throws InterruptedException
	{
		HanoiMIDlet.Juego juego = (HanoiMIDlet.Juego) Pantalla(null);
		juego.keyPressed(juego.getKeyCode(accion));
	}

	/** Moves the picker with RIGHT until it stands over this tower. */
	private void Ir(int torre) throws InterruptedException
	{
		for(; pos != torre; pos = (pos + 1) % 3)
			Tecla(Canvas.RIGHT);
	}

	private Dibujo Ver() throws InterruptedException
	{
		HanoiMIDlet.Juego juego = (HanoiMIDlet.Juego) Pantalla(null);
		Dibujo dibujo = new Dibujo(juego.getWidth(), juego.getHeight());
		juego.paint(dibujo);
		return dibujo;
	}

	/**
	 * A Graphics that writes down what a paint draws: its strings in texto, and in discos each
	 * disc as size@tower (towers 0 to 2), the picker as ^tower and the disc it holds as size^.
	 */
	static class Dibujo extends Graphics
	{
		final StringBuffer texto = new StringBuffer();
		final StringBuffer discos = new StringBuffer();
		private final int ancho;
		private final int alto;
		private int color;

		Dibujo(int ancho, int alto)
		{
			this.ancho = ancho;
			this.alto = alto;
		}

		public void setColor(int rgb)
		{
			color = rgb;
		}

		public void drawString(String s, int x, int y, int anchor)
		{
			texto.append(s).append(' ');
		}

		public void fillRect(int x, int y, int w, int h)
		{
			// Discs are grey; the background is white and the poles black.
			if(color != 0 && color != 0xffffff)
				discos.append((color & 0xff) / 20).append(y < alto / 3 ? "^" : "@" + Torre(x + w / 2)).append(' ');
		}

		public void setFont(Font font)
		{
		}

		public void drawLine(int x1, int y1, int x2, int y2)
		{
		}

		public void fillArc(int x, int y, int w, int h, int inicio, int arco)
		{
			discos.append('^').append(Torre(x + w / 2)).append(' ');
		}

		private int Torre(int centro)
		{
			return centro / (ancho / 4) - 1;
		}
	}
}

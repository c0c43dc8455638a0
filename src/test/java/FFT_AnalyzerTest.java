/*
 * Runs the FFT_Analyzer sketch end to end with a synthetic tone. A one-second 1000 Hz stereo WAV
 * is built once and its path is put in the linein system property. Before each test a fresh sketch
 * starts in a temporary sketch folder, and the test waits for its first draw. Tests then post key
 * events on the AWT event thread and poll the sketch's fields, pixels and the files saved in that
 * folder. waitFor polls until a condition holds, stopped checks whether drawing has paused, and
 * answer fills in the name dialog that t opens.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.*;
import javax.swing.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

public class FFT_AnalyzerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	FFT_Analyzer a;

	@BeforeClass
	public static void tone() throws Exception {//1000 Hz, 1秒
		// 40960 frames of 4 bytes each (16-bit stereo) make one second at 40960 Hz.
		byte[] b = new byte[40960 * 4];
		for(int i=0; i<b.length; i+=2){
			// i / 4 is the frame index, so both channels of a frame get the same sample; the
			// amplitude of 16000 stays inside the short range.
			short s = (short)(16000 * Math.sin(2 * Math.PI * 1000 * (i / 4) / 40960));
			// Low byte first, matching bigEndian false in the AudioFormat below.
			b[i] = (byte)s;
			b[i+1] = (byte)(s >> 8);
		}
		File wav = File.createTempFile("tone", ".wav");
		AudioFormat format = new AudioFormat(40960, 16, 2, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, 40960), AudioFileFormat.Type.WAVE, wav);
		System.setProperty("linein", wav.getPath());
	}

	@Before
	public void start(){
		a = new FFT_Analyzer();
		PApplet.runSketch(new String[]{"--sketch-path=" + folder.getRoot(), "FFT_Analyzer"}, a);
		// frameCount above 1 means setup and at least one draw have run, so key handling and the
		// fields are live.
		waitFor(() -> a.frameCount > 1);//setup, 最初のdraw
	}

	@After
	public void close(){
		a.stop();
		a.dispose();
		a.frame.dispose();
	}

	void press(int code, char c){
		// invokeLater delivers keys on the event thread in the order they were posted, so a
		// sequence of presses keeps its order.
		EventQueue.invokeLater(() -> a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_PRESSED, 0, 0, code, c)));
	}

	void press(char c){
		press(KeyEvent.getExtendedKeyCodeForChar(c), c);
	}

	void arrow(int code, int times){
		for(int i=0; i<times; i++){
			press(code, KeyEvent.CHAR_UNDEFINED);
		}
	}

	void live(){
		press('i');
		// Waiting for frameCount above 2 makes sure a live frame has been drawn after the image
		// was switched off.
		waitFor(() -> !a.bool_img && a.frameCount > 2);
	}

	static void sleep(int ms){
		try {
			Thread.sleep(ms);
		} catch(InterruptedException e){
		}
	}

	static void waitFor(BooleanSupplier condition){
		for(int i=0; !condition.getAsBoolean(); i++){
			// The limit is 500 polls at 20 ms, about ten seconds, before the test fails.
			assertTrue("timed out", i < 500);
			sleep(20);
		}
	}

	boolean stopped(){
		int count = a.frameCount;
		sleep(300);
		return a.frameCount == count;
	}

	int files(){
		return folder.getRoot().list().length;
	}

	boolean saved(String name){
		return new File(folder.getRoot(), name).exists();
	}

	JOptionPane dialog(){
		for(Window w : JOptionPane.getRootFrame().getOwnedWindows()){
			if(w.isShowing()){
				// This cast relies on the shown dialog's first content component being its
				// JOptionPane.
				return (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	void answer(String name, int option){
		press('t');
		waitFor(() -> dialog() != null);
		JOptionPane pane = dialog();
		synchronized(pane.getTreeLock()){//表示時のCOMPONENT_SHOWNがvalueを戻すので, その後に答える
		}
		EventQueue.invokeLater(() -> {
			((JTextField)((JPanel)pane.getMessage()).getComponent(1)).setText(name);
			pane.setValue(option);
		});
		waitFor(() -> dialog() == null);
	}

	@Test
	public void startShowsImageAndIgnoresKeys(){
		// 0xFFFFFFFF is opaque white, so the start image is still on screen.
		assertEquals(0xFFFFFFFF, a.get(600, 300));
		assertTrue(stopped());
		press('\n');
		press(' ');
		arrow(KeyEvent.VK_UP, 1);
		arrow(KeyEvent.VK_RIGHT, 1);
		press('s');
		press('h');
		live();
		assertEquals(3, a.sensitivity);
		assertEquals(30, a.framerate);
		assertFalse(a.bool_Skey || a.bool_Hamming || a.bool_saveFrame);
		assertEquals(0, files());
	}

	@Test
	public void imageKeyShowsSpectrum(){
		live();
		waitFor(() -> a.fft.getBand(100) > 100);
		press('s');
		waitFor(() -> a.bool_Skey && stopped());
		assertEquals(0xFFFFFFFF, a.get(400, 300));//100番目のバンド: 1000 Hz
		assertEquals(0xFF000000, a.get(600, 300));//1500 Hz
		press('s');
		press('i');
		waitFor(() -> a.bool_img && stopped());
		assertEquals(0xFFFFFFFF, a.get(600, 300));
	}

	@Test
	public void upDownSensitivityFrom1To5(){
		live();
		arrow(KeyEvent.VK_UP, 3);
		arrow(KeyEvent.VK_DOWN, 1);
		// Starting from 3, three UP presses stop at 5, so one DOWN gives 4; four DOWN presses stop
		// at 1, so one UP gives 2.
		waitFor(() -> a.sensitivity == 4);
		arrow(KeyEvent.VK_DOWN, 4);
		arrow(KeyEvent.VK_UP, 1);
		waitFor(() -> a.sensitivity == 2);
	}

	@Test
	public void rightLeftFrameRateFrom10To60() throws Exception {
		live();
		arrow(KeyEvent.VK_RIGHT, 4);
		arrow(KeyEvent.VK_LEFT, 1);
		// Starting from 30 in steps of 10, four RIGHT presses stop at 60, so one LEFT gives 50;
		// five LEFT presses stop at 10, and one RIGHT gives 20.
		waitFor(() -> a.framerate == 50);
		arrow(KeyEvent.VK_LEFT, 5);
		arrow(KeyEvent.VK_RIGHT, 1);
		waitFor(() -> a.framerate == 20);
		// frameRateTarget is private in PApplet, so it is read by reflection to check that the new
		// rate actually reached frameRate().
		java.lang.reflect.Field target = PApplet.class.getDeclaredField("frameRateTarget");
		target.setAccessible(true);
		assertEquals(20f, target.getFloat(a), 0);
	}

	@Test
	public void hTogglesHammingWindow(){
		live();
		press('h');
		waitFor(() -> a.windowName.equals("Hamming") && a.fft.getBand(99) > 100);//隣のバンドに漏れる
		press('h');
		waitFor(() -> a.windowName.equals("None") && a.fft.getBand(99) < 10);
	}

	@Test
	public void sStopsDrawingAndCapture(){
		live();
		press(' ');
		waitFor(() -> a.bool_saveFrame);
		press('s');
		waitFor(() -> a.bool_Skey && stopped());
		assertFalse(a.bool_saveFrame);
		int saved = files();
		sleep(300);
		assertEquals(saved, files());
		press('s');
		assertFalse(stopped());
	}

	@Test
	public void enterSavesNumberedImages(){
		live();
		press('\n');
		press('\n');
		// Two Enter presses should give img1 and img2; the count check proves that nothing else
		// was written.
		waitFor(() -> saved("img2.tif"));
		assertEquals(2, files());
	}

	@Test
	public void spaceCapturesEachFrameUntilSpace(){
		live();
		press(' ');
		waitFor(() -> saved("c_img3.tif"));
		press(' ');
		waitFor(() -> !a.bool_saveFrame);
		int saved = files();
		sleep(300);
		assertEquals(saved, files());
	}

	@Test
	public void tSetsNameAndResetsCounters(){
		live();
		press('\n');
		press(' ');
		waitFor(() -> a.con_frameCounter > 2);
		press(' ');
		answer("NEW", JOptionPane.OK_OPTION);
		waitFor(() -> a.con_frameCounter == 1);
		press('\n');
		waitFor(() -> saved("NEW1.tif"));
		press('s');
		waitFor(() -> a.bool_Skey && stopped());
		answer("OTHER", JOptionPane.CANCEL_OPTION);
		assertTrue(stopped());//停止のまま
		assertEquals("NEW", a.savefileName);
	}

	@Test
	public void fTogglesWindowSize(){
		press('f');
		// The check covers both the sketch size and the AWT frame width, so the window has really
		// been resized and not just the fields changed.
		waitFor(() -> a.width == 840 && a.height == 420 && a.frame.getWidth() == 846);
		press('f');
		waitFor(() -> a.width == 1200 && a.height == 600 && a.frame.getWidth() == 1206);
	}
}

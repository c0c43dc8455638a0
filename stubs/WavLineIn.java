// Stand-in for the audio device: with -Dlinein=FILE.wav (16 bit, stereo, 40960 Hz) its TargetDataLine
// plays that WAV over and over, each read() as long as its frames last; its SourceDataLine drops
// what Minim writes (without one, Minim's fallback output thread can die). No linein, no mixer.
import java.io.File;

import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public class WavLineIn implements Mixer, TargetDataLine, SourceDataLine {
	static final Mixer.Info INFO = new Mixer.Info("WavLineIn", "stubs", "WAV file as line-in", "1"){};
	AudioFormat format;
	int bufferSize;
	AudioInputStream wav;

	public static class Provider extends MixerProvider {
		public Mixer.Info[] getMixerInfo(){
			return System.getProperty("linein") == null ? new Mixer.Info[0] : new Mixer.Info[]{INFO};
		}
		public Mixer getMixer(Mixer.Info info){
			return new WavLineIn();
		}
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		this.format = format;
		this.bufferSize = bufferSize;
		open();
	}
	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, 4096 * format.getFrameSize());
	}
	public void open() throws LineUnavailableException {
		try {
			wav = AudioSystem.getAudioInputStream(new File(System.getProperty("linein")));
		} catch(Exception e){
			throw new LineUnavailableException(e.toString());
		}
	}
	/**
	 * A real TargetDataLine throws IllegalArgumentException when len is not a whole number of
	 * frames; this stub accepts any len.
	 */
	public int read(byte[] b, int off, int len){
		try {
			int n = 0;
			while(n < len){
				int r = wav.read(b, off + n, len - n);
				if(r < 0){
					wav.close();
					open();
				}else{
					n += r;
				}
			}
			Thread.sleep(len * 1000L / format.getFrameSize() / (long)format.getFrameRate());
		} catch(Exception e){
			return 0;
		}
		return len;
	}
	public int write(byte[] b, int off, int len){
		return len;
	}
	public void close(){
		try {
			wav.close();
		} catch(Exception e){
		}
		wav = null;
	}
	public boolean isOpen(){
		return wav != null;
	}
	public AudioFormat getFormat(){
		return format;
	}
	public int getBufferSize(){
		return bufferSize;
	}
	public Control[] getControls(){
		return new Control[0];
	}
	public boolean isLineSupported(Line.Info info){
		return info.getLineClass() == TargetDataLine.class || info.getLineClass() == SourceDataLine.class;
	}
	public Line getLine(Line.Info info){
		return this;
	}
	public Mixer.Info getMixerInfo(){
		return INFO;
	}
	public Line.Info getLineInfo(){
		return new Line.Info(WavLineIn.class);
	}
	public Line.Info[] getSourceLineInfo(){
		return new Line.Info[0];
	}
	public Line.Info[] getTargetLineInfo(){
		return new Line.Info[0];
	}
	public Line.Info[] getSourceLineInfo(Line.Info info){
		return new Line.Info[0];
	}
	public Line.Info[] getTargetLineInfo(Line.Info info){
		return new Line.Info[0];
	}
	public int getMaxLines(Line.Info info){
		return 1;
	}
	public Line[] getSourceLines(){
		return new Line[0];
	}
	public Line[] getTargetLines(){
		return new Line[0];
	}
	public void synchronize(Line[] lines, boolean maintainSync){}
	public void unsynchronize(Line[] lines){}
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync){
		return false;
	}
	public void start(){}
	public void stop(){}
	public void flush(){}
	public void drain(){}
	public boolean isRunning(){
		return isOpen();
	}
	public boolean isActive(){
		return isOpen();
	}
	/**
	 * Always 0 here, while a real line reports how many bytes it can move without blocking; the
	 * position getters below also stay at 0 instead of counting frames.
	 */
	public int available(){
		return 0;
	}
	public int getFramePosition(){
		return 0;
	}
	public long getLongFramePosition(){
		return 0;
	}
	public long getMicrosecondPosition(){
		return 0;
	}
	public float getLevel(){
		return AudioSystem.NOT_SPECIFIED;
	}
	public boolean isControlSupported(Control.Type type){
		return false;
	}
	public Control getControl(Control.Type type){
		return null;
	}
	public void addLineListener(LineListener listener){}
	public void removeLineListener(LineListener listener){}
}

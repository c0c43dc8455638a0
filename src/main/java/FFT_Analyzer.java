/*
 * Captures stereo line input through Minim, runs an FFT on each frame and draws a 0–3000 Hz
 * spectrum as vertical bars over a labelled frequency axis. setup fixes the sample rate, buffer
 * size and FFT. draw transforms the mixed buffer, renders the bars and status text, and writes
 * continuous capture frames. While bool_img is set, draw covers everything with an image and halts
 * the loop. keyPressed changes the shared flags and counters that draw reads, and the keys other
 * than f, i and t are ignored while the image shows.
 */
import ddf.minim.AudioInput;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class FFT_Analyzer extends PApplet {
	Minim minim;
	AudioInput in;
	PFont font1;
	PFont font2;
	PImage img;
	
	FFT fft;

//---------------------------------------

	int samplerate;//サンプリング周波数
	int buffersize;
	int sensitivity;
	int frameCounter;
	int con_frameCounter;
	int framerate;
	int keptTime;
	int presentTime;

//---------------------------------------

	boolean bool_saveFrame;
	boolean bool_size;
	boolean bool_Skey;
	boolean bool_Hamming;
	boolean bool_img;
	
//---------------------------------------

	String savefileName;
	String windowName;
	
	public void setup(){
		framerate = 30;
		size(1200,600);//画面の大きさ
		frameRate(framerate);

		// With a 4096-sample buffer each FFT band spans 40960/4096 = 10 Hz, so band i sits at i*10
		// Hz, which is what the axis labels print.
		samplerate = 40960;//サンプリング周波数 ex: 40960/2 = 20480(Hz) 
		buffersize = 4096;

		sensitivity = 3;//スペクトル線の大きさ
		frameCounter = 1;
		con_frameCounter = 1;

		bool_saveFrame = false;//連続フレーム保存の判定
		bool_size = true;//画面サイズ最大化の判定
		bool_Skey = false;//Sキーによる停止状態の判定
		bool_Hamming = false;//窓関数の設定の判定
		windowName = "None";
		
		savefileName = "img";
		bool_img = true;
		
		minim = new Minim(this);
		in = minim.getLineIn(2 ,buffersize, samplerate);
		fft = new FFT(in.bufferSize(), samplerate);//バッファサイズ,サンプリング周波数
		font1 = createFont("MS Gothic", 10, true);
		font2 = createFont("MS Gothic", 15, true);
	}

	public void draw(){
		background(0);//背景色
		// Transforms the left/right mix, so both channels feed one spectrum.
		fft.forward(in.mix);//Fourier transformation

		// Bands 0 to 300 cover 0 to 3000 Hz.
		for(int i=0; i<301; i++) {

			// At width 1200 the bands are 4 px apart; at 840 they are 2.8 px apart.
			float w = map(i, 0f, 300f, 0f, width);//座標, 引数の範囲, マッピングする範囲)
			stroke(255);//生成するバンドの色
			strokeWeight(2);//生成するバンドの太さ
			// Bar height is band amplitude × sensitivity × 4, e.g. amplitude 10 at sensitivity 3
			// gives 120 px above the axis.
			line(w, height-35, w, height-35-fft.getBand(i)*sensitivity*4);//周波数バンドの座標:line(x1, y1, x2, y2)
			strokeWeight(1);
			line(w, height-30, w, height-20);

			if(i%10==0){//軸の数値の表記
				strokeWeight(2);//周波数 x軸 軸目盛の
				stroke(180,0,0);
				line(w, height-30, w, height-20);
				textFont(font1);
				fill(255);
				text(i*10, w, height-5);
			}
		}

		stroke(180);
		strokeWeight(2);
		line(0, height-35, width, height-35);//x軸の軸

		textFont(font1);
		fill(255);
		text("Hz", width-15, height-5);
		
		textFont(font2);
		fill(255);
		text("sensitivity " + sensitivity, 165, 20);
		text("frameRate "+  framerate + "/sec", 15, 20);
		text("window function " + windowName, 290, 20);

		presentTime = second();//second method
		
		if(bool_saveFrame){//連続フレーム保存
			saveFrame("c_" + savefileName + con_frameCounter + ".tif");
			con_frameCounter++;

			// second() wraps at 60, so the +60 term catches a start at second 55 and a current
			// second of 5: 5-55+60 = 10.
			if(presentTime-keptTime ==10 || presentTime-keptTime+60 == 10){//開始から10秒で保存終了
				bool_saveFrame = false;
			}

			noStroke();
			fill(255,0,0);
			ellipse(550,15,12,12);
		}
		
		// Reloads and draws the image, then stops looping, so it stays frozen until a key calls
		// loop().
		if(bool_img){//画像
			img = loadImage("data/img.jpg");
			image(img, 15, 15, width-30, height-25);
			noLoop();			
		}
	}

	public void keyPressed(){
		//書き出されるイメージファイル名
		//img1.tif, img2.tif ..... imgn.tif(nは保存枚数)
		if(key == '\n' && !bool_img){//Enterキーが押したとき
			save(savefileName +frameCounter + ".tif");
			frameCounter++;
		}
		if(key == ' ' && !bool_Skey && !bool_img){//Spaceキーが押したときスクリーンキャプチャ:連続保存
			if(!bool_saveFrame){
				bool_saveFrame = true;
				// Remembers the start second for the ten-second stop check in draw.
				keptTime = presentTime;
			}
			else if(bool_saveFrame){//もう一度押すとキャプチャ終了
				bool_saveFrame = false;
			}
		}

		if(key == CODED && !bool_img){//↑,↓,←,→ をしたとき
			if(keyCode == UP){//↑ sensitivity の調整
				if(sensitivity <5 ){//上限5
					sensitivity++;
				}
			}
			else if(keyCode == DOWN){//↓
				if(sensitivity > 1){//下限1
					sensitivity--;
				}
			}
			else if(keyCode == RIGHT){//→ frameRateの調整
				if(framerate < 60){//上限60
					framerate = framerate + 10;
					frameRate(framerate);
				}
			}
			else if(keyCode == LEFT){//←
				if(framerate > 10){//下限10
					framerate = framerate - 10;
					frameRate(framerate);
				}
			}
		}

		if((key == 's' && !bool_img) || (key == 'S' && !bool_img)){//sキーを押したとき
			if(!bool_Skey){
				// "Stop" is drawn straight onto the frozen frame, and the black dot hides the red
				// recording marker.
				noLoop();
				bool_saveFrame = false;
				bool_Skey = true;
				textFont(font2);
				fill(255, 255, 0);
				text("Stop", 500, 20);

				noStroke();
				fill(0, 0, 0);
				ellipse(550,15,12,12);
			}
			else if(bool_Skey){
				bool_Skey = false;
				loop();
			}
		}

		if(key == 'f' || key == 'F'){//fキーを押したとき
			if(bool_size & !bool_Skey){
				bool_size = false;
				size(840,420);
				frame.setSize(846,452);
				// With the loop halted by the image, one loop() lets draw repaint the image at the
				// new size and halt again.
				if(bool_img){
					loop();
				}
			}else if(!bool_size & !bool_Skey){
				bool_size = true;
				size(1200,600);
				frame.setSize(1206,632);
				if(bool_img){
					loop();
				}
			}
		}

		if((key =='h' && !bool_img) || (key == 'H' && !bool_img)){//hキーを押したとき//窓関数の設定 ex:None, Hamming, ..
			if(!bool_Hamming){
				bool_Hamming = true;
				// The window applies from the next forward() call on.
				fft.window(FFT.HAMMING);//Hamming
				windowName ="Hamming";
			}
			else if(bool_Hamming){
				bool_Hamming = false;
				fft.window(FFT.NONE);//None
				windowName = "None";
			}
		}
		if(key == 'I'|| key == 'i'){//iキーを押した時
			if(bool_img){
				bool_img = false;
				// Resumes drawing because the image display had called noLoop().
				loop();
			}
			else if(!bool_img){
				bool_img = true;
			}
		}
		if(key == 'T'|| key == 't'){//tキーを押した時
			// Freezes drawing while the modal dialog blocks.
			noLoop();
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(new JLabel("\u4fdd\u5b58\u753b\u50cf\u540d\u5165\u529b"));
			JTextField textField = new JTextField();
			panel.add(textField);
			
			int select = JOptionPane.showConfirmDialog(null,panel,"",JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			
			if(select == JOptionPane.OK_OPTION){
				savefileName = textField.getText();
				// A new prefix restarts both counters so its files are numbered from 1.
				frameCounter = 1;
				con_frameCounter = 1;
				if(!bool_Skey){//Sキーで停止中は停止のまま
					loop();
				}
			}
			else{//キャンセルまたはダイアログを閉じたとき
				if(!bool_Skey){
					loop();
				}
			}
		}
	}
	@Override
	public void stop(){
		// Releases the audio input before the applet itself stops.
		minim.stop();
		super.stop();
	}

	public static void main(String[] args) {
		PApplet.main(new String[] {"--bgcolor=#ECE9D8",  "FFT_Analyzer"});		
	}
}
